// 平台 SQL 拼接器的替身：逐段追加 SQL 与其参数；appendIn 写出带占位符的 IN 列表
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.SqlParameter;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            for (Object v : values) {
                params.add(v instanceof SqlParameter ? ((SqlParameter) v).getValue() : v);
            }
        }
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return Collections.unmodifiableList(params);
    }
}
