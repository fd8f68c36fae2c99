/*
 * Finds bills linked to a set of the current tenant's bills across tenants and accounts. For each
 * bill it returns a map holding the linked bill's id, tenant code and account id. Downstream links
 * come from the link service helper. Upstream links are read straight from the tracker table named
 * in the entity's link-set metadata, and only when a JSON system parameter in the tenant database
 * turns the feature on. The current tenant and account always come from RequestContext, so every
 * call must run inside a request context. Both public lookups return null, not an empty map, when
 * nothing is found.
 */
package kd.bos.imageplatform.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.CtSyncRouteService;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.hint.ShardingHintContext;

public class CtBotpQueryUtil {

    /**
     * Column names passed as SqlParameter names and to SqlBuilder.appendIn when the tracker table
     * is filtered by bill id.
     */
    private static final String FIELD_FTBILLID = "FTBillId";
    private static final String FIELD_FSBILLID = "FSBillId";
    private static final String FIELD_FTID = "FTId";

    private static final String SQL_FROM = "FROM ";
    private static final String SQL_WHERE = "WHERE ";

    /**
     * Predicates with a single positional placeholder, used in place of an IN list when exactly
     * one id is given.
     */
    private static final String WHERE_FTBILLID = "FTBillId = ? ";
    private static final String WHERE_FSBILLID = "FSBillId = ? ";
    private static final String WHERE_FTID = "FTId = ? ";

    private static final String SELECT_SBILLID_STABLEID_TBILLID_TTABLEID
            = "SELECT FSBillId, FSTableId, FTBillId, FTTableId ";
    private static final String SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID
            = "SELECT FSBillId, FSTableId, FSId, FTBillId, FTTableId, FTId ";
    /**
     * Sixteen columns that the result handlers read by position. Columns 1–8 give the source side
     * (tenant, account, entity key, table id, bill id, link entity key, link table id, row id) and
     * 9–16 give the same for the target side, so reordering them breaks both handlers.
     */
    private static final String selectFields = "SELECT fstenantcode, fsaccountid, fsentitykey,fstableid,fsbillid,fslkentitykey, fslktableid,fsid,fttenantcode, ftaccountid, ftentitykey,fttableid,ftbillid,ftlkentitykey, ftlktableid,ftid  ";

    private static final Log log = LogFactory.getLog(CtBotpQueryUtil.class);


    /**
     * 获取跨租户的下游单据信息
     * @param billIds 源单据id列表
     * @param billType 源单据标识
     * @return key:源单据ID,value:Map(key:目标账套、目标租户、目标单据ID)
     */
    public static Map<Long, Map<String, Object>> getMultiTenantDownBillInfo(Long[] billIds, String billType) {
        // The query args describe the source side: the current tenant and account plus the given
        // entity key and bill ids. Arrays.asList throws on a null billIds array.
        CtLkDownQueryArgs queryArgs = new CtLkDownQueryArgs();
        queryArgs.setsTenantCode(RequestContext.get().getTenantCode());
        queryArgs.setsAccountId(RequestContext.get().getAccountId());
        queryArgs.setsEntityKey(billType);
        queryArgs.setsBillIds(Arrays.asList(billIds));

        List<CtBillLkRes> ctBillLkResList = CtBillLkServiceHelper.getDirtBillLkDown(queryArgs);
        // The helper's list is used without a null check, and an empty list falls through to the
        // null return rather than an empty map.
        if (ctBillLkResList.size() > 0) {
            Map<Long, Map<String, Object>> resultMap = new HashMap<>(ctBillLkResList.size());
            // The map is keyed by source bill id, so a source bill with several downstream links
            // keeps only the last one returned; for example, links 1→7 then 1→9 give {1:
            // targetBillId 9}.
            for (CtBillLkRes billLkRes : ctBillLkResList) {
                Long sourceBillId = billLkRes.getsBillId();
                Map<String, Object> targetBillInfo = new HashMap<>();
                targetBillInfo.put("targetBillId", billLkRes.gettBillId());
                // The targetTenantId key holds the tenant code, not a numeric id.
                targetBillInfo.put("targetTenantId", billLkRes.gettTenantCode());
                targetBillInfo.put("targetAccountId", billLkRes.gettAccountId());

                resultMap.put(sourceBillId, targetBillInfo);
            }
            log.info("跨租户下游单据信息：" + resultMap);
            return resultMap;
        }
        log.info("未查询到跨租户下游单信息");
        return null;
    }

    /**
     * 获取跨租户的上游单据信息
     * @param billIds 当前单据id列表
     * @param billType 当前单据标识
     * @return key:目标单据ID,value:Map(key:来源账套、来源租户、来源单据ID)
     */
    public static Map<Long, Map<String, Object>> getMultiTenantUpBillInfo(Long[] billIds, String billType) {
        // Both guards return null, the same value as "no links found", so a caller cannot tell
        // these cases apart.
        if (StringUtils.isEmpty(billType)) {
            log.info("单据类型为空，不进行跨租户查询");
            return null;
        }
        // querySignSysParam returns FALSE when the parameter is absent or unreadable, so unboxing
        // it here does not hit a null.
        Boolean openMultiTenant = querySignSysParam();
        if (!openMultiTenant) {
            log.info("未开启多租户功能，不进行跨租户查询");
            return null;
        }

        List<CtBFRow> ctBFRows = queryUpEntryBFRows(billType, billIds);
        if (ctBFRows.size() > 0) {
            Map<Long, Map<String, Object>> resultMap = new HashMap<>(ctBFRows.size());

            // Tracker rows are stored per linked row id, so one bill can yield several rows. Later
            // rows overwrite earlier ones for the same target bill id, leaving one source per
            // current bill.
            for (CtBFRow ctBFRow : ctBFRows) {
                CtBFRowId sourceBill = ctBFRow.getSId();
                CtBFRowId targetBill = ctBFRow.getId();

                // Rows without both sides are skipped rather than stored under a null key.
                if (sourceBill == null || targetBill == null) {
                    continue;
                }
                Long key = targetBill.getBillId();
                Map<String, Object> value = new HashMap<>(4);
                value.put("sourceBillId", sourceBill.getBillId());
                value.put("sourceTenantId", sourceBill.getTenantId());
                value.put("sourceAccountId", sourceBill.getAccountId());
                resultMap.put(key, value);
            }
            log.info("跨租户上游单据信息：" + resultMap);
            return resultMap;
        }
        log.info("未查询到跨租户上游单据信息");
        return null;
    }


    /**
     * 查询上游关联的CtBFRow列表
     * @param tEntityKey 当前单据标识
     * @param tBillIds 当前单据id列表
     * @return 关联关系列表
     */
    private static List<CtBFRow> queryUpEntryBFRows(String tEntityKey, Long[] tBillIds) {
        List<CtBFRow> ctBFRows = new ArrayList<>(8);
        // A null or empty id array returns before any metadata or database access.
        if (tBillIds == null || tBillIds.length == 0) {
            return new ArrayList<>();
        }

        //获取当前单据的实体类型
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(tEntityKey);
        // The tracker table name comes from the current entity's link-set metadata; with no link
        // set or a blank table name there is nothing to query.
        CtLinkSetElement ctLinkSet = EntityMetadataCache.getCtLinkSet(tEntityKey);
        if (ctLinkSet == null || StringUtils.isBlank(ctLinkSet.getCtTrackerTable())) {
            return new ArrayList<>();
        }

        SqlBuilder sBuilder = new SqlBuilder();
        List<SqlParameter> params = new ArrayList<>();
        sBuilder.append(selectFields);
        sBuilder.append(SQL_FROM).append(ctLinkSet.getCtTrackerTable()).append(" ");
        sBuilder.append(SQL_WHERE);
        // One id uses an equality predicate with a BIGINT parameter. More ids go through appendIn,
        // which writes the id list itself, so params stays empty in that case.
        if (tBillIds.length == 1) {
            sBuilder.append(WHERE_FTBILLID);
            params.add(new SqlParameter(FIELD_FTBILLID, Types.BIGINT, tBillIds[0]));
        } else {
            sBuilder.appendIn(FIELD_FTBILLID, tBillIds);
        }

        // Attaches the collected parameters (zero or one) to the builder, after a space that keeps
        // the WHERE clause apart from what follows.
        sBuilder.append(" ", params.toArray(new Object[params.size()]));

        ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {
            // These are captured once, when the handler is created on the calling thread, so the
            // filter below compares against the caller's tenant and account.
            String tTenantCode = RequestContext.get().getTenantCode();
            String tAccountId = RequestContext.get().getAccountId();
            @Override
            public List<CtBFRow> handle(ResultSet rs) throws SQLException {
                List<CtBFRow> rows = new ArrayList<>(16);
                while (rs.next()) {
                    // Columns are read by position to match selectFields. getLong returns 0 for
                    // SQL NULL, so a missing id becomes 0 rather than null.
                    String sTenantCode = rs.getString(1);
                    String sAccountId = rs.getString(2);
                    String sEntityKey = rs.getString(3);
                    Long sTableId = rs.getLong(4);
                    Long sBillId = rs.getLong(5);
                    String sLkEntityKey = rs.getString(6);
                    Long sLkTableId = rs.getLong(7);
                    Long sId = rs.getLong(8);
                    String targetTenantCode = rs.getString(9);
                    String targetAccountId = rs.getString(10);
                    String targetEntityKey = rs.getString(11);
                    Long tTableId = rs.getLong(12);
                    Long tBillId = rs.getLong(13);
                    String tLkEntityKey = rs.getString(14);
                    Long tLkTableId = rs.getLong(15);
                    Long tId = rs.getLong(16);
                    //跨租户查询条件多增加的判断，过滤掉账套不一致的数据
                    if (!tTenantCode.equals(targetTenantCode) || !tAccountId.equals(targetAccountId) || !tEntityKey.equals(targetEntityKey)){
                        continue;
                    }
                    // The main entity key and the link entity key are set after construction,
                    // because the constructor takes only tenant, account, table ids, bill id and
                    // row id.
                    CtBFRowId sRowId = new CtBFRowId(
                            sTenantCode, sAccountId, sTableId, sBillId, sLkTableId, sId);
                    sRowId.setMainEntityKey(sEntityKey);
                    sRowId.setEntityKey(sLkEntityKey);

                    CtBFRowId tRowId = new CtBFRowId(
                            targetTenantCode, targetAccountId, tTableId, tBillId, tLkTableId, tId);
                    tRowId.setMainEntityKey(targetEntityKey);
                    tRowId.setEntityKey(tLkEntityKey);

                    CtBFRow row = new CtBFRow();
                    row.setSId(sRowId);
                    row.setId(tRowId);
                    rows.add(row);
                }
                return rows;
            }

        };

        // tryHint gives a sharding context for this entity and these ids, or null. When one is
        // given it is set before the query and closed in finally, whether or not the query throws.
        ShardingHintContext ctx = ShardingHinter.tryHint(mainType, tBillIds);
        if (ctx != null) {
            try {
                ctx.set();
                return DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action);
            } finally {
                ctx.close();
            }
        } else {
            // Without a hint the query runs on the entity's route directly, and its rows are
            // copied into the local list; a null or empty result leaves that list empty.
            List<CtBFRow> ctBFRowList = DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
            if (CollectionUtils.isNotEmpty(ctBFRowList)) {
                ctBFRows.addAll(ctBFRowList);
            }
            return ctBFRows;
        }
    }

    /**
     * 查询下游关联的CtBFRow列表（暂时没有使用，查询下游走跨租户接口）
     * @param billType 当前单据标识
     * @param sBillIds 当前单据id列表
     * @return 关联关系列表
     */
    private static List<CtBFRow> queryDownEntryBFRows(String billType, Long[] sBillIds) {
        // Routes are looked up for the current tenant, account and bill type, and each route names
        // a downstream entity whose tracker table is queried in turn.
        String tenantCode = RequestContext.get().getTenantCode();
        String accountId = RequestContext.get().getAccountId();
        List<CtBFRow> ctBFRows = new ArrayList<>(8);
        List<SyncRoute> syncRoutes = CtSyncRouteService.getSyncRouteDown(tenantCode, accountId, billType);
        for (SyncRoute syncRoute : syncRoutes){
            // An empty id array or a route without a tracker table ends the whole method with an
            // empty list, not just the current iteration.
            if (sBillIds == null || sBillIds.length == 0) {
                return new ArrayList<>();
            }

            //获取下游单据的实体类型
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(syncRoute.gettEntityKey());
            CtLinkSetElement ctLinkSet = EntityMetadataCache.getCtLinkSet(syncRoute.gettEntityKey());
            if (ctLinkSet == null || StringUtils.isBlank(ctLinkSet.getCtTrackerTable())) {
                return new ArrayList<>();
            }

            SqlBuilder sBuilder = new SqlBuilder();
            List<SqlParameter> params = new ArrayList<>();
            sBuilder.append(selectFields);
            sBuilder.append(SQL_FROM).append(ctLinkSet.getCtTrackerTable()).append(" ");
            sBuilder.append(SQL_WHERE);
            // The id filter is built as in the upstream query, but on the source bill id column.
            if (sBillIds.length == 1) {
                sBuilder.append(WHERE_FSBILLID);
                params.add(new SqlParameter(FIELD_FSBILLID, Types.BIGINT, sBillIds[0]));
            } else {
                sBuilder.appendIn(FIELD_FSBILLID, sBillIds);
            }

            sBuilder.append(" ", params.toArray(new Object[params.size()]));

            ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {
                @Override
                public List<CtBFRow> handle(ResultSet rs) throws SQLException {
                    List<CtBFRow> rows = new ArrayList<>(16);
                    while (rs.next()) {
                        String sTenantCode = rs.getString(1);
                        String sAccountId = rs.getString(2);
                        String sEntityKey = rs.getString(3);
                        Long sTableId = rs.getLong(4);
                        Long sBillId = rs.getLong(5);
                        String sLkEntityKey = rs.getString(6);
                        Long sLkTableId = rs.getLong(7);
                        Long sId = rs.getLong(8);
                        //跨租户查询条件多增加的判断，过滤掉账套不一致的数据
                        if (!tenantCode.equals(sTenantCode) || !accountId.equals(sAccountId) || !billType.equals(sEntityKey)){
                            continue;
                        }
                        // Here the filter checks the source side against the current tenant,
                        // account and bill type. It runs before the target columns are read, so
                        // rejected rows skip those reads.
                        String tTenantCode = rs.getString(9);
                        String tAccountId = rs.getString(10);
                        String tEntityKey = rs.getString(11);
                        Long tTableId = rs.getLong(12);
                        Long tBillId = rs.getLong(13);
                        String tLkEntityKey = rs.getString(14);
                        Long tLkTableId = rs.getLong(15);
                        Long tId = rs.getLong(16);


                        CtBFRowId sRowId = new CtBFRowId(
                                sTenantCode, sAccountId, sTableId, sBillId, sLkTableId, sId);
                        sRowId.setMainEntityKey(sEntityKey);
                        sRowId.setEntityKey(sLkEntityKey);

                        CtBFRowId tRowId = new CtBFRowId(
                                tTenantCode, tAccountId, tTableId, tBillId, tLkTableId, tId);
                        tRowId.setMainEntityKey(tEntityKey);
                        tRowId.setEntityKey(tLkEntityKey);

                        CtBFRow row = new CtBFRow();
                        row.setSId(sRowId);
                        row.setId(tRowId);
                        rows.add(row);
                    }
                    return rows;
                }

            };

            // Hint handling matches the upstream query, keyed by this route's downstream entity
            // and the source bill ids.
            ShardingHintContext ctx = ShardingHinter.tryHint(mainType, sBillIds);
            if (ctx != null) {
                try {
                    ctx.set();
                    return DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action);
                } finally {
                    ctx.close();
                }
            } else {
                List<CtBFRow> ctBFRowList = DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
                // A route that yields no rows adds nothing; results from the other routes still
                // accumulate in ctBFRows.
                if (CollectionUtils.isEmpty(ctBFRowList)) {
                    continue;
                }
                ctBFRows.addAll(ctBFRowList);
            }

        }
        return ctBFRows;
    }


    /**
     * Reads the multi-tenant switch from the tenant database over a plain JDBC connection, built
     * from the current account's tenant database properties. Any exception is logged and
     * swallowed, so a connection failure, a missing row or unparsable JSON all yield FALSE, and
     * the result is never null.
     */
    public static Boolean querySignSysParam() {
        //获取账套信息
        Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, Object> mapParameter = null;
        try {
            //获取租户数据库参数
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
            //使用租户参数到租户库中查询
            conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
            // No values are bound. If the join matches several rows, only the first one read is
            // used.
            String sql = " select t.fdata from t_bas_sysparameter t left join t_bas_sysparaconsole c on t.FPARAMID = c.FID where  c.FFORMID = 'gbs_twotiererp_parameter' ";
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String jsonString = rs.getString("fdata");
                // The fdata column holds a JSON object that is parsed into a map of parameter
                // names to values.
                mapParameter = JSONUtils.cast(jsonString, HashMap.class, true);
            }
        } catch (SQLException sqlException) {
            log.error(sqlException);
        } catch (Exception e) {
            log.error(e);
        } finally {
            // Releases the result set, statement and connection on every path, including after a
            // caught exception.
            SQLUtils.cleanup(rs, stmt, conn);
        }
        Boolean multiTenantEnabled = Boolean.FALSE;
        // A missing row, a missing key or a null value keeps the FALSE default; a present value is
        // cast to Boolean.
        if (mapParameter != null && mapParameter.get("image_multi_tenant") != null) {
            multiTenantEnabled = (Boolean) mapParameter.get("image_multi_tenant");
        }
        return multiTenantEnabled;
    }



}
