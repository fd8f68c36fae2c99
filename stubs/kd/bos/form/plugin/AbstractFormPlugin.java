// 平台表单插件基类的替身：平台设置视图后调用各事件，默认不做事
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;

public abstract class AbstractFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** 把本插件注册为这些控件的点击监听 */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key).addClickListener((ClickListener) this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key).addItemClickListener(this);
        }
    }

    public void initialize() {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }
}
