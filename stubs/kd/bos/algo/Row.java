// 平台数据集行的替身：按列名（不区分大小写）读值；数值列为 NULL 时按 JDBC 习惯读作 0
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Row {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(Map<String, Object> columns) {
        for (Map.Entry<String, Object> e : columns.entrySet()) {
            values.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
    }

    public Object get(String field) {
        String k = field.toLowerCase(Locale.ROOT);
        if (!values.containsKey(k)) {
            throw new IllegalArgumentException("数据集中没有列 " + field);
        }
        return values.get(k);
    }

    public String getString(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }
}
