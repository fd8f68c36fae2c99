// 跨租户单据关联服务的替身：在当前（源）租户库的跨租户跟踪表里查源单直接关联的下游单据
package kd.bos.service.ctbotp.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;

public class CtBillLkServiceHelper {
    public static List<CtBillLkRes> getDirtBillLkDown(CtLkDownQueryArgs args) {
        Map<String, CtBillLkRes> found = new LinkedHashMap<>();
        if (args.getsBillIds() == null || args.getsBillIds().isEmpty()) {
            return new ArrayList<>();
        }
        for (String table : CtTrackerTables.all()) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("SELECT fsbillid, fttenantcode, ftaccountid, ftentitykey, ftbillid FROM " + table
                    + " WHERE fstenantcode = ? AND fsaccountid = ? AND fsentitykey = ? AND ",
                    args.getsTenantCode(), args.getsAccountId(), args.getsEntityKey());
            sql.appendIn("fsbillid", args.getsBillIds().toArray());
            sql.append(" ORDER BY fsbillid, ftbillid");
            DB.query(DBRoute.of("sys"), sql, rs -> {
                while (rs.next()) {
                    CtBillLkRes res = new CtBillLkRes(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
                            rs.getLong(5));
                    found.putIfAbsent(res.getsBillId() + "/" + res.gettTenantCode() + "/" + res.gettAccountId() + "/"
                            + res.gettEntityKey() + "/" + res.gettBillId(), res);
                }
                return null;
            });
        }
        return new ArrayList<>(found.values());
    }
}
