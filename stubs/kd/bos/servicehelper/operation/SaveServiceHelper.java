// 平台保存服务的替身：新对象插入（生成 long 主键），库中已有的更新
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        EntityStore.save(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
    }
}
