// 跨租户单据关联查询结果的替身：源单与目标单（租户、账套、实体、单据 id）
package kd.bos.entity.ctbotp.apiresponse;

public class CtBillLkRes {
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private Long sBillId;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Long tBillId;

    public CtBillLkRes(String sTenantCode, String sAccountId, String sEntityKey, Long sBillId, String tTenantCode,
            String tAccountId, String tEntityKey, Long tBillId) {
        this.sTenantCode = sTenantCode;
        this.sAccountId = sAccountId;
        this.sEntityKey = sEntityKey;
        this.sBillId = sBillId;
        this.tTenantCode = tTenantCode;
        this.tAccountId = tAccountId;
        this.tEntityKey = tEntityKey;
        this.tBillId = tBillId;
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

    public Long getsBillId() {
        return sBillId;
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

    public Long gettBillId() {
        return tBillId;
    }
}
