/*
 * 通知影像系统的信息基类：barCode 即影像编码，子类直接读写该字段。
 */
package kd.bos.imageplatform.pojo;

public class NoticeImageSysBaseInfo {
	/**
	 * The field is protected so that subclasses can read it directly, as
	 * NoticeImageSys2RescanInfo.toString does.
	 */
	protected String barCode;

	public NoticeImageSysBaseInfo() {
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
}
