/*
 * Edit-form plugin for an image system configuration. It locks the number field when the form
 * opens for editing, and it answers a click on the save-and-new button with a tip instead of
 * saving.
 */
package kd.bos.image.formplugin;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 影像系统编辑插件
 *
 */
public class ExtendERPEditPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void initialize() {

        // Registering the listener here is what sends clicks on this button to click below.
        this.addClickListeners(new String[]{"saveandnewadd"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        // 如果是修改，不让改Number，防止已有的影像配置换不到对于的影像系统了
        if (opStatus.equals(OperationStatus.EDIT)) {
            // Only EDIT status locks the field; other statuses leave it as the form defines it.
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
        }
    }

    @Override
    public void click(EventObject evt) {
        // 获取Control
        Control c = (Control) evt.getSource();
        // 获取控件的标识
        String key = c.getKey();
        // 判断不同的按钮的逻辑
        if (key.equalsIgnoreCase("saveandnewadd")) {
            // 待框架提供
            this.getView().showTipNotification(ResManager.loadKDString("暂时不处理待框架提供。", "ExtendERPEditPlugin_0", "bos-image-formplugin", new Object[0]));
        }
    }
}
