// 跨租户下游关联查询参数的替身：源租户、账套、实体与单据 id
package kd.bos.entity.ctbotp.link;

import java.util.List;

public class CtLkDownQueryArgs {
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private List<Long> sBillIds;

    public String getsTenantCode() {
        return sTenantCode;
    }

    public void setsTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
    }

    public String getsAccountId() {
        return sAccountId;
    }

    public void setsAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
    }

    public String getsEntityKey() {
        return sEntityKey;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
    }

    public List<Long> getsBillIds() {
        return sBillIds;
    }

    public void setsBillIds(List<Long> sBillIds) {
        this.sBillIds = sBillIds;
    }
}
