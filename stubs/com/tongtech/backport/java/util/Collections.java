// 东方通 backport 集合工具的替身：只有产品调用的 singletonList，交给 JDK 的实现
package com.tongtech.backport.java.util;

import java.util.List;

public class Collections {
    public static <T> List<T> singletonList(T o) {
        return java.util.Collections.singletonList(o);
    }
}
