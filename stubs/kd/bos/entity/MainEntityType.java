// 平台主实体类型的替身：动态实体类型加上数据库路由标识
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String dbRouteKey;

    public MainEntityType(String name, String tableName, String dbRouteKey) {
        super(name, tableName);
        this.dbRouteKey = dbRouteKey;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }
}
