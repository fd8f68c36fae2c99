// 分布式锁信息的替身：锁的键、说明、持有线程与加锁时间
package kd.bos.dlock;

import java.util.Date;

public class DLockInfo {
    private final String key;
    private final String description;
    private final String owner;
    private final Date lockTime;

    public DLockInfo(String key, String description, String owner, Date lockTime) {
        this.key = key;
        this.description = description;
        this.owner = owner;
        this.lockTime = lockTime;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    public Date getLockTime() {
        return lockTime;
    }

    @Override
    public String toString() {
        return "DLockInfo{key=" + key + ", owner=" + owner + ", lockTime=" + lockTime + "}";
    }
}
