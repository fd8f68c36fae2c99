/*
 * 查看影像的请求与结果：单据 id 与类型、影像系统、查看人、是否移动端、查看类型；
 * 结果为查看地址（url）或提示信息（message）。
 */
package kd.bos.image.pojo;

/**
 * One instance carries both input and output: callers fill the bill, system and user fields, and
 * url or message is set afterwards; nothing here forces exactly one of them to be set.
 */
public class ViewImageVo {
	private String billId;
	private String billtype;
	/**
	 * Can be given alongside billId and billtype; this class does not check that they agree.
	 */
	private String imageNo;
	private String imageSys;
	private String userId;
	private String userName;
	/**
	 * Primitive, so a request that never sets it reads as false.
	 */
	private boolean mobile;
	/**
	 * Free text; this class fixes no set of allowed values.
	 */
	private String type;
	private String url;
	private String message;

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBilltype() {
		return billtype;
	}

	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}

	public String getImageNo() {
		return imageNo;
	}

	public void setImageNo(String imageNo) {
		this.imageNo = imageNo;
	}

	public String getImageSys() {
		return imageSys;
	}

	public void setImageSys(String imageSys) {
		this.imageSys = imageSys;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isMobile() {
		return mobile;
	}

	public void setMobile(boolean mobile) {
		this.mobile = mobile;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
