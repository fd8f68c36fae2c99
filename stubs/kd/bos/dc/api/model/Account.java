// 平台账套信息的替身：账套标识与所属租户
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;
    private final String tenantId;

    public Account(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
