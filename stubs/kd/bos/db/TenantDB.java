// 平台数据库访问的替身内部：每个租户一个 H2 内存库（按 RequestContext 的租户编码选库），
// 首次访问时按实体元数据建表；当前线程有同租户的事务时用事务的连接，否则用自动提交的新连接
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;

public final class TenantDB {
    private static final Set<String> READY = new HashSet<>();

    /** 在连接上做的一件事 */
    public interface Work<T> {
        T run(Connection conn) throws SQLException;
    }

    public static String currentTenant() {
        String t = RequestContext.get().getTenantCode();
        return t == null || t.isEmpty() ? "default" : t;
    }

    /** 租户库的 JDBC 地址 */
    public static String url(String tenant) {
        return "jdbc:h2:mem:kd_" + tenant.replaceAll("[^A-Za-z0-9_]", "_") + ";DB_CLOSE_DELAY=-1";
    }

    /** 打开当前租户库的一个新连接（自动提交），库未建表则先建表 */
    public static Connection open() throws SQLException {
        return open(currentTenant());
    }

    /** 打开某租户库的一个新连接（自动提交），库未建表则先建表 */
    public static Connection open(String tenant) throws SQLException {
        Connection conn = DriverManager.getConnection(url(tenant), "sa", "");
        synchronized (READY) {
            if (!READY.contains(tenant)) {
                createTables(conn);
                READY.add(tenant);
            }
        }
        return conn;
    }

    /** 在当前事务（同租户）的连接上执行，没有事务则用新连接执行后立即关闭（即自动提交） */
    public static <T> T run(Work<T> work) {
        try {
            Connection tx = TX.currentConnection(currentTenant());
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection conn = open()) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new KDException("数据库操作失败: " + e.getMessage());
        }
    }

    private static void createTables(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (MainEntityType t : EntityMetadataCache.getAllTypes()) {
                StringBuilder sql = new StringBuilder("create table if not exists ").append(t.getTableName()).append(" (");
                boolean first = true;
                for (DynamicProperty p : t.getProperties()) {
                    if (p.getKind() == DynamicProperty.Kind.MULTI) {
                        String refType = EntityMetadataCache.getDataEntityType(p.getRefEntity()).isPkText()
                                ? "varchar" : "bigint";
                        st.execute("create table if not exists " + p.getSubTable()
                                + " (fpkid bigint primary key, fid " + (t.isPkText() ? "varchar" : "bigint")
                                + ", " + p.getColumn() + " " + refType + ")");
                        continue;
                    }
                    sql.append(first ? "" : ", ").append(p.getColumn()).append(' ').append(sqlType(p));
                    if ("id".equals(p.getName())) {
                        sql.append(" primary key");
                    }
                    first = false;
                }
                st.execute(sql.append(")").toString());
            }
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case LONG:
                return "bigint";
            case INT:
                return "int";
            case DATE:
                return "timestamp";
            case BOOL:
                return "char(1)";
            case REF:
                return p.isRefPkText() ? "varchar" : "bigint";
            default:
                return "varchar";
        }
    }
}
