/*
 * 影像信息列表：扫描端 XML 解析出的影像记录，以及回复扫描端时要写成 XML 的影像记录。
 */
package kd.bos.imageplatform.pojo;

import java.util.ArrayList;
import java.util.List;

public class BaseImageList {
	/**
	 * The list starts empty, and getImageList returns the live list, so any change a caller makes
	 * alters what bulidXml writes.
	 */
	private List<BaseImageInfo> imageList = new ArrayList<>(10);

	public List<BaseImageInfo> getImageList() {
		return imageList;
	}

	public void addImageList(BaseImageInfo imageInfo) {
		this.imageList.add(imageInfo);
	}
}
