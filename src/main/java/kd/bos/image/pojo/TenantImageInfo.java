/*
 * 跨租户同步的影像信息：单据 id、影像编码、影像状态，以及扫描数据等其它信息（otherInfo）。
 * 以 JSON 发送到其它租户。
 */
package kd.bos.image.pojo;

import java.util.Map;

/**
 * Has no validation; billId, imageNumber and imageState may all stay null.
 */
public class TenantImageInfo {
	private String billId;
	private String imageNumber;
	private String imageState;
	/**
	 * The setter stores the given map itself and the getter returns that same instance, so later
	 * changes by whoever holds it show up here; the map may also be null.
	 */
	private Map<String, Object> otherInfo;

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getImageNumber() {
		return imageNumber;
	}

	public void setImageNumber(String imageNumber) {
		this.imageNumber = imageNumber;
	}

	public String getImageState() {
		return imageState;
	}

	public void setImageState(String imageState) {
		this.imageState = imageState;
	}

	public Map<String, Object> getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(Map<String, Object> otherInfo) {
		this.otherInfo = otherInfo;
	}
}
