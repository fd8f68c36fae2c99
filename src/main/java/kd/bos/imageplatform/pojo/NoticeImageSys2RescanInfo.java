/*
 * 通知影像系统退回重扫：影像编码（barCode）、单据 id、重扫说明与退回人。
 */
package kd.bos.imageplatform.pojo;

public class NoticeImageSys2RescanInfo extends NoticeImageSysBaseInfo {
	private String billId;
	private String rescanMessage;
	/**
	 * Because this is a long, an unset person reads as 0 rather than null. SiitParamsHelper sends
	 * this value as operator.
	 */
	private long rescanPerson;

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getRescanMessage() {
		return rescanMessage;
	}

	public void setRescanMessage(String rescanMessage) {
		this.rescanMessage = rescanMessage;
	}

	public long getRescanPerson() {
		return rescanPerson;
	}

	public void setRescanPerson(long rescanPerson) {
		this.rescanPerson = rescanPerson;
	}

	@Override
	public String toString() {
		// barCode is read directly from the protected field of the base class. rescanPerson is
		// written without quotes because it is numeric.
		return "NoticeImageSys2RescanInfo{barCode='" + barCode + "', billId='" + billId + "', rescanMessage='"
				+ rescanMessage + "', rescanPerson=" + rescanPerson + '}';
	}
}
