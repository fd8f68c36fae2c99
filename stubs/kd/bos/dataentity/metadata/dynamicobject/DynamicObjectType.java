// 平台动态实体类型的替身：实体名、表名、主键与属性（名称不区分大小写）
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final String tableName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private boolean pkText;

    public DynamicObjectType(String name, String tableName) {
        this.name = name;
        this.tableName = tableName;
    }

    public String getName() {
        return name;
    }

    /** 物理表；查询结果的临时类型为 null */
    public String getTableName() {
        return tableName;
    }

    public String getPrimaryKeyName() {
        return "id";
    }

    /** 主键是否为文本（缺省为 long） */
    public boolean isPkText() {
        return pkText;
    }

    public void setPkText(boolean pkText) {
        this.pkText = pkText;
    }

    public void addProperty(DynamicProperty p) {
        properties.put(p.getName().toLowerCase(Locale.ROOT), p);
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }
}
