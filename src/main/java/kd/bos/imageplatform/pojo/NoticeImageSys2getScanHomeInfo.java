/*
 * 向影像系统获取扫描首页的参数：扫描人、扫描地点、批注与遮罩选项、语言。
 */
package kd.bos.imageplatform.pojo;

/**
 * This bean does not extend NoticeImageSysBaseInfo, so it carries no barCode. Its three boolean
 * options default to false until their setters are called.
 */
public class NoticeImageSys2getScanHomeInfo {
	/**
	 * personId and scanLocation are nullable strings, and nothing in this class validates them.
	 */
	private String personId;
	private String scanLocation;
	private boolean allowShowAnnotation;
	private boolean allowHideMask;
	private boolean allowEditAnnotationMask;
	/**
	 * language is free text, and its format is not checked here.
	 */
	private String language;

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getScanLocation() {
		return scanLocation;
	}

	public void setScanLocation(String scanLocation) {
		this.scanLocation = scanLocation;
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

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
