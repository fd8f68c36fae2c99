// 平台日志工厂的替身：按类名前缀把日志写到标准错误，系统属性 kd.log=off 时不输出
package kd.bos.logging;

public class LogFactory {
    private static final boolean ON = !"off".equals(System.getProperty("kd.log"));

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            private void out(String level, String msg, Throwable t) {
                if (ON) {
                    System.err.println(level + " [" + name + "] " + msg);
                    if (t != null) {
                        System.err.println("    " + t);
                    }
                }
            }

            public void info(String msg) { out("INFO", msg, null); }

            public void info(String format, Object... args) {
                StringBuilder sb = new StringBuilder(String.valueOf(format));
                for (Object a : args) {
                    if (a instanceof Throwable) {
                        out("INFO", sb.toString(), (Throwable) a);
                        return;
                    }
                    int i = sb.indexOf("{}");
                    if (i >= 0) {
                        sb.replace(i, i + 2, String.valueOf(a));
                    } else {
                        sb.append(' ').append(a);
                    }
                }
                out("INFO", sb.toString(), null);
            }

            public void warn(String msg) { out("WARN", msg, null); }

            public void warn(String msg, Throwable t) { out("WARN", msg, t); }

            public void error(String msg) { out("ERROR", msg, null); }

            public void error(String msg, Throwable t) { out("ERROR", msg, t); }

            public void error(Throwable t) { out("ERROR", String.valueOf(t), t); }
        };
    }
}
