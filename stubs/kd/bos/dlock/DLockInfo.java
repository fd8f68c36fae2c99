// 分布式锁信息的替身：DLock.getLockInfo 在锁被持有时给出一个（产品只取不读其内容）
package kd.bos.dlock;

public class DLockInfo {
}
