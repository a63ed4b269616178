// Stand-in of the host platform's file name helper: the path of an attachment in the file service.
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, String uuid, String fileName) {
        return String.join("/", tenantId, accountId, "attachments", uuid, fileName);
    }
}
