// 平台 ORM 的替身内部：把实体查询（选择列表、QFilter、排序）翻成 SQL 在当前租户库上执行，
// 读出整实体（含多选基础资料子行），保存（新对象插入、库中已有的更新）与删除
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.db.TenantDB;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);

    /** 新的主键 */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    // ---------------------------------------------------------------- 平铺查询

    /** 按选择列表查询，每行一个对象（属性名为列表里的字段或别名） */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Select s = select(entity, fields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(s.main.getName(), null);
        for (int i = 0; i < s.labels.size(); i++) {
            rowType.addProperty(new DynamicProperty(s.labels.get(i), null, flatKind(s.props.get(i)), null, null));
        }
        return TenantDB.run(conn -> {
            DynamicObjectCollection out = new DynamicObjectCollection();
            try (PreparedStatement ps = prepare(conn, s.sql, s.params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(rowType);
                    for (int i = 0; i < s.labels.size(); i++) {
                        o.setRaw(s.labels.get(i), fromJdbc(s.props.get(i), rs.getObject(i + 1)));
                    }
                    o.getDataEntityState().setFromDatabase(true);
                    out.add(o);
                }
            }
            return out;
        });
    }

    /** 同 query，结果为数据集的行 */
    public static List<Row> queryRows(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Select s = select(entity, fields, filters, orderBy, top);
        return TenantDB.run(conn -> {
            List<Row> out = new ArrayList<>();
            try (PreparedStatement ps = prepare(conn, s.sql, s.params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> cols = new LinkedHashMap<>();
                    for (int i = 0; i < s.labels.size(); i++) {
                        cols.put(s.labels.get(i), fromJdbc(s.props.get(i), rs.getObject(i + 1)));
                    }
                    out.add(new Row(cols));
                }
            }
            return out;
        });
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ids(entity, filters, null, 1).isEmpty();
    }

    // ---------------------------------------------------------------- 整实体读取

    /** 满足条件的整实体（含多选基础资料子行），按 orderBy 排序 */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> ids = ids(entity, filters, orderBy, 0);
        return loadByIds(type, ids);
    }

    /** 按主键读整实体，不存在为 null */
    public static DynamicObject loadById(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (pk == null) {
            return null;
        }
        DynamicObject[] found = loadByIds(type, List.of(type.getProperty("id").convert(pk)));
        return found.length == 0 ? null : found[0];
    }

    private static DynamicObject[] loadByIds(MainEntityType type, List<Object> ids) {
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        List<DynamicProperty> cols = new ArrayList<>();
        List<DynamicProperty> multis = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            (p.getKind() == Kind.MULTI ? multis : cols).add(p);
        }
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(cols.get(i).getColumn());
        }
        sql.append(" from ").append(type.getTableName()).append(" where fid = ?");
        return TenantDB.run(conn -> {
            List<DynamicObject> out = new ArrayList<>();
            for (Object id : ids) {
                DynamicObject o = null;
                try (PreparedStatement ps = prepare(conn, sql.toString(), List.of(id)); ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        o = new DynamicObject(type);
                        for (int i = 0; i < cols.size(); i++) {
                            o.setRaw(cols.get(i).getName(), fromJdbc(cols.get(i), rs.getObject(i + 1)));
                        }
                    }
                }
                if (o == null) {
                    continue;
                }
                for (DynamicProperty m : multis) {
                    DynamicObjectCollection rows = o.getDynamicObjectCollection(m.getName());
                    rows.clear();
                    try (PreparedStatement ps = prepare(conn, "select fpkid, " + m.getColumn() + " from " + m.getSubTable()
                            + " where fid = ? order by fpkid", List.of(id)); ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            DynamicObject r = rows.addNew();
                            r.setRaw("id", rs.getLong(1));
                            r.setRaw("fbasedataid", rs.getObject(2));
                            r.getDataEntityState().setFromDatabase(true);
                        }
                    }
                }
                o.getDataEntityState().setFromDatabase(true);
                out.add(o);
            }
            return out.toArray(new DynamicObject[0]);
        });
    }

    private static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        Select s = select(entity, "id", filters, orderBy, top);
        return TenantDB.run(conn -> {
            Set<Object> out = new LinkedHashSet<>();
            try (PreparedStatement ps = prepare(conn, s.sql, s.params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getObject(1));
                }
            }
            return new ArrayList<>(out);
        });
    }

    // ---------------------------------------------------------------- 保存与删除

    /** 保存：主键在库中已有的更新，否则插入（无主键的先生成） */
    public static void save(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        TenantDB.run(conn -> {
            for (DynamicObject o : objs) {
                saveOne(conn, o);
            }
            return null;
        });
    }

    private static void saveOne(Connection conn, DynamicObject o) throws SQLException {
        DynamicObjectType type = o.getDataEntityType();
        if (type.getTableName() == null) {
            throw new KDException("查询结果对象不能保存: " + type.getName());
        }
        type = EntityMetadataCache.getDataEntityType(type.getName());
        Object pk = o.getPkValue();
        boolean exists = false;
        if (pk != null && !"".equals(pk) && !(pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            try (PreparedStatement ps = prepare(conn, "select 1 from " + type.getTableName() + " where fid = ?", List.of(pk));
                 ResultSet rs = ps.executeQuery()) {
                exists = rs.next();
            }
        } else {
            pk = type.isPkText() ? String.valueOf(newId()) : (Object) newId();
            o.setRaw("id", pk);
        }
        List<DynamicProperty> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            if (p.getKind() != Kind.MULTI && !"id".equals(p.getName())) {
                cols.add(p);
                vals.add(toJdbc(p, o.getRaw(p.getName())));
            }
        }
        StringBuilder sql = new StringBuilder();
        if (exists) {
            sql.append("update ").append(type.getTableName()).append(" set ");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(cols.get(i).getColumn()).append(" = ?");
            }
            sql.append(" where fid = ?");
            vals.add(pk);
        } else {
            sql.append("insert into ").append(type.getTableName()).append(" (fid");
            for (DynamicProperty p : cols) {
                sql.append(", ").append(p.getColumn());
            }
            sql.append(") values (?");
            sql.append(", ?".repeat(cols.size())).append(")");
            vals.add(0, pk);
        }
        try (PreparedStatement ps = prepare(conn, sql.toString(), vals)) {
            ps.executeUpdate();
        }
        for (DynamicProperty m : type.getProperties()) {
            if (m.getKind() != Kind.MULTI) {
                continue;
            }
            try (PreparedStatement ps = prepare(conn, "delete from " + m.getSubTable() + " where fid = ?", List.of(pk))) {
                ps.executeUpdate();
            }
            Object v = o.getRaw(m.getName());
            if (!(v instanceof Collection)) {
                continue;
            }
            for (Object item : (Collection<?>) v) {
                DynamicObject row = (DynamicObject) item;
                Object rowId = row.getRaw("id");
                if (!(rowId instanceof Number) || ((Number) rowId).longValue() == 0L) {
                    rowId = newId();
                    row.setRaw("id", rowId);
                }
                try (PreparedStatement ps = prepare(conn, "insert into " + m.getSubTable() + " (fpkid, fid, "
                        + m.getColumn() + ") values (?, ?, ?)", List.of(rowId, pk, refId(row.getRaw("fbasedataid"))))) {
                    ps.executeUpdate();
                }
                row.getDataEntityState().setFromDatabase(true);
            }
        }
        // 在事务中保存的对象，事务提交后才算“来自数据库”；回滚后新对象仍是新建状态
        TX.addCommitListener(rollback -> {
            if (!rollback) {
                o.getDataEntityState().setFromDatabase(true);
            }
        });
    }

    /** 删除满足条件的实体（连同多选基础资料子行），返回删除的实体数 */
    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> ids = ids(entity, filters, null, 0);
        return TenantDB.run(conn -> {
            int n = 0;
            for (Object id : ids) {
                for (DynamicProperty m : type.getProperties()) {
                    if (m.getKind() == Kind.MULTI) {
                        try (PreparedStatement ps = prepare(conn, "delete from " + m.getSubTable() + " where fid = ?", List.of(id))) {
                            ps.executeUpdate();
                        }
                    }
                }
                try (PreparedStatement ps = prepare(conn, "delete from " + type.getTableName() + " where fid = ?", List.of(id))) {
                    n += ps.executeUpdate();
                }
            }
            return n;
        });
    }

    // ---------------------------------------------------------------- SQL 生成

    private static final class Select {
        MainEntityType main;
        String sql;
        final List<String> labels = new ArrayList<>();
        final List<DynamicProperty> props = new ArrayList<>();
        final List<Object> params = new ArrayList<>();
    }

    /** 解析属性路径时的连接与别名 */
    private static final class Joins {
        final MainEntityType main;
        final Map<String, String> aliases = new LinkedHashMap<>();
        final StringBuilder sql = new StringBuilder();

        Joins(MainEntityType main) {
            this.main = main;
        }

        private String join(String path, String table, String onColumn) {
            String a = aliases.get(path);
            if (a == null) {
                a = "j" + (aliases.size() + 1);
                aliases.put(path, a);
                sql.append(" left join ").append(table).append(' ').append(a).append(" on ").append(a).append('.')
                        .append(onColumn.startsWith("sub:") ? "fid = " + onColumn.substring(4) : "fid = " + onColumn);
            }
            return a;
        }

        /** 属性路径 → {列表达式, 属性} */
        Object[] resolve(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType type = main;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i].trim();
                boolean last = i == segs.length - 1;
                DynamicProperty p = type.getProperty(seg);
                if (p == null && seg.toLowerCase(Locale.ROOT).endsWith("_id") && last) {
                    DynamicProperty ref = type.getProperty(seg.substring(0, seg.length() - 3));
                    if (ref != null && ref.getKind() == Kind.REF) {
                        return new Object[]{alias + "." + ref.getColumn(), ref};
                    }
                }
                if (p == null) {
                    throw new KDException("实体 " + type.getName() + " 没有属性 " + seg + "（" + path + "）");
                }
                prefix = prefix + seg.toLowerCase(Locale.ROOT) + ".";
                if (p.getKind() == Kind.MULTI) {
                    String sub = join(prefix, p.getSubTable(), "sub:" + alias + ".fid");
                    DynamicProperty base = new DynamicProperty("fbasedataid", p.getColumn(), Kind.REF, p.getRefEntity(), null);
                    base.setRefPkText(p.isRefPkText());
                    if (i + 1 < segs.length) {
                        String next = segs[i + 1].trim().toLowerCase(Locale.ROOT);
                        if ("fbasedataid".equals(next) || "fbasedataid_id".equals(next)) {
                            i++;
                        }
                    }
                    if (i == segs.length - 1) {
                        return new Object[]{sub + "." + p.getColumn(), base};
                    }
                    type = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                    alias = join(prefix + "fbasedataid.", ((MainEntityType) type).getTableName(), sub + "." + p.getColumn());
                    prefix = prefix + "fbasedataid.";
                    continue;
                }
                if (last) {
                    return new Object[]{alias + "." + p.getColumn(), p};
                }
                if (p.getKind() != Kind.REF) {
                    throw new KDException("属性 " + seg + " 不是基础资料，不能取 " + path);
                }
                MainEntityType ref = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                alias = join(prefix, ref.getTableName(), alias + "." + p.getColumn());
                type = ref;
            }
            throw new KDException("无法解析属性 " + path);
        }
    }

    private static Select select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Select s = new Select();
        s.main = EntityMetadataCache.getDataEntityType(entity);
        Joins joins = new Joins(s.main);
        StringBuilder cols = new StringBuilder();
        for (String item : splitList(fields)) {
            String expr = item;
            String label = item;
            String[] parts = item.split("(?i)\\s+as\\s+");
            if (parts.length == 2) {
                expr = parts[0].trim();
                label = parts[1].trim();
            }
            Object[] r = joins.resolve(expr);
            cols.append(cols.length() == 0 ? "" : ", ").append(r[0]);
            s.labels.add(label.toLowerCase(Locale.ROOT));
            s.props.add((DynamicProperty) r[1]);
        }
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }
                where.append(where.length() == 0 ? " where " : " and ").append(condition(joins, f, s.params));
            }
        }
        StringBuilder order = new StringBuilder();
        for (String item : splitList(orderBy)) {
            String[] w = item.split("\\s+");
            order.append(order.length() == 0 ? " order by " : ", ").append(joins.resolve(w[0])[0]);
            if (w.length > 1) {
                order.append(' ').append("desc".equalsIgnoreCase(w[1]) ? "desc" : "asc");
            }
        }
        s.sql = "select " + cols + " from " + s.main.getTableName() + " t0" + joins.sql + where + order
                + (top > 0 ? " limit " + top : "");
        return s;
    }

    private static List<String> splitList(String text) {
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (String p : text.split(",")) {
                if (!p.trim().isEmpty()) {
                    out.add(p.trim());
                }
            }
        }
        return out;
    }

    private static String condition(Joins joins, QFilter f, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(single(joins, f, params));
        for (QFilter n : f.getAnds()) {
            sb.insert(0, "(").append(" and ").append(condition(joins, n, params)).append(')');
        }
        return sb.append(')').toString();
    }

    private static String single(Joins joins, QFilter f, List<Object> params) {
        Object[] r = joins.resolve(f.getProperty());
        String col = (String) r[0];
        DynamicProperty p = (DynamicProperty) r[1];
        String cp = f.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Object v = f.getValue();
        switch (cp) {
            case "is null":
                return col + " is null";
            case "in": {
                Collection<?> items = (Collection<?>) v;
                if (items.isEmpty()) {
                    return "1 = 0";
                }
                StringBuilder sb = new StringBuilder(col).append(" in (");
                String sep = "";
                for (Object item : items) {
                    sb.append(sep).append('?');
                    sep = ", ";
                    params.add(bind(p, item));
                }
                return sb.append(')').toString();
            }
            case "=":
                if (v == null) {
                    return col + " is null";
                }
                params.add(bind(p, v));
                return col + " = ?";
            case "<":
            case ">=":
            case "like":
                params.add(bind(p, v));
                return col + " " + cp + " ?";
            // Comparisons other than is null, in, =, <, >= and like, such as >, <= or not in,
            // throw here, while the platform query layer accepts them.
            default:
                throw new KDException("不支持的比较符 " + f.getCP());
        }
    }

    // ---------------------------------------------------------------- 值转换

    private static Kind flatKind(DynamicProperty p) {
        if (p.getKind() == Kind.REF || p.getKind() == Kind.MULTI) {
            return p.isRefPkText() ? Kind.TEXT : Kind.LONG;
        }
        return p.getKind();
    }

    /** 条件值按列的类型绑定 */
    private static Object bind(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        switch (flatKind(p)) {
            case TEXT:
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v);
            case BOOL:
                return DynamicProperty.toBoolean(v) ? "1" : "0";
            case LONG:
            case INT:
                if (v instanceof String || v instanceof Character) {
                    String s = v.toString().trim();
                    return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
                }
                return v;
            case DATE:
                return v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v;
            default:
                return v;
        }
    }

    private static Object toJdbc(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.getKind()) {
            case REF:
                return refId(v);
            case BOOL:
                return DynamicProperty.toBoolean(v) ? "1" : "0";
            case DATE:
                return v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v;
            default:
                return p.convert(v);
        }
    }

    private static Object refId(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static Object fromJdbc(DynamicProperty p, Object v) {
        if (v instanceof java.time.LocalDateTime) {
            v = java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v == null) {
            return null;
        }
        Kind k = flatKind(p);
        if (k == Kind.TEXT || k == Kind.BOOL || k == Kind.LONG || k == Kind.INT) {
            return new DynamicProperty(p.getName(), null, k, null, null).convert(v);
        }
        return v;
    }

    private static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }
}
