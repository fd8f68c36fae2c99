// 平台扩展插件代理的替身：按扩展点键登记扩展实现（register/unregister，测试与示例用）；
// callReplaceIfPresent 在该键登记了扩展时依次调用这些扩展、代替默认实现，否则调用默认实现；结果按调用顺序放在列表里
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    private final T defaultImpl;
    private final Class<T> type;
    private final String extKey;

    private PluginProxy(T defaultImpl, Class<T> type, String extKey) {
        this.defaultImpl = defaultImpl;
        this.type = type;
        this.extKey = extKey;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extKey) {
        return new PluginProxy<>(defaultImpl, type, extKey);
    }

    /** 给扩展点登记一个扩展实现 */
    public static void register(String extKey, Object extension) {
        EXTENSIONS.computeIfAbsent(extKey, k -> new CopyOnWriteArrayList<>()).add(extension);
    }

    /** 去掉扩展点上登记的全部扩展 */
    public static void unregister(String extKey) {
        EXTENSIONS.remove(extKey);
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<T> targets = new ArrayList<>();
        for (Object ext : EXTENSIONS.getOrDefault(extKey, new ArrayList<>())) {
            if (type.isInstance(ext)) {
                targets.add(type.cast(ext));
            }
        }
        if (targets.isEmpty()) {
            targets.add(defaultImpl);
        }
        for (T target : targets) {
            results.add(call.apply(target));
        }
        return results;
    }
}
