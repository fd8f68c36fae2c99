/*
 * 修改影像状态的单条返回：影像编码与结果码（"1" 成功，"0" 未处理）。
 */
package kd.bos.imageplatform.pojo;

/**
 * Both fields are set only by the constructor and there are no setters, so a returned code cannot
 * change after it is built.
 */
public class ImageReturnCode {
	private String imageNo;
	private String returnCode;

	public ImageReturnCode(String imageNo, String returnCode) {
		this.imageNo = imageNo;
		this.returnCode = returnCode;
	}

	public String getImageNo() {
		return imageNo;
	}

	public String getReturnCode() {
		return returnCode;
	}
}
