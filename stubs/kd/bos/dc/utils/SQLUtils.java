// 平台 SQL 工具的替身：依次关闭结果集、语句与连接，关闭时的异常不外抛
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SQLUtils {

    public static void cleanup(ResultSet rs, PreparedStatement stmt, Connection conn) {
        for (AutoCloseable c : new AutoCloseable[]{rs, stmt, conn}) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignored) {
                    // 已关闭或不可用
                }
            }
        }
    }
}
