// 平台表单显示参数的替身：表单标识、打开状态、页面标识、打开方式和自定义参数
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    /** 由 JSON 还原显示参数：formId、status 与 customParams */
    public static FormShowParameter fromJsonString(String json) {
        JSONObject jsonObject = JSONObject.parseObject(json);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(jsonObject.getString("formId"));
        String status = jsonObject.getString("status");
        if (status != null) {
            parameter.setStatus(OperationStatus.valueOf(status));
        }
        JSONObject params = jsonObject.getJSONObject("customParams");
        if (params != null) {
            parameter.setCustomParams(params);
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getPageId() {
        return pageId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }
}
