// 跨租户 BOTP 同步路线服务的替身：从当前租户库的跨租户跟踪表里取源单（租户、账套、实体）流向的下游（租户、账套、实体）
package kd.bos.ctbotp.sync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.service.ctbotp.service.CtTrackerTables;

public class CtSyncRouteService {
    public static List<SyncRoute> getSyncRouteDown(String tenantCode, String accountId, String entityKey) {
        Map<String, SyncRoute> routes = new LinkedHashMap<>();
        for (String table : CtTrackerTables.all()) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("SELECT DISTINCT fttenantcode, ftaccountid, ftentitykey FROM " + table
                    + " WHERE fstenantcode = ? AND fsaccountid = ? AND fsentitykey = ?", tenantCode, accountId, entityKey);
            DB.query(DBRoute.of("sys"), sql, rs -> {
                while (rs.next()) {
                    SyncRoute route = new SyncRoute(rs.getString(1), rs.getString(2), rs.getString(3));
                    routes.putIfAbsent(route.gettTenantCode() + "/" + route.gettAccountId() + "/" + route.gettEntityKey(),
                            route);
                }
                return null;
            });
        }
        return new ArrayList<>(routes.values());
    }
}
