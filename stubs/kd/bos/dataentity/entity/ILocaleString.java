// 平台多语言文本接口的替身
package kd.bos.dataentity.entity;

public interface ILocaleString {
    void setLocaleValue_zh_CN(String value);

    String getLocaleValue();
}
