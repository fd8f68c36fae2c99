/*
 * 作废影像的通知：影像编码、操作用户、单据 id 与组织。
 */
package kd.bos.image.pojo;

/**
 * Has no constructor logic or validation: each field starts null and holds text, including the
 * bill and organization ids, so numeric ids arrive in their string form.
 */
public class NoticeImageInfo {
	private String imageNo;
	private String userId;
	private String billId;
	private String orgId;

	public String getImageNo() {
		return imageNo;
	}

	public void setImageNo(String imageNo) {
		this.imageNo = imageNo;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
}
