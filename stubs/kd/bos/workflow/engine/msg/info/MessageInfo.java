// 工作流消息信息的替身：消息中心发送时携带的字段（标签、发送时间与类型无人读取，不保存）
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private List<Long> userIds;
    private String notifyType;

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTag(ILocaleString messageTag) {
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setSendTime(Date sendTime) {
    }

    public void setType(String type) {
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }
}
