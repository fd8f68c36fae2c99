/*
 * Connects the image-platform notice operations to a remote business service. Each public method
 * puts its input into a fastjson JSONObject and sends it through request, which dispatches to
 * "imc"/"bds" and parses the reply back into JSON. The methods then treat errcode "0000" as
 * success. Rescan, cancel and destroy return "1" or throw, while the lookups return a URL or JSON
 * text. The archive and push paths log their failures and record them through
 * SSCImageUtils.recordErrorInfo instead of throwing. getImageDetails merges four reply arrays
 * through transResult with one shared URL set, and several overrides return fixed values without a
 * remote call.
 */
package kd.bos.imageplatform.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.rpc.ServiceException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.ksql.util.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 发票云影像接口实现
 */
public class NoticeImageSysHelper_IMC extends NoticeImageSysHelper {
    private static final Log log = LogFactory.getLog(NoticeImageSysHelper_IMC.class);
    /**
     * Success code in the reply's errcode. It is compared with equals, so a reply with no errcode
     * (null) counts as a failure.
     */
    private static final String ERROR_CODE_SUCCESS = "0000";
    /**
     * Number of delayed retries made after the first enable-archive push fails, so there are at
     * most four pushes in all.
     */
    private static final int DEFAULT_MAX_RETRY = 3;
    /**
     * Base retry delay in milliseconds. Retry n waits n times this value, so three retries wait
     * 1000, 2000 and 3000 ms, which is six seconds in total.
     */
    private static final int DEFAULT_BASE_DELAY = 1000;
    public final String symbol = "IMC";

    /**
     * Sends only the current language name and returns data.url from the reply. Any other errcode
     * throws a plain Exception whose message carries the whole reply JSON.
     */
    @Override
    public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception, ServiceException {
        JSONObject params = new JSONObject();
        params.put("language", Lang.get().name());
        JSONObject resultJSON = request("ImageReceiveService", "getScanHomeUrl", params);
        if (ERROR_CODE_SUCCESS.equals(resultJSON.get("errcode"))) {
            JSONObject data = resultJSON.getJSONObject("data");
            return data.getString("url");
        } else {
            throw new Exception(String.format(ResManager.loadKDString("获取采集首页失败，发票云未知错误：%1$s。", "NoticeImageSysHelper_FPY_2", "bos-image-formplugin", new Object[0]), resultJSON.toJSONString()));
        }
    }

    /**
     * Sends the bar code as scanBillNo together with the reject reason. It returns "1" on success
     * and otherwise throws KDBizException with the full reply.
     */
    @Override
    public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
        JSONObject params = new JSONObject();
        params.put("scanBillNo", rescanInfo.getBarCode());
        params.put("rejectReason", rescanInfo.getRescanMessage());
        JSONObject resultJSON = request("ImageReceiveService", "rescan", params);
        if (ERROR_CODE_SUCCESS.equals(resultJSON.getString("errcode"))) {
            return "1";
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("发票云未知错误：%1$s。", "NoticeImageSysHelper_FPY_3", "bos-image-formplugin", new Object[0]), resultJSON.toJSONString()));
        }
    }

    /**
     * Has the same contract as rescan, but sends the cancel message under cancelRejectReason.
     */
    @Override
    public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
        JSONObject params = new JSONObject();
        params.put("scanBillNo", cancelRescanInfo.getBarCode());
        params.put("cancelRejectReason", cancelRescanInfo.getCancelMessage());
        JSONObject resultJSON = request("ImageReceiveService", "cancelRescan", params);
        if (ERROR_CODE_SUCCESS.equals(resultJSON.getString("errcode"))) {
            return "1";
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("发票云未知错误：%1$s。", "NoticeImageSysHelper_FPY_3", "bos-image-formplugin", new Object[0]), resultJSON.toJSONString()));
        }
    }

    /**
     * Always asks for a read-only view, with remark, rescan and edit all false. App callers use
     * the H5 page method, send the language as well, and get the whole data object back as JSON
     * text. Other callers get only data.url.
     */
    @Override
    public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
        boolean isApp = viewPhotoInfo.getisApp();
        JSONObject params = new JSONObject();
        params.put("scanBillNo", viewPhotoInfo.getBarCode());
        params.put("isRemark", Boolean.FALSE);
        params.put("isRescan", Boolean.FALSE);
        params.put("isEdit", Boolean.FALSE);
        JSONObject resultJSON;
        if (isApp) {
            params.put("language", Lang.get().name());
            resultJSON = request("ImageReceiveService", "getH5ViewPageUrl", params);
        } else {
            resultJSON = request("ImageReceiveService", "viewPhoto", params);
        }
        if (ERROR_CODE_SUCCESS.equals(resultJSON.getString("errcode"))) {
            if (isApp) {
                return resultJSON.getJSONObject("data")
                        .toJSONString();
            } else {
                JSONObject data = resultJSON.getJSONObject("data");
                return data.getString("url");
            }
        } else {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("星瀚发票云未知错误：%1$s。", "NoticeImageSysHelper_IMC_3", "bos-image-formplugin", new Object[0]),
                            resultJSON.toJSONString()));

        }
    }

    /**
     * Sends the image number as scanBillNo together with the delete reason. It returns "1" or
     * throws KDBizException with the full reply.
     */
    @Override
    public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception {
        JSONObject params = new JSONObject();
        params.put("scanBillNo", destroyInfo.getImageNo());
        params.put("deleteReason", destroyInfo.getMessage());
        JSONObject resultJSON = request("ImageReceiveService", "destroyImage", params);
        if (ERROR_CODE_SUCCESS.equals(resultJSON.getString("errcode"))) {
            return "1";
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("发票云未知错误：%1$s。", "NoticeImageSysHelper_FPY_3", "bos-image-formplugin", new Object[0]), resultJSON.toJSONString()));
        }
    }


    /**
     * Queries by image number only, because billId is not sent. It returns null rather than an
     * empty list when errcode is not "0000", so callers must handle null.
     */
    @Override
    public List<ImageDetail> getImageDetails(Long billId, String imageNo) {
        JSONObject params = new JSONObject();
        params.put("billImageNo", imageNo);
        JSONObject resultJSON = request("YXZSService", "queryImage", params);
        if (ERROR_CODE_SUCCESS.equals(resultJSON.getString("errcode"))) {
            List<ImageDetail> resultList = new ArrayList<>();
            Set<String> originalUrlSet = new HashSet<>(10);
            // One set is shared across the four arrays, so a URL already taken from
            // electronicInvoice is skipped when it appears again in paperInvoice, attachment or
            // overSeaInvoice. The first occurrence wins.
            resultList.addAll(transResult(resultJSON.getJSONObject("data")
                    .getJSONArray("electronicInvoice"),originalUrlSet));
            resultList.addAll(transResult(resultJSON.getJSONObject("data")
                    .getJSONArray("paperInvoice"),originalUrlSet));
            resultList.addAll(transResult(resultJSON.getJSONObject("data")
                    .getJSONArray("attachment"),originalUrlSet));
            resultList.addAll(transResult(resultJSON.getJSONObject("data")
                    .getJSONArray("overSeaInvoice"),originalUrlSet));
            // Drops details flagged as coming from the attachment zone and tags the rest with
            // source "IMC". The URL was still added to the set, so a later duplicate of a dropped
            // entry was already skipped and does not reappear.
            resultList = resultList.stream()
                    .filter(imageDetail -> !imageDetail.isFromAttachZone())
                    .peek(imageDetail -> imageDetail.setSource("IMC"))
                    .collect(Collectors.toList());
            return resultList;
        }else{
            return null;
        }
    }

    /**
     * Returns the same ImageInfo on "0000". On any failure it returns null, because the
     * KDBizException thrown inside the try is caught at once and only logged.
     */
    @Override
    public ImageInfo auditImage(ImageInfo imageInfo) {
        try {
            JSONObject params = new JSONObject();
            params.put("scanBillNo", imageInfo.getImageNo());
            JSONObject resultJSON = request("ImageReceiveService", "auditImage", params);
            if (!ERROR_CODE_SUCCESS.equals(resultJSON.getString("errcode"))) {
                throw new KDBizException(resultJSON.toJSONString());
            }
            log.info("影像审核通过" + imageInfo.getImageNo());
            return imageInfo;
        } catch (Exception e) {
            log.error("影像审核报错：" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Makes one immediate push and then up to three delayed retries, returning imageInfo as soon
     * as one returns "1". Otherwise it stores the failure text in billData, records an ARCHIVE
     * error and returns null.
     */
    @Override
    public ImageInfo enableArchive(ImageInfo imageInfo) {
        try {
            // 首次推送异常，会进行重试
            String respResult = pushImageEnableArchive(imageInfo);
            if (StringUtil.equals("1", respResult)) {
                return imageInfo;
            }
            // 首次推送失败，进行重试
            String tryAgainPushResult = tryAgainPushEnableArchive(imageInfo);
            if (StringUtil.equals("1", tryAgainPushResult)) {
                return imageInfo;
            } else {
                log.error("影像是否可以归档推送失败：" + tryAgainPushResult);
                // The stored text is the last reply JSON, or "-2" when the last call threw.
                imageInfo.setBillData(tryAgainPushResult);
                SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.ARCHIVE);
            }
        } catch (Exception e) {
            log.error("影像是否可以归档接口调用失败：" + e.getMessage(), e);
            imageInfo.setBillData(e.getMessage());
            SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.ARCHIVE);
        }
        return null;
    }

    // 多次尝试机制，跟异常不一样
    private String tryAgainPushEnableArchive(ImageInfo imageInfo) throws InterruptedException {
        // Returns "1" at the first successful retry and otherwise returns the last response. An
        // InterruptedException from sleep propagates to enableArchive, whose catch records it as
        // an ARCHIVE error.
        AtomicInteger retryCounter = new AtomicInteger(0);
        // This initial value is returned only if the loop never runs, which happens when
        // DEFAULT_MAX_RETRY is zero or less.
        String respResult = "-2";
        while (retryCounter.intValue() < DEFAULT_MAX_RETRY) {
            int i = retryCounter.incrementAndGet();
            // Uses a linear backoff, where i=1 sleeps 1000 ms, i=2 sleeps 2000 ms and i=3 sleeps
            // 3000 ms, before the push is repeated.
            Thread.sleep((long) DEFAULT_BASE_DELAY * i);
            log.info("发票云单据是否可以归档推送失败，开始第" + i + "次重试");
            respResult = pushImageEnableArchive(imageInfo);
            if (StringUtil.equals("1", respResult)) {
                return "1";
            }
        }
        return respResult;
    }

    /**
     * Encodes the outcome as a string: "1" on success, the reply JSON text on a business failure,
     * and "-2" when the call throws. Callers only compare the result with "1".
     */
    private String pushImageEnableArchive(ImageInfo imageInfo) {
        try {
            JSONObject params = new JSONObject();
            params.put("fscanBillNo", imageInfo.getImageNo());
            JSONObject resultJSON = request("ImageReceiveService", "erpBillEnablePost", params);
            log.info("enableArchive responseJSON:" + resultJSON.toJSONString());
            if (ERROR_CODE_SUCCESS.equals(resultJSON.getString("errcode"))) {
                return "1";
            }
            return resultJSON.toJSONString();
        } catch (Exception e) {
            log.error("发票云单据是否可以归档接口调用失败：" + e.getMessage(), e);
            return "-2";
        }
    }


    /**
     * Builds the request from records loaded from the database. Errors while building or sending,
     * and a reply whose errcode is not "0000", are recorded as a PUSH error.
     */
    @Override
    public void pushImageInfo(ImageInfo imageInfo) {
        try {
            JSONObject requestParams = buildPushImageInfoRequestParams(imageInfo);
            pushImageInfoToFPY(requestParams);
        } catch (Exception e) {
            log.error("发票云单据信息推送接口调用失败" + e.getMessage(), e);
            SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.PUSH);
        }
    }

    private void pushImageInfoToFPY(JSONObject requestParams) throws Exception {
        try {
            JSONObject resultJSON = request("ImageReceiveService", "pushImageInfo", requestParams);
            log.info("pushImageInfo responseJSON:" + resultJSON.toJSONString());
            if (!ERROR_CODE_SUCCESS.equals(resultJSON.getString("errcode"))) {
                throw new KDBizException(resultJSON.toJSONString());
            }
        } catch (Exception e) {
            log.error("发票云单据信息接口调用失败：" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Loads the org by id, the creator user, and the form metadata name for the bill type number.
     * The org name, bill type name and the user's name and phone fall back to an empty string when
     * no record is found.
     */
    private JSONObject buildPushImageInfoRequestParams(ImageInfo imageInfo) {
        DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingle(imageInfo.getOrgId(),
                "bos_org", "number,name");
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(imageInfo.getCreator(), "bos_user",
                "username,name,phone");
        QFilter filter = new QFilter("number", "=", imageInfo.getBilltype());
        DynamicObject billTypeObj = QueryServiceHelper.queryOne("bos_formmeta", "name", new QFilter[]{filter});
        String orgName = Optional.ofNullable(orgDynObj)
                .map(obj -> obj.getString("name"))
                .orElseGet(StringUtils::getEmpty);
        String erpUserName = Optional.ofNullable(userObj)
                .map(obj -> obj.getString("username"))
                .orElseGet(StringUtils::getEmpty);
        String billTypeDesc = Optional.ofNullable(billTypeObj)
                .map(obj -> obj.getString("name"))
                .orElseGet(StringUtils::getEmpty);
        JSONObject param = new JSONObject();
        param.put("fscanBillNo", imageInfo.getImageNo());
        param.put("fbillId", imageInfo.getBillId());
        param.put("fapplyUserName", userObj == null ? StringUtils.getEmpty() : userObj.getString("name"));
        param.put("fapplyUserPhone", userObj == null ? StringUtils.getEmpty() : userObj.getString("phone"));
        param.put("fapplyErpUserName", imageInfo.getCreator());
        param.put("fapplyOrganizationCode", imageInfo.getOrgId());
        param.put("fapplyOrganizationName", orgName);
        param.put("fbillTypeCode", imageInfo.getBilltype());
        param.put("fbillTypeDes", billTypeDesc);
        return param;
    }

    /**
     * Sends one request per map value and ignores the keys. A failure on one entry puts its
     * message in billData, records a PUSH error, and lets the loop go on with the next entry.
     */
    @Override
    public void pushImageInfoBatch(Map<String, ImageInfo> billImageInfoMap) {
        for (ImageInfo imageInfo : billImageInfoMap.values()) {
            try {
                JSONObject requestParams = createPushImageInfoRequestParams(imageInfo);
                pushImageInfoBatchToFPY(requestParams);
            } catch (Exception e) {
                log.error("发票云单据信息推送接口调用失败" + e.getMessage(), e);
                imageInfo.setBillData(e.getMessage());
                SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.PUSH);
            }
        }
    }

    /**
     * As in pushImageInfoToFPY, a non-success errcode throws here, so the batch loop records the
     * failure. Here the reply's description appears only in the log, not in the exception message.
     */
    private void pushImageInfoBatchToFPY(JSONObject requestParams) throws Exception {
        JSONObject resultJSON = request("ImageReceiveService", "pushImageInfo", requestParams);
        if (ERROR_CODE_SUCCESS.equals(resultJSON.getString("errcode"))) {
            log.info("影像推送请求成功imageNo：" + requestParams.getString("fscanBillNo"));
        } else {
            String desc = resultJSON.getString("description");
            log.error("影像推送请求失败imageNo：" + requestParams.getString("fscanBillNo") + ", desc：" + desc);
            throw new KDBizException(ResManager.loadKDString("影像推送请求，请求失败", "NoticeImageSysHelper_FPY_0", "bos-image-formplugin",
                    new Object[0]));
        }
    }

    /**
     * Takes the names and the phone straight from ImageInfo, with no database lookups, unlike
     * buildPushImageInfoRequestParams.
     */
    private JSONObject createPushImageInfoRequestParams(ImageInfo imageInfo) {
        JSONObject param = new JSONObject();
        param.put("fscanBillNo", imageInfo.getImageNo());
        param.put("fbillId", imageInfo.getBillId());
        param.put("fapplyUserName", imageInfo.getCreatorName());
        param.put("fapplyUserPhone", imageInfo.getCreatorPhone());
        param.put("fapplyErpUserName", imageInfo.getCreator());
        param.put("fapplyOrganizationCode", imageInfo.getOrgId());
        param.put("fapplyOrganizationName", imageInfo.getOrgName());
        param.put("fbillTypeCode", imageInfo.getBilltype());
        param.put("fbillTypeDes", imageInfo.getBilltypeName());
        return param;
    }

    /**
     * Passes the parameter map as the single argument of the dispatched call. It then serializes
     * whatever object comes back and parses it again as a JSONObject, so callers can read errcode
     * and data the same way.
     */
    private JSONObject request(String serviceName, String method, Map<String, Object> param) {
        log.info("serviceName = {}, methodName = {}, param = {}", serviceName, method, param);
        Object o = DispatchServiceHelper.invokeBizService("imc", "bds", serviceName, method, new Object[]{param});
        String json = SerializationUtils.toJsonString(o);
        log.info("request result = {}", json);
        return JSONObject.parseObject(json);
    }

    /**
     * Returns an empty list for a null or empty array. An entry with no downloadUrl is skipped,
     * and any exception inside one entry is logged so that the loop moves on.
     */
    private static List<ImageDetail> transResult(JSONArray attachArray, Set<String> originalUrlSet) {
        if (attachArray == null || attachArray.isEmpty()) {
            return Collections.emptyList();
        }
        List<ImageDetail> imageDetailList = new ArrayList<>(attachArray.size());
        for (int i = 0; i < attachArray.size(); i++) {
            try {
                JSONObject invoice = attachArray.getJSONObject(i);
                String downloadUrl = invoice.getString("downloadUrl");
                if(StringUtils.isEmpty(downloadUrl)){
                    continue;
                }
                String[] splitArray = downloadUrl.split("/");
                // A URL with no slash, or whose last segment has no dot, is resolved through the
                // attachment file service. For example, "a/b/c" ends in "c", which has no dot, so
                // it is replaced by its real path.
                if (splitArray.length <= 1 || !splitArray[splitArray.length - 1].contains(".")) {
                    downloadUrl = FileServiceFactory.getAttachmentFileService().getRealPath(downloadUrl);
                }
                log.info("文件下载地址：" + downloadUrl);
                if (!originalUrlSet.contains(downloadUrl)) {
                    // The file name and file id come from the segments of the unresolved URL. For
                    // "files/123/inv.pdf", fileId is "123" and fileName is "inv.pdf". A URL with
                    // no slash is its own file id.
                    String fileName = splitArray[splitArray.length - 1];
                    String fileId = splitArray[splitArray.length > 1 ? splitArray.length - 2 : 0];
                    ImageDetail imageDetail = new ImageDetail();
                    String attachResource = invoice.getString("resource");
                    log.info("电票{}来源：{}", fileName, attachResource);
                    // Resource "collect" marks the image as coming from the image system.
                    // "resource_attach_panel" or "service_sync" mark the attachment zone, which
                    // getImageDetails filters out.
                    imageDetail.setFromImageSys("collect".equals(attachResource));
                    imageDetail.setFromAttachZone(
                            "resource_attach_panel".equals(attachResource) ||
                            "service_sync".equals(attachResource)
                    );
                    imageDetail.setFileId(fileId);
                    imageDetail.setDownloadUrl(downloadUrl);
                    // Every entry built here reports an OCR result, whatever the reply says.
                    imageDetail.setHasOcrResult(true);
                    imageDetail.setFileName(fileName);
                    imageDetailList.add(imageDetail);
                    // The set is keyed by the resolved URL and is updated only after the detail
                    // has been added.
                    originalUrlSet.add(downloadUrl);
                }
            } catch (Exception ex) {
                // Only the message is logged, not the stack trace, and the entry is left out of
                // the result.
                log.error("解析结果异常：" + ex.getMessage());
            }
        }
        return imageDetailList;
    }

    /**
     * Always returns "1" without calling the remote service.
     */
    @Override
    public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) throws Exception {
        return "1";
    }

    /**
     * Returns null without a remote call, as do the other no-argument view, upload, sync, delete
     * and submit overrides below.
     */
    @Override
    public String viewPhotoOnPhone() throws Exception {
        return null;
    }

    @Override
    public String viewPhotos() throws Exception {
        return null;
    }

    @Override
    public String viewPhotosOnPhone() throws Exception {
        return null;
    }

    @Override
    public String imageUpload() throws Exception {
        return null;
    }

    @Override
    public String synVoucherInfo() throws Exception {
        return null;
    }

    @Override
    public String deleteImage() throws Exception {
        return null;
    }

    @Override
    public String submit2ImageSys() throws Exception {
        return null;
    }

}
