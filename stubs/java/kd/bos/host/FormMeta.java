// Stand-in of the host platform's form metadata: read from src/main/resources/forms/<formId>.json.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * A form's plugin class, its header fields and entries (field key -> type: "text", "combo" (empty when unset), "long", "int",
 * "decimal", "boolean", "date", "ref:entity", "mulref:entity", "flex:entity"), its controls (key -> type,
 * "BillList:entity" for a list), its operations (key -> "FormOperate", or "OpenForm:formId:showType[:target]")
 * the default values of header fields, and its formulas (field -> "a * b": the product of the fields named, set
 * when one of them changes).
 */
public class FormMeta {
    final String plugin;
    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, String> entryOf = new LinkedHashMap<>();
    final Map<String, String> controls = new LinkedHashMap<>();
    final Map<String, String> operations = new LinkedHashMap<>();
    final Map<String, String> defaults = new LinkedHashMap<>();
    final Map<String, String> formulas = new LinkedHashMap<>();

    private FormMeta(JSONObject json) {
        this.plugin = json.getString("plugin");
        copy(json.getJSONObject("fields"), fields);
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                for (Map.Entry<String, Object> field : entries.getJSONObject(entry).entrySet()) {
                    fields.put(field.getKey(), (String) field.getValue());
                    entryOf.put(field.getKey(), entry);
                }
                entryOf.putIfAbsent(entry, null);
            }
        }
        copy(json.getJSONObject("controls"), controls);
        copy(json.getJSONObject("operations"), operations);
        copy(json.getJSONObject("defaults"), defaults);
        copy(json.getJSONObject("formulas"), formulas);
    }

    private static void copy(JSONObject from, Map<String, String> to) {
        if (from != null) {
            from.forEach((k, v) -> to.put(k, (String) v));
        }
    }

    /** The form's metadata, or null when this app does not hold the form. */
    public static FormMeta get(String formId) {
        try (InputStream in = FormMeta.class.getResourceAsStream("/forms/" + formId + ".json")) {
            return in == null ? null : new FormMeta(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity of a reference field of that name, as some form of this app declares it; null if none does. */
    public static String refEntity(String field) {
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(java.nio.file.Path.of(FormMeta.class.getResource("/forms").toURI()))) {
            return files.map(f -> get(f.getFileName().toString().replace(".json", "")).typeOf(field))
                    .filter(t -> t != null && t.contains(":")).map(t -> t.split(":")[1]).findFirst().orElse(null);
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    static FormMeta empty() {
        return new FormMeta(new JSONObject());
    }

    /** The entry a field belongs to ("x_id" as "x"), or null for a header field. */
    String entryOf(String field) {
        String base = field.endsWith("_id") && !fields.containsKey(field) ? field.substring(0, field.length() - 3) : field;
        return fields.containsKey(base) ? entryOf.get(base) : null;
    }

    String typeOf(String field) {
        return fields.get(field);
    }

    boolean declares(String key) {
        return fields.containsKey(key) || entryOf.containsKey(key) || controls.containsKey(key) || operations.containsKey(key);
    }
}
