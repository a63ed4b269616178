// Stand-in of the host platform's file service: files kept in memory by path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class FileService {
    private final Map<String, byte[]> files = new HashMap<>();

    /** Stores the file under its path and gives the path. */
    public String upload(FileItem item) {
        try {
            files.put(item.getPath(), item.getInputStream().readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public byte[] download(String path) {
        return files.get(path);
    }
}
