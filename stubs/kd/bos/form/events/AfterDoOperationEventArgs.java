// 平台表单操作执行后事件参数的替身：操作标识与操作结果
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs {

    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(String operateKey, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
