// 平台操作校验器基类的替身：平台放入待校验的数据实体，调用 validate，收集各实体的错误信息
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    /** 某实体收集到的错误信息，没有错误时为空列表 */
    public List<String> getErrorMessages(ExtendedDataEntity dataEntity) {
        return errors.getOrDefault(dataEntity, new ArrayList<>());
    }
}
