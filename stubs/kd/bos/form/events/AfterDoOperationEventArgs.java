// 平台表单操作执行后事件参数的替身：操作标识
package kd.bos.form.events;

public class AfterDoOperationEventArgs {

    private final String operateKey;

    public AfterDoOperationEventArgs(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
