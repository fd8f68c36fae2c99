/*
 * 影像状态：task_billimagemap.imagestate 的取值。
 */
package kd.bos.imageplatform.common;

/**
 * The values are compared as text with the stored imagestate, so "2", "3" and "4" must match that
 * column exactly.
 */
public enum ImageStatusEnum {
	/** 已上传 */
	HASIMAGE("2"),
	/** 退回重扫 */
	RESCAN("3"),
	/** 已重新上传 */
	REUPLOADIMAGE("4"),
	;

	private final String value;

	ImageStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
