// 跨租户单据关联查询结果的替身：源单 id 与目标单（租户、账套、实体、单据 id）
package kd.bos.entity.ctbotp.apiresponse;

public class CtBillLkRes {
    private final Long sBillId;
    private final String tTenantCode;
    private final String tAccountId;
    private final String tEntityKey;
    private final Long tBillId;

    public CtBillLkRes(Long sBillId, String tTenantCode, String tAccountId, String tEntityKey, Long tBillId) {
        this.sBillId = sBillId;
        this.tTenantCode = tTenantCode;
        this.tAccountId = tAccountId;
        this.tEntityKey = tEntityKey;
        this.tBillId = tBillId;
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
