// 跨租户 BOTP 同步路线的替身：源单流向的目标租户/账套/实体
package kd.bos.entity.ctbotp.sync;

public class SyncRoute {
    private final String tTenantCode;
    private final String tAccountId;
    private final String tEntityKey;

    public SyncRoute(String tTenantCode, String tAccountId, String tEntityKey) {
        this.tTenantCode = tTenantCode;
        this.tAccountId = tAccountId;
        this.tEntityKey = tEntityKey;
    }

    public String gettTenantCode() {
        return tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }
}
