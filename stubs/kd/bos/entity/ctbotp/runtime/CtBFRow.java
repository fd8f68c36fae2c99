// 跨租户 BOTP 关联记录的替身：源行（SId）到目标行（Id）
package kd.bos.entity.ctbotp.runtime;

public class CtBFRow {
    private CtBFRowId sId;
    private CtBFRowId id;

    public CtBFRowId getSId() {
        return sId;
    }

    public void setSId(CtBFRowId sId) {
        this.sId = sId;
    }

    public CtBFRowId getId() {
        return id;
    }

    public void setId(CtBFRowId id) {
        this.id = id;
    }
}
