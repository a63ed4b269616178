// Stand-in of the host platform's page cache: strings kept for the life of a page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    String getBigObject(String key);

    void putBigObject(String key, String value);
}
