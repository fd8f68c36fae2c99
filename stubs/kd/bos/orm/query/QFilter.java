// 平台查询条件的替身：属性、比较符与值，可用 and 串接；数据层把它翻成带参数的 WHERE
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** 用 and 串接在本条件后的条件 */
    public List<QFilter> getAnds() {
        return Collections.unmodifiableList(ands);
    }
}
