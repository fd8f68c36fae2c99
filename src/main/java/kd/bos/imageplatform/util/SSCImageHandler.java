/*
 * 扫描端与共享任务的处理：由影像映射行生成回复扫描端的影像信息；影像就绪时把扫描信息写到映射行；
 * 非就绪状态的变更写到映射行并在退回重扫时把共享任务改为重扫；过期影像扣信用分。
 * 共享任务的调用走 ssc 云 task 应用的 ITaskService，失败只记日志。
 */
package kd.bos.imageplatform.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.enums.ScannerInfoTypeEnum;
import kd.bos.imageplatform.common.ImageStatusEnum;
import kd.bos.imageplatform.pojo.BaseImageInfo;
import kd.bos.imageplatform.pojo.ImageStateParamInfo;
import kd.bos.imageplatform.pojo.ReceiveImageInfo;
import kd.bos.imageplatform.pojo.SendImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class SSCImageHandler {

	private static final Log log = LogFactory.getLog(SSCImageHandler.class);

	/** 扫描端上送的扫描时间格式 */
	private static final String SCAN_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 由影像映射行生成回复扫描端的影像信息：影像编码、单据编号与类型、申请人（账号、姓名、邮箱）、
	 * 申请公司名称，以及影像编码是否由本系统生成。
	 */
	public SendImageInfo getImageInfo(DynamicObject mapObj) {
		SendImageInfo sendImageInfo = new SendImageInfo();
		sendImageInfo.setImageNo(mapObj.getString("imagenumber"));
		sendImageInfo.setBillNumber(mapObj.getString("billnumber"));
		sendImageInfo.setBilltype(mapObj.getString("billtype"));
		// createbyxh is a boolean column, and String.valueOf turns it into "true" or "false" for
		// selfCreated.
		sendImageInfo.setSelfCreated(String.valueOf(mapObj.getBoolean("createbyxh")));
		// creator may be a loaded object or a raw id. idText reduces either one to its primary key
		// text, or to null when it is missing.
		String creatorId = idText(mapObj.get("creator"));
		if (StringUtils.isNotEmpty(creatorId)) {
			// This loads only the account, name and email from bos_user. If no user matches the
			// id, the applier fields stay null.
			DynamicObject applier = BusinessDataServiceHelper.loadSingle(creatorId, "bos_user", "username,name,email");
			if (applier != null) {
				sendImageInfo.setApplier(applier.getString("username"));
				sendImageInfo.setApplierName(applier.getString("name"));
				sendImageInfo.setApplierEmail(applier.getString("email"));
			}
		}
		// A blank creatororgid skips the org lookup and leaves applierCompany null.
		String orgId = mapObj.getString("creatororgid");
		if (StringUtils.isNotEmpty(orgId)) {
			DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "name");
			if (org != null) {
				sendImageInfo.setApplierCompany(org.getString("name"));
			}
		}
		return sendImageInfo;
	}

	/**
	 * 影像就绪：按扫描端上送的信息更新映射行（未保存）。退回重扫或已重新上传的影像置为重新上传（4），
	 * 其余置为已上传（2）；写入扫描端 IP、扫描时间、扫描人、页数与下一扫描人，修改人为当前用户。
	 */
	public void buildBillImageInfo(DynamicObject billImage, BaseImageInfo imageInfo) {
		// The previous state decides the new one. "3" or "4" becomes "4", and anything else,
		// including null or "2", becomes "2".
		String oldState = billImage.getString("imagestate");
		boolean reupload = ImageStatusEnum.RESCAN.getValue().equals(oldState)
				|| ImageStatusEnum.REUPLOADIMAGE.getValue().equals(oldState);
		billImage.set("imagestate",
				reupload ? ImageStatusEnum.REUPLOADIMAGE.getValue() : ImageStatusEnum.HASIMAGE.getValue());
		// The current user is always written as the modifier and serves as the fallback scanner.
		long currUserId = RequestContext.get().getCurrUserId();
		// Only a ReceiveImageInfo carries scan details. Any other BaseImageInfo changes just the
		// state, the modifier and the modify time.
		if (imageInfo instanceof ReceiveImageInfo) {
			ReceiveImageInfo receiveInfo = (ReceiveImageInfo) imageInfo;
			String scanUserId = receiveInfo.getScanUserID();
			// For the PHONE scanner type, the scan user value is converted through
			// SSCImageUtils.getScanUserIdByPhone. An empty result falls back to the current user
			// below.
			if (ScannerInfoTypeEnum.PHONE.getValue().equals(receiveInfo.getScannerType())) {
				scanUserId = SSCImageUtils.getScanUserIdByPhone(scanUserId);
			}
			// An empty scan user, whether it came from the input or from the phone lookup, becomes
			// the current user id as text.
			if (StringUtils.isEmpty(scanUserId)) {
				scanUserId = String.valueOf(currUserId);
			}
			billImage.set("scanclientip", receiveInfo.getScanClientIP());
			billImage.set("scantime", parseScanTime(receiveInfo.getScanTime()));
			billImage.set("scanuserid", scanUserId);
			billImage.set("pagecount", receiveInfo.getPageCount());
			// nextscanuserid takes a number. A numeric scanUserId such as "1024" gives 1024L, and
			// any other value gives the current user id.
			billImage.set("nextscanuserid",
					StringUtils.isNumberString(scanUserId) ? Long.parseLong(scanUserId) : currUserId);
		}
		// The row is only changed in memory, so the caller must save billImage.
		billImage.set("modifier", currUserId);
		billImage.set("modifytime", new Date());
	}

	/**
	 * 非就绪状态（未上传、退回重扫等）的变更：按影像编码加载映射行并写入新状态与扫描人（未保存，由调用方保存），
	 * 退回重扫（3）的单据同时把共享任务改为重扫。
	 */
	public DynamicObject[] buildBillImageInfoAndUpdateTask(HashMap<String, ImageStateParamInfo> imageStateMap) {
		// Rows are matched against the map's keys, so the map must be keyed by image number.
		DynamicObject[] billImages = new BillImageFacade().getBillImageMapByImageNoSet(imageStateMap.keySet());
		if (billImages == null) {
			return new DynamicObject[0];
		}
		long currUserId = RequestContext.get().getCurrUserId();
		for (DynamicObject billImage : billImages) {
			// The row's imagenumber is the key that selected it, and that key picks the new state
			// for this row.
			ImageStateParamInfo stateInfo = imageStateMap.get(billImage.getString("imagenumber"));
			// The int becomes text, so 3 becomes "3", which then matches RESCAN's value in the
			// check below.
			String state = String.valueOf(stateInfo.getState());
			billImage.set("imagestate", state);
			// A blank scan user leaves the row's existing scanuserid unchanged.
			if (StringUtils.isNotEmpty(stateInfo.getScanUserID())) {
				billImage.set("scanuserid", stateInfo.getScanUserID());
			}
			billImage.set("modifier", currUserId);
			billImage.set("modifytime", new Date());
			// The task service is called only for the rescan state, once per such row, before the
			// caller saves the rows.
			if (ImageStatusEnum.RESCAN.getValue().equals(state)) {
				updateTask2Rescan(billImage.getString("billid"));
			}
		}
		return billImages;
	}

	/**
	 * 通知共享任务：该单据的影像被退回重扫。
	 */
	public void updateTask2Rescan(String billId) {
		// Any failure in the ssc task call is logged and swallowed, so the state change goes ahead
		// even when the task is not updated.
		try {
			DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "updateTask2Rescan",
					new Object[] { billId });
		} catch (Exception e) {
			log.error("更新共享任务为重扫失败，单据id = " + billId + "：" + e.getMessage(), e);
		}
	}

	/**
	 * 未处理状态（0）的影像此时才上传，通知共享任务按过期影像扣除这些单据的信用分。
	 */
	public void minusCreditPointsByExpireImage(List<DynamicObject> billImages) {
		if (billImages == null || billImages.isEmpty()) {
			return;
		}
		// The list holds one bill id per row, in row order and with duplicates kept, and all of
		// them go in a single call.
		List<String> billIds = new ArrayList<>(billImages.size());
		for (DynamicObject billImage : billImages) {
			billIds.add(billImage.getString("billid"));
		}
		try {
			// This is one batch call. If it fails, every bill id is logged and the caller is not
			// interrupted.
			DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "minusCreditPointsByExpireImage",
					new Object[] { billIds });
		} catch (Exception e) {
			log.error("过期影像扣减信用分失败，单据id = " + billIds + "：" + e.getMessage(), e);
		}
	}

	/**
	 * 扫描时间为 yyyy-MM-dd HH:mm:ss 或毫秒数；没有或无法解析时取当前时间。
	 */
	private Date parseScanTime(String scanTime) {
		// A null or empty scan time falls back to the current time.
		if (StringUtils.isEmpty(scanTime)) {
			return new Date();
		}
		// A digit string is read as milliseconds since the epoch, so "60000" is one minute after
		// the epoch.
		if (StringUtils.isNumberString(scanTime)) {
			return new Date(Long.parseLong(scanTime));
		}
		try {
			// A new formatter is created on each call because SimpleDateFormat must not be shared
			// between threads. The text is parsed in the JVM's default time zone.
			return new SimpleDateFormat(SCAN_TIME_PATTERN).parse(scanTime);
		} catch (ParseException e) {
			// Text that cannot be parsed is logged and replaced by the current time rather than
			// failing the update.
			log.error("扫描时间格式不正确：" + scanTime);
			return new Date();
		}
	}

	/**
	 * A DynamicObject yields its primary key as text, and any other non-null value yields its
	 * toString. null stays null.
	 */
	private static String idText(Object value) {
		if (value instanceof DynamicObject) {
			Object pk = ((DynamicObject) value).getPkValue();
			return pk == null ? null : pk.toString();
		}
		return value == null ? null : value.toString();
	}
}
