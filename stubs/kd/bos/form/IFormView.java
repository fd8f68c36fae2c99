// 平台表单视图接口的替身：插件通过它提示用户、打开表单与网址、设置控件的可用与可见
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void openUrl(String url);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void updateView();
}
