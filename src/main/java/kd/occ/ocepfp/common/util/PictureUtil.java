/*
 * Turns a stored picture path into a server-relative URL under /images.
 */
package kd.occ.ocepfp.common.util;

/**
 * 图片工具
 */
public class PictureUtil {

    /** 图片服务器上的地址：已是完整地址的原样返回，空值为空串 */
    public static String getServerPictureUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path == null ? "" : path;
        }
        // A leading slash is dropped, so "/a.png" and "a.png" both give "/images/a.png".
        return "/images/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
