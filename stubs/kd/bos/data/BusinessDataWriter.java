// 平台业务数据写入器的替身：按条件删除实体
package kd.bos.data;

import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

    public static void delete(String entityName, QFilter[] filters) {
        EntityStore.delete(entityName, filters);
    }
}
