// 平台多语言文本的替身：只保存中文文本
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public void setLocaleValue_zh_CN(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
