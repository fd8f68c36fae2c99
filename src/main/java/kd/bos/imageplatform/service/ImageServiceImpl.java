/*
 * Connects business bills with an external imaging system through XML. getImageInfo parses a
 * request that lists image numbers, looks all of them up in task_billimagemap and replies with an
 * XML list. Numbers that have no mapping row are marked as not self-created. imageReady parses a
 * ready notice and checks that every number has a mapping row, then deducts credit points for rows
 * still in state "0". For each bill it then takes a distributed lock, saves the row and an
 * upload-queue record, and completes the bill's workflow task. After that loop it notifies the
 * shared service, EAS, other tenants and a message queue. The static xmlTrans is created by the
 * first constructor call and is shared by all instances.
 */
package kd.bos.imageplatform.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.image.api.ImageService;
import kd.bos.image.enums.ImageQueryTypeEnum;
import kd.bos.image.enums.ImageScannerShowTypeEnum;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.common.Dom4jUtil;
import kd.bos.imageplatform.common.ISSCXMLTrans;
import kd.bos.imageplatform.common.SSCXMLTrans;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.imageplatform.pojo.BaseImageInfo;
import kd.bos.imageplatform.pojo.BaseImageList;
import kd.bos.imageplatform.pojo.FpySendImageInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.ReceiveImageInfo;
import kd.bos.imageplatform.pojo.SendImageInfo;
import kd.bos.imageplatform.util.BillImageFacade;
import kd.bos.imageplatform.util.SSCImageHandler;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.imageplatform.util.TaskInterUtils;
import kd.bos.invoice.util.InvoiceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import java.util.LinkedHashSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.image.enums.ScannerInfoTypeEnum;
import kd.bos.image.ext.ImageSysHelperExtService;
import kd.bos.image.ext.impl.ImageSysHelperServiceImpl;
import kd.bos.image.pojo.BillImageDetail;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.imageplatform.common.ImageStatusEnum;
import kd.bos.imageplatform.common.ImageSysEnum;
import kd.bos.imageplatform.pojo.ImageReturnCode;
import kd.bos.imageplatform.pojo.ImageStateParamInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.util.CtBotpQueryUtil;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import kd.bos.data.BusinessDataWriter;
import kd.bos.exception.KDBizException;
import kd.bos.image.dto.ImageStatusSynMessage;
import kd.bos.image.pojo.NoticeImageInfo;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.imageplatform.helper.ImageRescanNoticeHelper;
import kd.bos.imageplatform.helper.NoticeImageSysHelper;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import java.util.Iterator;
import kd.bos.dlock.DLockInfo;
import org.apache.commons.lang3.ArrayUtils;
import java.util.Arrays;
import java.security.SecureRandom;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.image.pojo.BatchCreateImageMQInfo;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import kd.bos.ksql.util.StringUtil;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.image.pojo.TenantImageInfo;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Implements ImageService over the bill image mapping entity; callers see only the public discard,
 * lookup and batch-create entry points, while the private helpers do the multi-tenant sync, MQ
 * batching and creator notices.
 *
 * @ClassName: ImageServiceImpl
 * @Description: 提供外部应用操作影像功能的接口实现类
 */
public class ImageServiceImpl implements ImageService {

	private static final Log log = LogFactory.getLog(ImageServiceImpl.class);
	/** 参数：是否使用影像 */
	public static final String NEEDIMAGESCAN = "needimagescan";
	
	/**
	 * Fixed pool of size one, named after this class, so any tasks submitted to it run one at a
	 * time in submission order.
	 */
	private static final ThreadPool threadPool;
	static {
		threadPool = ThreadPools.newFixedThreadPool(ImageServiceImpl.class.getName(), 1);
	}
	
	/**
	 * Shared by every instance and set on first construction, so XML parsing and building through
	 * it needs at least one instance to have been built.
	 */
	private static ISSCXMLTrans xmlTrans = null;
	private static final String DISCARD_STATE = "5";
	private static final String[] LEGAL_STATUS = { "0", "2", "3", "4" };
	private static final String NEW_FLOW_IMAGE_UPDATE = "KDflow_ImageUpdate(IERP-EAS)";
	private static final String OLD_FLOW_IMAGE_UPDATE = "BILLIMAGEMAP_EAS_UPDATE";
	private static final String NEW_FLOW_IMAGE_DELETE = "KDflow_ImageDelete(IERP-EAS)";
	private static final String OLD_FLOW_IMAGE_DELETE = "BILLIMAGEMAP_EAS_DELETE";
	private static final String GL_VOUCHER = "gl_voucher";
	/**
	 * The lock key in imageReady is this prefix plus "/" plus the bill id, so bill 123 locks
	 * "/bos/image/imageReady//123".
	 */
	private static final String LOCK_PREFIX = "/bos/image/imageReady/";
	private static final String ERP_SYNC_IMAGE_LOCK = "/bos/image/syncImage/";
	private static final String QUERY_FIELD = "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,needimagescan,heterogeneid,createbyxh,scanclientip,scantime,scanuserid,pagecount,nextscanuserid";
	/**
	 * imageReady returns FAIL when validation rejects the batch; on success it returns an image
	 * number, not SUCCESS.
	 */
	public static final String SUCCESS = "1";
	public static final String FAIL = "0";

	/**
	 * Creates the translator only when none exists yet, so later instances reuse the existing one.
	 */
	public ImageServiceImpl() {
		if (null == xmlTrans) {
			xmlTrans = new SSCXMLTrans();
		}
	}

	/**
	 * Packs the scan location, annotation and mask options and the language into one request and
	 * asks the imaging-system factory for the scan home URL. Any exception is logged and rethrown
	 * as a KDException that carries only the message text.
	 */
	public String getScanHomeUrl(String personId, String scanLocation, boolean allowShowAnnotation,
			boolean allowHideMask, boolean allowEditAnnotationMask, String language) {
		String url = null;
		NoticeImageSys2getScanHomeInfo scanHomeInfo = new NoticeImageSys2getScanHomeInfo();
		scanHomeInfo.setPersonId(personId);
		scanHomeInfo.setScanLocation(scanLocation);
		scanHomeInfo.setAllowShowAnnotation(allowShowAnnotation);
		scanHomeInfo.setAllowHideMask(allowHideMask);
		scanHomeInfo.setAllowEditAnnotationMask(allowEditAnnotationMask);
		scanHomeInfo.setLanguage(language);
		try {
			url = NoticeImageSysFactory.getInstance().getScanHomeUrl(scanHomeInfo);
		} catch (Exception e) {
			log.error("获取扫描首页失败，请检查影像配置是否正确:报错信息:" + e.getMessage());
			throw new KDException(e.getMessage());
		}
		return url;
	}

	@Override
	public String getImageInfo(String inputXml) {
		// Removes tabs and line breaks so pretty-printed XML reaches the parser as one line; a
		// null input throws NullPointerException here.
		inputXml = inputXml.trim().replaceAll("\t|\r|\n", "");
		log.info("getImageInfo方法-start：" + inputXml);
		BaseImageList baseList = Dom4jUtil.getImageList(inputXml, BaseImageInfo.class);
		BaseImageList newList = new BaseImageList();
		SSCImageHandler imageHandler = new SSCImageHandler();
		List<BaseImageInfo> imageList = baseList.getImageList();
		if (imageList != null && imageList.size() != 0) {
			// The FPY flag is read from the first entry only and applies to the whole batch.
			boolean isFPY = "1".equals(imageList.get(0).getIsFPY());
			// The set drops duplicate numbers, so each number gets one reply entry, in set
			// iteration order rather than request order.
			Set<String> imageNoSet = new HashSet<String>(16);
			for (BaseImageInfo imageInfo : imageList) {
				imageNoSet.add(imageInfo.getImageNo());
			}
			// One query for all numbers instead of one query per image.
			HashMap<String, DynamicObject> imageInfoInsideBatch = getImageInfoInsideBatchByNo(imageNoSet);
			for (String imageNo : imageNoSet) {
				DynamicObject mapObj = imageInfoInsideBatch.get(imageNo);
				if (mapObj != null) {
					// For a non-FPY batch, the handler's SendImageInfo goes into the reply after
					// transferredXml.
					if (!isFPY) {
						SendImageInfo imageInfo = imageHandler.getImageInfo(mapObj);
						transferredXml(imageInfo);
						newList.addImageList(imageInfo);
						continue;
					}

					SendImageInfo imageInfo = imageHandler.getImageInfo(mapObj);

					// For an FPY batch, the entry is copied into FpySendImageInfo and enriched
					// with the bill type name, company name and company number. That costs two
					// extra lookups per image, and a missing row gives an empty string through
					// Optional.
					FpySendImageInfo fpySendImageInfo = new FpySendImageInfo();
					copy(imageInfo, fpySendImageInfo);
					fpySendImageInfo.setApplierUserName(imageInfo.getApplier());

					QFilter filter = new QFilter("number", "=", imageInfo.getBilltype());
					DynamicObject billTypeObj = QueryServiceHelper.queryOne("bos_formmeta", "name",
							new QFilter[] { filter });
					fpySendImageInfo.setBillTypeName(Optional.ofNullable(billTypeObj)
							.map(obj -> obj.getString("name")).orElse(""));
					DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingle(mapObj.getString("creatororgid"),
							"bos_org", "name,number");
					fpySendImageInfo.setApplierCompany(Optional.ofNullable(orgDynObj)
							.map(obj -> obj.getString("name")).orElse(""));
					fpySendImageInfo.setApplierCompanyNum(Optional.ofNullable(orgDynObj)
							.map(obj -> obj.getString("number")).orElse(""));

					transferredXml(fpySendImageInfo);
					newList.addImageList(fpySendImageInfo);
					continue;
				}
				// For a number with no mapping row, the reply holds only the escaped number and
				// selfCreated "false".
				SendImageInfo sendImageInfo = new SendImageInfo();
				sendImageInfo.setImageNo(escapeXMLSpecialChar(imageNo));
				sendImageInfo.setSelfCreated(String.valueOf(Boolean.FALSE));
				newList.addImageList(sendImageInfo);
			}
			// An empty or absent request list falls through to the same call and yields a list
			// with no entries.
			return xmlTrans.bulidXml(newList);
		}
		return xmlTrans.bulidXml(newList);
	}
	
	/**
	 * Maps imagenumber to its row; if two rows share a number, the one met later in the result
	 * wins. No result gives an empty map, never null.
	 */
	private HashMap<String, DynamicObject> getImageInfoInsideBatchByNo(Set<String> imageNoSet) {
		HashMap<String, DynamicObject> imageInfoMap = new HashMap<>(16);
		QFilter filter = new QFilter("imagenumber", "in", imageNoSet);
		DynamicObjectCollection imageInfoCollection = QueryServiceHelper.query("task_billimagemap",
				"id,billid,billtype,imagenumber,billnumber,scanuserid,imagestate,creator,wfprocessingid,creatororgid,createbyxh",
				new QFilter[] { filter });
		if (imageInfoCollection == null || imageInfoCollection.size() == 0) {
			// 未查询到影像信息，直接返回空
            return imageInfoMap;
		}
		for (DynamicObject imageInfo : imageInfoCollection) {
			imageInfoMap.put(imageInfo.getString("imagenumber"), imageInfo);
		}
		return imageInfoMap;
	}

	/**
	 * Loads mapping rows whose billid, imagenumber or billnumber matches the given values,
	 * depending on which enum field equals field. Each row is returned as an ImageInfo keyed by
	 * obj.getString(field). Rows with the same key overwrite each other, so two images on one bill
	 * queried by bill id leave one entry. Returns null, not an empty map, for an empty list, an
	 * unmatched field or a null load.
	 */
	public Map<String, ImageInfo> getImageInfoInsideBatch(List<String> idsOrNumbers, String field) {
		Map<String, ImageInfo> imageInfoMap = new HashMap<>(16);
		DynamicObject[] imageResult = null;
		// Checked before field is matched, so an empty list returns null even for a valid field.
		if (idsOrNumbers.isEmpty()) {
			return null;
		}
		// The three branches differ only in the column the filter uses.
		if (ImageQueryTypeEnum.BillId.getField().equals(field)) {
			QFilter filter = new QFilter("billid", "in", idsOrNumbers);
			QFilter[] qFilters = { filter };
			imageResult = BusinessDataServiceHelper.load("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan"
					, qFilters);
			if (imageResult == null) {
				return null;
			}
		} else if (ImageQueryTypeEnum.ImageNumber.getField().equals(field)) {
			QFilter filter = new QFilter("imagenumber", "in", idsOrNumbers);
			QFilter[] qFilters = { filter };
			imageResult = BusinessDataServiceHelper.load("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan"
					, qFilters);
			if (imageResult == null) {
				return null;
			}
		} else if (ImageQueryTypeEnum.BillNumber.getField().equals(field)) {
			QFilter filter = new QFilter("billnumber", "in", idsOrNumbers);
			QFilter[] qFilters = { filter };
			imageResult = BusinessDataServiceHelper.load("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan"
					, qFilters);
			if (imageResult == null) {
				return null;
			}
		} else {
			return null;
		}
		for (DynamicObject obj : imageResult) {
			ImageInfo resultImageInfo = new ImageInfo();
			resultImageInfo.setBillId(obj.getString("billid"));
			resultImageInfo.setBillNo(obj.getString("billnumber"));
			resultImageInfo.setBilltype(obj.getString("billtype"));
			resultImageInfo.setCreator(obj.getString("creator"));
			resultImageInfo.setImageNo(obj.getString("imagenumber"));
			resultImageInfo.setOrgId(obj.getString("creatororgid"));
			resultImageInfo.setProcessingId(obj.getString("wfprocessingid"));
			resultImageInfo.setImageState(obj.getString("imagestate"));
			resultImageInfo.setScanclientip(obj.getString("scanclientip"));
			resultImageInfo.setScanuserId(obj.getString("scanuserid"));
			resultImageInfo.setCreatetime(obj.getDate("createtime"));
            resultImageInfo.setImageScan(obj.getString("needimagescan"));
			imageInfoMap.put(obj.getString(field), resultImageInfo);
		}
		return imageInfoMap;
	}

	@Override
	public String imageReady(String inputXml) {
		// Same normalization as getImageInfo, but parsing goes through the shared xmlTrans.
		inputXml = inputXml.trim().replaceAll("\t|\r|\n", "");
		log.info("影像就绪，入参：" + inputXml);
		BaseImageList baseImageList = xmlTrans.parseXml(inputXml, ReceiveImageInfo.class);
		HashMap<String, ImageInfo> sscParams = new HashMap<>(4);
		SSCImageHandler sscImageHandler = new SSCImageHandler();
		// 新建辅助类
		BillImageFacade billImageFacade = new BillImageFacade();
		// Keyed by mapping row id. Null means at least one number has no mapping row; then nothing
		// is changed and FAIL is returned.
		Map<String, DynamicObject> billImageMap = validateImageReadyParam(baseImageList);
		if (billImageMap == null) {
			return FAIL;
		}
		// 过期影像扣点
		List<DynamicObject> needMinusCreditsPointBill = new ArrayList<>(10);
		// Uses the state read during validation, before any row is updated below, so only images
		// still in state "0" at that point lose credit points.
		for (Map.Entry<String, DynamicObject> entry : billImageMap.entrySet()) {
			DynamicObject billImageInfo = entry.getValue();
			String imageState = billImageInfo.getString("imagestate");
			// 只有未处理（0）状态的影像扣除积分
			if (imageState.equals("0")) {
				needMinusCreditsPointBill.add(billImageInfo);
			}
		}
		sscImageHandler.minusCreditPointsByExpireImage(needMinusCreditsPointBill);
		// A repeated image number keeps its last request entry.
		Map<String, BaseImageInfo> imageNoMap = baseImageList.getImageList().stream()
				.collect(Collectors.toMap(BaseImageInfo::getImageNo, Function.identity(), (first, last) -> last));
		List<ImageInfo> syncEasList = new ArrayList<>(10);
		List<DynamicObject> syncTenantList = new ArrayList<>(10);
		for (Map.Entry<String, DynamicObject> entry : billImageMap.entrySet()) {
			String billId = entry.getValue().getString("billid");
			// A lock per bill keeps concurrent notices for one bill from interleaving the reload,
			// update and save. tryLock waits up to 5000 ms. A bill whose lock is not acquired is
			// skipped and is missing from the SSC map and the sync lists. try-with-resources
			// releases the lock.
			try (DLock dLock = DLock.create(LOCK_PREFIX + "/" + billId).fastMode();) {
				// 单据影像映射锁
				if (dLock.tryLock(5000L)) {
					String imageNo = entry.getValue().getString("imagenumber");
					// The row is reloaded inside the lock so the update starts from current data;
					// only the first returned row is used.
					DynamicObject[] billImages = billImageFacade.getMapObjbyImageNo(imageNo);
					DynamicObject billImage = (billImages != null && billImages.length > 0) ? billImages[0] : null;
					if (billImage != null) {
						// Applies the request entry for this number to the row before its
						// imagestate is read into synParams.
						sscImageHandler.buildBillImageInfo(billImage, imageNoMap.get(imageNo));
						// 通知共享
						ImageInfo sscImageInfo = new ImageInfo();
						sscImageInfo.setBillId(billId);
						sscImageInfo.setScanuserId(billImage.getString("scanuserid"));
						sscImageInfo.setCreator(billImage.getString("creator_id"));
						sscParams.put(billId, sscImageInfo);
						// 组织同步EAS参数
						ImageInfo synParams = new ImageInfo();
						synParams.setImageNo(billImage.getString("imagenumber"));
						synParams.setBillId(billImage.getString("billid"));
						synParams.setImageState(billImage.getString("imagestate"));
						syncEasList.add(synParams);
						syncTenantList.add(billImage);

						// A new transaction commits the mapping row and its queue record together,
						// apart from any caller transaction. pushWorkFlow runs only after this
						// commit, so a workflow error cannot undo them.
						try (TXHandle txHandle = TX.requiresNew("saveImageReady");) {
							try {
								SaveServiceHelper.save(new DynamicObject[]{billImage});
								saveImageQueue(billImage);
							} catch (Exception e) {
								txHandle.markRollback();
								throw e;
							}
						}
						pushWorkFlow(billImage);
					}
				}

			}
		}

		// 通知共享服务影像状态变更
		try {
			// Sends billId-to-ImageInfo entries to the SSC task service. A failure is only logged,
			// so the EAS, tenant and queue steps still run.
			DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "uploadImage",
					new Object[]{sscParams});

		} catch (Exception e) {
			log.error("通知共享状态变更出错：" + e.getMessage(), e);
		}


		synEas(syncEasList, false);
		// 通知多租户BOS状态变更
		syncImageInfoByMultiTenant(syncTenantList);
		TaskInterUtils.batchSendAllImageInfo2Mq(imageNoMap.keySet());
		// Returns the last request entry's image number: for numbers A and B it returns "B", even
		// if bill B was skipped by the lock.
		return baseImageList.getImageList().get(baseImageList.getImageList().size() - 1).getImageNo();
	}

	/**
	* 校验上传的影像编码是否都存在影像映射记录，有影像记录不存在则校验不通过，返回null
	*/
	private Map<String, DynamicObject> validateImageReadyParam(BaseImageList baseImageList) {
		List<BaseImageInfo> imageList = baseImageList.getImageList();
		// Keyed by mapping row id, so two images of one bill keep a row each.
		Map<String, DynamicObject> billImageMap = new HashMap<>(imageList.size());
		Set<String> imageNoSet = imageList.stream().map(BaseImageInfo::getImageNo).collect(Collectors.toSet());
		log.info("入参的影像编码集合：" + imageNoSet);
		DynamicObject[] billImages = new BillImageFacade().getBillImageMapByImageNoSet(imageNoSet);
		if (billImages == null || billImages.length == 0) {
			return null;
		}

		for (DynamicObject billImage : billImages) {
			String imageNumber = billImage.getString("imagenumber");
			billImageMap.put(billImage.getString("id"), billImage);
			// Removing each matched number leaves only numbers without a mapping row; any leftover
			// rejects the whole batch.
			imageNoSet.remove(imageNumber);
		}
		if (!imageNoSet.isEmpty()) {
			return null;
		}
		return billImageMap;
	}

	/**
	 * 处理影像上传队列，状态为4且已存在队列记录时改为重试，否则新增队列记录
	 *
	 */
	private void saveImageQueue(DynamicObject billImage) {
		String billId = billImage.getString("billid");
		String imageNumber = billImage.getString("imagenumber");
		String imageState = billImage.getString("imagestate");
		// State "4" with an existing queue record marks that record for retry. Every other case
		// inserts a new queue row, even when one already exists.
		if ("4".equals(imageState) && InvoiceUtil.isExistImagequeue(billId, imageNumber)) {
			InvoiceUtil.changeRecStatus(billId, imageNumber, "retry");
			return;
		}
		DynamicObject imageQueueObj = BusinessDataServiceHelper.newDynamicObject("task_imagequeue");
		imageQueueObj.set("billid", billId);
		imageQueueObj.set("imagenumber", imageNumber);
		imageQueueObj.set("creatime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { imageQueueObj });
	}

	/**
	 * 
	 * 推进工作流
	 * 
	 */
	private void pushWorkFlow(DynamicObject billImage) {
		// Without a workflow task id there is no task to complete.
		String taskId = billImage.getString("wfprocessingid");
		if (StringUtils.isEmpty(taskId)) {
			log.info("影像映射维护表未记录到工作流任务Id,不执行推工作流");
			return;
		}
		String user = billImage.getString("scanuserid");
		// The scannershowcontrol parameter decides whose id completes the task; an empty value
		// falls back to SCANNER.
		Object paramValue = SSCImageUtils.getImageSysParams("scannershowcontrol");
		String scannerShowControl = ObjectUtils.isEmpty(paramValue) ? ImageScannerShowTypeEnum.SCANNER.getShowType()
				: paramValue.toString();
		Long userId = -1L;
		// SCANNER uses scanuserid when it is numeric and otherwise the current user. SUBMITTER
		// uses the bill creator when it is above zero. Any other setting, or a creator of zero or
		// less, leaves userId at -1.
		if (ImageScannerShowTypeEnum.SCANNER.getShowType().equals(scannerShowControl)) {
			if (kd.bos.util.StringUtils.isNumberString(user)) {
				userId = Long.parseLong(user);
			} else {
				userId = RequestContext.get().getCurrUserId();
			}
		} else if (ImageScannerShowTypeEnum.SUBMITTER.getShowType().equals(scannerShowControl)) {
			long creator = billImage.getLong("creator_id");
			if (creator > 0) {
				userId = creator;
			}
		}
		// Runs in its own transaction. Errors from completeTask, including a non-numeric taskId
		// failing in Long.valueOf, are caught and logged inside it, so imageReady goes on with the
		// next bill.
		try (TXHandle handle = TX.requiresNew("pushworkflow");) {
			try {
				WorkflowServiceHelper.completeTask(Long.valueOf(taskId), userId, "Consent",
						ResManager.loadKDString("上传影像成功", "ImageServiceImpl_8", "bos-image-formplugin", new Object[0]));
			} catch (Exception e) {
				log.error("单据" + billImage.getString("billnumber") + "imageReady推工作流出错：" + e);
			}
		}
	}

	/**
	 * Passes the request straight to the imaging-system factory and returns its answer.
	 */
	@Override
	public ImageInfo auditImage(ImageInfo imageInfo) {
		return NoticeImageSysFactory.getInstance().auditImage(imageInfo);
	}


    /*
     * Reports the detail of a bill's ready images, applies image-state changes that arrive as XML, and
     * builds image-viewer URLs for bills. updateImageState splits incoming records into ready states
     * (2 or 4) and all other states. It saves each ready bill under a per-bill distributed lock in its
     * own transaction, then notifies the shared task service, synEas, multi-tenant sync and the
     * message queue. Both viewPhoto variants reach the image system; the ViewImageVo one goes through
     * getRelatedImagePhoto or getSingleImagePhoto into viewPhotoInside, and the same ViewImageVo
     * serves as request and result, receiving either a url or a localized message.
     */
    //获取已取得的影像的明细
    public Map<String,Object> getBillImageDetail(Long billId){
        // The returned map always carries a boolean success; failures add a localized msg, and
        // only success adds billImageDetail.
        Map<String,Object> resultMap = new HashMap<String,Object>();
        //根据单据ID获取单据对应的影像信息
        DynamicObject billImageInfo = QueryServiceHelper.queryOne("task_billimagemap","billid,imagenumber,imagestate",new QFilter[]{new QFilter("billid","=",String.valueOf(billId))});
        //匹配不到影像信息也属于错误的
        if(billImageInfo == null){
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("未找到该单据的影像信息","ImageServiceImpl_34","bos-image-formplugin"));
            return resultMap;
        }
        // Only HASIMAGE and REUPLOADIMAGE count as ready; any other state stops here before the
        // image system is asked for detail.
        String imageState = billImageInfo.getString("imagestate");
        //状态非已上传或者重新上传时返回错误信息
        if(!(imageState.equals(ImageStatusEnum.HASIMAGE.getValue()) || imageState.equals(ImageStatusEnum.REUPLOADIMAGE.getValue()))){
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("该单据影像未就绪。","ImageServiceImpl_35","bos-image-formplugin"));
            return resultMap;
        }
        String imageNo = billImageInfo.getString("imagenumber");
        //创建大对象
        BillImageDetail billImageDetail = new BillImageDetail();
        billImageDetail.setBillId(billId);
        billImageDetail.setImageNo(imageNo);
        billImageDetail.setImageState(imageState);
        ImageSysHelperExtService imageSysHelperExtService = new ImageSysHelperServiceImpl();
        // The detail request goes through a PluginProxy built on the default
        // ImageSysHelperServiceImpl under the extension key, so a registered extension can take
        // its place.
        PluginProxy<ImageSysHelperExtService> pluginProxy = PluginProxy.create(imageSysHelperExtService, ImageSysHelperExtService.class,"BOS_IMAGE_IMAGESYS_REQUEST_EXT");
        List<List<ImageDetail>> resultList = pluginProxy.callReplaceIfPresent(service -> getImageDetailsByExtService(billId,imageNo,service));
        // Only the first inner list is used as the detail; a null or empty outer list, or a null
        // first element, is reported as no detail.
        if(resultList==null || resultList.isEmpty() || resultList.get(0) == null){
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("未获取到影像详情。","ImageServiceImpl_36","bos-image-formplugin"));
            billImageDetail.setImageDetailList(null);
            return resultMap;
        }
        billImageDetail.setImageDetailList(resultList.get(0));
        resultMap.put("success", true);
        resultMap.put("billImageDetail", billImageDetail);
        return resultMap;
    }

    /**修改影像状态
     * @param strIn xml参数
     * @return 更新信息
     * 
     */
    public String updateImageState(String strIn) {
        //替换xml中无效的字符
        strIn = strIn.trim().replaceAll("\t|\r|\n","");
        // Tabs and line breaks were stripped just above, so both the log and the parser see the
        // XML as a single line.
        log.info("修改影像状态："+strIn);
        BaseImageList baseList = xmlTrans.parseXml(strIn,ImageStateParamInfo.class);
        SSCImageHandler imageHandler = new SSCImageHandler();
        List<BaseImageInfo> imageList = baseList.getImageList();
        // With no records, null is returned instead of a status XML.
        if (imageList == null || imageList.size() == 0) {
            return null;
        }
        BillImageFacade billImageFacade = new BillImageFacade();

        // One entry per image number, starting at "0"; only ready images that were actually saved
        // are switched to "1", so other-state records and skipped bills report "0". A repeated
        // image number keeps one entry, and its later record wins in the maps.
        Map<String, String> resultMap = new HashMap<>(imageList.size());
        HashMap<String, ImageStateParamInfo> hasImageMap = new HashMap<>();
        HashMap<String, ImageStateParamInfo> noImageMap = new HashMap<>();
        for (BaseImageInfo imageInfo : imageList) {
            //组装不同的影像集合，便于后续处理
            ImageStateParamInfo imageStateParamInfo = (ImageStateParamInfo)imageInfo;
            // States 2 and 4 go to hasImageMap and every other state to noImageMap; for records A
            // with state 2 and B with state 0, A takes the locked save path and B goes to the
            // batch handler.
            int state = imageStateParamInfo.getState();
            // 已上传、重新上传
            if(state == 2 || state == 4){
                hasImageMap.put(imageInfo.getImageNo(),imageStateParamInfo);
            }else {
                noImageMap.put(imageInfo.getImageNo(),imageStateParamInfo);
            }
            //初始化返回的map，默认为0
            resultMap.put(imageInfo.getImageNo(), "0");
        }
        // Keyed by bill id, so two ready images of one bill leave only the last one's scan user
        // for the task service.
        HashMap<String, ImageInfo> sscParams = new HashMap<>(4);
        //保存对接影像系统以及ERP的修改信息集合
        List<ImageInfo> syncEasList = new ArrayList<>(10);
        //保存多租户同步的修改信息集合
        List<DynamicObject> syncTenantList = new ArrayList<>(10);
        if(hasImageMap.size() > 0){
            //更新状态是已上传或者已重新上传
            DynamicObject[] hasImageData = billImageFacade.getBillImageMapByImageNoSet(hasImageMap.keySet());
            if(hasImageData != null && hasImageData.length > 0){
                for (DynamicObject billImage : hasImageData) {
                    String billId = billImage.getString("billId");
                    //单据id维度获取锁
                    try (DLock dLock = DLock.create(LOCK_PREFIX + "/" + billId).fastMode()){
                        if(dLock.tryLock(5000)){
                            String imageNo = billImage.getString("imagenumber");
                            // The mapping row is re-read by image number once the lock is held,
                            // and that row, not the one from the earlier lookup, is the one
                            // modified and saved.
                            DynamicObject[] billImages = billImageFacade.getMapObjbyImageNo(imageNo);
                            DynamicObject billImageInfo = null;
                            if(billImages == null || billImages.length == 0){
                                continue;
                            }
                            billImageInfo = billImages[0];
                            if(billImageInfo == null){
                                continue;
                            }
                            String currImageState = String.valueOf(hasImageMap.get(imageNo).getState());
                            String scanUserId = hasImageMap.get(imageNo).getScanUserID();
                            // For a phone scanner the scan user id is translated through
                            // SSCImageUtils, and the translated value is later parsed as a long
                            // for nextscanuserid, so it has to be numeric.
                            boolean isPhone = ScannerInfoTypeEnum.PHONE.getValue().equals(hasImageMap.get(imageNo).getScannerType());
                            if(isPhone){
                                scanUserId = SSCImageUtils.getScanUserIdByPhone(scanUserId);
                            }
                            ImageInfo sscImageInfo = new ImageInfo();
                            sscImageInfo.setBillId(billId);
                            sscImageInfo.setScanuserId(scanUserId);
                            sscImageInfo.setCreator(billImageInfo.getString("creator_id"));
                            sscParams.put(billId,sscImageInfo);
                            //收集需要同步到EAS的影像状态
                            ImageInfo synParams = new ImageInfo();
                            synParams.setImageNo(imageNo);
                            synParams.setBillId(billId);
                            synParams.setImageState(currImageState);
                            syncEasList.add(synParams);
                            //更新影像状态
                            billImageInfo.set("imagestate", currImageState);
                            billImageInfo.set("modifytime", new Date());
                            billImageInfo.set("modifier", RequestContext.get().getCurrUserId());
                            //更新扫描人员及下一个扫描的人员
                            billImageInfo.set("scanuserid", scanUserId);
                            // The same object is added before nextscanuserid is set, so the
                            // multi-tenant sync also sees that later change.
                            syncTenantList.add(billImageInfo);
                            if(isPhone){
                                billImageInfo.set("nextscanuserid",Long.parseLong(scanUserId));
                            }else {
                                billImageInfo.set("nextscanuserid", RequestContext.get().getCurrUserId());
                            }
                            //开启新事务保存
                            try(TXHandle txHandle = TX.requiresNew("saveImageReady")) {
                                try {
                                    SaveServiceHelper.save(new DynamicObject[]{billImageInfo});
                                    saveImageQueue(billImageInfo);
                                } catch (Throwable throwable) {
                                    txHandle.markRollback();
                                    throw throwable;
                                }
                            }
                            //推送工作流，放在事务外
                            pushWorkFlow(billImageInfo);
                            resultMap.put(imageNo, "1");
                        }
                    }
                }
            }
        }
        //其他状态
        if(noImageMap.size() > 0){
            //根据影像编码更新单据影像信息与任务中心
            DynamicObject[] billImages = imageHandler.buildBillImageInfoAndUpdateTask(noImageMap);
            if(billImages != null && billImages.length > 0){
                for (DynamicObject billImage : billImages) {
                    //收集需要同步到EAS的影像状态
                    ImageInfo synParams = new ImageInfo();
                    synParams.setImageNo(billImage.getString("imagenumber"));
                    synParams.setBillId(billImage.getString("billId"));
                    synParams.setImageState(billImage.getString("imagestate"));
                    syncEasList.add(synParams);
                }
                SaveServiceHelper.save(billImages);
            }
        }
        //通知共享状态变更
        try {
            // Only bills from the ready branch reach the task service; a failure is logged and
            // swallowed so that synEas and the later steps still run.
            DispatchServiceHelper.invokeBizService("ssc","task","ITaskService","uploadImage",new Object[]{sscParams});
        } catch (Exception e) {
            log.error("通知共享状态变更出错："+e.getMessage(),e);
        }
        //同步数据到EAS
        synEas(syncEasList,false);
        //多租户同步
        syncImageInfoByMultiTenant(syncTenantList);
        //同步单据关联影像信息到消息队列
        TaskInterUtils.batchSendAllImageInfo2Mq(imageList.stream().map(BaseImageInfo::getImageNo).collect(Collectors.toSet()));
        //构建返回的结果
        List<ImageReturnCode> imageReturnCodes = new ArrayList<>(10);
        // Keys are escaped before being placed in the XML; since resultMap is a HashMap, the reply
        // order need not match the input order.
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            imageReturnCodes.add(new ImageReturnCode(escapeXMLSpecialChar(entry.getKey()), entry.getValue()));
        }
        return xmlTrans.bulidStatusXml(imageReturnCodes);
    }


    /**影像系统查看影像
     * @param imageNumber 影像编码
     * @param userID 用户id
     * @param userName 用户姓名
     * @return 返回视图连接
     */
    @Override
    @Deprecated
    public String viewPhoto(String imageNumber,String userID,String userName){
        //单个影像编码时验证影像是否存在
        boolean existImage = true;
        // A comma marks several image numbers, and existence is checked only for a single number.
        // In that case a missing mapping or state "0" returns null without calling the image
        // system.
        boolean multiImageFlag = imageNumber.contains(",");
        if(!(multiImageFlag)){
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setImageNo(imageNumber);
            imageInfo = getImageInfoInside(imageInfo);
            if(imageInfo == null || "0".equals(imageInfo.getImageState())){
                existImage = false;
            }
        }
        String url = null;
        //存在
        if(existImage){
            //根据影像系统枚举获取对应的影像系统实现
            NoticeImageSysViewInfo viewPhotoInfo = new NoticeImageSysViewInfo();
            viewPhotoInfo.setBarCode(imageNumber);
            viewPhotoInfo.setViewPersonId(userID);
            viewPhotoInfo.setViewPersonName(userName);
            try {
                // Errors from the image system are logged and the method returns null.
                url = NoticeImageSysFactory.getInstance().viewPhoto(viewPhotoInfo);
            } catch (Exception e) {
                log.error("查看影像报错:"+ e.getMessage(),e);
            }
        }
        return url;
    }

    //实际调用影像系统查看影像的里层代码
    private String viewPhotoInside(String imageNumber,String userID,String userName,boolean isMobile,String type) throws Exception {

        NoticeImageSysViewInfo viewPhotoInfo = new NoticeImageSysViewInfo();
        viewPhotoInfo.setBarCode(imageNumber);
        viewPhotoInfo.setViewPersonId(userID);
        viewPhotoInfo.setViewPersonName(userName);
        viewPhotoInfo.setApp(isMobile);
        viewPhotoInfo.setType(type);
        ImageSysHelperExtService imageSysHelperExtService = new ImageSysHelperServiceImpl();
        PluginProxy<ImageSysHelperExtService> pluginProxy = PluginProxy.create(imageSysHelperExtService, ImageSysHelperExtService.class,"BOS_IMAGE_IMAGESYS_REQUEST_EXT");
        // The first element of the plugin result is the viewer URL; exceptions propagate so that
        // callers can turn them into a message on the ViewImageVo.
        List<String> resultList = pluginProxy.callReplaceIfPresent(service -> viewImageByExtService(viewPhotoInfo,service));
        //返回给前端
        return resultList.get(0);
    }

    public ViewImageVo viewPhoto(ViewImageVo viewImageVo){
        // 查看影像扩展参数（isrelatedview=是否支持关联查看影像）
        String billId = viewImageVo.getBillId();
        // A missing isrelatedview parameter means related viewing is off; a present value is cast
        // to Boolean.
        Object isRelatedView = SSCImageUtils.getImageSysParams("isrelatedview");
        boolean relatedViewFlag = false;
        if(isRelatedView != null){
            relatedViewFlag = (Boolean) isRelatedView;
        }
        String imageSys = viewImageVo.getImageSys();
        ImageSysInfo enableImageSysInfo = SSCImageUtils.getEnableImageSysInfo();
        if(imageSys == null){
            imageSys = enableImageSysInfo.getNumber();
        }
        //单据类型是否为凭证
        String billType = viewImageVo.getBilltype();
        boolean isGlvoucher = GL_VOUCHER.equals(billType);
        log.info("单据类型 ："+billType+",是否为凭证："+isGlvoucher);
        //支持多影像查看且关联查看开关打开时，才可关联查看其它影像
        if(relatedViewFlag && supportMultiViewImage(enableImageSysInfo)){
            //查询跨租户的上游单据信息
            Map<Long,Map<String,Object>> multiTenantBillInfo = CtBotpQueryUtil.getMultiTenantUpBillInfo(new Long[]{Long.valueOf(billId)},billType);
            List<String> imageNoList = new ArrayList<>();
            //如果是存在的,说明是多租户过来的单据
            if(multiTenantBillInfo != null && multiTenantBillInfo.get(Long.valueOf(billId)) != null){
                log.info("当前单据是通过跨租户botp集成过来的");
                Map<String, Object> sourceBillInfo = multiTenantBillInfo.get(Long.valueOf(billId));
                String sourceBillId = String.valueOf(sourceBillInfo.get("sourceBillId"));
                Map<String,Object> param = new HashMap<>();
                param.put("billId",sourceBillId);
                param.put("billType",billType);
                try{
                    // Posts the source bill id and type to the source tenant's open API; a true
                    // status yields the data list, while a failure is only logged and leaves the
                    // list empty, which later produces the no-image message.
                    String result = CtsyApiDispatchServiceHelper.post((String)sourceBillInfo.get("sourceTenantId"), (String)sourceBillInfo.get("sourceAccountId"), "/v2/sys/image/queryLinkUpImageNoList", SerializationUtils.toJsonString(param),true);
                    Map<String,Object> openApiResult = SerializationUtils.fromJsonString(result,Map.class);
                    if((Boolean)openApiResult.get("status")){
                        //获取到成功之后解析结果，存入数组中
                        imageNoList = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(openApiResult.get("data")),String.class);
                    }
                }catch (Exception e){
                    log.error("跨租户获取单据关系异常"+e);
                }
            }else {
                //查询本租户上游单据的影像编码
                imageNoList = getLinkUpImageNoList(billId,billType);
            }
            log.info("需要查看的影像编码集合："+imageNoList);
            // Returns true only for a voucher with more than 20 distinct image numbers, and only
            // then is the view switched to the bill's own image with the overflow note.
            boolean needViewSingle = getRelatedImagePhoto(imageNoList,viewImageVo,isGlvoucher);
            //上游影像过多时改为查看当前单据影像
            if(needViewSingle){
                getSingleImagePhoto(billId,viewImageVo,isGlvoucher,true);
            }
        }else {
            //单影像查看，实际的影像处理
            getSingleImagePhoto(billId,viewImageVo,isGlvoucher,false);
        }
        return viewImageVo;
    }

    /**
     * 是否支持多影像查看
     */
    private boolean supportMultiViewImage(ImageSysInfo enableImageSys) {
        // True when the enabled system reports multi-view support or its number is FPY, FPY_IMC or
        // DKWS_LINUX.
        String number = enableImageSys.getNumber();
        // 支持多影像查看或为指定的影像系统
        if(enableImageSys.getSupportMult()||number.equals(ImageSysEnum.FPY.getValue())
                ||number.equals(ImageSysEnum.FPY_IMC.getValue())
                ||number.equals(ImageSysEnum.DKWS_LINUX.getValue())){
            return true;
        }
        return false;
    }

    /**
     * 关联影像查看（上游单据影像）
     * @param imageNoList 需要查看的影像编码
     * @param viewImageVo 查看影像参数及结果
     * @param isVoucher 是否凭证
     * @return 是否需要改为查看当前单据影像
     */
    private boolean getRelatedImagePhoto(List<String> imageNoList,ViewImageVo viewImageVo ,boolean isVoucher){
        // The message prefix distinguishes a voucher from any other bill and is reused in every
        // message below.
        String prefix = isVoucher ? ResManager.loadKDString("当前凭证","ImageServiceImpl_23","bos-image-formplugin"):ResManager.loadKDString("此单据","ImageServiceImpl_24","bos-image-formplugin");
        //没有可查看的影像编码
        if(imageNoList.size() ==0){
            viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无影像，请先上传影像。","ImageServiceImpl_11","bos-image-formplugin"),prefix));
            return false;
        }
        //去重
        LinkedHashSet<String> set = new LinkedHashSet(imageNoList);
        //凭证关联的影像超过20个时只查看原单影像
        if(isVoucher && set.size() > 20){
            //设置提示消息
            viewImageVo.setMessage(ResManager.loadKDString("凭证DAP和BOTP上游单据影像过多，仅展示原单影像。","ImageServiceImpl_22","bos-image-formplugin"));
            // The overflow message set here is replaced by getSingleImagePhoto's own message when
            // that method also returns early, and kept when it goes on to build a URL.
            return true;
        }
        //查看地址
        String url = null;
        try{
            //显式调用内置方法
            String barCodeStr = StringUtils.join(set.toArray(), ",");
            url = viewPhotoInside(barCodeStr, viewImageVo.getUserId(), viewImageVo.getUserName(),viewImageVo.isMobile(),viewImageVo.getType());
        }catch (Exception e){
            viewImageVo.setMessage(String.format(ResManager.loadKDString("查看影像失败：%s","ImageServiceImpl_33","bos-image-formplugin"),e.getMessage()));
        }
        //对返回的地址进行处理
        if(StringUtils.isNotEmpty(url)){
            // The url is set only when non-empty; after an exception it stays null and the message
            // carries the error.
            viewImageVo.setUrl(url);
        }
        return false;
    }

    /**
     * 影像查看
     * @param billId 单据id
     * @param viewImageVo 查看影像参数及结果
     * @param isVoucher 是否凭证
     * @param isOverflow 是否有必要提示超限信息
     */
    private void getSingleImagePhoto(String billId, ViewImageVo viewImageVo,boolean isVoucher,boolean isOverflow) {
        boolean needRequest = true;
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billId);
        // The mapping is looked up by bill id; a null result means the bill needs no image.
        imageInfo = getImageInfoInside(imageInfo);
        //提示信息前缀，区分凭证与单据
        String prefix = isVoucher ? ResManager.loadKDString("当前凭证","ImageServiceImpl_23","bos-image-formplugin"):ResManager.loadKDString("此单据","ImageServiceImpl_24","bos-image-formplugin");
        if(imageInfo == null){
            viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无需上传影像。","ImageServiceImpl_10","bos-image-formplugin"),prefix));
            //不再请求影像系统
            needRequest = false;
        }else{
            String imageState = imageInfo.getImageState();
            //影像已作废
            if(DISCARD_STATE.equals(imageState)){
                viewImageVo.setMessage(String.format(ResManager.loadKDString("%s影像已作废，无法查看。","ImageServiceImpl_13","bos-image-formplugin"),prefix));
                //不再请求影像系统
                needRequest = false;
            }else if("0".equals(imageState)){
                viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无影像，请先上传影像。","ImageServiceImpl_11","bos-image-formplugin"),prefix));
                String imageScan = imageInfo.getImageScan();
                //扫描状态为2时无需上传影像
                if("2".equals(imageScan)){
                    viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无需上传影像。","ImageServiceImpl_10","bos-image-formplugin"),prefix));
                }
                //不再请求影像系统
                needRequest = false;
            }
            //其它情况继续处理
        }
        if(!needRequest){
            //关联影像超限时追加提示
            if(isOverflow){
                String message = viewImageVo.getMessage();
                viewImageVo.setMessage(String.format(ResManager.loadKDString("%s且关联单据数量过多，不支持联查影像。","ImageServiceImpl_25","bos-image-formplugin"),message));
            }
            return;
        }
        //外层提前设置影像编码
        viewImageVo.setImageNo(imageInfo.getImageNo());
        String url = null;
        try{
            //显式调用内置方法
            url = viewPhotoInside(viewImageVo.getImageNo(), viewImageVo.getUserId(), viewImageVo.getUserName(),viewImageVo.isMobile(),viewImageVo.getType());
        }catch (Exception e){
            viewImageVo.setMessage(String.format(ResManager.loadKDString("查看影像失败：%s","ImageServiceImpl_33","bos-image-formplugin"),e.getMessage()));
        }
        //对返回的地址进行处理
        if(StringUtils.isNotEmpty(url)){
            // As in the related view, a failed call leaves the url unset and the error text in the
            // message.
            viewImageVo.setUrl(url);
        }
    }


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
			billImageMap.set("imagestate", DISCARD_STATE);// 废弃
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
		QFilter filter = new QFilter("number", "=", NEW_FLOW_IMAGE_UPDATE);
		boolean isNewFlow = QueryServiceHelper.exists("isc_service_flow", new QFilter[] {filter});
		Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
				new Object[] {isNewFlow ? NEW_FLOW_IMAGE_UPDATE : OLD_FLOW_IMAGE_UPDATE,
						paramList});
		log.info("更新影像编码服务流程，调用参数：" + paramList + "，调用结果：" + result);
	}

	/**
	 * Makes the same choice as the update call, between KDflow_ImageDelete(IERP-EAS) and
	 * BILLIMAGEMAP_EAS_DELETE. The list passed here holds image numbers.
	 */
	private void invokeIscbDeleteService(List paramList) {
		QFilter filter = new QFilter("number", "=", NEW_FLOW_IMAGE_DELETE);
		boolean isNewFlow = QueryServiceHelper.exists("isc_service_flow", new QFilter[] {filter});

		Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
				new Object[] {isNewFlow ? NEW_FLOW_IMAGE_DELETE : OLD_FLOW_IMAGE_DELETE,
						paramList});
		log.info("删除影像编码服务流程，调用参数：" + paramList + "，调用结果：" + result);
	}

	private void addnewMapInfo(HashMap map) {

			try {
				// One timestamp is taken, so a missing createtime and a missing lastupdatetime
				// both default to the same instant.
				Date now = new Date();
				QFilter imageNoFilter = new QFilter("imagenumber", "=", map.get("imagenumber"));
				QFilter billIdFilter = new QFilter("billid", "=", map.get("billid"));
				// An existing image number makes the call a no-op, so replaying the same data
				// never adds a second row.
				if (QueryServiceHelper.exists("task_billimagemap", new QFilter[] { imageNoFilter })) {
					return;
				}
				// A bill that already has a record keeps a single row: its image number, state and
				// audit fields are overwritten instead of a second row being added. Example:
				// billid 100 is mapped to image A; a call with image B for billid 100 leaves that
				// same row holding B.
				if (QueryServiceHelper.exists("task_billimagemap", new QFilter[] { billIdFilter })) {

					DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap",
							"imagenumber,imagestate,creator,createtime,modifier,modifytime", new QFilter[] { billIdFilter });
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
				if (!FAIL.equals(imageNumber)) {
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



    /*
     * Creates and keeps image-number mapping records in the task_billimagemap entity for business
     * bills and bills from other systems. Single-bill requests ask CtBotpQueryUtil whether the bill
     * has a multi-tenant upstream bill and send it down the multi-tenant or single-tenant path. The
     * single-tenant path reuses a stored number when the bill number is unchanged, and otherwise
     * builds one from the matched strategy's prefix, a random part and the bill number. Each path
     * saves in its own new transaction. createHeterogeneImageInfo holds a distributed lock keyed on
     * the external bill ID around its read-then-write.
     */
    /**
     * Builds an ImageInfo from the bill's billid, billnumber, billtype and creator primary key,
     * with scan flag "1", and passes it to CreateImageInfo. The returned number may be null when
     * no strategy asks for generation or the save fails.
     */
    @Override
    public String excuteImageStrategy(DynamicObject billInfo, Long orgId) {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billInfo.getString("billid"));
        imageInfo.setBillNo(billInfo.getString("billnumber"));
        imageInfo.setBilltype(billInfo.getString("billtype"));
        imageInfo.setImageScan("1");
        // A null orgId turns into the text "null" here, not an empty value.
        imageInfo.setOrgId(orgId +"");

        DynamicObject creator = billInfo.getDynamicObject("creator");
        // The bill must carry a creator, because its primary key is read without a null check.
        imageInfo.setCreator(creator.getPkValue().toString());
        return CreateImageInfo(imageInfo);
    }

    /**
     * Publishes the message and image number as a two-key map to the
     * "kd.bos.imageplatform.service.image" queue of the "bos" region.
     */
    @Override
    public void SynEasImageMap(String massage, String imagenumber) {
        Map<String, Object> imageMap = new HashMap<>();
        imageMap.put("massage", massage);
        imageMap.put("imagenumber", imagenumber);
        MQFactory mqFactory = MQFactory.get();
        MessagePublisher pub = mqFactory.createSimplePublisher("bos", "kd.bos.imageplatform.service.image");
        try {
            pub.publish(imageMap);
        } catch (Exception e) {
            // A publish failure is only logged, so the caller never sees it.
            log.error("\u8c03\u7528MQ\u5931\u8d25", e);
        } finally {
            // Closing in finally releases the publisher whether or not publish threw.
            pub.close();
        }

    }

    /**
     * 异构系统同步影像映射数据：按异构单据ID（或单据ID+单据类型）查找映射记录，有则更新，无则新建。
     * @param imageInfo
     * @return ImageInfo
     */
    public ImageInfo createHeterogeneImageInfo(final ImageInfo imageInfo) {
        log.info("CreateHeterogeneImageInfo start \uff1a " + imageInfo);
        final String imageInfoImageNo = imageInfo.getImageNo();
        final String imageInfoBillNo = imageInfo.getBillNo();
        final String imageInfoBillId = imageInfo.getBillId();
        final String imageInfoBillType = imageInfo.getBilltype();
        final String imageInfoImageState = imageInfo.getImageState();
        final String heterogeneid = imageInfo.getHeterogeneid();
        // The state check runs before the ID check, so an illegal state is reported even when
        // heterogeneid is also blank.
        if (StringUtils.isNotBlank(imageInfoImageState) && !ArrayUtils.contains(LEGAL_STATUS, imageInfoImageState)) {
            throw new KDBizException(ResManager.loadKDString("\u5165\u53c2\u7684\u5f71\u50cf\u72b6\u6001\u4e0d\u5408\u6cd5\u3002", "HeterogeneImageOpAction_1", "bos-image-formplugin", new Object[0]));
        }
        if (StringUtils.isBlank(heterogeneid)) {
            throw new KDBizException(ResManager.loadKDString("\u5f02\u6784\u5355\u636eID\u5165\u53c2\u4e0d\u80fd\u4e3a\u7a7a\u3002", "HeterogeneImageOpAction_5", "bos-image-formplugin", new Object[0]));
        }
        // For heterogeneid "H1" the lock key is "/bos/image/syncImage/H1", so concurrent syncs for
        // the same external bill are serialized while different IDs run in parallel.
        final String lockObject = ERP_SYNC_IMAGE_LOCK + heterogeneid;
        final DLock dLock = DLock.create(lockObject, ResManager.loadKDString("\u5f02\u6784\u5f71\u50cf\u96c6\u6210\u64cd\u4f5c\u5f71\u50cf\u6620\u5c04\u8868\u3002", "HeterogeneImageOpAction_2", "bos-image-formplugin", new Object[0]));
        DLockInfo lockInfo = null;
        // The lock is taken before the try, so the finally unlock only runs once the lock is held.
        dLock.lock();
        try {
            lockInfo = DLock.getLockInfo(lockObject);
            ImageInfo imageInfo2Update = new ImageInfo();
            final String selectFields = "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,heterogeneid,createbyxh,needimagescan";
            QFilter idFilter = new QFilter("heterogeneid", "=", heterogeneid);
            DynamicObject[] billImageMaps = BusinessDataServiceHelper.load("task_billimagemap", selectFields, new QFilter[] { idFilter });
            // The fallback lookup by billid plus billtype runs only when the heterogeneid lookup
            // finds nothing and both values were supplied. Otherwise an empty result leads
            // straight to creating a new record.
            if ((billImageMaps == null || billImageMaps.length == 0) && StringUtils.isNoneBlank(imageInfoBillId) && StringUtils.isNoneBlank(imageInfoBillType)) {
                idFilter = new QFilter("billid", "=", imageInfoBillId).and(new QFilter("billtype", "=", imageInfoBillType));
                billImageMaps = BusinessDataServiceHelper.load("task_billimagemap", selectFields, new QFilter[] { idFilter });
            }
            // Any lookup returning two or more records is refused, so an update always works on
            // exactly one record.
            if (ArrayUtils.getLength(billImageMaps) > 1) {
                throw new KDBizException(ResManager.loadKDString("\u8be5\u5f02\u6784\u5355\u636eID\u5df2\u7ecf\u7ed1\u5b9a\u8fc7\u591a\u4e2a\u5355\u636e\u3002", "HeterogeneImageOpAction_3", "bos-image-formplugin", new Object[0]));
            }
            if (billImageMaps != null && billImageMaps.length == 1) {
                final DynamicObject billImageMap = billImageMaps[0];
                final String billid = billImageMap.getString("billid");
                // A stored record already tied to a different non-blank billid cannot be rebound.
                // A blank billid on either side lets the update proceed.
                if (StringUtils.isNoneBlank(billid) && StringUtils.isNoneBlank(imageInfoBillId) && !billid.equals(imageInfoBillId)) {
                    throw new KDBizException(ResManager.loadKDString("\u8be5\u5f02\u6784\u5355\u636eID\u5df2\u7ecf\u7ed1\u5b9a\u8fc7\u5176\u4ed6\u5355\u636e\u3002", "HeterogeneImageOpAction_4", "bos-image-formplugin", new Object[0]));
                }
                // Only non-blank inputs overwrite stored fields, so a partial request leaves the
                // other columns as they were.
                if (StringUtils.isNotBlank(imageInfoBillId)) {
                    billImageMap.set("billid", imageInfoBillId);
                }
                if (StringUtils.isNotBlank(imageInfoBillNo)) {
                    billImageMap.set("billnumber", imageInfoBillNo);
                }
                if (StringUtils.isNotBlank(imageInfoBillType)) {
                    billImageMap.set("billtype", imageInfoBillType);
                }
                if (StringUtils.isNotBlank(heterogeneid)) {
                    billImageMap.set("heterogeneid", heterogeneid);
                }
                // Records written through this method are always flagged createbyxh false, and the
                // generation paths below set true.
                billImageMap.set("createbyxh", Boolean.FALSE);
                // A stored image number is never overwritten. The input number is used only to
                // fill a blank one, and otherwise the stored value is returned to the caller.
                if (StringUtils.isBlank(billImageMap.getString("imagenumber")) && StringUtils.isNotBlank(imageInfoImageNo)) {
                    billImageMap.set("imagenumber", imageInfoImageNo);
                }
                else if (billImageMap.get("imagenumber") != null) {
                    imageInfo2Update.setImageNo(billImageMap.getString("imagenumber"));
                }
                // The image state follows the same fill-only-if-blank rule as the image number.
                if (StringUtils.isBlank(billImageMap.getString("imagestate")) && StringUtils.isNotBlank(imageInfoImageState)) {
                    billImageMap.set("imagestate", imageInfoImageState);
                }
                else if (billImageMap.getString("imagestate") != null) {
                    imageInfo2Update.setImageState(billImageMap.getString("imagestate"));
                }
                // The save runs in its own new transaction. A failure is logged, rolled back and
                // rethrown, so the caller learns that nothing was stored.
                try (final TXHandle txHandle = TX.requiresNew("createImageInfo")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[] { billImageMap });
                    }
                    catch (Exception e) {
                        log.error("保存影像映射数据异常：" + e);
                        txHandle.markRollback();
                        throw e;
                    }
                }
            }
            else {
                // No match means a new record is built from the full input, using the caller's
                // image number as given.
                final DynamicObject billImageMap = ImageInfo.covertImageInfo(imageInfo, imageInfo.getImageNo());
                billImageMap.set("createbyxh", Boolean.FALSE);
                try (final TXHandle txHandle = TX.requiresNew("createImageInfo")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[] { billImageMap });
                    }
                    catch (Exception e) {
                        log.error("保存影像映射数据异常：" + e);
                        txHandle.markRollback();
                        throw e;
                    }
                }
            }
            // The result holds only the stored number or state copied in the update branch. A
            // newly created record yields an empty ImageInfo.
            return imageInfo2Update;
        }
        finally {
            // The unlock sits in finally so that the validation exceptions thrown inside the lock
            // still release it.
            dLock.unlock();
        }
    }

    /**
     * 为单个单据创建影像编码，按是否存在多租户上游单据选择生成方式。
     * @param imageInfo
     * @return 影像编码
     */
    public String CreateImageInfo(ImageInfo imageInfo) {
        log.info("单个创建影像编码，参数：" + imageInfo);
        String billId = imageInfo.getBillId();
        String billType = imageInfo.getBilltype();

        String resultImageNo = null;
        // billId must parse as a Long, or NumberFormatException is thrown before any lookup.
        Map<Long, Map<String, Object>> multiTenantBillInfo =
                CtBotpQueryUtil.getMultiTenantUpBillInfo(new Long[]{Long.valueOf(billId)}, billType);
        log.info("多租户信息："+  multiTenantBillInfo);
        // A null map means no upstream data at all. A non-null map without this bill's ID also
        // falls back to the single-tenant path.
        if (multiTenantBillInfo == null) {
            //使用单个租户生成影像编码
            resultImageNo = createImageInfoBySingleTenant(imageInfo);
        } else {
            Map<String, Object> tenantBillInfo = multiTenantBillInfo.get(Long.valueOf(billId));
            if (tenantBillInfo != null) {
                //走多租户生成影像编码逻辑
                resultImageNo = createImageInfoByMultiTenant(imageInfo, tenantBillInfo);
            } else {
                //使用单个租户生成影像编码
                resultImageNo = createImageInfoBySingleTenant(imageInfo);
            }
        }
        return resultImageNo;
    }

    /**
     * Splits the batch into bills with multi-tenant upstream data and the rest, runs each group
     * through its batch creator, and merges both results into one map.
     */
    @Override
    public Map<String, ImageInfo> createImageInfoBatch(List<ImageInfo> imageInfoList) {
        HashMap<String, ImageInfo> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (imageInfoList == null || imageInfoList.size() == 0) {
            return result;
        }
        List<Long> billIdList = imageInfoList.stream().map(image -> Long.valueOf(image.getBillId())).collect(Collectors.toList());
        // The bill type is taken from the first element only, so every element is expected to
        // share it.
        String billType = imageInfoList.get(0).getBilltype();
        Map<Long, Map<String, Object>> multiTenantBillInfoMap = CtBotpQueryUtil.getMultiTenantUpBillInfo(billIdList.toArray(new Long[]{}), billType);

        Map<String, ImageInfo> resultMap = new HashMap<>();
        if (multiTenantBillInfoMap == null) {
            //全部使用单个租户生成影像编码
            resultMap.putAll(batchCreateImageInfoBySingleTenant(imageInfoList));
        } else {
            //把有多租户上游单据的影像信息从原列表中移出
            List<ImageInfo> multiTenantImageInfoList = new ArrayList<>(multiTenantBillInfoMap.size());
            // Matching elements are removed from the caller's own list through the iterator. After
            // the loop, imageInfoList holds only the single-tenant bills, so the list must be
            // mutable.
            Iterator<ImageInfo> iterator = imageInfoList.iterator();
            while (iterator.hasNext()) {
                ImageInfo next = iterator.next();
                Long id = Long.valueOf(next.getBillId());
                Map<String, Object> multiTenantBillInfo = multiTenantBillInfoMap.get(id);
                if (multiTenantBillInfo != null) {
                    multiTenantImageInfoList.add(next);
                    iterator.remove();
                }
            }
            // The check is on the upstream map, not the moved list. A non-empty map whose keys
            // match none of the IDs still calls the multi-tenant batch with an empty list.
            if (multiTenantBillInfoMap.size() > 0) {
                Map<String, ImageInfo> tenantResult = batchCreateImageInfoByMultiTenant(multiTenantImageInfoList, multiTenantBillInfoMap);
                resultMap.putAll(tenantResult);
            }
            //剩余的单据使用单个租户生成影像编码
            if (imageInfoList.size() > 0) {
                // Multi-tenant results go in first, so a key present in both results keeps the
                // single-tenant value.
                resultMap.putAll(batchCreateImageInfoBySingleTenant(imageInfoList));
            }
        }
        return resultMap;
    }

    /**
     * Returns the existing or newly generated image number, or null when no strategy asks for one
     * or the save fails. On success it also fills imageState and imageNo on the given imageInfo
     * and publishes a create message.
     */
    private String createImageInfoBySingleTenant(ImageInfo imageInfo) {
        DynamicObject billImageMap = null;
        String sourceSys = imageInfo.getSourceSys();
        String billNo = imageInfo.getBillNo();

        String heterogeneId = imageInfo.getHeterogeneid();
        // First guards uniqueness of the external bill ID. A record already holding this
        // heterogeneid must belong to the same bill, or the request is refused.
        if (kd.bos.util.StringUtils.isNotEmpty(heterogeneId)) {
            billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    QUERY_FIELD,
                    new QFilter[]{
                            new QFilter("heterogeneid", "=", heterogeneId)});

            if(billImageMap != null){
                boolean repeated = false;

                // For a non-null source other than "KDCC", identity is source system plus bill
                // number. A null source is treated like "KDCC" and compared by billid.
                if (sourceSys != null && !"KDCC".equals(sourceSys)) {
                    String dbSourceSys = billImageMap.getString("sourcesys");
                    String dbBillNo = billImageMap.getString("billnumber");

                    repeated = !dbSourceSys.equals(sourceSys) || !dbBillNo.equals(billNo);
                } else {
                    String billId = billImageMap.getString("billid");
                    repeated = !billId.equals(imageInfo.getBillId());
                }

                if (repeated) {
                    throw new KDBizException(ResManager.loadKDString("异构单据ID已存在，请检查单据。", "ImageServiceImpl_29", "bos-image-formplugin", new Object[0]));
                }
            }
        }


        // The main lookup uses the same identity rule as the heterogeneid check above.
        if (sourceSys != null && !"KDCC".equals(sourceSys)) {
            billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    QUERY_FIELD,
                    new QFilter[]{
                            new QFilter("sourcesys", "=", sourceSys),
                            new QFilter("billnumber", "=", billNo)});
        } else {
            billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    QUERY_FIELD,
                    new QFilter[]{
                            new QFilter("billid", "=", imageInfo.getBillId())});
        }

        String resultImageNo = null;
        // With no stored record, resultImageNo stays null and a new number is generated below.
        if (billImageMap != null) {
            String billNumber = billImageMap.getString("billnumber");
            String imageNo = billImageMap.getString("imagenumber");
            String imageState = billImageMap.getString("imagestate");
            // A changed bill number discards the stored number by deleting it under the current
            // user's name. The creator is informed unless the stored state is "0". resultImageNo
            // stays null, so a fresh number is generated.
            if (!billNumber.equals(billNo)) {
                //单据编号发生变化时删除原影像编码，影像状态不是0时通知制单人
                log.info("单据编码发生变化，imageInfo.billNumber={}，影像映射维护表billNumber={}，原影像编码={}",
                        new Object[]{billNo, billNumber, imageNo});
                deleteImage(imageNo, RequestContext.get().getUserName(), "createImage");
                if (!"0".equals(imageState)) {
                    informCreator(billNo, imageInfo.getCreator());
                }
            } else {
                // An unchanged bill number reuses the stored number, and the record is then
                // refreshed rather than recreated.
                resultImageNo = billImageMap.getString("imagenumber");
                log.info("单据编码未发生变化，imageNumber={}，billNumber{}", resultImageNo, billNo);
            }
        }

        if (resultImageNo == null) {
            boolean needCreate = false;
            Map<String, Object> imageStrategy = getImageStrategy(imageInfo.getBilltype(), Long.valueOf(imageInfo.getOrgId()));
            // A missing strategy, or one whose isGen is false, ends here with null and nothing
            // saved or published.
            if (imageStrategy != null) {
                needCreate = (Boolean) imageStrategy.get("isGen");
            }
            log.info("匹配到的影像编码生成策略是否需要生成影像编码：" + needCreate);
            if (!needCreate) {
                return null;
            }

            // The prefix defaults to empty, but isGen and isRandom must be present in the strategy
            // map because they are unboxed directly.
            String prefix = (String) imageStrategy.getOrDefault("prefix", "");
            boolean isRandom = (Boolean) imageStrategy.get("isRandom");
            // Spaces are stripped from the whole result. For example, prefix "IM ", random part
            // "R7" and bill number "B 01" give "IMR7B01".
            resultImageNo = (prefix + produceRandomCode(isRandom) + billNo).replace(" ", "");
            log.info("新创建的影像编码：" + resultImageNo);
            // The new record replaces any loaded one, including one whose bill number changed. New
            // numbers always start in state "0".
            billImageMap = ImageInfo.covertImageInfo(imageInfo, resultImageNo);
            billImageMap.set("createbyxh", Boolean.TRUE);
            imageInfo.setImageState("0");
            imageInfo.setImageNo(resultImageNo);
        } else {
            //更新影像信息数据
            imageInfo.setImageNo(resultImageNo);
            // On reuse, the caller receives the stored state and the record is overwritten with
            // the current request's data and the current user as modifier.
            imageInfo.setImageState(billImageMap.getString("imagestate"));
            billImageMap.set("modifier", RequestContext.get().getUserId());
            billImageMap.set("modifytime", new Date());
            billImageMap.set("billfieldmap", imageInfo.getBillData());
            billImageMap.set("needimagescan", imageInfo.getImageScan());
            // A null source system is stored as "KDCC", matching the lookup rule above.
            billImageMap.set("sourcesys", imageInfo.getSourceSys() == null ? "KDCC" : imageInfo.getSourceSys());
            billImageMap.set("creatoraccount", imageInfo.getCreatorAccount());
            billImageMap.set("creatorname", imageInfo.getCreatorName());
            billImageMap.set("creator", imageInfo.getCreator());
            billImageMap.set("orgname", imageInfo.getOrgName());
            billImageMap.set("creatororgid", imageInfo.getOrgId());
            billImageMap.set("billid", imageInfo.getBillId());
            billImageMap.set("billtype", imageInfo.getBilltype());
            billImageMap.set("createbyxh", Boolean.TRUE);
        }
        try (TXHandle txHandle = TX.requiresNew("createImageInfo")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{billImageMap});
            } catch (Exception e) {
                log.error("保存影像映射数据异常：" + e);
                txHandle.markRollback();
                // A save failure returns null before publishing, so no message is sent for a
                // record that was not stored.
                return null;
            }
        }

        // The message is published only after the save transaction block has closed, with the
        // saved record and the updated imageInfo as single-element lists.
        buildCreateImageMQMsgAndPublish(Collections.singletonList(billImageMap), Collections.singletonList(imageInfo));
        return resultImageNo;
    }


    /*
     * Creates or refreshes the records in task_billimagemap that map a bill to its image number and
     * scan state. The cross-tenant path upserts one bill's record and saves it in its own new
     * transaction. It then reloads the record, asks the source tenant's image API for that bill's
     * image number and scan data, and saves again. The batch single-tenant path drops entries whose
     * heterogeneous id repeats or is already mapped, reuses or replaces existing records by bill id,
     * and generates new numbers from each org's image strategy. It saves inserts and updates in one
     * new transaction and then publishes a message for them. Both paths log save failures and roll
     * back rather than throw.
     */
    /**
     * 创建或获取影像编码-多租户处理情况
     * @param   imageInfo 影像编码信息
     * @param   tenantBillInfo 单据信息
     * @return  String imageNumber 影像编码
     */
    @SuppressWarnings("unchecked")
    private String createImageInfoByMultiTenant(ImageInfo imageInfo,Map<String, Object> tenantBillInfo) {
        // imageNumber starts as the number carried on the incoming bill and is returned as is
        // unless the source tenant reports a non-empty one.
        String imageNumber = imageInfo.getImageNo();
        String billId = imageInfo.getBillId();
        log.info("多租户情况，从单据上取影像编码为："+imageNumber);
        QFilter idFilter = new QFilter("billid", "=", billId);
        DynamicObject billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                QUERY_FIELD,
                new QFilter[]{idFilter});

        // With no record for the bill id, a new one is built around the incoming number; otherwise
        // the existing record is overwritten from imageInfo.
        if(billImageMap == null){
            //数据不存在，保存影像信息,并且读取影像状态
            billImageMap = ImageInfo.covertImageInfo(imageInfo,imageNumber);
        }else{
            ImageInfo.transImageInfo2Dyn(imageInfo, billImageMap);
        }
        // Marks the record as coming from the source tenant, e.g. tenant id "100" gives "KDCC100";
        // heterogeneid holds the source bill id as a string, so a missing id is stored as "null".
        String sourceSys = "KDCC" + tenantBillInfo.get("sourceTenantId");
        //加入异构单据id
        String heterogeneid = String.valueOf(tenantBillInfo.get("sourceBillId"));
        billImageMap.set("heterogeneid", heterogeneid);
        billImageMap.set("sourceSys", sourceSys);
        // createbyxh is false on this cross-tenant path, while the batch path below sets it true.
        billImageMap.set("createbyxh",false);
        //保存影像编码映射数据
        TXHandle txHandle = TX.requiresNew("saveMultiTenantImageInfo");
        try {
            SaveServiceHelper.save(new DynamicObject[]{billImageMap});
        } catch (Exception e) {
            log.error("保存影像映射数据异常："+e);
            txHandle.markRollback();
            return null;
        } finally {
            txHandle.close();
        }
        //租户情况获取影像码(update)
        billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                QUERY_FIELD,
                new QFilter[]{idFilter});

        // The reload above reads what that transaction committed, so the second save below works
        // on the persisted record; these casts require sourceBillId to be a Long and both ids to
        // be Strings.
        Long sourceBillId = (Long)tenantBillInfo.get("sourceBillId");
        String sourceAccountId = (String)tenantBillInfo.get("sourceAccountId");
        String sourceTenantId = (String)tenantBillInfo.get("sourceTenantId");
        Map<String, Object> param = new HashMap<>();
        param.put("billIdList", Collections.singletonList(sourceBillId));
        String queryResult = null;
        try {
            // Sends {"billIdList":[sourceBillId]} as JSON to the source tenant; any exception is
            // logged, leaving queryResult null so the method returns null and skips the second
            // save.
            queryResult = CtsyApiDispatchServiceHelper.post(sourceTenantId, sourceAccountId, "/v2/sys/image/queryBillImageInfo", SerializationUtils.toJsonString(param), true);
        } catch (Exception e) {
            log.error("获取跨租户源单影像信息异常："+e);
        }
        if(queryResult == null) {
            return null;
        }
        Map<String, Object> openApiResult = SerializationUtils.fromJsonString(queryResult, Map.class);

        // "status" must be a Boolean; data is serialized back to JSON and parsed as a map keyed by
        // bill id text, hence the String.valueOf lookup.
        if ((Boolean) openApiResult.get("status")) {
            //提取影像数据
            Map<String, Map<String,Object>> resultData = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")), Map.class);
            Map<String, Object> billImageInfo = resultData.get(String.valueOf(sourceBillId));
            if(billImageInfo != null){
                //影像状态
                String imageState = (String)billImageInfo.get("imageState");
                String queryImageNo = (String)billImageInfo.get("imageNumber");
                log.info("从子租户查询到的影像编码为："+queryImageNo);
                // An empty number from the source tenant keeps the local imageNumber.
                if(StringUtils.isNotEmpty(queryImageNo)) {
                    billImageMap.set("imagenumber", queryImageNo);
                    imageNumber =queryImageNo;
                }
                // Scan fields are copied only for states "2" or "4"; any other state leaves the
                // local scan data untouched.
                if("2".equals(imageState) || "4".equals(imageState)) {
                    billImageMap.set("imagestate", billImageInfo.get("imageState"));
                    billImageMap.set("scanclientip", billImageInfo.get("scanClientIp"));
                    Object scanTime = billImageInfo.get("scanTime");
                    if(scanTime != null){
                        // scanTime must arrive as a string of epoch milliseconds, otherwise the
                        // cast or parseLong throws.
                        billImageMap.set("scantime", new Date(Long.parseLong((String)scanTime)));
                    }
                    billImageMap.set("scanuserid", billImageInfo.get("scanUserId"));
                    billImageMap.set("pagecount", billImageInfo.get("pageCount"));
                    billImageMap.set("needimagescan", billImageInfo.get("needImageScan"));
                    billImageMap.set("nextscanuserid", billImageInfo.get("nextScanUserId"));
                }
                //保存影像编码映射数据
                TXHandle updateTxHandle = TX.requiresNew("updateMultiTenantImageInfo");
                try {
                    SaveServiceHelper.save(new DynamicObject[]{billImageMap});
                } catch (Exception e) {
                    log.error("保存影像映射数据异常："+e);
                    updateTxHandle.markRollback();
                } finally {
                    updateTxHandle.close();
                }
            }
        }
        return imageNumber;
    }


    /**
     * 批量创建影像编码-单租户情况
     * @param   imageInfoList 单据信息列表
     * @return  Map<String, ImageInfo> 单据id与影像信息
     */
    private Map<String, ImageInfo> batchCreateImageInfoBySingleTenant(List<ImageInfo> imageInfoList ){
        //数据库重复提交
        Map<String,String> heteroGeneBillIdMap = new HashMap<String, String>(imageInfoList.size());

        // Removes duplicates from the caller's own list: the first entry with a heterogeneous id
        // wins and later ones are removed, e.g. ids A, B, A drops the third; entries with an empty
        // id are kept and not tracked.
        Iterator<ImageInfo> iterator = imageInfoList.iterator();
        while(iterator.hasNext()){
            ImageInfo next = iterator.next();
            String heteroGeneId = next.getHeterogeneid();
            if(kd.bos.util.StringUtils.isEmpty(heteroGeneId)){
                continue;
            }
            if(heteroGeneBillIdMap.containsKey(heteroGeneId)){
                log.error("本次提交的单据"+next.getBillNo()+"的异构单据id与一同提交的单异构单据id重复");
                iterator.remove();
            }else{
                heteroGeneBillIdMap.put(heteroGeneId,next.getBillId());
            }
        }

        Set<String> heteroGeneIdSet = heteroGeneBillIdMap.keySet();
        // Also drops any entry whose heterogeneous id already exists in a mapping record, so one
        // source bill is mapped only once.
        if(heteroGeneIdSet.size() >0 ) {
            DynamicObject billImageMaps[] = BusinessDataServiceHelper.load("task_billimagemap",
                    QUERY_FIELD,
                    new QFilter[]{new QFilter("heterogeneid", "in",  heteroGeneIdSet )});
            if (billImageMaps != null && billImageMaps.length > 0) {
                Set<String> heterogeneIdList = Arrays.stream(billImageMaps)
                        .map(dynamicObject -> dynamicObject.getString("heterogeneid"))
                        .collect(Collectors.toSet());

                Iterator<ImageInfo> dbIterator = imageInfoList.iterator();
                while(dbIterator.hasNext()){
                    ImageInfo next = dbIterator.next();
                    if(heterogeneIdList.contains(next.getHeterogeneid())){
                        log.info("本次提交的单据"+next.getBillNo()+"的异构单据id在影像映射维护表中已经存在");
                        dbIterator.remove();
                    }
                }
            }
        }


        // The surviving bill ids select existing records; Collectors.toMap below throws on
        // duplicate bill ids, on duplicate bill numbers and on a null creator, so these must be
        // unique and set.
        List<String> billIdList = imageInfoList.stream().map(ImageInfo::getBillId).collect(Collectors.toList());
        //根据单据id列表查询到影像编码对象
        QFilter billIdListFilter = new QFilter("billid", "in", billIdList);
        DynamicObject billImageMaps[] = BusinessDataServiceHelper.load("task_billimagemap",
                QUERY_FIELD,
                new QFilter[]{billIdListFilter});
        //数据库中单据id与传过来的参数Map
        Map<String, ImageInfo> imageMap = imageInfoList.stream().collect(Collectors.toMap(ImageInfo::getBillId, Function.identity()));
        Map<String, String> billNoCreator = imageInfoList.stream().collect(Collectors.toMap(ImageInfo::getBillNo, ImageInfo::getCreator));
        //数据库中单据id与DynamicObject
        Map<String, DynamicObject> billIdImageMap = new HashMap<>(imageMap.size());
        Map<String, String> delImageNumberMap = new HashMap<>();
        //主要记录需要删除影像编码的状态
        Map<String, String> delImageStateMap = new HashMap<>();

        if (billImageMaps != null && billImageMaps.length > 0) {

            // A stored bill number that differs from the incoming one means the bill id was
            // renumbered: its image number is queued for deletion and the id maps to null, which
            // the loop below treats like an absent record and so generates a fresh number.
            for (DynamicObject dynamicObject : billImageMaps) {
                String billId = dynamicObject.getString("billid");
                String billNumber = dynamicObject.getString("billnumber");
                String billNo = imageMap.get(billId).getBillNo();
                String imageNumber = dynamicObject.getString("imagenumber");
                String imageState = dynamicObject.getString("imagestate");
                //如果单据主键一样的单据编码不一样，删除影像映射表中的单据
                if(!billNumber.equals(billNo)){
                    billIdImageMap.put(billId,null);
                    delImageNumberMap.put(billNo,imageNumber);
                    delImageStateMap.put(imageNumber,imageState);
                }else{
                    billIdImageMap.put(billId,dynamicObject);
                }

            }

        }
        //调用删除接口，删除影像编码(并且影像状态不是新建发消息提醒制单人)
        if(!delImageNumberMap.isEmpty()){
            // Each stale image number is deleted in the current user's name; the creator is
            // notified only when the stored state was not "0" (new).
            for (Map.Entry<String, String> entry : delImageNumberMap.entrySet()) {
                String imageNumber = entry.getValue();
                final String billNo = entry.getKey();
                deleteImage(imageNumber,RequestContext.get().getUserName(),"batchCreateImage");
                final String imageState = delImageStateMap.get(imageNumber);
                if(!"0".equals(imageState)){
                    informCreator(billNo,billNoCreator.get(billNo));
                }
            }
        }

        List<DynamicObject> imageInfoInsertList = new ArrayList<>(16);
        List<DynamicObject> imageInfoModifyList = new ArrayList<>(billIdImageMap.size());
        // 缓存影像策略，key=法人id, value=影像策略
        // 全部单据都已剔除时没有要生成的影像编码
        if (imageInfoList.isEmpty()) {
            return imageMap;
        }
        String billType =imageInfoList.get(0).getBilltype();
        // The first entry's bill type is used for the whole batch; org ids must parse as Long, and
        // the strategy map is keyed by those parsed ids.
        List<Long>  orgIds = imageInfoList.stream().map(imageInfo-> Long.valueOf(imageInfo.getOrgId())).collect(Collectors.toList());
        Map<Long, Map<String, Object>> orgImageStrategyMap = getImageStrategyMap(billType, orgIds);

        for (ImageInfo imageInfo : imageInfoList) {
            String billId = imageInfo.getBillId();
            //是否已经存在该单据
            DynamicObject billImage = billIdImageMap.get(billId);
            // Reuse path: refreshes the record from the incoming data, keeps its stored number and
            // state, and copies both back onto imageInfo for the caller; sourcesys falls back to
            // "KDCC".
            if(billImage != null){
                imageInfoModifyList.add(billImage);
                billImage.set("modifier", RequestContext.get().getUserId());
                billImage.set("modifytime", new Date());
                billImage.set("billfieldmap",imageInfo.getBillData());
                billImage.set("needimagescan",imageInfo.getImageScan());
                billImage.set("sourcesys",imageInfo.getSourceSys()==null? "KDCC" : imageInfo.getSourceSys());
                billImage.set("orgname",imageInfo.getOrgName());
                billImage.set("creatoraccount",imageInfo.getCreatorAccount());
                billImage.set("creatorname",imageInfo.getCreatorName());
                billImage.set("creatororgid",imageInfo.getOrgId());
                billImage.set("billid",imageInfo.getBillId());
                billImage.set("billtype",imageInfo.getBilltype());
                billImage.set("createbyxh",Boolean.TRUE);
                //如果规则没有改变，根据单据id查询出来得影像数据的影像状态赋值给imageinfo对象
                imageInfo.setImageState(billImage.getString("imagestate"));
                imageInfo.setImageNo(billImage.getString("imagenumber"));
                continue;
            }

            Map<String, Object> orgImageStrategy = orgImageStrategyMap.get(Long.valueOf(imageInfo.getOrgId()));
            // Bills whose org has no strategy, or whose strategy has isGen false, are removed from
            // imageMap, so they are neither returned nor published; isGen must be a non-null
            // Boolean.
            if (orgImageStrategy == null || !(Boolean) orgImageStrategy.get("isGen")) {
                // 组织策略不存在，或者不生成影像编码，则直接跳过
                imageMap.remove(billId);
                continue;
            }

            // 影像编码规则 =  前缀+随机码+单据编码
            String prefix = (String) orgImageStrategy.get("prefix");
            boolean isRandom = (Boolean) orgImageStrategy.get("isRandom");
            // The number is prefix, then the code from produceRandomCode, then the bill number,
            // with every space stripped; with prefix "IMG ", a code of "R7" and bill number "AP
            // 001" this would give "IMGR7AP001".
            String imageNumber = (prefix + produceRandomCode(isRandom) + imageInfo.getBillNo()).replace(" ", "");
            billImage = ImageInfo.covertImageInfo(imageInfo,imageNumber);
            billImage.set("createbyxh",Boolean.TRUE);
            imageInfoInsertList.add(billImage);
            //影像编码
            imageInfo.setImageNo(imageNumber);
            //影像状态 0:新建
            imageInfo.setImageState("0");
        }

        //保存影像数据，使用一个事务批量处理
        TXHandle handle = TX.requiresNew("batchCreateImageInfo");
        // Inserts and updates share one transaction, so a failure in either rolls back both; the
        // error is logged and an empty map is returned without publishing.
        try {

            //新增影像数据
            SaveServiceHelper.save(imageInfoInsertList.toArray(new DynamicObject[0]));
            //修改影像数据
            SaveServiceHelper.save(imageInfoModifyList.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            log.error("批量创建影像编码-保存或更新影像映射数据时异常："+e);
            handle.markRollback();
            return new HashMap<>(0);
        } finally {
            handle.close();
        }

        log.info("批量创建影像编码写库完成时间："+System.currentTimeMillis());

        // Merging the updated records into the insert list makes the message cover every saved
        // record, while imageMap values hold all reused and newly numbered bills.
        imageInfoInsertList.addAll(imageInfoModifyList);
        //发送影像编码mq
        buildCreateImageMQMsgAndPublish(imageInfoInsertList, new ArrayList<ImageInfo>(imageMap.values()));
        log.info("批量创建影像编码结束："+System.currentTimeMillis());
        // Returns the map keyed by bill id, whose entries now carry the image number and state,
        // excluding bills dropped earlier.
        return imageMap;
    }




    /*
     * Creates and synchronises bill-to-image mapping records in the task_billimagemap entity, and
     * publishes image-creation work to a message queue. For bills that come from other tenants, it
     * first saves local mapping rows and then asks each source tenant, one account at a time, for that
     * bill's image data. It copies the returned image number and scan details onto the local rows. It
     * also discards images for a batch of bills, passing the destroy notices to a single background
     * thread, and looks up one mapping by image number, bill id or bill number. Saves run in their own
     * new transactions, and a failed save is logged and rolled back rather than thrown.
     */
    /**
     * Returns billImageInfoMap, keyed by local bill id, with the same ImageInfo objects the caller
     * passed in. An image number found in a source tenant replaces the one on that ImageInfo.
     * Every key of multiTenantBillInfoMap must have a matching ImageInfo, because the loop reads
     * it without a null check.
     */
    private Map<String, ImageInfo> batchCreateImageInfoByMultiTenant(List<ImageInfo> imageInfoList,
                                                                     Map<Long, Map<String, Object>> multiTenantBillInfoMap) {
        List<String> billIdList = imageInfoList.stream().map(ImageInfo::getBillId).collect(Collectors.toList());
        log.info("多租户场景批量创建影像编码：" + billIdList);
        // 1-1 单据上记录的影像编码
        QFilter idFilter = new QFilter("billid", "in", billIdList);
        // Loads the mapping rows that already exist, so that each bill gets exactly one row: it is
        // updated if it exists and created if it does not.
        DynamicObject[] billImageDyns = BusinessDataServiceHelper.load("task_billimagemap",
                QUERY_FIELD,
                new QFilter[]{idFilter});
        // Keyed by the numeric bill id so it can be looked up with the Long keys of
        // multiTenantBillInfoMap; if two rows share a bill id, the later one wins.
        Map<Long, DynamicObject> billImageDynMap = new HashMap<>(billIdList.size());
        for (DynamicObject billImageInfo : billImageDyns) {
            Long billId = Long.valueOf(billImageInfo.getString("billid"));
            billImageDynMap.put(billId, billImageInfo);
        }
        Map<String, ImageInfo> billImageInfoMap = new HashMap<>(imageInfoList.size());
        for (ImageInfo imageInfo : imageInfoList) {
            String billId = imageInfo.getBillId();
            billImageInfoMap.put(billId, imageInfo);
        }
        // 1-2 单据不存在影像映射时新建，存在时更新
        List<DynamicObject> newBillImageInfo = new ArrayList<>();
        // Groups source bills as tenantId, then accountId, then a list of source bill ids, so each
        // tenant and account pair gets one remote call. For example, two bills from tenant T and
        // account A become T -> {A: [s1, s2]}.
        Map<String, Map<String, List<Long>>> billTenantMap = new HashMap<>(multiTenantBillInfoMap.size());
        for (Map.Entry<Long, Map<String, Object>> entry : multiTenantBillInfoMap.entrySet()) {
            Long billId = entry.getKey();
            DynamicObject billImageInfo = billImageDynMap.get(billId);
            ImageInfo imageInfo = billImageInfoMap.get(String.valueOf(billId));
            if (billImageInfo == null) {
                String imageNumber = imageInfo.getImageNo();
                log.info("单据Id = " + billId + "的单据从单据上拿的影像编码为：" + imageNumber);
                // New rows are only collected here and are saved in the transaction below.
                billImageInfo = ImageInfo.covertImageInfo(imageInfo, imageNumber);
                newBillImageInfo.add(billImageInfo);
            } else {
                ImageInfo.transImageInfo2Dyn(imageInfo, billImageInfo);
            }

            Map<String, Object> tenantBillInfo = entry.getValue();
            String tenantId = (String) tenantBillInfo.get("sourceTenantId");
            String accountId = (String) tenantBillInfo.get("sourceAccountId");
            // Tags the row with a source system built from the tenant id, for example tenant "t1"
            // gives "KDCCt1", and stores the source bill id as heterogeneid. This is the key that
            // later matches the remote result back to this row.
            String sourceSys = "KDCC" + tenantId;
            String heterogeneid = String.valueOf(tenantBillInfo.get("sourceBillId"));
            billImageInfo.set("heterogeneid", heterogeneid);
            billImageInfo.set("sourceSys", sourceSys);
            billImageInfo.set("createbyxh", false);

            // 1-3 同一租户下账套 Id -> [源单单据 Id]
            Map<String, List<Long>> tenantDataMap = billTenantMap.get(tenantId);
            if (tenantDataMap == null) {
                tenantDataMap = new HashMap<>();
            }
            List<Long> billIds = tenantDataMap.get(accountId);
            if (billIds == null) {
                billIds = new ArrayList<>();
            }
            billIds.add(Long.valueOf(heterogeneid));
            // Putting the list and the inner map back on every pass registers them the first time
            // they are created; on later passes the puts are harmless.
            tenantDataMap.put(accountId, billIds);
            billTenantMap.put(tenantId, tenantDataMap);
        }
        // A new, independent transaction, so this save does not join the caller's transaction. If
        // either save fails, both are rolled back and only logged, and the method still goes on to
        // query the source tenants.
        try (TXHandle handle = TX.requiresNew("batchCreateImageInfoByMultiTenant")) {
            try {
                SaveServiceHelper.save(newBillImageInfo.toArray(new DynamicObject[0]));

                // Saves the rows that already existed, which were changed in place by
                // transImageInfo2Dyn and the set calls above.
                SaveServiceHelper.save(billImageDyns);
            } catch (Exception e) {
                log.error("批量创建影像编码-保存或更新影像映射数据时异常：" + e);
                handle.markRollback();
            }
        }
        // 2-1 按租户批量获取影像信息
        Map<String, Map<String, Object>> collectResult = new HashMap<>();
        // Any failure for one tenant and account is logged and skipped, so the other accounts are
        // still queried. Results are only merged when the response status is true.
        for (Map.Entry<String, Map<String, List<Long>>> entry : billTenantMap.entrySet()) {
            String tenantId = entry.getKey();
            Map<String, List<Long>> accountBillInfo = entry.getValue();
            for (Map.Entry<String, List<Long>> accountEntry : accountBillInfo.entrySet()) {
                String accountId = accountEntry.getKey();
                Map<String, Object> param = new HashMap<>();
                param.put("billIdList", accountEntry.getValue());
                try {
                    String result = CtsyApiDispatchServiceHelper.post(tenantId, accountId,
                            "/v2/sys/image/queryBillImageInfo",
                            SerializationUtils.toJsonString(param), true);
                    Map<String, Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
                    if ((Boolean) openApiResult.get("status")) {
                        // Turns the data payload back into JSON and parses it as a Map, which keys
                        // it by source bill id as a string. A later tenant's entry overwrites an
                        // earlier one with the same key.
                        collectResult.putAll(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")), Map.class));
                    }
                } catch (Exception e) {
                    log.error("获取跨租户源单影像信息异常：" + e);
                }
            }
        }
        // 2-2 更新影像映射
        if (collectResult.size() > 0) {
            // Reloads from the database instead of reusing the earlier arrays, so the rows created
            // above are now included with their saved state.
            QFilter filter = new QFilter("billid", "in", billIdList);
            DynamicObject[] dataArray = BusinessDataServiceHelper.load("task_billimagemap",
                    QUERY_FIELD,
                    new QFilter[]{filter});
            List<DynamicObject> updateDynList = new ArrayList<>(dataArray.length);
            for (DynamicObject data : dataArray) {
                String billId = data.getString("billid");
                Map<String, Object> sourceBillInfo = multiTenantBillInfoMap.get(Long.valueOf(billId));
                String sourceBillId = String.valueOf(sourceBillInfo.get("sourceBillId"));
                // Looks up the remote result by this row's source bill id, the heterogeneid set
                // earlier. Rows with no remote result are left out of the update.
                Map<String, Object> billImageInfo = collectResult.get(sourceBillId);
                if (billImageInfo != null) {
                    String imageState = (String) billImageInfo.get("imageState");
                    String imageNumber = (String) billImageInfo.get("imageNumber");
                    log.info("单据ID = " + billId + "的单据，从子租户拿到的影像编码为" + imageNumber);
                    // 若直接根据Id匹配上，则更新影像信息
                    if (StringUtils.isNotEmpty(imageNumber)) {
                        // 用子租户的影像编码更新本租户的影像编码
                        billImageInfoMap.get(billId).setImageNo(imageNumber);
                    }
                    // Writes either the source tenant's image number or, when that was empty, the
                    // number already on the caller's ImageInfo.
                    data.set("imagenumber", billImageInfoMap.get(billId).getImageNo());
                    // Scan details are copied only when the remote image state is "2" or "4"; for
                    // any other state only the image number is updated.
                    if ("2".equals(imageState) || "4".equals(imageState)) {
                        data.set("imagestate", billImageInfo.get("imageState"));
                        data.set("scanclientip", billImageInfo.get("scanClientIp"));
                        Object scanTimeObj = billImageInfo.get("scanTime");
                        if (scanTimeObj != null) {
                            // The remote scanTime arrives as a string of epoch milliseconds and is
                            // turned into a Date.
                            data.set("scantime", new Date(Long.parseLong((String) scanTimeObj)));
                        }
                        data.set("scanuserid", billImageInfo.get("scanUserId"));
                        data.set("pagecount", billImageInfo.get("pageCount"));
                        data.set("needimagescan", billImageInfo.get("needImageScan"));
                        data.set("nextscanuserid", billImageInfo.get("nextScanUserId"));
                    }
                    // 待更新的数据
                    updateDynList.add(data);
                }
            }
            if (updateDynList.size() > 0) {
                try (TXHandle handle = TX.requiresNew("multiTenantCreateImageBatchUpdate")) {
                    try {
                        SaveServiceHelper.save(updateDynList.toArray(new DynamicObject[0]));
                    } catch (Exception e) {
                        log.error("批量创建影像编码-保存或更新影像映射数据时异常：" + e);
                        handle.markRollback();
                    }
                }
            }
        }
        return billImageInfoMap;
    }

    /**
     * Passes straight through to SSCImageUtils.matchImageStrategy, which returns a map keyed by
     * org id.
     */
    private Map<Long, Map<String, Object>> getImageStrategyMap(String billType, List<Long> orgIdList) {
     return  SSCImageUtils.matchImageStrategy(billType, orgIdList);
    }
    /**
     * Wraps the single org in a one-element list; it returns null when the strategy map has no
     * entry for that org.
     */
    private Map<String, Object> getImageStrategy(String billType, Long orgId) {
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(orgId);
        Map<Long, Map<String, Object>> imageStrategyMap =  getImageStrategyMap(billType, orgIdList);
        return imageStrategyMap.get(orgId);
    }

    /**
     * Returns an empty string when isRandom is false. Otherwise it returns two uppercase letters
     * and a hyphen: nextInt(26) gives 0 to 25, so draws of 2 and 7 give 'A'+2 = 'C' and 'A'+7 =
     * 'H', which makes "CH-".
     */
    private String produceRandomCode(boolean isRandom) {
        if (!isRandom) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // 两位随机大写字母加连字符
        builder = builder.append((char) ('A' + new SecureRandom().nextInt(26)));
        builder = builder.append((char) ('A' + new SecureRandom().nextInt(26)));
        return builder.append('-').toString();
    }

    /**
     * 批量发送创建影像信息的MQ消息
     */
    private void buildCreateImageMQMsgAndPublish(List<DynamicObject> billImageInfoList, List<ImageInfo> imageInfoList) {
        if (imageInfoList == null || imageInfoList.isEmpty()) {
            return;
        }
        // Indexes the mapping rows by image number so the sync step can find each ImageInfo's row.
        // Collectors.toMap throws IllegalStateException if two rows share an image number.
        Map<String, DynamicObject> imageNoDynMap = billImageInfoList.stream().collect(Collectors.toMap(billImage -> billImage.getString("imagenumber"), billImage -> billImage));
        //将imageinfoList按每1000条拆分成多个list
        List<List<ImageInfo>> totalImageInfoList = new ArrayList<>(10);
        int batchSize = 1000;
        int totalSize = imageInfoList.size();
        // Splits the list into slices of 1000. For example, 2500 items give [0,1000), [1000,2000)
        // and [2000,2500), which is 3 batches. subList returns views of imageInfoList, so that
        // list must not change structurally while the batches are in use.
        for (int i = 0; i < totalSize; i += batchSize) {
            int toIndex = Math.min(totalSize, i + batchSize);
            List<ImageInfo> subImageInfoList = imageInfoList.subList(i, toIndex);
            totalImageInfoList.add(subImageInfoList);
        }

        log.info("总影像数 = {}， 拆分成 {} 个批次", totalSize, totalImageInfoList.size());

        //将拆分后的数据按批次发送到MQ
        BatchCreateImageMQInfo batchCreateImageMQInfo = new BatchCreateImageMQInfo();
        batchCreateImageMQInfo.setUserId(RequestContext.get().getCurrUserId());
        batchCreateImageMQInfo.setUserName(RequestContext.get().getUserName());
        //将影像系统相关的信息发送到mq中
        ImageSysInfo imageSysInfo = null;
        // If no image system is enabled, or it cannot be read, the image system fields stay unset
        // and imageSysInfo stays null, which turns off the sync below.
        try {
            imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
            batchCreateImageMQInfo.setImageSysNumber(imageSysInfo.getNumber());
            batchCreateImageMQInfo.setExternSysNumber(imageSysInfo.getExternalerpNumber());
        } catch (Exception e) {
            log.info("无启用的影像系统");
        }

        boolean synEas = false;
        Object synEasParam = SSCImageUtils.getImageSysParams("issyneas");
        if (synEasParam != null) {
            synEas = (boolean) synEasParam;
        }
        batchCreateImageMQInfo.setSynEasParam(synEas);
        //是否将单据上的数据同步到kd
        boolean syn4kd = imageSysInfo != null && "EAS".equalsIgnoreCase(imageSysInfo.getExternalerpNumber()) && synEas;
        MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.imageplatform.service.createImageAsyn");
        try {
            for (List<ImageInfo> imageInfos : totalImageInfoList) {
                batchCreateImageMQInfo.setImageInfoList(imageInfos);
                if (syn4kd) {
                    Map<String, String> easImageInfoMap = new HashMap<>(imageInfos.size());
                    for (ImageInfo image : imageInfos) {
                        String imageNumber = image.getImageNo();
                        // Each ImageInfo's image number must match a row in imageNoDynMap; the
                        // code reads billImage without a null check.
                        DynamicObject billImage = imageNoDynMap.get(imageNumber);
                        Map<String, Object> param = new HashMap<>(16);
                        param.put("SynEasImageMap", "SynEasImageMap");
                        param.put("billid", billImage.getString("billid"));
                        param.put("billnumber", billImage.get("billnumber"));
                        param.put("billtype", billImage.get("billtype"));
                        param.put("imagenumber", billImage.get("imagenumber"));
                        param.put("imagestate", billImage.get("imagestate"));
                        param.put("creator", billImage.get("creator"));
                        param.put("createtime", billImage.get("createtime"));
                        param.put("modifier", billImage.get("modifier"));
                        param.put("modifytime", billImage.get("modifytime"));
                        param.put("creatororgid", billImage.get("creatororgid"));
                        // Each entry is a JSON string of the mapping row's fields, keyed by image
                        // number and marked with the fixed SynEasImageMap key.
                        easImageInfoMap.put(imageNumber, JSONObject.toJSONString(param));
                    }
                    batchCreateImageMQInfo.setSynEas4Kd(easImageInfoMap);
                }

                // A failed publish is logged with the batch contents, and the loop goes on to the
                // next batch instead of stopping.
                try {
                    pub.publish(JSONObject.toJSONString(batchCreateImageMQInfo));
                } catch (Exception e) {
                    log.error("调用MQ失败:" + e.getMessage() + ",失败数据：" + batchCreateImageMQInfo, e);
                }
            }
        } finally {
            // The publisher is closed even if building a batch throws.
            pub.close();
        }
    }

    /**
     * Sends one message-center notice to the creator, asking them to reprint the cover and rescan
     * the images for billNo. creator must be a numeric user id because it is parsed with
     * Long.valueOf.
     */
    private void informCreator(final String billNo, final String creator) {
        MessageInfo messageInfo = new MessageInfo();
        LocaleString content = new LocaleString(
                ResManager.loadKDString("%1$s单据信息发生变更，请重新打印封面、扫描上传影像。", "ImageServiceImpl_7",
                        "bos-image-formplugin", new Object[]{billNo}));
        messageInfo.setMessageTitle(content);
        messageInfo.setMessageContent(content);
        messageInfo.setUserIds(Collections.singletonList(Long.valueOf(creator)));
        messageInfo.setSendTime(new Date());
        messageInfo.setType("message");
        messageInfo.setMessageTag(ResManager.getLocaleString("通知", "ImageServiceImpl_17",
                "bos-image-formplugin"));
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }


    /**
     * Sets every matching mapping row's image state to "5" and saves it on the calling thread. It
     * then returns without waiting while the pool tells the image system to destroy each image.
     * Bill ids with no mapping row are simply skipped.
     */
    public void discardImageBatch(List<String> billIdList) {
        QFilter filter = new QFilter("billid", "in", billIdList);
        DynamicObject[] billImageMap = BusinessDataServiceHelper.load("task_billimagemap",
                "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan", new QFilter[]{filter});
        for (DynamicObject billImage : billImageMap) {
            billImage.set("imagestate", DISCARD_STATE);
        }
        SaveServiceHelper.update(billImageMap);
        // notice image to discard it
        threadPool.execute(()-> {
            for (DynamicObject billImage : billImageMap) {
                String imageNo = billImage.getString("imagenumber");
                String remark = ResManager.loadKDString("业务单据已废弃，同步废弃影像信息", "ImageServiceImpl_2",
                        "bos-image-formplugin", new Object[0]);
                NoticeImageSysDestroyInfo destroyInfo = new NoticeImageSysDestroyInfo();
                destroyInfo.setImageNo(imageNo);
                destroyInfo.setMessage(remark);
                destroyInfo.setOpreatePerson(String.valueOf(RequestContext.get().getCurrUserId()));
                destroyInfo.setUseraccount(String.valueOf(RequestContext.get().getCurrUserId()));
                destroyInfo.setUsername(RequestContext.get().getUserName());
                destroyInfo.setOrgId(billImage.getString("creatororgid"));
                // A failure is logged per image, so one failed destroy does not stop the rest.
                try {
                    NoticeImageSysFactory.getInstance().destroyImage(destroyInfo);
                } catch (Exception e) {
                    log.error("影像系统删除影像失败：" + e.getMessage(), e);
                }
            }
        });
    }

    // choose one from imageno,billid,billno to return image info
    public ImageInfo getImageInfoInside(ImageInfo imageInfo) {
        ImageInfo resultImageInfo = new ImageInfo();
        DynamicObject imageResult = null;
        if (StringUtils.isNotEmpty(imageInfo.getImageNo())) {
            QFilter filter = new QFilter("imagenumber", "=", imageInfo.getImageNo());
            QFilter[] qFilters = {filter};
            imageResult = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if (imageResult == null) {
                return null;
            }
        } else if (StringUtils.isNotEmpty(imageInfo.getBillId())) {
            QFilter filter = new QFilter("billid", "=", imageInfo.getBillId());
            QFilter[] qFilters = {filter};
            imageResult = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if (imageResult == null) {
                return null;
            }
        } else if (StringUtils.isNotEmpty(imageInfo.getBillNo())) {
            QFilter filter = new QFilter("billnumber", "=", imageInfo.getBillNo());
            QFilter[] qFilters = {filter};
            imageResult = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if (imageResult == null) {
                return null;
            }
        } else {
            return null;
        }
        // copy values to return
        resultImageInfo.setBillId(imageResult.getString("billid"));
        resultImageInfo.setBillNo(imageResult.getString("billnumber"));
        resultImageInfo.setBilltype(imageResult.getString("billtype"));
        resultImageInfo.setCreator(imageResult.getString("creator"));
        resultImageInfo.setImageNo(imageResult.getString("imagenumber"));
        resultImageInfo.setOrgId(imageResult.getString("creatororgid"));
        resultImageInfo.setProcessingId(imageResult.getString("wfprocessingid"));
        resultImageInfo.setImageState(imageResult.getString("imagestate"));
        resultImageInfo.setScanclientip(imageResult.getString("scanclientip"));
        resultImageInfo.setScanuserId(imageResult.getString("scanuserid"));
        resultImageInfo.setCreatetime(imageResult.getDate("createtime"));
        resultImageInfo.setImageScan(imageResult.getString("needimagescan"));
        return resultImageInfo;
    }

    /**
     * Despite its name, it calls createImageInfoBatch directly on the calling thread and does not
     * itself hand the work to a pool or queue.
     */
    public void CreateImageInfoBatchAsyn(List<ImageInfo> imageInfoList) {
        createImageInfoBatch(imageInfoList);
    }

    /*
     * Keeps the task_billimagemap rows that link a heterogeneous bill id and an image number to a bill
     * in step with callers, and retries failed image deletions recorded in bas_imageerrorinfo.
     * synHeteroGeneImageInfo validates the state, takes a per-id distributed lock, and creates or
     * updates the mapping row. Once the row carries a bill id, it writes the values back to that bill
     * and drives follow-up work by state: state 3 marks the shared-service task for rescan, and states
     * 2 and 4 push the bill workflow under a per-bill lock and notify the shared-service task service.
     * Results go back as maps with success, code and msg keys. The only state shared across calls is
     * the static logger and the legal-state array.
     */
    /**
     * Makes one more deletion attempt for each failed delete record (operation 1, retryresult 0,
     * retrycount below 1) created within the last day days. It then stamps every loaded record
     * with retrycount 1, so the retrycount filter never selects it again. If the notice helper
     * cannot be created, it returns without touching any record.
     */
    public void deleteImageRetry(int day) {
        NoticeImageSysHelper instance = null;
        try {
            instance = NoticeImageSysFactory.getInstance();
        } catch (Exception e) {
            return;
        }
        // day * 86400000L is computed in long, so large day values do not overflow int. For
        // example, day = 3 gives a cutoff 259,200,000 ms before now.
        QFilter compensateTimeFilter = new QFilter("createtime", ">=", new Date(System.currentTimeMillis() - day * 86400000L));
        QFilter operationFilter = new QFilter("operation", "=", ImageOperaionEnum.DELETE.getValue());
        QFilter retryCountFilter = new QFilter("retrycount", "<", 1);
        QFilter failedFilter = new QFilter("retryresult", "=", "0");
        DynamicObject[] imageErrorInfos = BusinessDataServiceHelper.load("bas_imageerrorinfo", "id,imagenumber,creator,imageid,retrycount,retryresult", new QFilter[]{compensateTimeFilter, operationFilter, retryCountFilter, failedFilter});
        if (imageErrorInfos != null && imageErrorInfos.length > 0) {
            // The map is keyed by image number; of several pending records for one number the first
            // is kept, and the result is written to all of them below.
            Map<String, DynamicObject> errorInfoMap = Arrays.stream(imageErrorInfos).collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("imagenumber"), Function.identity(), (first, second) -> first));
            Set<String> imageNumberSet = errorInfoMap.keySet();
            Map<String, Boolean> delResultMap = new HashMap<>(16);
            QFilter imageNumberFilter = new QFilter("imagenumber", "in", imageNumberSet);
            DynamicObjectCollection billImageMapCollection = QueryServiceHelper.query("task_billimagemap", "id,imagenumber", new QFilter[]{imageNumberFilter});
            if (billImageMapCollection != null && billImageMapCollection.size() > 0) {
                for (DynamicObject billImageMap : billImageMapCollection) {
                    String imageNumber = billImageMap.getString("imagenumber");
                    String imageId = billImageMap.getString("id");
                    // A mapping row whose id equals the record's imageid means the image is still
                    // mapped, so its delete is not retried. The number is dropped from
                    // errorInfoMap and recorded as false.
                    if (errorInfoMap.containsKey(imageNumber) && imageId.equals(errorInfoMap.get(imageNumber).getString("imageid"))) {
                        delResultMap.put(imageNumber, false);
                        errorInfoMap.remove(imageNumber);
                        log.info(imageNumber + "存在且fid一样，不进行删除");
                    }
                }
            }
            for (Map.Entry<String, DynamicObject> entry : errorInfoMap.entrySet()) {
                DynamicObject errorInfo = entry.getValue();
                String imageNumber = errorInfo.getString("imagenumber");
                String userName = errorInfo.getDynamicObject("creator").getString("name");

                // Calls the overload with the helper, the record creator's name and the image
                // number. The boolean it returns is taken as the retry outcome.
                boolean result = deleteImageRetry(instance, userName, imageNumber);
                delResultMap.put(imageNumber, result);
            }
            for (DynamicObject errorInfo : imageErrorInfos) {
                String imageNumber = errorInfo.getString("imagenumber");
                // A missing result and a false result both become retryresult 0. For example, a
                // still-mapped image ends with retryresult 0 and retrycount 1, so it is never
                // picked up by a later run.
                boolean retryResult = delResultMap.get(imageNumber) != null && delResultMap.get(imageNumber);
                errorInfo.set("retryresult", retryResult ? 1 : 0);
                errorInfo.set("retrycount", 1);
            }
            // All loaded records are saved in one batch, including the ones whose delete was
            // skipped.
            SaveServiceHelper.update(imageErrorInfos);
        }
    }

    /**
     * Returns success false, with a code and message, when the state is not legal, the image
     * number already belongs to another heterogeneous id, or the lock times out and nothing is
     * written. Every other path returns success true.
     */
    public Map<String, Object> synHeteroGeneImageInfo(String sourceSys, String heteroGeneId, String imageNumber, String imageState) {
        Map<String, Object> resultMap = new HashMap<>(4);
        if (!ArrayUtils.contains(LEGAL_STATUS, imageState)) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("code", "bos-image.100001");
            resultMap.put("msg", ResManager.loadKDString("影像状态可选值为0,2,3,4", "ImageServiceImpl_27", "bos-image-formplugin", new Object[0]));
            return resultMap;
        }
        BillImageFacade billImageFacade = new BillImageFacade();
        // step1: check imageNumber field validation if exist.
        DynamicObject[] billImageInfoByImageNo = billImageFacade.getMapObjbyImageNo(imageNumber);
        if (billImageInfoByImageNo != null && billImageInfoByImageNo.length > 0) {
            DynamicObject billImageInfo = billImageInfoByImageNo[0];
            if (!heteroGeneId.equals(billImageInfo.getString("heterogeneid"))) {
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("code", "bos-image.100002");
                resultMap.put("msg", ResManager.loadKDString("影像编码已存在", "ImageServiceImpl_28", "bos-image-formplugin", new Object[0]));
                return resultMap;
            }
        }
        String billId = null;
        //Acquire lock so as to avoid repeated writes.
        try (DLock dLock = DLock.create(ERP_SYNC_IMAGE_LOCK + heteroGeneId).fastMode();) {
            if (dLock.tryLock(5000L)) {
                DynamicObject billImageInfo = billImageFacade.getBillImageMapByHeteroGeneId(heteroGeneId);
                // A newly created row has no bill id yet, so billId stays null and none of the
                // bill follow-up below runs.
                if (billImageInfo == null) {
                    log.info(heteroGeneId + "在影像映射维护表中不存在数据");
                    billImageInfo = BusinessDataServiceHelper.newDynamicObject("task_billimagemap");
                    billImageInfo.set("heteroGeneId", heteroGeneId);
                    billImageInfo.set("imagenumber", imageNumber);
                    billImageInfo.set("imagestate", imageState);
                    billImageInfo.set("creator", RequestContext.get().getCurrUserId());
                    billImageInfo.set("createbyxh", Boolean.FALSE);
                    SaveServiceHelper.save(new DynamicObject[]{billImageInfo});
                } else {
                    String billNo = billImageInfo.getString("billnumber");
                    String oldImageNumber = billImageInfo.getString("imagenumber");
                    String fbillId = billImageInfo.getString("billid");
                    String oldImageState = billImageInfo.getString("imagestate");
                    log.info("影像映射维护表中，单据id = " + fbillId + "，影像状态为：" + oldImageState + "，单据编号为：" + billNo + "，影像编码为：" + oldImageNumber);
                    billImageInfo.set("imagestate", imageState);
                    billImageInfo.set("imagenumber", imageNumber);
                    SaveServiceHelper.update(billImageInfo);

                    // billId is set only from an existing row and may still be empty; the
                    // follow-up block checks it with isNotEmpty.
                    billId = fbillId;
                    //write image back into bill field if possible.
                    writeBack2Bill(billImageInfo, imageNumber, imageState);
                }
            } else {
                log.warn("获取同步ERP的分布式锁超时，异构单据id = " + heteroGeneId);
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("code", "bos-image.100005");
                resultMap.put("msg", ResManager.loadKDString("获取分布式锁超时，请稍后重试。", "ImageServiceImpl_37", "bos-image-formplugin", new Object[0]));
                return resultMap;
            }
        }

        if (StringUtils.isNotEmpty(billId)) {
            // State 0 leads to no follow-up, state 3 to a rescan, and states 2 and 4 to a workflow
            // push plus a notification.
            if (!"2".equals(imageState) && !"4".equals(imageState)) {
                if ("3".equals(imageState)) {
                    //更新共享任务为重扫
                    SSCImageHandler sscImageHandler = new SSCImageHandler();
                    sscImageHandler.updateTask2Rescan(billId);
                }
            } else {
                // A separate per-bill lock, taken after the first lock is released, stops
                // concurrent calls for the same bill from pushing its workflow together. The row
                // is reloaded by bill id inside the lock. If this lock times out the workflow is
                // not pushed, but the notification below still runs.
                try (DLock dLock = DLock.create(LOCK_PREFIX + "/" + billId).fastMode();) {
                    if (dLock.tryLock(5000L)) {
                        //推进单据工作流
                        DynamicObject billImageInfo = billImageFacade.getBillImageMapByBillId(billId);
                        if (billImageInfo != null) {
                            pushWorkFlow(billImageInfo);
                        }
                    }
                }

                //通知共享中心影像状态变更
                try {
                    // Failures in this block are logged and swallowed, so the caller still gets
                    // success true.
                    HashMap<String, ImageInfo> sscParams = new HashMap<>(4);
                    ImageInfo sscImageInfo = new ImageInfo();
                    sscImageInfo.setBillId(billId);
                    sscImageInfo.setScanuserId(RequestContext.get().getUserId());
                    sscParams.put(billId, sscImageInfo);
                    DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "uploadImage", new Object[]{sscParams});
                } catch (Exception e) {
                    log.error("通知共享状态变更出错：" + e.getMessage(), e);
                }
            }
        }
        resultMap.put("success", Boolean.TRUE);
        return resultMap;
    }

    /**
     * Checks that a row exists, then deletes every mapping row with the given heterogeneous id. An
     * unknown id returns code bos-image.100003.
     */
    public Map<String, Object> delHeteroGeneImageInfo(String heteroGeneId) {
        Map<String, Object> resultMap = new HashMap<>();
        log.info("调用删除异构影像信息接口，上下文用户：" + RequestContext.get().getUserName() + "，异构单据id = " + heteroGeneId);
        boolean exists = QueryServiceHelper.exists("task_billimagemap", new QFilter[]{new QFilter("heterogeneid", "=", heteroGeneId)});
        if (!exists) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("code", "bos-image.100003");
            resultMap.put("msg", ResManager.loadKDString("异构单据id不存在", "ImageServiceImpl_30", "bos-image-formplugin", new Object[0]));
            return resultMap;
        }
        int delete = DeleteServiceHelper.delete("task_billimagemap", new QFilter[]{new QFilter("heterogeneid", "=", heteroGeneId)});
        log.info("删除结果：" + delete);
        resultMap.put("success", Boolean.TRUE);
        return resultMap;
    }

    /**
     * Sets modifytime to the current time truncated to whole seconds by formatting and then
     * reparsing; for example, 10:15:30.789 becomes 10:15:30.000. It then saves the row and returns
     * its billid. If parsing fails, the error is logged and the row is saved without a new
     * modifytime.
     */
    private String updateImagestateIntoRescan(DynamicObject image) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            image.set("modifytime", sdf.parse(sdf.format(new Date())));
        } catch (ParseException e) {
            log.error(e);
        }
        SaveServiceHelper.save(new DynamicObject[]{image});
        return image.getString("billid");
    }

    /**
     * Copies bean properties from source to dest by matching property name and exact type, reading
     * through the source getter and writing through the dest setter. The Object stop class keeps
     * properties such as class out of the match. A name match with a different type is skipped, so
     * a long property will not copy into a Long property. Any exception, such as a dest property
     * with no setter, ends the whole copy after only the earlier properties were copied, and is
     * only logged.
     */
    private static void copy(Object source, Object dest) {
        try {
            BeanInfo sourceBean = Introspector.getBeanInfo(source.getClass(), Object.class);
            PropertyDescriptor[] sourceProperty = sourceBean.getPropertyDescriptors();
            BeanInfo destBean = Introspector.getBeanInfo(dest.getClass(), Object.class);
            PropertyDescriptor[] destProperty = destBean.getPropertyDescriptors();
            for (int i = 0; i < sourceProperty.length; i++) {
                for (int j = 0; j < destProperty.length; j++) {
                    if (sourceProperty[i].getName().equals(destProperty[j].getName())) {
                        if (sourceProperty[i].getPropertyType() == destProperty[j].getPropertyType()) {
                            destProperty[j].getWriteMethod().invoke(dest, new Object[]{sourceProperty[i].getReadMethod().invoke(source, new Object[0])});
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("属性复制失败:" + e.getMessage());
        }
    }

    /**
     * 转成XML时，部分字符如&、<、>、"、'会引起XML错误
     * 做一般的转义操作
     */
    private void transferredXml(SendImageInfo sendImageInfo) {
        // Fields are escaped in place, so one object must not pass through twice: a second pass
        // turns &amp; into &amp;amp;. FpySendImageInfo instances also get their three extra fields
        // escaped.
        sendImageInfo.setApplierEmail(escapeXMLSpecialChar(sendImageInfo.getApplierEmail()));
        sendImageInfo.setApplierName(escapeXMLSpecialChar(sendImageInfo.getApplierName()));
        sendImageInfo.setImageNo(escapeXMLSpecialChar(sendImageInfo.getImageNo()));
        sendImageInfo.setBillNumber(escapeXMLSpecialChar(sendImageInfo.getBillNumber()));
        sendImageInfo.setBilltype(escapeXMLSpecialChar(sendImageInfo.getBilltype()));
        sendImageInfo.setApplierCompany(escapeXMLSpecialChar(sendImageInfo.getApplierCompany()));
        sendImageInfo.setImageLocationNo(escapeXMLSpecialChar(sendImageInfo.getImageLocationNo()));

        // 处理FpySendImageInfo中的额外字段
        if (sendImageInfo instanceof FpySendImageInfo) {
            FpySendImageInfo fpySendImageInfo = (FpySendImageInfo) sendImageInfo;
            fpySendImageInfo.setApplierUserName(escapeXMLSpecialChar(fpySendImageInfo.getApplierUserName()));
            fpySendImageInfo.setBillTypeName(escapeXMLSpecialChar(fpySendImageInfo.getBillTypeName()));
            fpySendImageInfo.setApplierCompanyNum(escapeXMLSpecialChar(fpySendImageInfo.getApplierCompanyNum()));
        }
    }

    /**
     * XML特殊字符转换
     */
    private String escapeXMLSpecialChar(String value) {
        // Null and empty values are returned unchanged.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again. For example, a<b&c becomes a&lt;b&amp;c.
        value = value.replace("&", "&amp;");
        value = value.replace("<", "&lt;");
        value = value.replace(">", "&gt;");
        value = value.replace("\"", "&quot;");
        value = value.replace("'", "&apos;");
        return value;
    }

    /*
     * 调dap接口，按凭证id获取来源单据信息
     * */
    private static Map<String, HashSet<Long>> getVoucherDirectRelationBill(Long voucherId) {
        try {
            // The remote result is cast without a check, so a type mismatch only shows when the
            // elements are read. Any exception from the call yields null, so a caller has to treat
            // null as a failed lookup.
            return (Map<String, HashSet<Long>>) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getSourceBillInfoByVchId", new Object[]{voucherId});
        } catch (Exception e) {
            log.error("微服务获取凭证dap关系异常 ：", e);
            return null;
        }
    }


    //按字段映射把影像编码和影像状态回写到单据
    private void writeBack2Bill(DynamicObject billImageInfo, String imageNumber, String imageState) {
        String billId = billImageInfo.getString("billid");
        if (StringUtil.isEmpty(billId)) {
            return;
        }
        String billType = billImageInfo.getString("billtype");
        String fieldMapString = billImageInfo.getString("billfieldmap");
        if (StringUtil.isEmpty(fieldMapString)) {
            return;
        }
        String imageNumberKey = null;
        String imageStateKey = null;
        try {
            // billfieldmap is parsed as text shaped like a Map's toString: the first and last
            // characters are dropped, then entries are split on commas and each entry on '='. For
            // {imagenumber=fnum, imagestatus=fstate} this gives imageNumberKey fnum and
            // imageStateKey fstate, and any other key is ignored. The state key looked for is
            // imagestatus, not imagestate.
            fieldMapString = fieldMapString.substring(1, fieldMapString.length() - 1);
            String[] split = fieldMapString.split(",");
            for (String element : split) {
                String[] keyValue = element.split("=");
                String key = keyValue[0].trim();
                if (key.equals("imagenumber")) {
                    imageNumberKey = keyValue[1].trim();
                } else if (key.equals("imagestatus")) {
                    imageStateKey = keyValue[1].trim();
                }
            }
        } catch (Exception e) {
            log.info("解析字段映射异常：" + e);
        }
        log.info("imageNumberKey = " + imageNumberKey + "， imageStateKey = " + imageStateKey);
        // Nothing is written unless at least one target field was found; otherwise the bill is
        // never loaded.
        if (StringUtil.isEmpty(imageNumberKey) && StringUtils.isEmpty(imageStateKey)) {
            return;
        }
        // Only the mapped fields are set, so a value with no mapping leaves the bill field as it
        // was.
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), billType);
        if (!StringUtils.isEmpty(imageNumberKey)) {
            billInfo.set(imageNumberKey, imageNumber);
        }
        if (!StringUtils.isEmpty(imageStateKey)) {
            billInfo.set(imageStateKey, imageState);
        }
        //开启事务
        try (TXHandle txHandle = TX.requiresNew("apiWriteBackBillInfo")) {
            SaveServiceHelper.update(new DynamicObject[]{billInfo});
        }
    }

    /***
     * 批量查询单据的影像信息
     * @param billIdList 要查询影像信息的单据id集合
     * @return key:billId v:单据的影像信息
     */
    public Map<Long, DynamicObject> getImageInfoByBillIdList(List<Long> billIdList) {

        // The result rows carry these fields only; reading any other property from them is outside
        // this selection.
        String selectFields = "billid,billno,imagenumber,billtype,imagestate,scanclientip,scantime,scanuserid,pagecount,nextscanuserid,billnumber,needimagescan";

        // 按单据id查询影像信息
        Set<String> billIdStrList = billIdList.stream().map(String::valueOf).collect(Collectors.toSet());
        // The ids are turned into strings before the in filter, and collecting them into a set
        // drops duplicate ids.
        DynamicObject[] billImageInfoArray = BusinessDataServiceHelper.load("task_billimagemap", selectFields, new QFilter[]{new QFilter("billid", "in", billIdStrList)});
        // billid-影像信息 一一对应的键值对
        Map<Long, DynamicObject> resultMap = new HashMap<>(billImageInfoArray.length);
        for (DynamicObject dynamicObject : billImageInfoArray) {
            Long billId = Long.valueOf(dynamicObject.getString("billid"));
            // If several rows share a bill id, the last one loaded replaces the earlier ones, so
            // each id maps to one row. Ids with no row are simply absent from the result.
            resultMap.put(billId, dynamicObject);
        }
        return resultMap;
    }

    /*
     * Reads and updates rows of task_billimagemap, found by billid, to serve the ImageService API.
     * updateImageInfoByMultiTenant checks the requested image state and then takes one of two paths.
     * For states 2 and 4 it holds a per-bill distributed lock, writes the scan details, saves, calls
     * pushWorkFlow and notifies the ssc task service. For states 0 and 3 it writes only the number and
     * state, and state 3 also resets the scan task. getLinkUpImageNoList collects the bill and its
     * upstream bill ids and returns their viewable image numbers, with the queried bill's own images
     * first. The private helpers post a row's image data to linked bills in other tenants when a
     * system parameter enables this.
     */
    @Override
    public Map<String, Object> updateImageInfoByMultiTenant(TenantImageInfo tenantImageInfo) {
        Map<String, Object> resultMap = new HashMap<>();
        String imageState = tenantImageInfo.getImageState();

        if (!ArrayUtils.contains(LEGAL_STATUS, imageState)) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("code", "bos-image.100001");
            resultMap.put("msg", ResManager.loadKDString("影像状态可选值为0,2,3,4", "ImageServiceImpl_27", "bos-image-formplugin", new Object[0]));
            return resultMap;
        }
        DynamicObject billImageMap;
        // Lists every field that either branch below writes, plus the fields pushWorkFlow may read
        // from the loaded row.
        String selectFields = "billid,billno,imagenumber,billtype,imagestate," + "scanclientip,scantime,scanuserid,pagecount," + "nextscanuserid,billnumber,needimagescan,wfprocessingid";
        String billId = tenantImageInfo.getBillId();
        if (imageState.equals("2") || imageState.equals("4")) {
            //分布式锁
            try (DLock dLock = DLock.create(LOCK_PREFIX + "/" + billId).fastMode()) {
                // Waits up to 5000 ms for the lock.
                if (dLock.tryLock(5000L)) {
                    billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                            selectFields, new QFilter[]{new QFilter("billid", "=", billId)});
                    if (billImageMap == null) {
                        log.info("未找到billId = " + billId + "的影像映射记录");
                        resultMap.put("success", Boolean.FALSE);
                        resultMap.put("code", "bos-image.100004");
                        resultMap.put("msg", ResManager.loadKDString("未找到该单据的影像信息", "ImageServiceImpl_34", "bos-image-formplugin", new Object[0]));

                        return resultMap;
                    }
                    // The bill's own row is only read after the lock is held, so a competing
                    // update cannot overwrite it between load and save.
                    billImageMap.set("imagenumber", tenantImageInfo.getImageNumber());

                    billImageMap.set("imagestate", tenantImageInfo.getImageState());
                    // otherInfo is read without a null check, so callers sending state 2 or 4 must
                    // supply it.
                    Map<String, Object> otherInfo = tenantImageInfo.getOtherInfo();
                    billImageMap.set("scanclientip", otherInfo.get("scanClientIp"));
                    Object scanTime = otherInfo.get("scanTime");
                    if (scanTime != null) {
                        // scanTime must arrive as a Long holding epoch milliseconds, because of
                        // the cast; it is left unchanged when absent.
                        billImageMap.set("scantime", new Date((Long) scanTime));
                    }
                    billImageMap.set("scanuserid", otherInfo.get("scanUserId"));
                    billImageMap.set("pagecount", otherInfo.get("pageCount"));
                    billImageMap.set("needimagescan", otherInfo.get("needImageScan"));
                    billImageMap.set("nextscanuserid", otherInfo.get("nextScanUserId"));
                    // The save comes before pushWorkFlow and the ssc call, so both run against the
                    // persisted row.
                    SaveServiceHelper.save(new DynamicObject[]{billImageMap});

                    pushWorkFlow(billImageMap);

                    //通知共享状态变更
                    try {
                        HashMap<String, ImageInfo> sscParams = new HashMap<>(4);
                        ImageInfo sscImageInfo = new ImageInfo();
                        sscImageInfo.setBillId(billId);
                        // The current user id is sent as the scan user id; the map is keyed by
                        // billId so the service receives exactly one entry.
                        sscImageInfo.setScanuserId(RequestContext.get().getUserId());
                        sscParams.put(billId, sscImageInfo);
                        DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                                "uploadImage", new Object[]{sscParams});
                    } catch (Exception e) {
                        log.error("通知共享状态变更出错：" + e.getMessage(), e);
                    }

                } else {
                    // On timeout nothing is loaded or saved, and the failure is returned.
                    log.warn("获取分布式锁超时，异构单据id = " + billId);
                    resultMap.put("success", Boolean.FALSE);
                    resultMap.put("code", "bos-image.100005");
                    resultMap.put("msg", ResManager.loadKDString("获取分布式锁超时，请稍后重试。", "ImageServiceImpl_37", "bos-image-formplugin", new Object[0]));
                    return resultMap;
                }
            }
        } else {
            // States 0 and 3 take no lock and change only imagenumber and imagestate, leaving the
            // scan details as they were.
            billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    selectFields, new QFilter[]{new QFilter("billid", "=", billId)});
            if (billImageMap == null) {
                log.info("未找到billId = " + billId + "的影像映射记录");
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("code", "bos-image.100004");
                resultMap.put("msg", ResManager.loadKDString("未找到该单据的影像信息", "ImageServiceImpl_34", "bos-image-formplugin", new Object[0]));

                return resultMap;
            }
            billImageMap.set("imagenumber", tenantImageInfo.getImageNumber());
            billImageMap.set("imagestate", tenantImageInfo.getImageState());

            SaveServiceHelper.save(new DynamicObject[]{billImageMap});
            /*
             * 扫描任务驳回时需要做的操作
             */
            if ("3".equals(imageState)) {
                // Runs only after the rejected state has been saved.
                SSCImageHandler sscImageHandler = new SSCImageHandler();
                sscImageHandler.updateTask2Rescan(billId);
            }
        }

        resultMap.put("success", Boolean.TRUE);
        return resultMap;
    }


    /**
     * 获取单据关联的所有影像编码集合
     */
    @Override
    public List<String> getLinkUpImageNoList(String billId, String billType) {
        HashSet<Long> billIds = new HashSet<>(16);
        boolean isGlVoucher = GL_VOUCHER.equals(billType);
        // A numeric bill id is always in the set, so its own images are returned even when no
        // upstream bill is found; a non-numeric billId gives an empty list.
        if (StringUtils.isNumeric(billId)) {
            billIds.add(Long.parseLong(billId));
        }
        // Vouchers are traced in two hops: first the DAP upstream bills of the voucher, then the
        // BOTP source bills of each of those.
        if (isGlVoucher && StringUtils.isNumeric(billId)) {
            try {
                //1.查询凭证的DAP上游单据  2.找出对应源单
                Map<String, HashSet<Long>> directRelationBill = getVoucherDirectRelationBill(Long.parseLong(billId));
                // The map is keyed by bill type, with each value holding that type's bill ids.
                if (directRelationBill != null) {
                    log.info(billId + "凭证DAP上游单据类型个数：" + directRelationBill.size());
                    // Adds every DAP upstream id before the BOTP lookup, so they are kept even if
                    // a later lookup throws.
                    directRelationBill.values().forEach(billIds::addAll);
                    log.info(billId + "凭证DAP上游单据个数：" + billIds.size());
                    /*
                     * DAP上游单据再通过BOTP找到上游单据
                     */
                    for (Map.Entry<String, HashSet<Long>> entry : directRelationBill.entrySet()) {
                        String dapBillType = entry.getKey();
                        HashSet<Long> dapBills = entry.getValue();
                        // findSourceBills takes the bill type and an id array, so each DAP bill
                        // type needs its own call.
                        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findSourceBills(dapBillType, dapBills.toArray(new Long[0]));
                        if (botpMap != null && !botpMap.isEmpty()) {
                            botpMap.values().forEach(billIds::addAll);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in either hop is only logged; the ids gathered so far are still
                // queried.
                log.error("凭证联查DAP上游单据或BOTP上游单据时异常：" + e);
            }
        } else {
            Map<String, HashSet<Long>> sourceBills = null;
            if (StringUtils.isNumeric(billId)) {
                // Non-voucher bills get one BOTP source lookup, skipped when billId is not
                // numeric.
                sourceBills = BFTrackerServiceHelper.findSourceBills(billType, new Long[]{Long.valueOf(billId)});
            }
            if (sourceBills != null && sourceBills.size() > 0) {
                sourceBills.values().forEach(billIds::addAll);
            }
        }
        log.info("需要联查的影像编码集合：" + billIds);


        List<String> resultList = new ArrayList<>();

        if (billIds.size() > 0) {
            // The ids are compared as strings, matching the billid strings read back below.
            QFilter billidsFilter = new QFilter("billid", "in", billIds.stream().map(Object::toString).collect(Collectors.toSet()));
            DynamicObjectCollection billImageMaps = QueryServiceHelper.query("task_billimagemap", "id,billid,billtype,imagenumber,imagestate", new QFilter[]{billidsFilter});
            if (billImageMaps != null && !billImageMaps.isEmpty()) {
                for (DynamicObject billImageMap : billImageMaps) {
                    String imageState = billImageMap.getString("imagestate");
                    String id = billImageMap.getString("billid");
                    String imageNumber = billImageMap.getString("imagenumber");
                    //影像状态为0和5的不可调阅
                    if ("0".equals(imageState) || DISCARD_STATE.equals(imageState)) {
                        continue;
                    }
                    //若影像编码对应的单据id和查询影像时所传的单据id相同,应该最前显示
                    if (billId.equals(id)) {
                        // Inserting at index 0 puts the queried bill's image first. Example: rows
                        // for other, own, other bills with numbers A, B, C give [B, A, C]. If the
                        // bill owns several rows, the last one read ends up first. Duplicate
                        // numbers are kept.
                        resultList.add(0, imageNumber);
                    } else {
                        resultList.add(imageNumber);
                    }
                }
            }
        }
        return resultList;
    }

    /***
     * 跨租户同步影像信息映射表字段
     */
    private void syncImageInfoByMultiTenant(List<DynamicObject> billImageInfoList) {
        // The system parameter gates all cross-tenant posting; when it is off the method returns
        // before reading the list.
        Boolean openMultiTenantImage = CtBotpQueryUtil.querySignSysParam();
        if (!openMultiTenantImage) {
            return;
        }

        // A later row with the same billid replaces an earlier one.
        Map<Long, DynamicObject> billImageInfoMap = new HashMap<>(billImageInfoList.size());
        String billType = null;
        for (DynamicObject billImageInfo : billImageInfoList) {
            Long billId = Long.valueOf(billImageInfo.getString("billid"));
            // billType ends up as the last row's type and is used for every id in both lookups, so
            // the list is expected to hold rows of one bill type.
            billType = billImageInfo.getString("billtype");
            billImageInfoMap.put(billId, billImageInfo);
        }

        if (billImageInfoMap.size() > 0) {
            // 查找所有跨租户下游单据信息 结构：billId --> 封装值
            Map<Long, Map<String, Object>> multiTenantDownBillInfo = CtBotpQueryUtil.getMultiTenantDownBillInfo(billImageInfoMap.keySet().toArray(new Long[0]), billType);
            if (multiTenantDownBillInfo != null && multiTenantDownBillInfo.size() > 0) {
                for (Map.Entry<Long, Map<String, Object>> entry : multiTenantDownBillInfo.entrySet()) {
                    Long billId = entry.getKey();
                    Map<String, Object> targetBillInfo = entry.getValue();
                    DynamicObject billImageInfo = billImageInfoMap.get(billId);
                    // Entries whose id is not in the local map are skipped.
                    if (billImageInfo != null) {
                        String tenantCode = (String) targetBillInfo.get("targetTenantId");
                        String accountId = (String) targetBillInfo.get("targetAccountId");
                        String targetBillId = String.valueOf((Long) targetBillInfo.get("targetBillId"));
                        sendHttpPost2OtherTenant(tenantCode, accountId, targetBillId, billImageInfo);
                    }
                }
            }

            // 查找所有跨租户上游单据信息 结构：billId --> 封装值
            Map<Long, Map<String, Object>> multiTenantUpBillInfo = CtBotpQueryUtil.getMultiTenantUpBillInfo(billImageInfoMap.keySet().toArray(new Long[0]), billType);
            if (multiTenantUpBillInfo != null && multiTenantUpBillInfo.size() > 0) {
                for (Map.Entry<Long, Map<String, Object>> entry : multiTenantUpBillInfo.entrySet()) {
                    Long billId = entry.getKey();
                    Map<String, Object> sourceBillInfo = entry.getValue();
                    DynamicObject billImageInfo = billImageInfoMap.get(billId);
                    if (billImageInfo != null) {
                        String tenantCode = (String) sourceBillInfo.get("sourceTenantId");
                        String accountId = (String) sourceBillInfo.get("sourceAccountId");
                        String targetBillId = String.valueOf((Long) sourceBillInfo.get("sourceBillId"));
                        sendHttpPost2OtherTenant(tenantCode, accountId, targetBillId, billImageInfo);
                    }
                }
            }
        }
    }

    /**
     * Builds the same TenantImageInfo shape that updateImageInfoByMultiTenant reads: number,
     * state, and the receiving tenant's bill id.
     */
    private void sendHttpPost2OtherTenant(String tenantId, String accountId, String billId, DynamicObject billImageInfo) {
        TenantImageInfo tenantImageInfo = new TenantImageInfo();
        tenantImageInfo.setImageNumber(billImageInfo.getString("imagenumber"));
        tenantImageInfo.setImageState(billImageInfo.getString("imagestate"));
        tenantImageInfo.setBillId(billId);
        String imageState = billImageInfo.getString("imagestate");
        // otherInfo is filled only for states 2 and 4, the only states whose branch in
        // updateImageInfoByMultiTenant reads it.
        if ("2".equals(imageState) || "4".equals(imageState)) {
            Map<String, Object> otherInfo = new HashMap<>();
            otherInfo.put("scanClientIp", billImageInfo.getString("scanclientip"));
            Date scanTime = billImageInfo.getDate("scantime");
            if (scanTime != null) {
                // scanTime is sent as epoch milliseconds in a Long, the form the update method
                // casts back into a Date.
                otherInfo.put("scanTime", scanTime.getTime());
            }
            otherInfo.put("scanUserId", billImageInfo.getString("scanuserid"));
            otherInfo.put("pageCount", billImageInfo.getString("pageCount"));
            otherInfo.put("needImageScan", billImageInfo.getString("needimagescan"));
            otherInfo.put("nextScanUserId", billImageInfo.getString("nextscanuserid"));
            tenantImageInfo.setOtherInfo(otherInfo);
        }

        try {
            // The payload is the JSON form of tenantImageInfo, posted to the receiving tenant and
            // account.
            CtsyApiDispatchServiceHelper.post(tenantId, accountId, "/v2/sys/image/syncTenantImageInfo", SerializationUtils.toJsonString(tenantImageInfo), true);
        } catch (Exception e) {
            // A failed post is only logged, so the remaining tenants in the caller's loops are
            // still posted to.
            log.error("跨租户同步影像信息异常：" + e);
        }
    }

    //扩展服务获取影像明细
    private static List<ImageDetail> getImageDetailsByExtService(Long billId, String imageNo, ImageSysHelperExtService service) {
        return service.getImageDetails(billId, imageNo);
    }

    //扩展服务查看影像，在lambda中执行，受检异常转为非受检异常并保留原信息
    private static String viewImageByExtService(NoticeImageSysViewInfo viewPhotoInfo, ImageSysHelperExtService service) {
        try {
            return service.viewImage(viewPhotoInfo);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
