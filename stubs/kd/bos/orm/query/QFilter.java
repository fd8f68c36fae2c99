// 平台查询条件的替身：属性、比较符与值，可用 and / or 串接；数据层把它翻成带参数的 WHERE
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    /** 串接在本条件后的条件：op 为 and 或 or */
    public static final class Nest {
        private final String op;
        private final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Nest("and", other));
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Nest("or", other));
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

    public List<Nest> getNests() {
        return Collections.unmodifiableList(nests);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Nest n : nests) {
            sb.append(' ').append(n.op).append(' ').append(n.filter);
        }
        return sb.append(')').toString();
    }
}
