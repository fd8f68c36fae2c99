/*
 * 扫描端 XML 转换的实现：解析与生成都由 Dom4jUtil 完成，格式见 Dom4jUtil。
 */
package kd.bos.imageplatform.common;

import java.util.List;

import kd.bos.imageplatform.pojo.BaseImageInfo;
import kd.bos.imageplatform.pojo.BaseImageList;
import kd.bos.imageplatform.pojo.ImageReturnCode;

public class SSCXMLTrans implements ISSCXMLTrans {

	@Override
	public BaseImageList parseXml(String xml, Class<? extends BaseImageInfo> clazz) {
		// clazz decides which BaseImageInfo subclass each parsed record becomes. The parsing
		// itself is done by Dom4jUtil.
		return Dom4jUtil.getImageList(xml, clazz);
	}

	@Override
	public String bulidXml(BaseImageList imageList) {
		// Only the inner list is written, so the BaseImageList wrapper adds nothing to the XML. A
		// null imageList throws NullPointerException here.
		return Dom4jUtil.toXml(imageList.getImageList());
	}

	@Override
	public String bulidStatusXml(List<ImageReturnCode> returnCodes) {
		return Dom4jUtil.toXml(returnCodes);
	}
}
