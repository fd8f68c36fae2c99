/*
 * Carries the data needed to tell the image-management store to start a paperless workflow
 * instance: organization, user, bill number, type and id, and whether an image scan is needed. The
 * image number travels in the inherited barCode field. The ImageInfo constructor copies these
 * values from an image record, with one exception: it takes the user name from the current
 * request. toString writes every field into one line for logging.
 */
package kd.bos.imageplatform.pojo;

import kd.bos.context.RequestContext;
import kd.bos.image.pojo.ImageInfo;

/**
 * 通知影像管理业务库启动无纸化业务库工作流实例信息类
 */
public class NoticeImageSysStartWorkFlow extends NoticeImageSysBaseInfo {
	private String orgId;
	private String username;
	private String userId;
	private String billNumber;
	private String billtype;
	private String billId;
	private String needImageScan;

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public String getBilltype() {
		return billtype;
	}

	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getNeedImageScan() {
		return needImageScan;
	}

	public void setNeedImageScan(String needImageScan) {
		this.needImageScan = needImageScan;
	}

	@Override
	public String toString() {
		// The initial capacity of 20 is only a starting size, and the builder grows as fields are
		// appended. Fields that are null are written as the text null.
		StringBuilder sbu = new StringBuilder(20);
		sbu.append(this.getClass().getName() + ":{");
		sbu.append("barCode:\"");
		sbu.append(this.barCode);
		sbu.append("\", orgId:\"");
		sbu.append(this.orgId);
		sbu.append("\", username:\"");
		sbu.append(this.username);
		sbu.append("\", userId:\"");
		sbu.append(this.userId);
		sbu.append("\", billNumber:\"");
		sbu.append(this.billNumber);
		sbu.append("\", billtype:\"");
		sbu.append(this.billtype);
		sbu.append("\", billId:\"");
		sbu.append(this.billId);
		sbu.append("\", needImageScan:\"");
		sbu.append(this.needImageScan);
		sbu.append("\" ");
		sbu.append('}');
		return sbu.toString();
	}

	public NoticeImageSysStartWorkFlow() {
		super();
	}

	/**
	 * Every value comes from imageInfo except username, which comes from the current request
	 * context. userId is the image's creator, not necessarily the current user, and barCode holds
	 * the image number.
	 */
	public NoticeImageSysStartWorkFlow(ImageInfo imageInfo) {
		this.barCode = imageInfo.getImageNo();
		this.orgId = imageInfo.getOrgId();
		// Needs a RequestContext on the current thread.
		this.username = RequestContext.get().getUserName();
		this.userId = imageInfo.getCreator();
		this.billNumber = imageInfo.getBillNo();
		this.billtype = imageInfo.getBilltype();
		this.billId = imageInfo.getBillId();
		this.needImageScan = imageInfo.getImageScan();
	}
}
