// 影像服务调用的替身部分：从产品的服务注册资源（类路径上的 bos-image-service.properties，“ImageService=实现类”）
// 取得 ImageService 的实现类，用反射调用其同名（或按对照表改名后的）公共方法；ImageServiceHelper、
// ImageServiceNewHelper 与跨租户接口 CtsyApiDispatchServiceHelper 共用
package kd.bos.servicehelper.image;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class ImageServiceInvoker {
    /** 产品的服务注册资源 */
    public static final String REGISTRATION = "bos-image-service.properties";
    private static final String SERVICE = "ImageService";

    private static volatile Class<?> implClass;

    /** 调用实现类的公共方法（按名字、参数个数与类型匹配），被调方法抛出的异常原样抛出 */
    public static Object invoke(String methodName, Object... args) {
        Class<?> cls = implClass();
        Method method = DispatchServiceHelper.findMethod(cls, methodName, args);
        if (method == null) {
            throw new KDException(cls.getName() + " 没有方法 " + methodName + "（" + args.length + " 个参数）");
        }
        try {
            return method.invoke(cls.getDeclaredConstructor().newInstance(), args);
        } catch (InvocationTargetException e) {
            throw DispatchServiceHelper.unwrap(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new KDException(cls.getName() + "." + methodName + " 无法调用：" + e);
        }
    }

    /** 注册的实现类 */
    public static Class<?> implClass() {
        Class<?> cls = implClass;
        if (cls == null) {
            URL url = ImageServiceInvoker.class.getClassLoader().getResource(REGISTRATION);
            if (url == null) {
                throw new KDException("找不到服务注册资源 " + REGISTRATION);
            }
            Properties p = new Properties();
            try (InputStream in = url.openStream()) {
                p.load(in);
            } catch (IOException e) {
                throw new KDException("读取服务注册资源失败：" + e);
            }
            String name = p.getProperty(SERVICE);
            if (name == null) {
                throw new KDException(REGISTRATION + " 中没有注册 " + SERVICE);
            }
            try {
                cls = Class.forName(name.trim());
            } catch (ClassNotFoundException e) {
                throw new KDException(SERVICE + " 的实现类不存在：" + name);
            }
            implClass = cls;
        }
        return cls;
    }
}
