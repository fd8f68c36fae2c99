// 平台表单数据模型的替身：按字段标识保存的值
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class FormDataModel implements IDataModel {

    private final Map<String, Object> values = new HashMap<>();

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
