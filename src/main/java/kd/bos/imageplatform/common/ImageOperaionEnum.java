/*
 * 与影像系统交互的操作：失败时记入 bas_imageerrorinfo.operation 的取值。
 */
package kd.bos.imageplatform.common;

public enum ImageOperaionEnum {
	/** 推送单据信息 */
	PUSH("push"),
	/** 归档 */
	ARCHIVE("archive"),
	/** 创建影像 */
	CREATE("create"),
	/** 删除影像（ImageServiceImpl.deleteImageRetry 按 "1" 找出删除失败的记录） */
	DELETE("1"),
	;

	private final String value;

	ImageOperaionEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
