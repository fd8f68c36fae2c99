/*
 * 通知影像系统销毁（删除、作废）影像：影像编码、说明、操作人、账号、姓名与组织。
 */
package kd.bos.imageplatform.pojo;

/**
 * The image code lives in imageNo, because this class does not extend NoticeImageSysBaseInfo.
 * SiitParamsHelper.buildRejectBillParams sends imageNo as barcode, opreatePerson as operator and
 * message as reason.
 */
public class NoticeImageSysDestroyInfo {
	private String imageNo;
	private String message;
	private String opreatePerson;
	private String useraccount;
	private String username;
	private String orgId;

	public String getImageNo() {
		return imageNo;
	}

	public void setImageNo(String imageNo) {
		this.imageNo = imageNo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getOpreatePerson() {
		return opreatePerson;
	}

	public void setOpreatePerson(String opreatePerson) {
		this.opreatePerson = opreatePerson;
	}

	public String getUseraccount() {
		return useraccount;
	}

	public void setUseraccount(String useraccount) {
		this.useraccount = useraccount;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
}
