/*
 * 回复 FPY 扫描端的影像信息：在 SendImageInfo 之上增加申请人用户名、单据类型名称和申请公司编码。
 */
package kd.bos.imageplatform.pojo;

/**
 * Because this class extends SendImageInfo, an instance can be placed in a BaseImageList like any
 * other record. The three extra fields are nullable strings that nothing here fills or checks.
 */
public class FpySendImageInfo extends SendImageInfo {
	private String applierUserName;
	private String billTypeName;
	private String applierCompanyNum;

	public String getApplierUserName() {
		return applierUserName;
	}

	public void setApplierUserName(String applierUserName) {
		this.applierUserName = applierUserName;
	}

	public String getBillTypeName() {
		return billTypeName;
	}

	public void setBillTypeName(String billTypeName) {
		this.billTypeName = billTypeName;
	}

	public String getApplierCompanyNum() {
		return applierCompanyNum;
	}

	public void setApplierCompanyNum(String applierCompanyNum) {
		this.applierCompanyNum = applierCompanyNum;
	}
}
