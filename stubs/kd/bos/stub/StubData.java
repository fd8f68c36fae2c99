// 平台替身的数据助手（供示例与测试使用，不是平台接口）：切换请求上下文的租户与用户，
// 按“属性名, 值”成对经 SaveServiceHelper 写一行；多选基础资料属性给 id 的集合或数组，每个 id 一行子行
package kd.bos.stub;

import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class StubData {
    /** 当前上下文切到该租户（各租户一个内存库）、账套与用户 */
    public static void useTenant(String tenantCode, String accountId, long userId, String userName) {
        RequestContext ctx = RequestContext.get();
        ctx.setTenantCode(tenantCode);
        ctx.setAccountId(accountId);
        ctx.setUserId(String.valueOf(userId));
        ctx.setUserName(userName);
    }

    /** 新建实体对象，按成对的属性名与值赋值后保存，返回保存后的对象（主键已生成） */
    public static DynamicObject save(String entityName, Object... nameValues) {
        if (nameValues.length % 2 != 0) {
            throw new IllegalArgumentException("属性名与值应成对给出");
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < nameValues.length; i += 2) {
            String name = (String) nameValues[i];
            Object value = nameValues[i + 1];
            DynamicProperty p = obj.getDataEntityType().getProperty(name);
            if (p != null && p.getKind() == DynamicProperty.Kind.MULTI) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                Collection<?> ids = value instanceof Object[] ? List.of((Object[]) value) : (Collection<?>) value;
                for (Object id : ids) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else {
                obj.set(name, value);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
