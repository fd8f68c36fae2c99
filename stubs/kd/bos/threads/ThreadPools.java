// 平台线程池工厂的替身：按名字创建固定大小的守护线程池，并可按名字取回（示例与测试等后台任务用）
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    private static final Map<String, ThreadPool> POOLS = new ConcurrentHashMap<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger seq = new AtomicInteger();
        ThreadPool pool = new ThreadPool(name, Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
        POOLS.put(name, pool);
        return pool;
    }

    /** 按名字取回最近创建的线程池，没有则为 null */
    public static ThreadPool get(String name) {
        return POOLS.get(name);
    }
}
