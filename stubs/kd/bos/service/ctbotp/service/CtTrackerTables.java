// 跨租户 BOTP 替身的内部工具：实体元数据里各关联配置（tracker=）给出的跟踪表。
// 跨租户关联记录在源、目标两个租户库的跟踪表里各有一份：目标租户向上查（CtBotpQueryUtil），源租户向下查
package kd.bos.service.ctbotp.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class CtTrackerTables {
    private CtTrackerTables() {
    }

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
}
