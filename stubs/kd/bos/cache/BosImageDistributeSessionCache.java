// 平台影像分布式会话缓存的替身：进程内的键值缓存，可带过期秒数
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BosImageDistributeSessionCache {

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    public static String get(String key) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        long expireAt = (Long) entry[1];
        if (expireAt > 0 && System.currentTimeMillis() >= expireAt) {
            CACHE.remove(key, entry);
            return null;
        }
        return (String) entry[0];
    }

    public static void put(String key, String value) {
        CACHE.put(key, new Object[]{value, 0L});
    }

    /** timeout 为过期秒数 */
    public static void put(String key, String value, int timeout) {
        CACHE.put(key, new Object[]{value, System.currentTimeMillis() + timeout * 1000L});
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
