// 跨租户 BOTP 同步路线的替身：源租户/账套/实体到目标租户/账套/实体
package kd.bos.entity.ctbotp.sync;

public class SyncRoute {
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;

    public SyncRoute(String sTenantCode, String sAccountId, String sEntityKey, String tTenantCode, String tAccountId,
            String tEntityKey) {
        this.sTenantCode = sTenantCode;
        this.sAccountId = sAccountId;
        this.sEntityKey = sEntityKey;
        this.tTenantCode = tTenantCode;
        this.tAccountId = tAccountId;
        this.tEntityKey = tEntityKey;
    }

    public String getsTenantCode() {
        return sTenantCode;
    }

    public String getsAccountId() {
        return sAccountId;
    }

    public String getsEntityKey() {
        return sEntityKey;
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
