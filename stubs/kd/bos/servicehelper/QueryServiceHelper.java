// 平台查询服务的替身：按选择列表与条件在当前租户库上查询，结果为平铺的行
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return EntityStore.query(entityName, selectFields, filters, orderBys, top);
    }

    /** 第一行，没有则为 null */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * algoKey is ignored in this stub, while the platform uses it to name the query's data set.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(EntityStore.queryRows(entityName, selectFields, filters, orderBys, 0));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return EntityStore.exists(entityName, filters);
    }
}
