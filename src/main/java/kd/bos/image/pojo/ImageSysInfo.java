/*
 * 启用的影像系统信息（取自 bas_imageconfig 的启用行）：编码、名称、地址与端口、访问地址、
 * FPY 的 clientId/clientSecret、外部 ERP 编码，以及是否支持移动端、是否支持多影像查看。
 * 以 JSON 形式缓存，故每个属性都有读写方法。
 */
package kd.bos.image.pojo;

/**
 * Each property pairs a getter and a setter with no logic, so bean tools can read and fill it by
 * name; renaming an accessor changes the property name those tools see.
 */
public class ImageSysInfo {
	private String number;
	private String name;
	private String imageSysIp;
	/**
	 * The port is kept as text, so nothing here checks that it is numeric or in range.
	 */
	private String imagePort;
	private String imageUrl;
	private String clientId;
	private String clientSecret;
	private String externalerpNumber;
	/**
	 * Primitive, so a value that was never set reads as false.
	 */
	private boolean supportMobile;
	/**
	 * Boxed, so besides true and false it can be null when not configured; unboxing a null
	 * getSupportMult result throws NullPointerException.
	 */
	private Boolean supportMult;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageSysIp() {
		return imageSysIp;
	}

	public void setImageSysIp(String imageSysIp) {
		this.imageSysIp = imageSysIp;
	}

	public String getImagePort() {
		return imagePort;
	}

	public void setImagePort(String imagePort) {
		this.imagePort = imagePort;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getExternalerpNumber() {
		return externalerpNumber;
	}

	public void setExternalerpNumber(String externalerpNumber) {
		this.externalerpNumber = externalerpNumber;
	}

	/**
	 * Uses the get prefix on a primitive boolean, which bean introspection accepts just as it
	 * accepts is.
	 */
	public boolean getSupportMobile() {
		return supportMobile;
	}

	public void setSupportMobile(boolean supportMobile) {
		this.supportMobile = supportMobile;
	}

	public Boolean getSupportMult() {
		return supportMult;
	}

	public void setSupportMult(Boolean supportMult) {
		this.supportMult = supportMult;
	}
}
