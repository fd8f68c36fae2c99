// 平台实体属性元数据的替身：属性名、物理列、类型，基础资料引用的实体，多选基础资料的子表
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    /** text, long, int, date, bool, ref（基础资料）, multi（多选基础资料） */
    public enum Kind { TEXT, LONG, INT, DATE, BOOL, REF, MULTI }

    private final String name;
    private final String column;
    private final Kind kind;
    private final String refEntity;
    private final String subTable;
    private boolean refPkText;

    public DynamicProperty(String name, String column, Kind kind, String refEntity, String subTable) {
        this.name = name;
        this.column = column;
        this.kind = kind;
        this.refEntity = refEntity;
        this.subTable = subTable;
    }

    public String getName() {
        return name;
    }

    /** 物理列名；多选基础资料为子表里的基础资料列（fbasedataid） */
    public String getColumn() {
        return column;
    }

    public Kind getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getSubTable() {
        return subTable;
    }

    /** 引用的基础资料主键是否为文本（如 bos_formmeta） */
    public boolean isRefPkText() {
        return refPkText;
    }

    public void setRefPkText(boolean refPkText) {
        this.refPkText = refPkText;
    }

    /** 新建对象上的缺省值 */
    public Object getDefaultValue() {
        switch (kind) {
            case TEXT:
                return "";
            case LONG:
                return 0L;
            case INT:
                return 0;
            case BOOL:
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** 把赋给本属性的值转换成本属性的类型 */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case TEXT:
                return v instanceof String ? v : v instanceof java.math.BigDecimal
                        ? ((java.math.BigDecimal) v).toPlainString() : v.toString();
            case LONG:
                return toNumber(v).longValue();
            case INT:
                return toNumber(v).intValue();
            case BOOL:
                return toBoolean(v);
            case DATE:
                if (v instanceof java.time.LocalDateTime) {
                    return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
                }
                return toDate(v);
            case REF:
                if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
                    return v;
                }
                if (refPkText) {
                    return v.toString();
                }
                return toNumber(v).longValue();
            default:
                return v;
        }
    }

    /** 日期：Date、毫秒数，或 yyyy-MM-dd[ HH:mm:ss] 文本 */
    private static java.util.Date toDate(Object v) {
        if (v instanceof java.util.Date) {
            return (java.util.Date) v;
        }
        if (v instanceof Number) {
            return new java.util.Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("-?\\d+")) {
            return new java.util.Date(Long.parseLong(s));
        }
        try {
            return new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("不能识别的日期值 " + s);
        }
    }

    private static Number toNumber(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return toNumber(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new java.math.BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
