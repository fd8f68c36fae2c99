// 平台多中心数据库工具的替身：按租户库参数打开租户库的 JDBC 连接
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.db.TenantDB;

public class MCDBUtil {

    public static Connection getConnection(Account account, Properties dbInfo) throws SQLException {
        return TenantDB.open(dbInfo.getProperty("tenant", account.getTenantId()));
    }
}
