/*
 * Keeps the image records in task_billimagemap in step with an external image system, an EAS
 * integration flow and a reimbursement message queue. Rescan and cancel-rescan load the record by
 * image number and check its state. They then call the external system through
 * NoticeImageSysFactory, save the new state and fan the change out to the queue, EAS and other
 * tenants. Deletion removes local rows in its own transaction before any outside call, so later
 * failures are logged or recorded and never undo it. Every EAS call goes through synEas, which is
 * gated by the issyneas system parameter, and invokeSynBillImageMap dispatches the sync operations
 * sent in as a map.
 */
package kd.bos.imageplatform.service;

import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.image.api.ImageService;
import kd.bos.image.dto.ImageStatusSynMessage;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.image.pojo.NoticeImageInfo;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.imageplatform.helper.ImageRescanNoticeHelper;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.imageplatform.helper.NoticeImageSysHelper;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.util.CtBotpQueryUtil;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.imageplatform.util.TaskInterUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ImageServiceImpl implements ImageService {

	private static final Log log = LogFactory.getLog(ImageServiceImpl.class);
	
	/**
	 * One worker thread, so batch EAS updates queued by synEas run one at a time, in order, off
	 * the calling thread.
	 */
	private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(ImageServiceImpl.class.getName(), 1);

	/**
	 * Kept only for the interface; returns null for every bill.
	 */
	@Override
	@Deprecated
	public String generateImageNumber(DynamicObject billInfo) {
		return null;
	}

	/**
	 * Interface entry point that fixes the rescan type to 1 and otherwise behaves like
	 * imageRescan.
	 */
	@Override
	public String imageRscan(String barCode, String rescanMessage, String rescanPerson) {
		return doImageRescan(barCode, rescanMessage, rescanPerson, 1);
	}

	/**
	 * 影像退扫
	 */
	public String imageRescan(String imageNumber, String rescanMessage, String userId,Integer rescanType) {
		return doImageRescan(imageNumber, rescanMessage, userId, rescanType);
	}

	/**
	 * Shared rescan path. userId must parse as a long, so null or non-numeric input throws
	 * NumberFormatException before any lookup. Only state 2 (ready) or 4 (re-upload) may be
	 * rescanned; any other state, or no record for the barcode, raises KDBizException.
	 */
	private String doImageRescan(String barCode, String rescanMessage, String userId,Integer rescanType) {
		NoticeImageSys2RescanInfo imageRscanInfo = new NoticeImageSys2RescanInfo();
		imageRscanInfo.setBarCode(barCode);
		imageRscanInfo.setRescanMessage(rescanMessage);
		imageRscanInfo.setRescanPerson(Long.parseLong(userId));

		QFilter filter = new QFilter("imagenumber", "=", barCode);
		QFilter[] filters = {filter};
		DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap",
				"id,imagestate,billid,modifytime,billtype", filters);
		if (image == null) {
			throw new KDBizException(
					ResManager.loadKDString("此单据不支持影像。", "ImageServiceImpl_9", "bos-image-formplugin", new Object[0]));
		}

		String imageState = image.getString("imagestate");
		if (!imageState.equals("2") && !imageState.equals("4")) {
			throw new KDBizException(ResManager.loadKDString("只有“影像就绪”或者“影像重传”状态的影像才能退扫。", "ImageServiceImpl_31",
					"bos-image-formplugin", new Object[0]));
		}
		String result;
		String billId;
		// The external call comes first, so the local state only moves to 3 once the image system
		// has accepted the rescan. A failure in either step is rethrown as KDBizException carrying
		// just the message.
		try {

			result = NoticeImageSysFactory.getInstance().rescan(imageRscanInfo);
			image.set("imagestate", "3");

			billId = updateImagestateIntoRescan(image);
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		// These follow-up notices run outside the try, so an exception here propagates unwrapped
		// after the new state has already been saved.
		ImageRescanNoticeHelper.notice(barCode, rescanMessage, String.valueOf(rescanType), userId);
		TaskInterUtils.sendAllImageInfo2Mq(barCode);
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageNo(barCode);
		imageInfo.setBillId(billId);
		imageInfo.setImageState("3");
		// Passing false selects the single-update branch of synEas, which sends the bill id, state
		// 3 and the image number.
		synEas(Collections.singletonList(imageInfo), false);
		// 多租户同步影像信息
		syncImageInfoByMultiTenant(Collections.singletonList(image));
		return result;
	}

	/**
	 * 取消影像退扫
	 */
	public String cancelRescan(String barCode, String cancelMessage, String cancelUser) {
		NoticeImageSysCancelRescanInfo cancelRescanInfo = new NoticeImageSysCancelRescanInfo();
		cancelRescanInfo.setBarCode(barCode);
		cancelRescanInfo.setCancelMessage(cancelMessage);
		cancelRescanInfo.setCancelUser(Long.parseLong(cancelUser));

		QFilter filter = new QFilter("imagenumber", "=", barCode);
		QFilter[] filters = {filter};
		DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap",
				"id,imagestate,billid,modifytime,billtype", filters);
		if (image == null) {
			throw new KDBizException(
					ResManager.loadKDString("此单据不支持影像。", "ImageServiceImpl_9", "bos-image-formplugin", new Object[0]));
		}
		String imageState = image.getString("imagestate");
		if (!imageState.equals("3")) {
			throw new KDBizException(ResManager.loadKDString("只有“退回重扫”状态的影像才能取消退扫。", "ImageServiceImpl_32",
					"bos-image-formplugin", new Object[0]));
		}
		String result;
		String billId;
		try {
			result = NoticeImageSysFactory.getInstance().cancelRescan(cancelRescanInfo);
			image.set("imagestate", "2");

			billId = updateImagestateIntoRescan(image);
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		TaskInterUtils.sendAllImageInfo2Mq(barCode);
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageNo(barCode);
		imageInfo.setBillId(billId);
		imageInfo.setImageState("2");
		synEas(Collections.singletonList(imageInfo), false);
		// 多租户同步影像信息
		syncImageInfoByMultiTenant(Collections.singletonList(image));
		return result;
	}

	/**
	 * Deletes by image number and reports a string status. A missing record returns "success", so
	 * repeated deletes are harmless. "false" is returned only when the local table deletion fails
	 * and is rolled back.
	 */
	@Override
	public String deleteImage(String imageNo, String userName, String tag) {
		log.info(userName + "调用deleteImage删除影像：" + imageNo);
		QFilter imageNoFilter = new QFilter("imagenumber", "=", imageNo);
		DynamicObject dyn = QueryServiceHelper.queryOne("task_billimagemap",
				"id,imagestate,billtype,billid,imagenumber,billnumber", new QFilter[] {imageNoFilter});
		if (dyn == null){
			return "success";
		}
		// requiresNew commits the local deletion on its own before any outside call, so later
		// failures cannot undo it.
		try (TXHandle h = TX.requiresNew("deleteImage")) {
			try {
				// 删除多表数据
				deleteTableData(dyn);
			} catch (Exception e) {
				log.error("删除表数据时异常：" + e);
				h.markRollback();
				return "false";
			}
		}
		// 查询botp
		String billId = dyn.getString("billId");
		String billType = dyn.getString("billType");
		// When the bill has a cross-tenant upstream bill, the method stops here. The local rows
		// are already gone, but the image system, EAS and the queue are not told.
		Map<Long, Map<String, Object>> multiTenantBillInfo = CtBotpQueryUtil
				.getMultiTenantUpBillInfo(new Long[] {Long.valueOf(billId)}, billType);
		if (multiTenantBillInfo != null && multiTenantBillInfo.get(Long.valueOf(billId)) != null) {
			log.info("当前单据" + billId + "存在跨租户的botp上游单，仅删除影像记录");
			return "success";
		}
		// 通知影像系统
		ImageSysInfo enableImageSys = null;
		// Any failure to read the enabled image system is swallowed and treated as no image
		// system, which skips the external delete.
		try {
			enableImageSys = SSCImageUtils.getEnableImageSysInfo();
		} catch (Exception e) {

		}
		if (enableImageSys != null) {
			String imageSysNumber = enableImageSys.getNumber();
			String externalErpNumber = enableImageSys.getExternalerpNumber();
			log.info("影像系统编码为：" + imageSysNumber + "；业务系统编码为：" + externalErpNumber);
			noticeImageSysDeleteImage(dyn, userName);
		}
		// 通知我的报账
		MessagePublisher publisher = MQFactory.get().createSimplePublisher("fi",
				"kd.bos.imageplatform.service.status_update");
		// The EAS sync and the queue message (sent with image state 0) share one try. A failure in
		// either is logged, yet the method still returns "success", and the publisher is closed in
		// finally in every case.
		try {
			// 同步eas
			ImageInfo delParam = new ImageInfo();
			delParam.setImageNo(imageNo);
			synEas(Collections.singletonList(delParam), true);
			ImageStatusSynMessage message = ImageStatusSynMessage.transformFromDynamic(dyn);
			message.setImageState("0");
			publisher.publish(message);
		} catch (Exception e) {
			log.error("通知EAS或我的报账时异常：" + e);
			return "success";
		} finally {
			publisher.close();
		}
		return "success";

	}

	// 删除多个表的数据
	private void deleteTableData(DynamicObject billImageInfo) {
		// Always removes the mapping row; the queue and invoice rows are removed only when the
		// state read beforehand is not "0". This runs inside deleteImage's transaction, so an
		// exception here rolls back every deletion made so far.
		String imageState = billImageInfo.getString("imagestate");
		String imageNumber = billImageInfo.getString("imagenumber");
		QFilter filter = new QFilter("imagenumber", "=", imageNumber);
		// 1、同步删除影像记录
		BusinessDataWriter.delete("task_billimagemap", new QFilter[] {filter});
		// 2、影像状态为0时，无需删除以下表的数据
		if (!"0".equals(imageState)) {
			// 3、同步删除影像队列
			BusinessDataWriter.delete("task_imagequeue", new QFilter[] {filter});
			// 4、同步删除查询结果
			BusinessDataWriter.delete("task_invoice", new QFilter[] {filter});
		}

	}

	// 调用影像系统删除影像
	private void noticeImageSysDeleteImage(DynamicObject billImageInfo, String userName) {
		// Builds the destroy request from the acting user name plus the current request user's id
		// and name. A result other than "1", or an exception, is not raised. It is stored through
		// recordDeleteErrorInfo instead, so deleteImage carries on.
		NoticeImageSysDestroyInfo destroyInfo = new NoticeImageSysDestroyInfo();
		destroyInfo.setImageNo(billImageInfo.getString("imagenumber"));
		String remark = ResManager.loadKDString("业务单据已删除，同步删除影像信息。", "ImageServiceImpl_3", "bos-image-formplugin",
				new Object[0]);
		destroyInfo.setMessage(remark);
		destroyInfo.setOpreatePerson(userName);
		destroyInfo.setUseraccount(RequestContext.get().getUserId());
		destroyInfo.setUsername(RequestContext.get().getUserName());

		try {

			// 返回 1 表示成功
			String result = NoticeImageSysFactory.getInstance().destroyImage(destroyInfo);
			log.info("影像系统删除影像结果：" + result);
			if (!"1".equals(result)) {
				recordDeleteErrorInfo(billImageInfo, result);
			}

		} catch (Exception e) {
			log.error("影像系统删除影像异常：" + e);
			recordDeleteErrorInfo(billImageInfo, e.getMessage());
		}
	}

	// 删除影像重试
	private boolean deleteImageRetry(NoticeImageSysHelper noticeImageSysHelper, String userName, String imageNumber) {
		// Builds the same request as the delete notice but sends it through the helper passed in.
		// Returns true only when that helper answers "1", and false on any other answer or an
		// exception.
		NoticeImageSysDestroyInfo destroyInfo = new NoticeImageSysDestroyInfo();
		destroyInfo.setImageNo(imageNumber);
		String remark = ResManager.loadKDString("删除影像重试", "ImageServiceImpl_26", "bos-image-formplugin",
				new Object[0]);
		destroyInfo.setMessage(remark);
		destroyInfo.setOpreatePerson(userName);
		destroyInfo.setUseraccount(RequestContext.get().getUserId());
		destroyInfo.setUsername(RequestContext.get().getUserName());
		try {
			String result = noticeImageSysHelper.destroyImage(destroyInfo);
			log.info("删除影像重试结果：" + result);
			if (!"1".equals(result)) {
				return false;
			}

			return true;
		} catch (Exception e) {
			log.info("删除影像重试异常：" + e.getMessage());
			return false;
		}

	}

	// 记录删除错误信息
	private void recordDeleteErrorInfo(DynamicObject billImageInfo, String errorMsg) {
		try {
			// The image system's reply or exception text is kept as bill data, alongside the image
			// number, record id and bill id, and filed under the DELETE operation. Every exception
			// is swallowed, so recording can never break the delete path.
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setImageNo(billImageInfo.getString("imagenumber"));
			// 记录影像系统的返回信息
			imageInfo.setBillData(errorMsg);
			imageInfo.setImageId(billImageInfo.getString("id"));
			imageInfo.setBillId(billImageInfo.getString("billid"));
			SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.DELETE);

		} catch (Exception e) {
		}
	}

	@Override
	public boolean discardImage(NoticeImageInfo noticeImageInfo) {

		// discardResult becomes true whenever destroyImage returns without throwing, whatever
		// string it returns; the delete path, by contrast, requires "1".
		boolean discardResult = false;
		String imageNo = noticeImageInfo.getImageNo();
		String userId = noticeImageInfo.getUserId();

		String remark = ResManager.loadKDString("业务单据已废弃，同步废弃影像信息", "ImageServiceImpl_2", "bos-image-formplugin",
				new Object[0]);

		NoticeImageSysDestroyInfo destroyInfo = new NoticeImageSysDestroyInfo();
		destroyInfo.setImageNo(imageNo);
		destroyInfo.setMessage(remark);
		destroyInfo.setOpreatePerson(userId);
		destroyInfo.setUseraccount(RequestContext.get().getUserId());
		destroyInfo.setUsername(RequestContext.get().getUserName());
		destroyInfo.setOrgId(noticeImageInfo.getOrgId());

		try {
			String result = NoticeImageSysFactory.getInstance().destroyImage(destroyInfo);
			log.info("废弃影像结果：" + result);
			discardResult = true;
		} catch (Exception e) {
			log.error("影像系统删除影像失败:" + e.getMessage(), e);
		}

		// The local record is found by bill id, not image number. It is set to state 5 even when
		// the external discard failed, and a missing record is simply skipped.
		QFilter billIdFilter = new QFilter("billid", "=", noticeImageInfo.getBillId());
		DynamicObject billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap", "imagestate",
				new QFilter[] {billIdFilter});
		if (billImageMap != null) {
			billImageMap.set("imagestate", "5");// 废弃
			SaveServiceHelper.update(billImageMap);
		}
		return discardResult;
	}

	private void synEas(List<ImageInfo> images, boolean isDelete) {
		// Sync runs only when the issyneas parameter is present and true; a null or false value
		// returns at once.
		Object isSyneas = SSCImageUtils.getImageSysParams("issyneas");
		if (isSyneas == null || !(Boolean) isSyneas) {
			// EAS不同步
			return;
		}

		// Every branch reads images.get(0) or iterates the list, so callers pass at least one
		// entry; errors from the flow calls are logged, not thrown. More than one entry is handed
		// to the single-thread pool and sent one row per flow call, so the method returns before
		// those calls finish.
		try (TXHandle h = TX.requiresNew("TX_TAG_5")) {
			// 批量更新
			if (images.size() > 1) {
				threadPool.execute(() -> {
					for (ImageInfo image : images) {
						JSONObject params = new JSONObject();
						params.put("fbillid", image.getBillId());
						params.put("fimagestate", image.getImageState());
						params.put("fimagenumber", image.getImageNo());
						invokeIscbUpdateService(Collections.singletonList(params));
					}
				});
			} else if (isDelete) {
				// 单个删除
				invokeIscbDeleteService(Collections.singletonList(images.get(0).getImageNo()));
			} else {
				// 单个更新
				JSONObject params = new JSONObject();
				params.put("fbillid", images.get(0).getBillId());
				params.put("fimagestate", images.get(0).getImageState());
				params.put("fimagenumber", images.get(0).getImageNo());
				invokeIscbUpdateService(Collections.singletonList(params));
			}
		} catch (Exception e) {
			log.error("同步EAS出错：" + e.getMessage(), e);
		}

	}

	/**
	 * Starts an ISC flow with the given rows. If a flow numbered KDflow_ImageUpdate(IERP-EAS)
	 * exists in isc_service_flow, that flow is started. Otherwise BILLIMAGEMAP_EAS_UPDATE is
	 * started with the same list.
	 */
	private void invokeIscbUpdateService(List paramList) {
		QFilter filter = new QFilter("number", "=", "KDflow_ImageUpdate(IERP-EAS)");
		boolean isNewFlow = QueryServiceHelper.exists("isc_service_flow", new QFilter[] {filter});
		Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
				new Object[] {isNewFlow ? "KDflow_ImageUpdate(IERP-EAS)" : "BILLIMAGEMAP_EAS_UPDATE",
						paramList});
		log.info("更新影像编码服务流程，调用参数：" + paramList + "，调用结果：" + result);
	}

	/**
	 * Makes the same choice as the update call, between KDflow_ImageDelete(IERP-EAS) and
	 * BILLIMAGEMAP_EAS_DELETE. The list passed here holds image numbers.
	 */
	private void invokeIscbDeleteService(List paramList) {
		QFilter filter = new QFilter("number", "=", "KDflow_ImageDelete(IERP-EAS)");
		boolean isNewFlow = QueryServiceHelper.exists("isc_service_flow", new QFilter[] {filter});

		Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
				new Object[] {isNewFlow ? "KDflow_ImageDelete(IERP-EAS)" : "BILLIMAGEMAP_EAS_DELETE",
						paramList});
		log.info("删除影像编码服务流程，调用参数：" + paramList + "，调用结果：" + result);
	}

	private void addnewMapInfo(HashMap map) {

			try {
				// One timestamp is taken, so a missing createtime and a missing lastupdatetime
				// both default to the same instant.
				Date now = new Date();
				QFilter filter1 = new QFilter("imagenumber", "=", map.get("imagenumber"));
				QFilter filter2 = new QFilter("billid", "=", map.get("billid"));
				// An existing image number makes the call a no-op, so replaying the same data
				// never adds a second row.
				if (QueryServiceHelper.exists("task_billimagemap", new QFilter[] { filter1 })) {
					return;
				}
				// A bill that already has a record keeps a single row: its image number, state and
				// audit fields are overwritten instead of a second row being added. Example:
				// billid 100 is mapped to image A; a call with image B for billid 100 leaves that
				// same row holding B.
				if (QueryServiceHelper.exists("task_billimagemap", new QFilter[] { filter2 })) {

					DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap",
							"imagenumber,imagestate,creator,createtime,modifier,modifytime", new QFilter[] { filter2 });
					image.set("imagenumber", map.get("imagenumber"));
					image.set("imagestate", map.get("imagestate"));
					image.set("creator", map.get("creator"));
					if(map.get("createtime") != null) {
						image.set("createtime", map.get("createtime"));
					} else {
						image.set("createtime", now);
					}
					image.set("modifier", map.get("lastupdateuser"));
					if(map.get("lastupdatetime") != null) {
						image.set("modifytime", map.get("lastupdatetime"));
					} else {
						image.set("modifytime", now);
					}

					SaveServiceHelper.save(new DynamicObject[]{image});
				} else {

					// No record matches either key, so a new row is inserted through ORM. The map
					// keys lastupdateuser and lastupdatetime feed modifier and modifytime.
					ORM orm = ORM.create();
					DynamicObject obj = orm.newDynamicObject("task_billimagemap");
					obj.set("billid", map.get("billid"));
					obj.set("imagenumber", map.get("imagenumber"));
					obj.set("imagestate", map.get("imagestate"));

					obj.set("creator", map.get("creator"));
					if(map.get("createtime") != null) {
						obj.set("createtime", map.get("createtime"));
					} else {
						obj.set("createtime", now);
					}
					obj.set("modifier", map.get("lastupdateuser"));
					if(map.get("lastupdatetime") != null) {
						obj.set("modifytime", map.get("lastupdatetime"));
					} else {
						obj.set("modifytime", now);
					}
					orm.insert(obj);
				}
			} catch (Exception e) {
				// Any failure is rethrown with the bill id, the image number and the cause in the
				// message; invokeSynBillImageMap then wraps it again.
				throw new KDException(String.format(ResManager.loadKDString("调用addnewMapInfo出错，单据ID：%1$s，影像编码：%2$s，出错原因：%3$s。", "ImageServiceImpl_16", "bos-image-formplugin",
					new Object[0]), map.get("billid"), map.get("imagenumber"), e.getMessage()));
			}

	}
	
	/**
	 * 按下一代接口传入的操作类型同步影像信息
	 * @param map 含 inputXml 与 operation
	 **/
	@Override
	public boolean invokeSynBillImageMap(HashMap map) {
		
        // Dispatches on the operation key. imageReady reports false only when it returns "0".
        // updateImageState and addnewMapInfo report true once they finish, and an unrecognized or
        // null operation does nothing and also returns true. Any exception becomes a KDException
        // carrying only the cause's message.
        try {	        
	        String inputXml = (String)map.get("inputXml");
	        String operation = (String)map.get("operation");

			if ("updateImageState".equals(operation)) {
				updateImageState(inputXml);
			} else if ("imageReady".equals(operation)) {
				// 影像状态回传
				String imageNumber = imageReady(inputXml);
				if (!"0".equals(imageNumber)) {
					return true;
				}
				return false;
			} else {
				if("addnewMapInfo".equals(operation)) {
					addnewMapInfo(map);
				} 
			}
		} catch (Exception e) {
			throw new KDException(String.format(
					ResManager.loadKDString("下一代接口同步失败：%1$s", "ImageServiceImpl_5", "bos-image-formplugin", new Object[0]),
					e.getMessage()));

		}

        return true;
    }


}
