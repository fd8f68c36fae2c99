// 平台分片提示的替身：替身库不分片，不给提示（null）
package kd.bos.orm.dataentity;

import kd.bos.entity.MainEntityType;
import kd.bos.xdb.hint.ShardingHintContext;

public class ShardingHinter {

    public static ShardingHintContext tryHint(MainEntityType type, Object[] pks) {
        return null;
    }
}
