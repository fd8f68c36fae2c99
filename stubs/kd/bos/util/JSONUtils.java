// 平台 JSON 工具的替身：用 fastjson 序列化与解析，解析失败时抛 IOException
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {
    public static String toString(Object o) throws IOException {
        try {
            return JSON.toJSONString(o);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** 把 JSON 文本解析成给定类型（未知的键忽略，产品只以 true 调用） */
    public static <T> T cast(String json, Class<T> type, boolean ignoreUnknown) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
