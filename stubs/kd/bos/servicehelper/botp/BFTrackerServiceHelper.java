// 平台 BOTP 关联跟踪服务的替身：读当前租户库的单据关联跟踪表（实体 botp_billtracker：源实体、源单 id、
// 目标实体、目标单 id），沿关联一路向上找出全部源单，按源单实体分组
package kd.bos.servicehelper.botp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    public static final String TRACKER_ENTITY = "botp_billtracker";

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        Deque<Map.Entry<String, Long>> todo = new ArrayDeque<>();
        for (Long id : billIds) {
            todo.add(Map.entry(entityNumber, id));
            seen.add(entityNumber + "/" + id);
        }
        while (!todo.isEmpty()) {
            Map.Entry<String, Long> target = todo.poll();
            QFilter filter = new QFilter("tentitykey", "=", target.getKey()).and(new QFilter("tbillid", "=", target.getValue()));
            for (DynamicObject link : QueryServiceHelper.query(TRACKER_ENTITY, "sentitykey,sbillid", new QFilter[]{filter})) {
                String sourceEntity = link.getString("sentitykey");
                Long sourceId = link.getLong("sbillid");
                if (seen.add(sourceEntity + "/" + sourceId)) {
                    result.computeIfAbsent(sourceEntity, k -> new HashSet<>()).add(sourceId);
                    todo.add(Map.entry(sourceEntity, sourceId));
                }
            }
        }
        return result;
    }
}
