// 平台消息框按钮结果的替身
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
