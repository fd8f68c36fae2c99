// 平台账套工具的替身：账套属于当前租户，租户库参数指向该租户的 H2 库
package kd.bos.dc.utils;

import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.db.TenantDB;

public class AccountUtils {

    public static Account getAccountById(String accountId) {
        return new Account(TenantDB.currentTenant());
    }

    public static Properties getTenantDBInfo(Account account) {
        Properties p = new Properties();
        p.setProperty("tenant", account.getTenantId());
        p.setProperty("url", TenantDB.url(account.getTenantId()));
        p.setProperty("user", "sa");
        p.setProperty("password", "");
        return p;
    }
}
