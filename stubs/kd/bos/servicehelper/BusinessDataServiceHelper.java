// 平台业务数据服务的替身：读出整实体（基础资料引用按需读出），新建实体对象；
// 选择列表只说明调用方要用的属性，替身总是读出全部属性
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.load(entityName, filters, null);
    }

    /** 第一个满足条件的实体，没有则为 null */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = EntityStore.load(entityName, filters, null);
        return found.length == 0 ? null : found[0];
    }

    /** 按主键读，不存在为 null */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.loadById(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return EntityStore.loadById(entityName, pk);
    }

    /**
     * Both FromCache methods read the store on every call with no cache in front, unlike the
     * platform, which can serve these reads from a cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return EntityStore.loadById(entityName, pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
