// 财务会计平台（fi 云 ai 应用）凭证查询服务的替身：读凭证的 DAP 来源记录（实体 ai_daptracker：凭证 id、来源单据实体、来源单据 id），
// 按来源单据实体分组给出来源单据 id
package kd.bos.stubapp.fi.ai;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DapQueryDataService {
    public static final String DAP_TRACKER = "ai_daptracker";

    public Map<String, HashSet<Long>> getSourceBillInfoByVchId(Long voucherId) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(DAP_TRACKER, "billtype,billid",
                new QFilter[]{new QFilter("voucherid", "=", voucherId)})) {
            result.computeIfAbsent(row.getString("billtype"), k -> new HashSet<>()).add(row.getLong("billid"));
        }
        return result;
    }
}
