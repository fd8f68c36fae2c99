// 平台事务的替身：requiresNew 开一个使用自己连接的新事务（当前线程的事务栈顶）；
// addCommitListener 挂在当前事务上，没有事务时立即以未回滚通知
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import kd.bos.db.TenantDB;
import kd.bos.exception.KDException;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String tag) {
        try {
            Connection conn = TenantDB.open();
            conn.setAutoCommit(false);
            TXHandle h = new TXHandle(TenantDB.currentTenant(), conn);
            STACK.get().push(h);
            return h;
        } catch (SQLException e) {
            throw new KDException("开启事务失败: " + e.getMessage());
        }
    }

    public static void addCommitListener(CommitListener listener) {
        TXHandle h = STACK.get().peek();
        if (h == null) {
            listener.onEnded(false);
        } else {
            h.addListener(listener);
        }
    }

    /** 当前线程最内层、属于该租户的事务连接；没有则为 null */
    public static Connection currentConnection(String tenant) {
        for (TXHandle h : STACK.get()) {
            if (h.getTenant().equals(tenant)) {
                return h.getConnection();
            }
        }
        return null;
    }

    static void pop(TXHandle h) {
        Deque<TXHandle> stack = STACK.get();
        for (Iterator<TXHandle> it = stack.iterator(); it.hasNext(); ) {
            if (it.next() == h) {
                it.remove();
                return;
            }
        }
    }
}
