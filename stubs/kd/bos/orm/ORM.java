// 平台 ORM 的替身：按实体读取、新建、插入与更新
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** 满足条件（null 为全部）的整实体 */
    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters) {
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName),
                java.util.List.of(EntityStore.load(entityName, filters, null)));
    }

    /** 按主键读，不存在为 null */
    public DynamicObject getById(String entityName, Object id) {
        return EntityStore.loadById(entityName, id);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public void insert(DynamicObject obj) {
        EntityStore.save(new DynamicObject[]{obj});
    }

    public void update(DynamicObject obj) {
        EntityStore.save(new DynamicObject[]{obj});
    }

    public void update(DynamicObjectCollection objs) {
        EntityStore.save(objs.toArray(new DynamicObject[0]));
    }
}
