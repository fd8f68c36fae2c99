// 平台日志接口的替身：产品代码通过 LogFactory 取得，输出到标准错误
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
