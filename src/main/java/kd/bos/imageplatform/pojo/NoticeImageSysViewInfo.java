/*
 * 向影像系统获取查看地址的参数：影像编码（barCode，多个以逗号分隔）、查看人、是否移动端（app）、
 * 查看类型、语言，以及批注、遮罩与允许重扫选项。
 */
package kd.bos.imageplatform.pojo;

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

	public boolean getisApp() {
		return app;
	}

	public void setApp(boolean app) {
		this.app = app;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isAllowShowAnnotation() {
		return allowShowAnnotation;
	}

	public void setAllowShowAnnotation(boolean allowShowAnnotation) {
		this.allowShowAnnotation = allowShowAnnotation;
	}

	public boolean isAllowHideMask() {
		return allowHideMask;
	}

	public void setAllowHideMask(boolean allowHideMask) {
		this.allowHideMask = allowHideMask;
	}

	public boolean isAllowEditAnnotationMask() {
		return allowEditAnnotationMask;
	}

	public void setAllowEditAnnotationMask(boolean allowEditAnnotationMask) {
		this.allowEditAnnotationMask = allowEditAnnotationMask;
	}

	public boolean isAllowRescan() {
		return allowRescan;
	}

	public void setAllowRescan(boolean allowRescan) {
		this.allowRescan = allowRescan;
	}

	@Override
	public String toString() {
		return "NoticeImageSysViewInfo{barCode='" + barCode + "', viewPersonId='" + viewPersonId
				+ "', viewPersonName='" + viewPersonName + "', app=" + app + ", type='" + type + "'}";
	}
}
