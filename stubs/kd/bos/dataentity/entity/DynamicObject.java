// 平台动态对象的替身：按实体类型保存属性值，类型化读取，基础资料引用按需读出，
// 多选基础资料是子行集合（每行的 fbasedataid 引用基础资料）
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            if (p.getKind() == DynamicProperty.Kind.MULTI) {
                values.put(key(p.getName()), new DynamicObjectCollection(multiRowType(type, p)));
            } else {
                values.put(key(p.getName()), p.getDefaultValue());
            }
        }
    }

    /** 多选基础资料子行的类型：fbasedataid 引用基础资料 */
    public static DynamicObjectType multiRowType(DynamicObjectType owner, DynamicProperty p) {
        DynamicObjectType rowType = new DynamicObjectType(owner.getName() + "." + p.getName(), p.getSubTable());
        rowType.addProperty(new DynamicProperty("id", "fpkid", DynamicProperty.Kind.LONG, null, null));
        DynamicProperty base = new DynamicProperty("fbasedataid", p.getColumn(), DynamicProperty.Kind.REF, p.getRefEntity(), null);
        base.setRefPkText(p.isRefPkText());
        rowType.addProperty(base);
        return rowType;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get(key(type.getPrimaryKeyName()));
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(String name) {
        String k = key(name);
        DynamicProperty p = type.getProperty(name);
        if (p != null && p.getKind() == DynamicProperty.Kind.REF) {
            return getDynamicObject(name);
        }
        if (p != null || values.containsKey(k)) {
            return values.get(k);
        }
        if (k.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(k.substring(0, k.length() - 3));
            if (ref != null && ref.getKind() == DynamicProperty.Kind.REF) {
                Object v = values.get(key(ref.getName()));
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        int dot = k.indexOf('.');
        if (dot > 0 && containsProperty(k.substring(0, dot))) {
            DynamicObject ref = getDynamicObject(k.substring(0, dot));
            return ref == null ? null : ref.get(k.substring(dot + 1));
        }
        throw new IllegalArgumentException("实体 " + type.getName() + " 没有属性 " + name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        String k = key(name);
        if (p == null && k.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(k.substring(0, k.length() - 3));
            if (ref != null && ref.getKind() == DynamicProperty.Kind.REF) {
                p = ref;
                k = key(ref.getName());
            }
        }
        if (p == null && !type.getProperties().isEmpty() && !values.containsKey(k)) {
            throw new IllegalArgumentException("实体 " + type.getName() + " 没有属性 " + name);
        }
        values.put(k, p == null ? value : p.convert(value));
    }

    /** 不做类型转换、不读引用的原值（数据层内部使用） */
    public Object getRaw(String name) {
        return values.get(key(name));
    }

    public void setRaw(String name, Object value) {
        values.put(key(name), value);
    }

    /** 基础资料属性取其 id（不读引用），其余同 get */
    private Object plain(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null && p.getKind() == DynamicProperty.Kind.REF) {
            Object v = values.get(key(name));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        return get(name);
    }

    public String getString(String name) {
        Object v = plain(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = plain(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        String k = key(name);
        DynamicProperty p = type.getProperty(name);
        Object v = values.get(k);
        if (v == null || v instanceof DynamicObject) {
            if (v == null && p == null && !values.containsKey(k)) {
                throw new IllegalArgumentException("实体 " + type.getName() + " 没有属性 " + name);
            }
            return (DynamicObject) v;
        }
        if (p == null || p.getKind() != DynamicProperty.Kind.REF) {
            throw new IllegalArgumentException("属性 " + name + " 不是基础资料");
        }
        if (v instanceof Number && ((Number) v).longValue() == 0L || "".equals(v)) {
            return null;
        }
        DynamicObject ref = BusinessDataServiceHelper.loadSingle(v, p.getRefEntity());
        if (ref != null) {
            values.put(k, ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicProperty p = type.getProperty(name);
            DynamicObjectCollection c = p != null && p.getKind() == DynamicProperty.Kind.MULTI
                    ? new DynamicObjectCollection(multiRowType(type, p)) : new DynamicObjectCollection();
            values.put(key(name), c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }
}
