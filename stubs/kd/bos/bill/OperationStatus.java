// 平台表单打开状态的替身：新增、修改
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}
