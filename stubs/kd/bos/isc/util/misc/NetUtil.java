// 集成平台网络工具的替身：把输入流按 UTF-8 读成文本
package kd.bos.isc.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class NetUtil {
    public static String readText(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
