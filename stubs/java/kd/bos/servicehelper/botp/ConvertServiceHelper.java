// Stand-in of the host platform's push (BOTP): applies the conversion rule named by its id, a plain field
// map in src/main/resources/botp/<ruleId>.json, to the selected source rows, and records the links.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A rule: "condition" (source field -> allowed values), "head" and "entryfields" (target field -> source
 * path, or "=constant", as a data file writes it), and "entry", the target entry that gets one row per selected source row. Paths
 * into the source's entry and sub-entry read the selected row's.
 */
public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        JSONObject rule = rule(args.getRuleId());
        ConvertOperationResult result = new ConvertOperationResult();
        Map<Object, List<ListSelectedRow>> rowsByBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            rowsByBill.computeIfAbsent(row.getPrimaryKeyValue(), k -> new java.util.ArrayList<>()).add(row);
        }
        for (Map.Entry<Object, List<ListSelectedRow>> bill : rowsByBill.entrySet()) {
            DynamicObject source = Store.find(args.getSourceEntityNumber(), bill.getKey());
            String refused = source == null ? "源单不存在：" + bill.getKey() : refusal(rule, source);
            result.getBillReports().add(new SourceBillReport(refused));
            if (refused == null) {
                DynamicObject target = new DynamicObject(new DynamicObjectType(args.getTargetEntityNumber()));
                target.set("id", Store.newId());
                map(rule.getJSONObject("head"), source, new HashMap<>(), target);
                for (ListSelectedRow row : bill.getValue()) {
                    Map<String, DynamicObject> context = new HashMap<>();
                    DynamicObject entry = find(source, row.getEntryEntityKey(), row.getEntryPrimaryKeyValue());
                    context.put(row.getEntryEntityKey(), entry);
                    context.put(row.getEntryEntityKey() + "." + row.getSubEntryEntityKey(),
                            find(entry, row.getSubEntryEntityKey(), row.getSubEntryPrimaryKeyValue()));
                    map(rule.getJSONObject("entryfields"), source, context, target.getDynamicObjectCollection(rule.getString("entry")).addNew());
                }
                DynamicObject link = new DynamicObject(new DynamicObjectType("botp_link"));
                link.set("sourceentity", args.getSourceEntityNumber());
                link.set("sourceid", source.getPkValue());
                link.set("targetentity", args.getTargetEntityNumber());
                link.set("targetid", target.getPkValue());
                SaveServiceHelper.save(new DynamicObject[] {link});
                result.getTargets().add(target);
            }
        }
        return result;
    }

    private static String refusal(JSONObject rule, DynamicObject source) {
        JSONObject condition = rule.getJSONObject("condition");
        for (String field : condition.keySet()) {
            if (!new QFilter(field, "in", condition.getJSONArray(field)).test(source, null)) {
                return String.format("%s：%s 不满足下推条件。", source.get("billno"), field);
            }
        }
        return null;
    }

    private static void map(JSONObject fields, DynamicObject source, Map<String, DynamicObject> context, DynamicObject target) {
        fields.forEach((field, path) -> target.set(field, ((String) path).startsWith("=") ? Store.toValue(((String) path).substring(1), field)
                : Store.values(source, (String) path, context).get(0)));
    }

    private static DynamicObject find(DynamicObject parent, String entry, Object pk) {
        return parent == null ? null : parent.getDynamicObjectCollection(entry).stream()
                .filter(row -> Store.equal(row.getPkValue(), pk)).findFirst().orElse(null);
    }

    private static JSONObject rule(String ruleId) {
        try (InputStream in = ConvertServiceHelper.class.getResourceAsStream("/botp/" + ruleId + ".json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), JSONObject.class, Feature.OrderedField);
        } catch (IOException | NullPointerException e) {
            throw new IllegalArgumentException("no conversion rule " + ruleId, e);
        }
    }
}
