// 平台跨租户关联配置的替身：实体的 BOTP 关联跟踪表
package kd.bos.entity;

public class CtLinkSetElement {
    private final String ctTrackerTable;

    public CtLinkSetElement(String ctTrackerTable) {
        this.ctTrackerTable = ctTrackerTable;
    }

    public String getCtTrackerTable() {
        return ctTrackerTable;
    }
}
