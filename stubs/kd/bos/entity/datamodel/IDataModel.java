// 平台表单数据模型接口的替身：按字段标识取值、赋值
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);
}
