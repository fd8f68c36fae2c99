// 平台分布式锁的替身：进程内按键加锁（键带上当前租户与账套，说明不用），同一线程可重入；close 释放本对象持有的锁
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, DLockInfo> INFOS = new ConcurrentHashMap<>();

    private final String scopedKey;
    private int holds;

    private DLock(String key) {
        this.scopedKey = scoped(key);
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /** 当前持有该键的锁的信息；无人持有时为 null */
    public static DLockInfo getLockInfo(String key) {
        return INFOS.get(scoped(key));
    }

    private static String scoped(String key) {
        RequestContext ctx = RequestContext.get();
        return ctx.getTenantCode() + "/" + ctx.getAccountId() + "|" + key;
    }

    private ReentrantLock lockObject() {
        return LOCKS.computeIfAbsent(scopedKey, k -> new ReentrantLock());
    }

    /** 快速模式：进程内锁没有区别，返回自身 */
    public DLock fastMode() {
        return this;
    }

    public void lock() {
        lockObject().lock();
        acquired();
    }

    public boolean tryLock(long waitMillis) {
        try {
            if (lockObject().tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                acquired();
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public boolean tryLock(int waitMillis) {
        return tryLock((long) waitMillis);
    }

    public void unlock() {
        ReentrantLock lock = lockObject();
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            if (lock.getHoldCount() == 1) {
                INFOS.remove(scopedKey);
            }
            lock.unlock();
        }
    }

    private void acquired() {
        holds++;
        INFOS.putIfAbsent(scopedKey, new DLockInfo());
    }

    @Override
    public void close() {
        while (holds > 0 && lockObject().isHeldByCurrentThread()) {
            unlock();
        }
    }
}
