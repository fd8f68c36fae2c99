// 跨租户 BOTP 关联行标识的替身：租户、账套、表、单据、关联实体与行
package kd.bos.entity.ctbotp.runtime;

public class CtBFRowId {
    private final String tenantId;
    private final String accountId;
    private final Long tableId;
    private final Long billId;
    private final Long entryTableId;
    private final Long entryId;
    private String mainEntityKey;
    private String entityKey;

    public CtBFRowId(String tenantId, String accountId, Long tableId, Long billId, Long entryTableId, Long entryId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.tableId = tableId;
        this.billId = billId;
        this.entryTableId = entryTableId;
        this.entryId = entryId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryTableId() {
        return entryTableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public void setMainEntityKey(String mainEntityKey) {
        this.mainEntityKey = mainEntityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public String toString() {
        return tenantId + "/" + accountId + "/" + mainEntityKey + "/" + billId;
    }
}
