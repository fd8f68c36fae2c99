// 应用参数定位的替身：应用 id 与组织 id
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final Long orgId;

    public AppParam(String appId, long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
