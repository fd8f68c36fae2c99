// 跨租户 BOTP 关联行标识的替身：保存产品读取的租户、账套与单据 id（表、行与实体标识无人读取，不保存）
package kd.bos.entity.ctbotp.runtime;

public class CtBFRowId {
    private final String tenantId;
    private final String accountId;
    private final Long billId;

    public CtBFRowId(String tenantId, String accountId, Long tableId, Long billId, Long entryTableId, Long entryId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.billId = billId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setMainEntityKey(String mainEntityKey) {
    }

    public void setEntityKey(String entityKey) {
    }
}
