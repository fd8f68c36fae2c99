// 平台 KSQL 字符串工具的替身：空串判断与可为 null 的相等比较
package kd.bos.ksql.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
