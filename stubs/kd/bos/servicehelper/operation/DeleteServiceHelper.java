// 平台删除服务的替身：删除满足条件的实体，返回删除数
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
