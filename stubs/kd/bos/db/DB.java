// 平台数据库工具的替身：在当前租户库上执行原样的 SQL（参数按位置绑定）
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return TenantDB.run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return new DataSet(readRows(rs));
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return TenantDB.run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql.getSQL(), sql.getParams().toArray());
                 ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object v = params[i];
                if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                    v = new java.sql.Timestamp(((java.util.Date) v).getTime());
                }
                ps.setObject(i + 1, v);
            }
        }
        return ps;
    }

    /** 把结果集读成行（列名取标签） */
    public static List<Row> readRows(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> cols = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                if (v instanceof java.time.LocalDateTime) {
                    v = java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
                } else if (v instanceof java.sql.Clob) {
                    v = rs.getString(i);
                }
                cols.put(md.getColumnLabel(i), v);
            }
            rows.add(new Row(cols));
        }
        return rows;
    }
}
