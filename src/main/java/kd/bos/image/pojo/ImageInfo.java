/*
 * 影像信息：一张单据与其影像编码的对应（task_billimagemap 的一行），以及推送影像系统所需的单据、
 * 申请人、组织信息。covertImageInfo 由它新建映射对象，transImageInfo2Dyn 把它写到已有的映射对象上，
 * buildImageInfoListByBillDatas 按影像服务规则的字段标识从单据取值。
 * 不重写 equals/hashCode：SSCImageUtils.recordErrorInfoBatch 以对象本身为键。
 */
package kd.bos.image.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * A mutable holder with no validation: every setter simply stores its value, and the three public
 * static methods move data between it and bill or map objects.
 */
public class ImageInfo {

	/** 影像映射实体 */
	private static final String BILL_IMAGE_MAP = "task_billimagemap";
	/** 未指定来源系统时的默认来源 */
	private static final String DEFAULT_SOURCE_SYS = "KDCC";
	/** 新影像的初始状态：未上传 */
	private static final String INIT_STATE = "0";

	/**
	 * Held as text, not a number: buildImageInfoListByBillDatas fills it from the bill's primary
	 * key with toString, so a key of 1234567890 becomes "1234567890".
	 */
	private String billId;
	private String billNo;
	private String billtype;
	private String billtypeName;
	private String imageNo;
	private String imageId;
	private String imageState;
	/**
	 * Kept as the text of the rule switch, for example "true" or "1", and written unchanged to
	 * needimagescan.
	 */
	private String imageScan;
	/**
	 * Holds the Map text of the rule parameters built by buildImageInfoListByBillDatas and is
	 * stored in billfieldmap.
	 */
	private String billData;
	private String creator;
	private String creatorAccount;
	private String creatorName;
	private String creatorPhone;
	private String orgId;
	private String orgName;
	private String sourceSys;
	/**
	 * Copied to heterogeneid only when non-empty, so an empty value never overwrites a stored one.
	 */
	private String heterogeneid;
	private String processingId;
	private String scanclientip;
	private String scanuserId;
	/**
	 * Not read by covertImageInfo, which stamps a new map with the current time instead.
	 */
	private Date createtime;
	/** FPY 上传标识，-1 表示未配置 */
	private int uploadFlag = -1;
	/** FPY 电子票自动提交，-1 表示未配置 */
	private int electricAutoCommit = -1;

	/**
	 * 由影像信息新建一条影像映射（未保存）。没有影像状态时为 "0"，没有来源系统时为 "KDCC"。
	 */
	public static DynamicObject covertImageInfo(ImageInfo imageInfo, String imageNumber) {
		// The imageNumber argument, not the ImageInfo's own imageNo, becomes the map's image
		// number; imageNo is not read here at all.
		DynamicObject billImageMap = BusinessDataServiceHelper.newDynamicObject(BILL_IMAGE_MAP);
		billImageMap.set("imagenumber", imageNumber);
		// Uses isNotEmpty, so both null and "" fall back to the initial state "0".
		billImageMap.set("imagestate",
				StringUtils.isNotEmpty(imageInfo.getImageState()) ? imageInfo.getImageState() : INIT_STATE);
		billImageMap.set("createtime", new Date());
		// Runs after the new-map fields are set, so a new map gets its bill, creator and modifier
		// fields the same way an update of an existing map does.
		transImageInfo2Dyn(imageInfo, billImageMap);
		return billImageMap;
	}

	/**
	 * 把影像信息的单据、申请人、组织与字段映射写到影像映射对象上，修改人为当前用户。
	 * 影像编码与影像状态不在此改写，已有映射保留原值。
	 */
	public static void transImageInfo2Dyn(ImageInfo imageInfo, DynamicObject billImageMap) {
		// Each value below except heterogeneid is written even when null, so updating an existing
		// map from a sparse ImageInfo overwrites those columns with null.
		billImageMap.set("billid", imageInfo.getBillId());
		billImageMap.set("billnumber", imageInfo.getBillNo());
		billImageMap.set("billtype", imageInfo.getBilltype());
		billImageMap.set("creator", imageInfo.getCreator());
		billImageMap.set("creatororgid", imageInfo.getOrgId());
		billImageMap.set("orgname", imageInfo.getOrgName());
		billImageMap.set("creatoraccount", imageInfo.getCreatorAccount());
		billImageMap.set("creatorname", imageInfo.getCreatorName());
		// Unlike the image state in covertImageInfo, only null falls back to "KDCC"; an empty
		// string is stored as it is.
		billImageMap.set("sourcesys",
				imageInfo.getSourceSys() == null ? DEFAULT_SOURCE_SYS : imageInfo.getSourceSys());
		billImageMap.set("billfieldmap", imageInfo.getBillData());
		billImageMap.set("needimagescan", imageInfo.getImageScan());
		if (StringUtils.isNotEmpty(imageInfo.getHeterogeneid())) {
			billImageMap.set("heterogeneid", imageInfo.getHeterogeneid());
		}
		// The modifier comes from the current request context, not from the ImageInfo;
		// creatorPhone, billtypeName, imageId, processingId, the scan client fields, uploadFlag
		// and electricAutoCommit are never written to the map.
		billImageMap.set("modifier", RequestContext.get().getUserId());
		billImageMap.set("modifytime", new Date());
	}

	/**
	 * 按影像服务规则参数（值为单据字段标识）从单据取影像信息：单据编号、影像编码、申请人、公司、
	 * 异构单据 id、影像状态，以及是否需要扫描、上传标识、电子票自动提交。字段映射本身记入 billData，
	 * 供回写单据时解析。
	 */
	public static List<ImageInfo> buildImageInfoListByBillDatas(DynamicObject[] billDatas, Map<String, String> params,
			String billType) {
		// One ImageInfo per bill, in the order of billDatas; an empty array gives an empty list.
		List<ImageInfo> imageInfoList = new ArrayList<>(billDatas.length);
		// 开关类参数可能以布尔值保存，按 Object 读取
		Map<String, ?> flags = params;
		for (DynamicObject billData : billDatas) {
			ImageInfo imageInfo = new ImageInfo();
			// The bill's primary key must be set, since its toString becomes the bill id.
			imageInfo.setBillId(billData.getPkValue().toString());
			imageInfo.setBilltype(billType);
			// Each params value names a field on the bill; a missing key, an empty value or a
			// field the bill does not have gives null rather than an error.
			imageInfo.setBillNo(getFieldText(billData, params.get("billno")));
			imageInfo.setImageNo(getFieldText(billData, params.get("imagenumber")));
			imageInfo.setImageState(getFieldText(billData, params.get("imagestatus")));
			imageInfo.setHeterogeneid(getFieldText(billData, params.get("heterogeneid")));
			// A reference field gives its primary key plus name, username and phone, so an applier
			// object with key 1001 sets creator to "1001".
			DynamicObject applier = getFieldObject(billData, params.get("applier"));
			if (applier != null) {
				imageInfo.setCreator(applier.getPkValue().toString());
				imageInfo.setCreatorName(getPropText(applier, "name"));
				imageInfo.setCreatorAccount(getPropText(applier, "username"));
				imageInfo.setCreatorPhone(getPropText(applier, "phone"));
			} else {
				// Reached when the field holds a plain value or is absent; its text or null
				// becomes the creator, and name, account and phone stay null.
				imageInfo.setCreator(getFieldText(billData, params.get("applier")));
			}
			// Same object-or-text handling as the applier, taking the company's key and name.
			DynamicObject company = getFieldObject(billData, params.get("company"));
			if (company != null) {
				imageInfo.setOrgId(company.getPkValue().toString());
				imageInfo.setOrgName(getPropText(company, "name"));
			} else {
				imageInfo.setOrgId(getFieldText(billData, params.get("company")));
			}
			// The three switches come from the same params for every bill, so all bills in one
			// call get identical flag values.
			Object imageScan = flags.get("isimagescan");
			imageInfo.setImageScan(imageScan == null ? null : imageScan.toString());
			imageInfo.setUploadFlag(toFlag(flags.get("uploadflag")));
			imageInfo.setElectricAutoCommit(toFlag(flags.get("electricautocommit")));
			// Stored in the Map toString layout {key=value, ...}, not as JSON.
			imageInfo.setBillData(params.toString());
			imageInfoList.add(imageInfo);
		}
		return imageInfoList;
	}

	/**
	 * Returns null when the key is empty, the bill lacks the property, or the value is not a
	 * DynamicObject, and the callers then fall back to getFieldText.
	 */
	private static DynamicObject getFieldObject(DynamicObject billData, String fieldKey) {
		if (StringUtils.isEmpty(fieldKey) || !billData.containsProperty(fieldKey)) {
			return null;
		}
		Object value = billData.get(fieldKey);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	/**
	 * Same guards as getFieldObject; a reference value collapses to its primary key text and any
	 * other value to its toString.
	 */
	private static String getFieldText(DynamicObject billData, String fieldKey) {
		if (StringUtils.isEmpty(fieldKey) || !billData.containsProperty(fieldKey)) {
			return null;
		}
		Object value = billData.get(fieldKey);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue().toString();
		}
		return value == null ? null : value.toString();
	}

	/**
	 * Guards against referenced objects loaded without the property by returning null instead of
	 * reading it.
	 */
	private static String getPropText(DynamicObject obj, String prop) {
		return obj.containsProperty(prop) ? obj.getString(prop) : null;
	}

	/**
	 * 规则参数中的开关值（"0"、"1"、true、false）转为整数，未配置为 -1。
	 */
	private static int toFlag(Object value) {
		// Examples: null or "" gives -1, Boolean.TRUE or "TRUE" gives 1, "false" gives 0, and "2"
		// gives 2.
		if (value == null || StringUtils.isEmpty(value.toString())) {
			return -1;
		}
		String text = value.toString();
		if ("true".equalsIgnoreCase(text)) {
			return 1;
		}
		if ("false".equalsIgnoreCase(text)) {
			return 0;
		}
		// Any other text must be an integer; "yes" makes Integer.parseInt throw
		// NumberFormatException, which ends the whole batch build.
		return Integer.parseInt(text);
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBilltype() {
		return billtype;
	}

	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}

	public String getBilltypeName() {
		return billtypeName;
	}

	public void setBilltypeName(String billtypeName) {
		this.billtypeName = billtypeName;
	}

	public String getImageNo() {
		return imageNo;
	}

	public void setImageNo(String imageNo) {
		this.imageNo = imageNo;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getImageState() {
		return imageState;
	}

	public void setImageState(String imageState) {
		this.imageState = imageState;
	}

	public String getImageScan() {
		return imageScan;
	}

	public void setImageScan(String imageScan) {
		this.imageScan = imageScan;
	}

	public String getBillData() {
		return billData;
	}

	public void setBillData(String billData) {
		this.billData = billData;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreatorAccount() {
		return creatorAccount;
	}

	public void setCreatorAccount(String creatorAccount) {
		this.creatorAccount = creatorAccount;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getCreatorPhone() {
		return creatorPhone;
	}

	public void setCreatorPhone(String creatorPhone) {
		this.creatorPhone = creatorPhone;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getSourceSys() {
		return sourceSys;
	}

	public void setSourceSys(String sourceSys) {
		this.sourceSys = sourceSys;
	}

	public String getHeterogeneid() {
		return heterogeneid;
	}

	public void setHeterogeneid(String heterogeneid) {
		this.heterogeneid = heterogeneid;
	}

	public String getProcessingId() {
		return processingId;
	}

	public void setProcessingId(String processingId) {
		this.processingId = processingId;
	}

	public String getScanclientip() {
		return scanclientip;
	}

	public void setScanclientip(String scanclientip) {
		this.scanclientip = scanclientip;
	}

	public String getScanuserId() {
		return scanuserId;
	}

	public void setScanuserId(String scanuserId) {
		this.scanuserId = scanuserId;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public int getUploadFlag() {
		return uploadFlag;
	}

	public void setUploadFlag(int uploadFlag) {
		this.uploadFlag = uploadFlag;
	}

	public int getElectricAutoCommit() {
		return electricAutoCommit;
	}

	public void setElectricAutoCommit(int electricAutoCommit) {
		this.electricAutoCommit = electricAutoCommit;
	}

	@Override
	public String toString() {
		// Covers ids, bill type, image number and state, creator id, org and source; creatorName,
		// creatorAccount, creatorPhone and billData are left out.
		return "ImageInfo{billId='" + billId + "', billNo='" + billNo + "', billtype='" + billtype + "', imageNo='"
				+ imageNo + "', imageState='" + imageState + "', creator='" + creator + "', orgId='" + orgId
				+ "', sourceSys='" + sourceSys + "', heterogeneid='" + heterogeneid + "'}";
	}
}
