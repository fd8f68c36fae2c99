// 平台系统集成服务的替身：读外部系统数据映射（实体 sysint_datamapping：外部系统 id、内部实体、内部 id、外部 id、外部名称），
// 给出 {"id": 外部 id, "name": 外部名称}；没有映射时为 null
package kd.bos.sysint.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysIntegrationServiceHelper {
    public static final String MAPPING_ENTITY = "sysint_datamapping";

    /** 后两个参数（平台用来限定外部字段与组织）这里不用 */
    public static Map<String, String> getExternalData(long externalSysId, String entityNumber, String internalId,
            Object externalFields, Object orgId) {
        DynamicObject mapping = QueryServiceHelper.queryOne(MAPPING_ENTITY, "externalid,externalname", new QFilter[]{
                new QFilter("sysid", "=", externalSysId), new QFilter("entitynumber", "=", entityNumber),
                new QFilter("internalid", "=", internalId)});
        if (mapping == null) {
            return null;
        }
        Map<String, String> data = new HashMap<>();
        data.put("id", mapping.getString("externalid"));
        data.put("name", mapping.getString("externalname"));
        return data;
    }
}
