// 平台表单显示类型的替身
package kd.bos.form;

public enum ShowType {
    Floating, NewWindow
}
