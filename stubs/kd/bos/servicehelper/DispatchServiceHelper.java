// 平台微服务调度的替身：invokeBizService(云, 应用, 服务, 方法, 参数...) 用反射找到替身应用类
// kd.bos.stubapp.<云>.<应用>.<服务>，新建一个，调用参数个数相同、参数类型相容的同名公共方法（这些方法都不用基本类型参数）；
// invokeExternalService 对影像的自定义 API 不作应答（返回 null），产品代码随即直接向影像系统发请求
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private static final String APP_PACKAGE = "kd.bos.stubapp.";

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        String className = APP_PACKAGE + cloudId + "." + appId + "." + serviceName;
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDException("微服务不存在：" + cloudId + "." + appId + "." + serviceName);
        }
        Method method = findMethod(cls, methodName, paras);
        if (method == null) {
            throw new KDException("微服务 " + cloudId + "." + appId + "." + serviceName + " 没有方法 " + methodName
                    + "（" + paras.length + " 个参数）");
        }
        try {
            return method.invoke(instanceOf(cls), paras);
        } catch (InvocationTargetException e) {
            throw unwrap(e.getCause());
        } catch (IllegalAccessException e) {
            throw new KDException(e.toString());
        }
    }

    /**
     * 调用集成平台的自定义 API：替身不转发，返回 null
     */
    public static Object invokeExternalService(String appId, String apiNumber, Map<String, Object> params)
            throws Exception {
        return null;
    }

    /** 按名字、参数个数与参数类型找公共方法 */
    public static Method findMethod(Class<?> cls, String methodName, Object[] args) {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null || types[i].isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }

    /** 被调用方法抛出的异常原样抛出（受检异常包成 KDException，保留其消息） */
    public static RuntimeException unwrap(Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        KDException e = new KDException(cause.getMessage());
        e.initCause(cause);
        return e;
    }

    private static Object instanceOf(Class<?> cls) throws IllegalAccessException {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw unwrap(e.getCause());
        } catch (InstantiationException | NoSuchMethodException e) {
            throw new KDException("微服务 " + cls.getName() + " 无法创建：" + e);
        }
    }
}
