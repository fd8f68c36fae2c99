// 平台操作结果的替身：成功标志与提示信息
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
