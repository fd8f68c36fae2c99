/*
 * 向影像系统获取查看地址的参数：影像编码（barCode，多个以逗号分隔）、查看人、是否移动端（app）、
 * 查看类型、语言，以及批注、遮罩与允许重扫选项。
 */
package kd.bos.imageplatform.pojo;

/**
 * barCode may hold several image codes joined by commas. This class passes the string through
 * without splitting it.
 */
public class NoticeImageSysViewInfo extends NoticeImageSysBaseInfo {
	private String viewPersonId;
	private String viewPersonName;
	private boolean app;
	private String type;
	private String language;
	private boolean allowShowAnnotation;
	private boolean allowHideMask;
	private boolean allowEditAnnotationMask;
	private boolean allowRescan;

	public String getViewPersonId() {
		return viewPersonId;
	}

	public void setViewPersonId(String viewPersonId) {
		this.viewPersonId = viewPersonId;
	}

	public String getViewPersonName() {
		return viewPersonName;
	}

	public void setViewPersonName(String viewPersonName) {
		this.viewPersonName = viewPersonName;
	}

	/**
	 * SiitParamsHelper calls this getter by exactly this name and turns its result into "1" or "0"
	 * for isapp.
	 */
	public boolean getisApp() {
		return app;
	}

	public void setApp(boolean app) {
		this.app = app;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLanguage() {
		return language;
	}

	public boolean isAllowShowAnnotation() {
		return allowShowAnnotation;
	}

	public boolean isAllowHideMask() {
		return allowHideMask;
	}

	public boolean isAllowEditAnnotationMask() {
		return allowEditAnnotationMask;
	}

	public boolean isAllowRescan() {
		return allowRescan;
	}
}
