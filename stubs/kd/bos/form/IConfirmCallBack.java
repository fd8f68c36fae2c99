// 平台确认框回调接口的替身：确认框关闭时平台调用 confirmCallBack
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {

    void confirmCallBack(MessageBoxClosedEvent e);
}
