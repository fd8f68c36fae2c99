// 平台控件的替身：控件标识与注册的点击监听，click 模拟用户点击（替身不模拟菜单项点击，菜单项监听不保存）
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Control {

    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(Object listener) {
    }

    /** 用户点击控件：以本控件为事件源通知各点击监听 */
    public void click() {
        EventObject evt = new EventObject(this);
        for (ClickListener listener : clickListeners) {
            listener.click(evt);
        }
    }
}
