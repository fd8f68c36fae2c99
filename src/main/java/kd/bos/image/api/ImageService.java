/*
 * 影像服务接口：供其它应用调用的影像操作（扫描端取影像信息与就绪通知、查看、退回重扫、删除与作废、
 * 编码生成、EAS 同步、批量创建、跨租户同步、上游影像编码查询）。实现类为 ImageServiceImpl。
 */
package kd.bos.image.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.NoticeImageInfo;
import kd.bos.image.pojo.TenantImageInfo;

/**
 * Several operations carry their data untyped: the scanner-side calls take and return XML text,
 * invokeSynBillImageMap takes a raw HashMap and updateImageInfoByMultiTenant returns a Map<String,
 * Object>, so key names and formats are not checked by the compiler. viewPhoto and
 * generateImageNumber are deprecated, and excuteImageStrategy takes an organization id alongside
 * the bill.
 */
public interface ImageService {

	/** 扫描端按影像编码获取影像信息，入参与返回均为 XML */
	String getImageInfo(String inputXml);

	/** 扫描端通知影像就绪，入参为 XML */
	String imageReady(String inputXml);

	/** 影像审核 */
	ImageInfo auditImage(ImageInfo imageInfo);

	/** 查看影像，返回查看地址 */
	@Deprecated
	String viewPhoto(String imageNumber, String userID, String userName);

	/** 按单据生成影像编码 */
	@Deprecated
	String generateImageNumber(DynamicObject billInfo);

	/** 退回重扫 */
	String imageRscan(String barCode, String rescanMessage, String rescanPerson);

	/** 删除影像 */
	String deleteImage(String imageNo, String userName, String tag);

	/** 作废影像 */
	boolean discardImage(NoticeImageInfo noticeImageInfo);

	/** 按操作同步影像映射到下一代接口 */
	boolean invokeSynBillImageMap(HashMap map);

	/** 按影像编码生成策略为单据创建影像编码 */
	String excuteImageStrategy(DynamicObject billInfo, Long orgId);

	/** 把影像映射变更发到 EAS 同步队列 */
	void SynEasImageMap(String massage, String imagenumber);

	/** 批量创建影像编码，返回以单据 id 为键的影像信息 */
	Map<String, ImageInfo> createImageInfoBatch(List<ImageInfo> imageInfoList);

	/** 接收其它租户同步的影像信息 */
	Map<String, Object> updateImageInfoByMultiTenant(TenantImageInfo tenantImageInfo);

	/** 查询上游单据的影像编码 */
	List<String> getLinkUpImageNoList(String billId, String billType);
}
