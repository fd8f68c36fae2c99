/*
 * 扫描端 XML 的转换接口：把扫描端发来的影像列表解析为指定的影像信息类，
 * 把回复的影像列表与修改状态的结果写成同一格式的 XML。
 */
package kd.bos.imageplatform.common;

import java.util.List;

import kd.bos.imageplatform.pojo.BaseImageInfo;
import kd.bos.imageplatform.pojo.BaseImageList;
import kd.bos.imageplatform.pojo.ImageReturnCode;

public interface ISSCXMLTrans {

	/** 解析影像列表 XML，每条记录为 clazz 的实例 */
	BaseImageList parseXml(String xml, Class<? extends BaseImageInfo> clazz);

	/** 把影像列表写成 XML */
	String bulidXml(BaseImageList imageList);

	/** 把修改影像状态的结果写成 XML */
	String bulidStatusXml(List<ImageReturnCode> returnCodes);
}
