// 平台线程池的替身：真实的固定大小线程池（守护线程），任务在提交者的请求上下文中运行
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPool {
    private static final Log log = LogFactory.getLog(ThreadPool.class);

    private final String name;
    private final ExecutorService executor;
    private final Object idle = new Object();
    private int pending;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public void execute(Runnable task) {
        RequestContext ctx = RequestContext.get().copy();
        synchronized (idle) {
            pending++;
        }
        executor.execute(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                log.error("线程池 " + name + " 任务异常", e);
            } finally {
                RequestContext.set(null);
                synchronized (idle) {
                    pending--;
                    idle.notifyAll();
                }
            }
        });
    }

    /** 等已提交的任务全部结束，超时返回 false（示例与测试读后台任务的结果前调用） */
    public boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (idle) {
            while (pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                idle.wait(left);
            }
            return true;
        }
    }
}
