// Stand-in of the host platform's full-text match: any of the fields contains any of the texts.
package kd.bos.orm.query.fulltext;

import kd.bos.orm.query.QFilter;

public class QMatches {
    public static QFilter ftlike(String[] values, String[] fields) {
        return new QFilter(String.join(",", fields), "ftlike", values);
    }
}
