// 集成平台资源服务（isc 云 iscb 应用）的替身：importResourceWithPattern 把 .dts 资源里的自定义 API
// （apis 数组，每项有 number、name、method、path）登记到 isc_apic_script（编码、名称、脚本=该项 JSON）
package kd.bos.stubapp.isc.iscb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscResourceService {
    public static final String API_ENTITY = "isc_apic_script";

    /** 导入资源；overwrite 为 true 时已登记的同编码 API 被覆盖，否则保留 */
    public void importResourceWithPattern(String resourceJson, Boolean overwrite) {
        JSONArray apis = JSON.parseObject(resourceJson).getJSONArray("apis");
        if (apis == null) {
            throw new KDException("资源中没有 apis");
        }
        for (int i = 0; i < apis.size(); i++) {
            JSONObject api = apis.getJSONObject(i);
            String number = api.getString("number");
            if (number == null || number.isEmpty()) {
                throw new KDException("资源中第 " + (i + 1) + " 个 API 没有编码");
            }
            DynamicObject row = BusinessDataServiceHelper.loadSingle(API_ENTITY, "id,number,name,script",
                    new QFilter[]{new QFilter("number", "=", number)});
            if (row != null && !Boolean.TRUE.equals(overwrite)) {
                continue;
            }
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(API_ENTITY);
                row.set("number", number);
            }
            row.set("name", api.getString("name"));
            row.set("script", api.toJSONString());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
