// 替身微服务应用的调用记录：ITaskService、IscFlowService 把收到的调用（方法名与参数）记在这里，测试按应用读取
package kd.bos.stubapp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AppCalls {
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    /** 一次调用 */
    public static final class Call {
        public final String method;
        public final List<Object> args;

        Call(String method, Object[] args) {
            this.method = method;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return method + args;
        }
    }

    public void record(String method, Object... args) {
        calls.add(new Call(method, args));
    }

    /** 全部调用（按调用顺序） */
    public List<Call> all() {
        return new ArrayList<>(calls);
    }

    /** 某个方法的调用（按调用顺序） */
    public List<Call> of(String method) {
        List<Call> list = new ArrayList<>();
        for (Call c : all()) {
            if (c.method.equals(method)) {
                list.add(c);
            }
        }
        return list;
    }
}
