/*
 * 回复扫描端的影像信息：影像编码、单据编号与类型、申请人（账号、姓名、邮箱、公司）、影像位置号，
 * 以及影像编码是否由本系统生成（selfCreated）。值在写入 XML 之前已做转义。
 */
package kd.bos.imageplatform.pojo;

/**
 * SSCImageHandler.getImageInfo fills these fields from the mapping row and from lookups of the
 * user and the org. Any field it does not set stays null.
 */
public class SendImageInfo extends BaseImageInfo {
	private String billNumber;
	private String billtype;
	/**
	 * applier holds the user's account (username), and applierName holds the display name.
	 * getImageInfo fills applierCompany with the org name, not with a code.
	 */
	private String applier;
	private String applierName;
	private String applierEmail;
	private String applierCompany;
	/**
	 * getImageInfo does not set imageLocationNo.
	 */
	private String imageLocationNo;
	/**
	 * selfCreated holds "true" or "false", written by getImageInfo from the boolean createbyxh
	 * column.
	 */
	private String selfCreated;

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

	public String getApplier() {
		return applier;
	}

	public void setApplier(String applier) {
		this.applier = applier;
	}

	public String getApplierName() {
		return applierName;
	}

	public void setApplierName(String applierName) {
		this.applierName = applierName;
	}

	public String getApplierEmail() {
		return applierEmail;
	}

	public void setApplierEmail(String applierEmail) {
		this.applierEmail = applierEmail;
	}

	public String getApplierCompany() {
		return applierCompany;
	}

	public void setApplierCompany(String applierCompany) {
		this.applierCompany = applierCompany;
	}

	public String getImageLocationNo() {
		return imageLocationNo;
	}

	public void setImageLocationNo(String imageLocationNo) {
		this.imageLocationNo = imageLocationNo;
	}

	public String getSelfCreated() {
		return selfCreated;
	}

	public void setSelfCreated(String selfCreated) {
		this.selfCreated = selfCreated;
	}
}
