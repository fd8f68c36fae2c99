// 平台字段值改变明细的替身：只带新值
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final Object newValue;

    public ChangeData(Object newValue) {
        this.newValue = newValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
