// 平台移动端表单显示参数的替身
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
