// 平台账套信息的替身：账套所属的租户
package kd.bos.dc.api.model;

public class Account {
    private final String tenantId;

    public Account(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
