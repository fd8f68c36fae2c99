/*
 * 修改影像状态的入参：影像编码、新状态（2 已上传、4 已重新上传，其余为非就绪状态）、扫描人与扫描端类型。
 */
package kd.bos.imageplatform.pojo;

public class ImageStateParamInfo extends BaseImageInfo {
	/**
	 * state is a primitive int, so an absent value reads as 0. SSCImageHandler stores it as its
	 * decimal text, so 3 becomes "3".
	 */
	private int state;
	private String scanUserID;
	private String scannerType;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getScanUserID() {
		return scanUserID;
	}

	public void setScanUserID(String scanUserID) {
		this.scanUserID = scanUserID;
	}

	public String getScannerType() {
		return scannerType;
	}

	public void setScannerType(String scannerType) {
		this.scannerType = scannerType;
	}
}
