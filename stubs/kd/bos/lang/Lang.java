// 平台语言枚举的替身：当前语言取自系统属性 kd.lang（默认 zh_CN）
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return Lang.valueOf(System.getProperty("kd.lang", zh_CN.name()));
    }
}
