// 平台组织服务的替身：根组织是 bos_org 里没有上级组织（parent 为空）的组织，有多个时取 id 最小的
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        DynamicObjectCollection roots = QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{new QFilter("parent", "is null", null)}, "id", 1);
        if (roots.isEmpty()) {
            throw new KDException("bos_org 中没有根组织");
        }
        return roots.get(0).getLong("id");
    }
}
