// 平台字符串工具（kd.bos.util）的替身：空白判断、数字串判断与空串
package kd.bos.util;

public class StringUtils {
    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** 是否为整数串（可带负号） */
    public static boolean isNumberString(String s) {
        return s != null && s.matches("-?\\d+");
    }
}
