// 平台事务句柄的替身：持有自己的连接；close 时提交（markRollback 过则回滚），再通知提交监听
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {
    private final String tenant;
    private final Connection conn;
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;

    TXHandle(String tenant, Connection conn) {
        this.tenant = tenant;
        this.conn = conn;
    }

    String getTenant() {
        return tenant;
    }

    Connection getConnection() {
        return conn;
    }

    void addListener(CommitListener listener) {
        listeners.add(listener);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.pop(this);
        boolean rolledBack = rollback;
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            rolledBack = true;
            throw new KDException("事务结束失败: " + e.getMessage());
        } finally {
            try {
                conn.close();
            } catch (SQLException ignored) {
                // 连接已不可用
            }
            for (CommitListener l : listeners) {
                l.onEnded(rolledBack);
            }
        }
    }
}
