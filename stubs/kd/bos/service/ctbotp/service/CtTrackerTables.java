// 跨租户 BOTP 替身的内部工具：实体元数据里各关联配置（tracker=）给出的跟踪表。
// 跨租户关联记录在源、目标两个租户库的跟踪表里各有一份：目标租户向上查（CtBotpQueryUtil），源租户向下查；
// saveLink 代替平台跨租户下推写这两份关联记录
package kd.bos.service.ctbotp.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.db.TenantDB;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.EntityStore;

public final class CtTrackerTables {
    /** 全部跨租户跟踪表名（去重） */
    public static Set<String> all() {
        Set<String> tables = new LinkedHashSet<>();
        for (MainEntityType type : EntityMetadataCache.getAllTypes()) {
            CtLinkSetElement linkSet = EntityMetadataCache.getCtLinkSet(type.getName());
            if (linkSet != null && linkSet.getCtTrackerTable() != null && !linkSet.getCtTrackerTable().isEmpty()) {
                tables.add(linkSet.getCtTrackerTable());
            }
        }
        return tables;
    }

    /**
     * 记一条跨租户关联（源单 → 目标单，整单关联：表 id 取实体名的哈希，行 id 即单据 id），
     * 写入目标实体关联配置的跟踪表，源、目标租户库各一份
     */
    public static void saveLink(String sTenant, String sAccount, String sEntity, long sBillId,
                                String tTenant, String tAccount, String tEntity, long tBillId) {
        CtLinkSetElement linkSet = EntityMetadataCache.getCtLinkSet(tEntity);
        if (linkSet == null || linkSet.getCtTrackerTable() == null || linkSet.getCtTrackerTable().isEmpty()) {
            throw new KDException("实体 " + tEntity + " 没有跨租户关联配置");
        }
        String sql = "INSERT INTO " + linkSet.getCtTrackerTable() + " (fid, fstenantcode, fsaccountid, fsentitykey, fstableid,"
                + " fsbillid, fslkentitykey, fslktableid, fsid, fttenantcode, ftaccountid, ftentitykey, fttableid, ftbillid,"
                + " ftlkentitykey, ftlktableid, ftid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        long sTableId = sEntity.hashCode();
        long tTableId = tEntity.hashCode();
        for (String tenant : new String[]{sTenant, tTenant}) {
            try (Connection conn = TenantDB.open(tenant); PreparedStatement ps = conn.prepareStatement(sql)) {
                Object[] values = {EntityStore.newId(), sTenant, sAccount, sEntity, sTableId, sBillId, sEntity, sTableId,
                        sBillId, tTenant, tAccount, tEntity, tTableId, tBillId, tEntity, tTableId, tBillId};
                for (int i = 0; i < values.length; i++) {
                    ps.setObject(i + 1, values[i]);
                }
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new KDException("写跨租户关联记录失败: " + e.getMessage());
            }
        }
    }
}
