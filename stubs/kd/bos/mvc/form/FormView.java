// 平台表单视图的替身：记录提示、打开的表单与网址、控件的可用与可见状态；消息框与刷新无人读取，不记录
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FormView implements IFormView {

    private final String entityId;
    private final IDataModel model;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    protected final Map<String, Control> controls = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> successNotifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final Map<String, Boolean> enables = new HashMap<>();
    private final Map<String, Boolean> visibles = new HashMap<>();

    public FormView(String entityId, IDataModel model) {
        this.entityId = entityId;
        this.model = model;
        formShowParameter.setFormId(entityId);
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, Control::new);
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enables.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibles.put(key, visible);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void updateView() {
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    /** 控件的可用状态，未设置过为 null */
    public Boolean getEnable(String key) {
        return enables.get(key);
    }

    /** 控件的可见状态，未设置过为 null */
    public Boolean getVisible(String key) {
        return visibles.get(key);
    }
}
