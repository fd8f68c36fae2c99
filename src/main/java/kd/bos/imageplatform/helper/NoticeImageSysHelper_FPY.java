/*
 * Connects the image platform's notice operations to the invoice-cloud image service over HTTPS
 * POST: the scan home page, reject and cancel-reject, viewing, deleting, reading file details,
 * pushing bill data, review and archive enabling. Every remote call first goes through
 * buildRequestUrl, which finds the enabled image system and appends its access token to the route.
 * It also puts the base URL and the token into the parameter map, so the map is serialized into
 * the request body before the token is removed for logging. A response counts as successful only
 * when its errcode equals "0000". User-facing calls throw KDBizException on any other code, while
 * push, review and archive calls catch failures and log them or pass them to SSCImageUtils error
 * recording.
 */
package kd.bos.imageplatform.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.imageplatform.common.ImageSysEnum;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Each public override builds a fresh parameter map per call, and the only fields are constants,
 * so no request state is kept between calls.
 */
public class NoticeImageSysHelper_FPY extends NoticeImageSysHelper {
    private static final Log log = LogFactory.getLog(NoticeImageSysHelper_FPY.class);

    /**
     * Every route ends with "access_token=" because buildRequestUrl appends the raw token right
     * after it; any further query parameter, such as fileId for downloads, must be added with "&".
     */
    private static final String HOME_URL = "/imgsys/bill/outside/getHomeUrl?access_token=";
    private static final String IMAGE_URL = "/imgsys/bill/outside/getScanUrl?access_token=";
    private static final String APP_IMAGE_URL = "/imgsys/bill/h5/getH5ViewPageUrl?access_token=";
    private static final String REJECT_URL = "/imgsys/bill/outside/reject?access_token=";
    private static final String REPEAL_URL = "/imgsys/bill/outside/reject/cancel?access_token=";
    private static final String DELETE_URL = "/imgsys/bill/outside/delete?access_token=";
    private static final String REVIEW_URL = "/imgsys/bill/outside/review?access_token=";
    private static final String PUSH_URL = "/imgsys/bill/signPost/erpBillPush?access_token=";
    private static final String ENABLE_ARCHIVE_URL = "/imgsys/bill/signPost/erpBillEnablePost?access_token=";
    private static final String GET_IMAGE_DETAIL = "/imgsys/bill/outside/scanbill/getInfo?access_token=";
    private static final String IMAGE_FILE_DOWNLOAD = "/imgsys/bill/outside/scanbill/getFile?access_token=";

    /**
     * Code the service returns in the response's errcode field for success; every caller treats
     * any other value, including a missing field, as failure.
     */
    private static final String ERROR_CODE_SUCCESS = "0000";

    // 重试配置：最大重试3次，基础延迟1秒（每次重试延迟递增：1s, 2s, 3s）
    private static final int DEFAULT_MAX_RETRY = 3;
    private static final int DEFAULT_BASE_DELAY = 1000;

    public final String symbol = "FPY";
    /**
     * Prefix of a per-user session cache key; getImageDetails removes the current user's entry
     * before it asks for the token it puts into download links.
     */
    private static final String FPY_TOKEN_KEY = "imageFPYToken_";

    /**
     * Returns the scan home page URL from data.url and sends the current UI language name; unlike
     * the other calls, it throws a plain Exception carrying the whole response on failure.
     */
    @Override
    public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception {
        JSONObject params = new JSONObject();
        // buildRequestUrl must run first because it adds imageUrl and fpy_access_token to params,
        // and those keys are then sent in the body together with the ones put below.
        String requestUrl = buildRequestUrl(HOME_URL, params);
        params.put("language", Lang.get().name());
        // Serialize before removing the token, so the body keeps the token while the logged map
        // does not; swapping these two lines would send the request without it.
        String requestParam = params.toJSONString();
        params.remove("fpy_access_token");
        log.info("获取采集首页，参数：" + params);
        String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-getHome",
                requestUrl, requestParam);
        log.info("获取采集首页，响应结果：" + responseData);

        //解析数据，提取URL
        JSONObject jsonObject = JSONObject.parseObject(responseData);
        String errcode = jsonObject.getString("errcode");
        // Only errcode "0000" yields a URL; any other code ends in the exception below, which
        // carries the full response text.
        if (ERROR_CODE_SUCCESS.equals(errcode)) {
            JSONObject data = jsonObject.getJSONObject("data");
            return data.getString("url");
        } else {
            throw new Exception(
                    String.format(ResManager.loadKDString(
                            "获取采集首页失败，发票云未知错误：%1$s。",
                            "NoticeImageSysHelper_FPY_2", "bos-image-formplugin", new Object[0]),
                            jsonObject.toJSONString()));
        }
    }

    /**
     * Rejects the scan bill identified by the bar code and sends the rescan message as the reason;
     * returns "1" on success and throws KDBizException with the response on any other errcode.
     */
    @Override
    public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
        JSONObject params = new JSONObject();
        String requestUrl = buildRequestUrl(REJECT_URL, params);
        params.put("scanBillNo", rescanInfo.getBarCode());
        params.put("rejectReason", rescanInfo.getRescanMessage());
        String requestParam = params.toJSONString();
        params.remove("fpy_access_token");
        log.info("影像退扫，参数：" + params);
        String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image_fpy_reject", requestUrl, requestParam);
        log.info("影像退扫，响应结果：" + responseData);

        //解析数据
        JSONObject jsonObject = JSONObject.parseObject(responseData);
        String errcode = jsonObject.getString("errcode");
        if (ERROR_CODE_SUCCESS.equals(errcode)) {
            return "1";
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "发票云未知错误：%1$s。", "NoticeImageSysHelper_FPY_3",
                    "bos-image-formplugin", new Object[0]), jsonObject.toJSONString()));
        }
    }

    /**
     * Withdraws an earlier reject for the bar code, with the cancel message as the reason; it
     * returns "1" or throws, just as rescan does.
     */
    @Override
    public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
        JSONObject params = new JSONObject();
        String requestUrl = buildRequestUrl(REPEAL_URL, params);
        params.put("scanBillNo", cancelRescanInfo.getBarCode());
        params.put("cancelRejectReason", cancelRescanInfo.getCancelMessage());
        String requestParam = params.toJSONString();
        params.remove("fpy_access_token");
        log.info("取消退扫，参数：" + params);
        String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-rejectcancel", requestUrl, requestParam);
        log.info("取消退扫，响应结果：" + responseData);

        //解析数据
        JSONObject jsonObject = JSONObject.parseObject(responseData);
        String errcode = jsonObject.getString("errcode");
        if (ERROR_CODE_SUCCESS.equals(errcode)) {
            return "1";
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "发票云未知错误：%1$s。", "NoticeImageSysHelper_FPY_3",
                    "bos-image-formplugin", new Object[0]), jsonObject.toJSONString()));
        }
    }

    /**
     * Returns a viewer URL for one bar code, with isRemark, isRescan and isEdit all sent as false;
     * mobile requests use the H5 route and also send isApp and the language name.
     */
    @Override
    public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {

        boolean isApp = viewPhotoInfo.getisApp();
        String url = isApp ? APP_IMAGE_URL : IMAGE_URL;
        JSONObject params = new JSONObject();
        String requestUrl = buildRequestUrl(url, params);
        params.put("scanBillNo", viewPhotoInfo.getBarCode());
        params.put("isRemark", Boolean.FALSE);
        params.put("isRescan", Boolean.FALSE);
        params.put("isEdit", Boolean.FALSE);
        if (isApp) {
            params.put("isApp", Boolean.TRUE);
            params.put("language", Lang.get().name());
        }
        String requestParam = params.toJSONString();
        params.remove("fpy_access_token");
        log.info("查看影像，参数：" + params);

        // 调用接口获取URL
        String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-scanurl", requestUrl, requestParam);
        log.info("查看影像，响应结果：" + responseData);

        //解析数据，提取URL
        JSONObject jsonObject = JSONObject.parseObject(responseData);
        String errcode = jsonObject.getString("errcode");
        if (ERROR_CODE_SUCCESS.equals(errcode)) {
            JSONObject data = jsonObject.getJSONObject("data");
            String  viewUrl =data.getString("url");

            // For mobile only: when the publicimageurl parameter is set, each place in the
            // returned URL that matches the image system's base URL (with any "/api" text taken
            // out of it) is replaced by that value.
            if(isApp){
                String publicimageurl = (String) SSCImageUtils.getImageSysParams("publicimageurl");
                if(StringUtils.isNotEmpty(publicimageurl)){
                    viewUrl = viewUrl.replace(params.getString("imageUrl").replace("/api",""),publicimageurl);
                }
                log.info("移动端查看影像url:" + viewUrl);
            }

            return viewUrl;
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "发票云未知错误：%1$s。", "NoticeImageSysHelper_FPY_3",
                    "bos-image-formplugin", new Object[0]), jsonObject.toString()));
        }
    }

    /**
     * Deletes the image identified by the image number and sends the given reason; returns "1" on
     * success and otherwise throws KDBizException with the response.
     */
    @Override
    public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception {
        JSONObject params = new JSONObject();
        String requestUrl = buildRequestUrl(DELETE_URL, params);

        params.put("scanBillNo", destroyInfo.getImageNo());
        params.put("deleteReason", destroyInfo.getMessage());
        String requestParam = params.toJSONString();
        params.remove("fpy_access_token");
        log.info("删除影像，参数：" + params);
        String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-deleteimage", requestUrl, requestParam);
        log.info("删除影像，响应结果：" + responseData);

        //解析数据
        JSONObject jsonObject = JSONObject.parseObject(responseData);
        String errcode = jsonObject.getString("errcode");
        if (ERROR_CODE_SUCCESS.equals(errcode)) {
            return "1";
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "发票云未知错误：%1$s。", "NoticeImageSysHelper_FPY_3",
                    "bos-image-formplugin", new Object[0]), jsonObject.toJSONString()));
        }
    }

    /**
     * Fetches the scan bill's file list by image number and maps each kept file to an ImageDetail
     * with a download URL; billId is not part of the request.
     */
    @Override
    public List<ImageDetail> getImageDetails(Long billId, String imageNo) throws Exception {
        JSONObject params = new JSONObject();
        String requestUrl = buildRequestUrl(GET_IMAGE_DETAIL, params);

        params.put("imageNo", imageNo);
        String requestParam = params.toJSONString();
        params.remove("fpy_access_token");
        log.info("获取影像详情，参数：" + params);

        // 调用接口获取影像详情
        String responseData = SSCImageUtils.sendFpyPostHttpsRequest("image-fpy-getimagedetail", requestUrl, requestParam);
        log.info("获取影像详情，响应结果：" + responseData);

        //解析数据
        JSONObject respData = JSONObject.parseObject(responseData);
        String errCode = respData.getString("errcode");
        if (ERROR_CODE_SUCCESS.equals(errCode)) {
            List<ImageDetail> imageDetailList = new ArrayList<>(10);
            JSONObject data = respData.getJSONObject("data");

            // 影像的文件信息
            JSONArray imageFileArray = data.getJSONArray("scanOutsideFileVoList");
            // A missing or empty scanOutsideFileVoList gives an empty list, not an error.
            if (imageFileArray != null && !imageFileArray.isEmpty()) {
                for (int i = 0; i < imageFileArray.size(); i++) {
                    JSONObject fileInfo = imageFileArray.getJSONObject(i);
                    int scanType = fileInfo.getIntValue("fscanType");
                    // Entries whose fscanType is 0 are skipped, and so are entries that lack the
                    // field, because getIntValue reads a missing value as 0.
                    if (0 != scanType) {

                        ImageDetail imageDetail = new ImageDetail();
                        imageDetail.setFileId(fileInfo.getString("fileId"));
                        imageDetail.setFileName(fileInfo.getString("fileName"));
                        imageDetail.setHasOcrResult(false);
                        imageDetail.setSource(ImageSysEnum.FPY.getValue());
                        imageDetail.setFromAttachZone(false);
                        int uploadMode = fileInfo.getIntValue("uploadMode");
                        // Only uploadMode 13 marks a file as not coming from the image system; a
                        // missing uploadMode reads as 0 and so counts as coming from it.
                        imageDetail.setFromImageSys(13 != uploadMode);
                        imageDetailList.add(imageDetail);
                    }
                }
            }

            // The current user's cached token entry is removed first; a token is then requested
            // once and shared by every link in the list.
            BosImageDistributeSessionCache.remove(FPY_TOKEN_KEY + RequestContext.get().getCurrUserId());
            ImageSysInfo imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
            String accessToken = SSCImageUtils.getFpyAccessToken(imageSysInfo);
            imageDetailList.forEach(imageDetail -> {
                String fileId = imageDetail.getFileId();
                // Example: with base URL B, token T and file id 42, the link is B +
                // "/imgsys/bill/outside/scanbill/getFile?access_token=" + T + "&fileId=42".
                String downLoadUrl = imageSysInfo.getImageUrl() + IMAGE_FILE_DOWNLOAD + accessToken + "&fileId=" + fileId;
                imageDetail.setDownloadUrl(downLoadUrl);
            });
            return imageDetailList;
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "发票云未知错误：%1$s。", "NoticeImageSysHelper_FPY_3",
                    "bos-image-formplugin", new Object[0]), respData.toJSONString()));
        }
    }


    /**
     * Pushes one bill's data and never throws; any result other than "1" is stored in billData and
     * recorded as a PUSH error.
     */
    @Override
    public void pushImageInfo(ImageInfo imageInfo) {
        boolean pushResult = false;
        String errorMsg = null;
        try {
            JSONObject requestParams = buildPushImageInfoRequestParams(imageInfo);
            String requestUrl = buildRequestUrl(PUSH_URL, requestParams);
            // errorMsg holds "1" on success, the response JSON when the push is refused, or "-2"
            // when the call itself failed; an exception thrown while the request is built is
            // caught below, and its message is recorded instead.
            errorMsg = pushImageInfoToFPY(requestUrl, requestParams);

            if ("1".equals(errorMsg)) {
                pushResult = true;
            }
        } catch (Exception e) {
            log.error("发票云单据信息推送异常：" + e.getMessage(), e);
            errorMsg = e.getMessage();
        }

        if (!pushResult) {
            imageInfo.setBillData(errorMsg);
            SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.PUSH);
        }
    }

    /**
     * Pushes each bill on its own, so one failure does not stop the rest, then records all
     * outcomes in one batch call.
     */
    @Override
    public void pushImageInfoBatch(Map<String, ImageInfo> billImageInfoMap) {
        Map<ImageInfo, Boolean> resultMap = new HashMap<>(16);
        for (ImageInfo imageInfo : billImageInfoMap.values()) {
            boolean pushResult = false;
            try {
                JSONObject jsonObject = buildPushImageInfoRequestParams(imageInfo);
                String requestUrl = buildRequestUrl(PUSH_URL, jsonObject);
                String responseData = pushImageInfoToFPY(requestUrl, jsonObject);
                if("1".equals(responseData)){
                    pushResult = true;
                }
            } catch (Exception e) {
                // Only an exception writes billData here; a refused response just marks the bill
                // false and leaves its billData as it was.
                log.info(imageInfo.getImageNo() +"在批量推送单据信息给发票云过程中异常："+e.getMessage());
                imageInfo.setBillData(e.getMessage());
            }
            // The keys are the ImageInfo objects themselves, so the map relies on ImageInfo's
            // equality and hash code.
            resultMap.put(imageInfo, pushResult);
        }

        // Recording runs in a new transaction opened by TX.requiresNew, separate from any
        // transaction the caller holds; the handle is closed when the block ends.
        try (TXHandle h = TX.requiresNew("pushImageInfoToFpyBatch")) {
            SSCImageUtils.recordErrorInfoBatch(resultMap, ImageOperaionEnum.PUSH);
        }
    }

    /**
     * 推送单据信息给发票云
     */
    private String pushImageInfoToFPY(String requestUrl, JSONObject requestParams)  {
        try {
            // The body is serialized while the token and phone are still in the map; the two
            // removals keep both out of the log and also leave the caller's map without them after
            // the call.
            String requestParam = requestParams.toJSONString();
            requestParams.remove("fpy_access_token");
            requestParams.remove("fapplyUserPhone");
            log.info("pushImageInfo，requestParam ：" + requestParams);

            String responseData = SSCImageUtils.sendFpyPostHttpsRequest(
                    "image-fpy-erpbillpush", requestUrl, requestParam);
            log.info("pushImageInfo响应结果：" + responseData);

            // 解析响应
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);
            String errcode = responseJsonObject.getString("errcode");

            if (ERROR_CODE_SUCCESS.equals(errcode)) {
                return "1";
            } else {
                return responseJsonObject.toJSONString();
            }
        } catch (Exception e) {
            log.error("发票云单据信息接口调用失败：" + e.getMessage(), e);
            // "-2" marks a failed call or unreadable response, distinct from "1" and from a
            // returned refusal JSON.
            return "-2";
        }
    }

    /**
     * 构建推送单据信息的请求参数
     */
    private JSONObject buildPushImageInfoRequestParams(ImageInfo imageInfo) {
        JSONObject param = new JSONObject();
        param.put("fscanBillNo", imageInfo.getImageNo());
        param.put("fbillId", imageInfo.getBillId());
        param.put("fapplyOrganizationCode", imageInfo.getOrgId());
        param.put("fbillTypeCode", imageInfo.getBilltype());
        param.put("fapplyErpUserName", imageInfo.getCreator());
        param.put("fapplyOrganizationName", imageInfo.getOrgName());
        param.put("fapplyUserName", imageInfo.getCreatorName());
        param.put("fapplyUserPhone", imageInfo.getCreatorPhone());
        param.put("fbillTypeDes", imageInfo.getBilltypeName());
        // ferpDataId carries the current account id from the request context, not a value taken
        // from imageInfo.
        param.put("ferpDataId", RequestContext.get().getAccountId());
        param.put("fsource", 4);
        int uploadFlag = imageInfo.getUploadFlag();
        // A flag of -1 is sent as 0 and any other flag as given: -1 becomes fuploadFlag 0, while 1
        // stays 1.
        param.put("fuploadFlag", uploadFlag == -1 ? 0 : uploadFlag);

        int electricAutoCommit = imageInfo.getElectricAutoCommit();
        // When the value is -1, the fadditionalElectricDocs key is left out of the request
        // entirely.
        if (electricAutoCommit != -1) {
            param.put("fadditionalElectricDocs", electricAutoCommit);
        }

        // A missing display field is looked up by id or number and overwrites the value put above;
        // if the lookup finds no record, an empty string is sent.
        if (StringUtils.isEmpty(imageInfo.getOrgName())) {
            String orgName = "";
            // 处理组织名称
            DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingle(imageInfo.getOrgId(), "bos_org", "number,name");
            if (orgDynObj != null) {
                orgName = StringUtils.isEmpty(orgDynObj.getString("name")) ? "" : orgDynObj.getString("name");
            }
            param.put("fapplyOrganizationName", orgName);
        }

        // The phone is looked up only when the creator name is missing; when the name is present,
        // the phone already taken from imageInfo is kept.
        if (StringUtils.isEmpty(imageInfo.getCreatorName())) {
            // 处理用户信息（名称和手机号）
            String userName = "";
            String userPhone = "";
            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(imageInfo.getCreator(), "bos_user", "username,name,phone");
            if (userObj != null) {
                userName = userObj.getString("name");
                userPhone = userObj.getString("phone");
            }
            param.put("fapplyUserName", userName);
            param.put("fapplyUserPhone", userPhone);
        }

        if (StringUtils.isEmpty(imageInfo.getBilltypeName())) {
            // 处理单据类型名称
            String billTypeName = "";
            QFilter filter = new QFilter("number", "=", imageInfo.getBilltype());
            // The bill type name comes from the form metadata whose number equals the bill type
            // code; with no matching record, the name stays empty.
            DynamicObject billTypeObj = QueryServiceHelper.queryOne("bos_formmeta", "name", new QFilter[]{filter});
            if (billTypeObj != null) {
                billTypeName = StringUtils.isEmpty(billTypeObj.getString("name")) ? "" : billTypeObj.getString("name");
            }
            param.put("fbillTypeDes", billTypeName);
        }
        return param;
    }


    /**
     * Asks the service to review the scan bill; returns the same imageInfo on success and null on
     * any failure, which is only logged, never rethrown or recorded.
     */
    @Override
    public ImageInfo auditImage(ImageInfo imageInfo) {
        try {
            JSONObject params = new JSONObject();
            String requestUrl = buildRequestUrl(REVIEW_URL, params);

            params.put("scanBillNo", imageInfo.getImageNo());
            String requestParam = params.toJSONString();
            params.remove("fpy_access_token");
            log.info("auditImage，参数：" + params);
            String responseData = SSCImageUtils.sendFpyPostHttpsRequest(
                    "image-fpy-review", requestUrl, requestParam);
            log.info("auditImage，响应结果：" + responseData);

            JSONObject jsonObject = JSONObject.parseObject(responseData);
            String errcode = jsonObject.getString("errcode");
            // The exception thrown here is caught just below and only reaches the log.
            if (!ERROR_CODE_SUCCESS.equals(errcode)) {
                throw new KDBizException(jsonObject.toJSONString());
            }
            log.info("影像审核通过" + imageInfo.getImageNo());
            return imageInfo;
        } catch (Exception e) {
            log.error("影像审核报错：" + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Answers "1" without contacting the service.
     */
    @Override
    public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) {
        return "1";
    }

    /**
     * This and the following inherited operations return null without any remote call.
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

    /**
     * Tells the service the bill may be archived: one attempt, then up to three retries; returns
     * imageInfo on success, otherwise records an ARCHIVE error with the last result and returns
     * null.
     */
    @Override
    public ImageInfo enableArchive(ImageInfo imageInfo) {
        try {
            JSONObject params = new JSONObject();
            String requestUrl = buildRequestUrl(ENABLE_ARCHIVE_URL, params);
            //第一次推送失败后重试，依然失败则记录错误信息
            String respResult = pushImageEnableArchive(imageInfo, requestUrl, params);
            if(StringUtil.equals("1", respResult)){
                return imageInfo;
            }
            // In the worst case the calling thread sleeps 1 + 2 + 3 = 6 seconds, on top of four
            // remote calls.
            String tryAgainPushResult = tryAgainPushEnableArchive(imageInfo, requestUrl, params);
            if(StringUtil.equals("1", tryAgainPushResult)){
                return imageInfo;
            }
            log.error("影像是否可以归档推送失败："+ tryAgainPushResult);
            // billData gets the last attempt's result, either the refused response JSON or "-2".
            imageInfo.setBillData(tryAgainPushResult);
            SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.ARCHIVE);
        } catch (Exception e) {
            // Also reached when a retry sleep is interrupted, because InterruptedException
            // propagates out of tryAgainPushEnableArchive.
            log.error("影像是否可以归档接口调用失败："+ e.getMessage(), e);
            imageInfo.setBillData(e.getMessage());
            SSCImageUtils.recordErrorInfo(imageInfo, ImageOperaionEnum.ARCHIVE);
        }
        return null;
    }

    /**
     * Retries pushImageEnableArchive up to DEFAULT_MAX_RETRY times and sleeps DEFAULT_BASE_DELAY
     * times the attempt number before each try; returns "1" at the first success, otherwise the
     * last attempt's result.
     */
    private String tryAgainPushEnableArchive(ImageInfo imageInfo, String requestUrl, JSONObject params) throws InterruptedException {
        AtomicInteger retryCounter = new AtomicInteger(0);
        String respResult = "-2";
        while (retryCounter.get() < DEFAULT_MAX_RETRY) {
            int i = retryCounter.incrementAndGet();
            // Attempt i waits 1000 * i ms, so the waits are 1000, 2000 and then 3000 ms.
            Thread.sleep((long) DEFAULT_BASE_DELAY * i);
            log.info("发票云单据是否可以归档推送失败，开始第" + i + "次重试");
            respResult = pushImageEnableArchive(imageInfo, requestUrl, params);
            if(StringUtil.equals("1", respResult)){
                return "1";
            }
        }
        return respResult;
    }
    /**
     * Sends fscanBillNo along with the base URL and token already put by buildRequestUrl; returns
     * "1", the refused response JSON, or "-2" when an exception occurs.
     */
    private String pushImageEnableArchive(ImageInfo imageInfo, String requestUrl, JSONObject params) {
        try {
            // Each attempt puts the same key again, so the shared params stays the same across
            // retries.
            params.put("fscanBillNo", imageInfo.getImageNo());
            // 日志中不输出访问令牌
            JSONObject logParams = (JSONObject) params.clone();
            logParams.remove("fpy_access_token");
            log.info("imageEnableArchive，参数："+logParams );
            String responseData = SSCImageUtils.sendFpyPostHttpsRequest(
                    "image-fpy-imagepost", requestUrl, params.toJSONString());
            log.info("imageEnableArchive，响应结果：" + responseData);
            JSONObject jsonObject = JSONObject.parseObject(responseData);
            String errcode = jsonObject.getString("errcode");
            if (ERROR_CODE_SUCCESS.equals(errcode)) {
                return "1";
            } else {
                return jsonObject.toJSONString();
            }
        } catch (Exception e) {
            log.error("发票云单据是否可以归档接口调用失败："+ e.getMessage(), e);
        }
        return "-2";
    }

    /**
     * Throws KDBizException when no image system is enabled; otherwise returns base URL + route +
     * token and, as a side effect the callers rely on, puts imageUrl and fpy_access_token into the
     * given map.
     */
    private String buildRequestUrl(String route, Map<String, Object> map) throws Exception {
        ImageSysInfo imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
        if (imageSysInfo == null) {
            throw new KDBizException(
                    ResManager.loadKDString("没有启用的影像系统。",
                            "SSCImageUtils_1", "bos-image-formplugin", new Object[0]));
        }
        // 获取影像系统的请求地址
        String url = imageSysInfo.getImageUrl();
        String token = SSCImageUtils.getFpyAccessToken(imageSysInfo);
        String requestUrl = url + route + token;
        map.put("imageUrl", url);
        map.put("fpy_access_token", token);
        return requestUrl;
    }

}
