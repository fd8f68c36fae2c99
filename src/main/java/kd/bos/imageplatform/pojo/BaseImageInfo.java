/*
 * 影像信息基类：扫描端 XML 列表中的一条影像记录，至少带影像编码与单据编号，isFPY 为 "1" 时表示请求来自 FPY 扫描端。
 * ReceiveImageInfo、ImageStateParamInfo、SendImageInfo 在此之上增加各自的字段；SSCXMLTrans 按属性名读写这些字段。
 */
package kd.bos.imageplatform.pojo;

/**
 * Every field is a nullable string with no validation, so consumers must handle a null imageNo,
 * billNo or isFPY.
 */
public class BaseImageInfo {
	private String imageNo;
	private String billNo;
	private String isFPY;

	public BaseImageInfo() {
	}

	public String getImageNo() {
		return imageNo;
	}

	public void setImageNo(String imageNo) {
		this.imageNo = imageNo;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getIsFPY() {
		return isFPY;
	}

	public void setIsFPY(String isFPY) {
		this.isFPY = isFPY;
	}
}
