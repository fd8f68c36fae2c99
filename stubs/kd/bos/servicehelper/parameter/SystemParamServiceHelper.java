// 平台系统参数服务的替身：读存储的应用参数。参数控制台 t_bas_sysparaconsole（fid、fformid、fappid）登记应用的参数表单，
// 参数值 t_bas_sysparameter（fparamid 指向控制台、forgid、fdata 为 JSON）按组织存放；返回 JSON 里该字段的值，没有则为 null
package kd.bos.servicehelper.parameter;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final String SQL = "SELECT p.fdata FROM t_bas_sysparameter p"
            + " INNER JOIN t_bas_sysparaconsole c ON p.fparamid = c.fid"
            + " WHERE c.fappid = ? AND p.forgid = ? ORDER BY p.fid";

    /**
     * This stub queries the database on every call with no cache, unlike the platform, which
     * serves app parameters from a cache.
     */
    public static Object loadAppParameterFromCache(AppParam appParam, String field) {
        try (DataSet rows = DB.queryDataSet("loadAppParameter", DBRoute.of("sys"), SQL,
                new Object[]{appParam.getAppId(), appParam.getOrgId()})) {
            while (rows.hasNext()) {
                String data = rows.next().getString("fdata");
                if (data == null || data.isEmpty()) {
                    continue;
                }
                Map<String, Object> values = JSON.parseObject(data);
                if (values.containsKey(field)) {
                    return values.get(field);
                }
            }
        }
        return null;
    }
}
