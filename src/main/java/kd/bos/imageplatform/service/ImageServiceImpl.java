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
					fpySendImageInfo.setBillTypeName((String) Optional.ofNullable(billTypeObj)
							.map(obj -> obj.getString("name")).orElse(""));
					DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingle(mapObj.getString("creatororgid"),
							"bos_org", "name,number");
					fpySendImageInfo.setApplierCompany((String) Optional.ofNullable(orgDynObj)
							.map(obj -> obj.getString("name")).orElse(""));
					fpySendImageInfo.setApplierCompanyNum((String) Optional.ofNullable(orgDynObj)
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
		String resultkey = field;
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
			imageInfoMap.put(obj.getString(resultkey), resultImageInfo);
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
		// Keyed by billid. Null means at least one number has no mapping row; then nothing is
		// changed and FAIL is returned.
		Map<String, DynamicObject> billIdImageNoMap = validateImageReadyParam(baseImageList);
		if (billIdImageNoMap == null) {
			return ImageServiceImpl.FAIL;
		}
		// 过期影像扣点
		List<DynamicObject> needMinusCreditsPointBill = new ArrayList<>(10);
		// Uses the state read during validation, before any row is updated below, so only images
		// still in state "0" at that point lose credit points.
		for (Map.Entry<String, DynamicObject> entry : billIdImageNoMap.entrySet()) {
			DynamicObject billImageInfo = entry.getValue();
			String imageState = billImageInfo.getString("imagestate");
			// 只有未处理（0）状态的影像扣除积分
			if (imageState.equals("0")) {
				needMinusCreditsPointBill.add(billImageInfo);
			}
		}
		sscImageHandler.minusCreditPointsByExpireImage(needMinusCreditsPointBill);
		// Collectors.toMap throws IllegalStateException when the request repeats an image number.
		Map<String, BaseImageInfo> imageNoMap =
				baseImageList.getImageList().stream().collect(Collectors.toMap(BaseImageInfo::getImageNo, Function.identity()));
		List<ImageInfo> syncEasList = new ArrayList<>(10);
		List<DynamicObject> syncTenantList = new ArrayList<>(10);
		for (Map.Entry<String, DynamicObject> entry : billIdImageNoMap.entrySet()) {
			String billId = entry.getKey();
			// A lock per bill keeps concurrent notices for one bill from interleaving the reload,
			// update and save. tryLock waits up to 5000 ms. A bill whose lock is not acquired is
			// skipped and is missing from the SSC map and the sync lists. try-with-resources
			// releases the lock.
			try (DLock dLock = DLock.create(ImageServiceImpl.LOCK_PREFIX + "/" + billId).fastMode();) {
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
							SaveServiceHelper.save(new DynamicObject[]{billImage});
							saveImageQueue(billImage);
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
		return ((BaseImageInfo) baseImageList.getImageList().get(baseImageList.getImageList().size() - 1)).getImageNo();
	}

	/**
	* 校验上传的影像编码是否都存在影像映射记录，有影像记录不存在则校验不通过，返回null
	*/
	private Map<String, DynamicObject> validateImageReadyParam(BaseImageList baseImageList) {
		List<BaseImageInfo> imageList = baseImageList.getImageList();
		// Keyed by billid, so two images of one bill keep only the later row. Both numbers are
		// still removed from the set, and validation passes.
		Map<String, DynamicObject> billImageMap = new HashMap<>(imageList.size());
		Set<String> imageNoSet = imageList.stream().map(BaseImageInfo::getImageNo).collect(Collectors.toSet());
		log.info("入参的影像编码集合：" + imageNoSet);
		DynamicObject[] billImages = new BillImageFacade().getBillImageMapByImageNoSet(imageNoSet);
		if (billImages == null || billImages.length == 0) {
			return null;
		}

		for (DynamicObject billImage : billImages) {
			String imageNumber = billImage.getString("imagenumber");
			String billId = billImage.getString("billid");
			billImageMap.put(billId, billImage);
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

}
