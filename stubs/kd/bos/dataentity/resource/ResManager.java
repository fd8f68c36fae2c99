// 平台多语言资源的替身：返回给定的文本，有参数时按 String.format 格式化
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    /**
     * Key and project are ignored here, whereas the platform uses them to look up the localized
     * text.
     */
    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
