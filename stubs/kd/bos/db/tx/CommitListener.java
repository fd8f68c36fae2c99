// 平台事务提交监听的替身：事务结束时收到 onEnded(是否回滚)
package kd.bos.db.tx;

public interface CommitListener {
    void onEnded(boolean rollback);
}
