// 平台分片提示上下文的替身：替身库不分片，set/close 只记开关
package kd.bos.xdb.hint;

public class ShardingHintContext {
    private boolean active;

    public void set() {
        active = true;
    }

    public void close() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }
}
