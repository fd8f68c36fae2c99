/*
 * 对接的影像系统：取值为 bas_imageconfig 的编码。
 */
package kd.bos.imageplatform.common;

public enum ImageSysEnum {
	EAS("EAS"),
	DKWS("DKWS"),
	DKWS_LINUX("DKWS_LINUX"),
	GXHC("GXHC"),
	NGXHC("NGXHC"),
	FPY("FPY"),
	/**
	 * FPY_IMC stores "IMC". Every other constant's value equals its own name, so lookups by name
	 * and by value differ only here.
	 */
	FPY_IMC("IMC"),
	;

	private final String value;

	ImageSysEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
