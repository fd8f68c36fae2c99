/*
 * Carries the details the image-management store needs to cancel a pending rescan: the bill id, a
 * cancel message, the cancelling user and, through the inherited barCode, the image number. The
 * three-argument constructor takes the user from the current request context; the no-argument one
 * leaves every field at its default.
 */
package kd.bos.imageplatform.pojo;

import kd.bos.context.RequestContext;

/**
 * 通知影像管理业务库取消待重扫列表类
 */
public class NoticeImageSysCancelRescanInfo extends NoticeImageSysBaseInfo {
    private String cancelMessage;
    private long cancelUser;
    private String billId;

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public long getCancelUser() {
        return cancelUser;
    }

    public void setCancelUser(long cancelUser) {
        this.cancelUser = cancelUser;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public NoticeImageSysCancelRescanInfo(String billId, String cancelMessage, String imageNo) {
        this.cancelMessage = cancelMessage;
        // Set from the calling request, not passed in, so it must be built on a thread that has a
        // RequestContext.
        this.cancelUser = RequestContext.get().getCurrUserId();
        this.billId = billId;
        // The image number is kept in the inherited barCode field, not in a field of its own.
        this.barCode = imageNo;
    }

    public NoticeImageSysCancelRescanInfo() {
        super();
    }

}
