// Stand-in of the host platform's temporary file cache: uploaded files kept in memory by URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TempFileCache {
    private final Map<String, byte[]> files = new HashMap<>();

    /** Keeps a file the client uploaded, as the host does, and gives its temporary URL. */
    public String saveAsUrl(String name, byte[] content) {
        String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + (files.size() + 1) + "&name=" + name;
        files.put(url, content);
        return url;
    }

    public InputStream getInputStream(String url) {
        return new ByteArrayInputStream(files.get(url));
    }
}
