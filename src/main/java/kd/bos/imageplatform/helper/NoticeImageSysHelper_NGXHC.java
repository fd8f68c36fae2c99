/*
 * Connects bills to a remote imaging service by sending signed JSON requests and turning its
 * replies into a URL, "1", or an exception. Every remote call follows the same path: a user id is
 * turned into a login username by get2NameById, buildSafety builds a timestamped block signed with
 * MD5, a "params" block carries the business fields, and both are posted to the enabled image
 * system's base URL plus one endpoint path. A reply whose "status" is false becomes a
 * KDBizException that carries the reply's errorCode and errorMessage. Operations the remote side
 * does not offer return null, return "1", or always throw.
 */
package kd.bos.imageplatform.helper;

import com.alibaba.fastjson.JSONObject;
import com.cronutils.utils.StringUtils;
import com.siit.image.wscommon.tools.Encryptions;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 * <pre> 国信合成影像对接逻辑</pre>
 * 
 *
 */
public class NoticeImageSysHelper_NGXHC extends NoticeImageSysHelper {

    private static final String STARTFLOW_URL = "/siitservice/startFlow/addFlow";
    private static final String IMAGE_URL = "/siitservice/createImagePathApi/createImagePath";
    private static final String APP_IMAGE_URL = "/siitservice/createAppImagePathApi/createImagePath";
    private static final String SCAN_URL = "/siitservice/login/createLoginPoint";
    private static final String REJECT_URL = "/siitservice/reScanApi/rescan";
    private static final String DELETE_URL = "/siitservice/todeleteApi/deleteBill";
    /**
     * CLIENT_CODE goes out as "clientcode" in every safety block and is also part of the MD5
     * ticket.
     */
    private static final String CLIENT_CODE = "<client-code>"; // 客户快码
    /**
     * ISV is never sent as a field; it appears only inside the hashed ticket, so the receiving
     * side must know the same value to check the signature.
     */
    private static final String ISV = "<isv-code>"; // 供应商快码
    /**
     * DATASOURCE and FORM_TYPE are fixed values that every start-flow request carries as
     * "datasource" and "formtype".
     */
    private static final String DATASOURCE = "cosmic"; // 单据追溯使用
    private static final String FORM_TYPE = "BILLCODE";
    /**
     * 系统log
     */
    private static final Log log = LogFactory.getLog(NoticeImageSysHelper_NGXHC.class);

    /**
     * 描述: 启动流程接口
     *
     * @param startWorkFlow 通知影像系统，启动流程
     * @return "1":成功，其它：失败原因
     */
    @Override
    public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) throws Exception {
        try {
            // If no bos_user row matches, the map is empty and username is null, and that null
            // then goes into the safety block, the ticket and operatoruser; an id that is not
            // numeric fails earlier with NumberFormatException.
            String username = get2NameById(startWorkFlow.getUserId()).get("username");
            // 组装封装信息
            JSONObject safety = buildSafety(startWorkFlow.getBarCode(), username);
            // 组装业务参数
            JSONObject startWorkFlowParams = buildStartWorkFlowParams(startWorkFlow, username);
            // 组装请求参数
            JSONObject requestParam = new JSONObject();
            // Every request uses the same envelope: "safety" holds the signing fields and "params"
            // holds the operation's business fields.
            requestParam.put("safety", safety);
            requestParam.put("params", startWorkFlowParams);
            // 获取接口地址
            ImageSysInfo imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
            String url = imageSysInfo.getImageUrl();
            // 组装请求地址
            String requestUrl = url + STARTFLOW_URL;
            // 构造请求参数
            String requestJsonString = requestParam.toJSONString();
            // The full payload, ticket included, is logged before sending, so it is in the log
            // even when the HTTP call fails.
            log.info("requestUrl:" + requestUrl + ",startFlowJsonString" + requestJsonString);
            // 发送触发扫描流程
            String responseData = SSCImageUtils.sendHttpsRequestByPost(requestUrl, requestJsonString);
            // 解析返回结果
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);
            // fastjson's getBooleanValue gives false for a missing or null "status", so a reply
            // without that key is treated as a failure.
            boolean status = responseJsonObject.getBooleanValue("status");

            if (!status) {
                // String.format prints a missing errorCode or errorMessage as "null" instead of
                // failing.
                throw new KDBizException(
                        String.format(ResManager.loadKDString("国信合成触发单据扫描流程接口失败，错误编码：%1$s，错误信息：%2$s。",
                                "NoticeImageSysHelper_NGXHC_0", "bos-image-formplugin"),
                                responseJsonObject.get("errorCode"), responseJsonObject.get("errorMessage")));
            }
            // "1" is the success value callers expect; the response body is not used after the
            // status check.
            return "1";
        } catch (Exception e) {
            // The catch only rethrows, so KDBizException and transport errors reach the caller
            // unchanged.
            throw e;
        }
    }

    @Override
    public List<ImageDetail> getImageDetails(final Long billId, final String imageNo) {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    /**
     * 封装扫描流程接口接口
     * 
     * @param startWorkFlow 业务数据
     * @param username 用户名称
     * @return JSONObject 接口参数
     */
    private JSONObject buildStartWorkFlowParams(NoticeImageSysStartWorkFlow startWorkFlow, String username) {
        JSONObject param = new JSONObject();
        String orgId = startWorkFlow.getOrgId();
        // Only the "number" field of the organisation is loaded; if no org is found, companycode
        // is sent as an empty string and the call goes on.
        DynamicObject orgDynObj = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "number");
        String number = orgDynObj == null ? "" : orgDynObj.getString("number");
        
        param.put("formtype", FORM_TYPE); // 接入单据的标识
        param.put("datasource", DATASOURCE);
        param.put("barcode", startWorkFlow.getBarCode()); // 单据标识（一张单据对应一个影像工作流）
        param.put("billcode", startWorkFlow.getBillNumber()); // 单据编号
        param.put("busstype", startWorkFlow.getBilltype()); // 业务类型
        // busstype and busscode both carry the bill type.
        param.put("busscode", startWorkFlow.getBilltype());
        // operatorname is the display name supplied on the request, while operatoruser is the
        // login username found by the user lookup.
        param.put("operatorname", startWorkFlow.getUsername());
        param.put("operatoruser", username);
        param.put("companycode", number);
        // The flag is inverted: needImageScan "1" sends alleis "0", and any other value, null
        // included, sends "1".
        param.put("alleis", "1".equals(startWorkFlow.getNeedImageScan()) ? "0" : "1"); // 是否影像全覆盖（0：不全覆盖 1：全覆盖）
        // The bill's primary key is sent as barcodeid so that image numbers returned later can be
        // matched back to the bill.
        param.put("barcodeid", startWorkFlow.getBillId());//影像系统返回影像编号，对应业务系统单据主键
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // subbilltime uses the server's local time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        param.put("subbilltime", sdf.format(new Date()));
        return param;
    }

    /**
     * 描述:获取影像扫描页面的地址，用于弹出影像扫描页面
     *
     * @param scanHomeInfo 获取影像扫描页面参数
     * @return: 影像扫描页面的地址
     */
    @Override
    public String getScanHomeUrl(final NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception {
        try {
            // The user is taken from the current RequestContext; scanHomeInfo is not read.
            String userId =  RequestContext.get().getUserId();
            String username = get2NameById(userId).get("username");
            // The scan page is not tied to any bill, so barcode is empty both in the safety block
            // and inside the ticket.
            JSONObject safety = buildSafety("", username);;
            // 组装业务参数
            JSONObject params = new JSONObject();
            params.put("useraccount", username);
            // 组装请求参数
            JSONObject requestParam = new JSONObject();
            requestParam.put("safety", safety);
            requestParam.put("params", params);
            // 获取接口地址
            String url = SSCImageUtils.getEnableImageSysInfo().getImageUrl();
            // 组装请求地址
            String requestUrl = url + SCAN_URL;
            // 构造请求参数
            String requestParamJsonString = requestParam.toJSONString();
            log.info("requestUrl:" + requestUrl + ",scanPageParamsJsonString" + requestParamJsonString);
            // 发送触发扫描页面
            String responseData = SSCImageUtils.sendHttpsRequestByPost(requestUrl, requestParamJsonString);
            // 解析返回结果
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);
            boolean status = responseJsonObject.getBooleanValue("status");

            if (!status) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("获得影像扫描地址失败，errorCode：%1$s，errorMessage：%2$s。",
                                "NoticeImageSysHelper_NGXHC_1", "bos-image-formplugin"),
                                responseJsonObject.get("errorCode"), responseJsonObject.get("errorMessage")));
            }
            // "data" holds the scan page address; if the key is absent, null is returned even
            // though status was true.
            return responseJsonObject.getString("data");
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * 描述:退回重扫
     *
     * @param rescanInfo 退回重扫业务数据
     * @return: "1": 返回成功，其它：返回失败原因
     */
    @Override
    public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
        try {
            String username = get2NameById(String.valueOf(rescanInfo.getRescanPerson())).get("username");
            // 组装封装信息
            JSONObject safety = buildSafety(rescanInfo.getBarCode(), username);
            // 组装业务参数
            JSONObject rescanParams = buildRescanParams(rescanInfo);
            // 组装请求参数
            JSONObject requestParam = new JSONObject();
            requestParam.put("safety", safety);
            requestParam.put("params", rescanParams);
            // 获取接口地址
            String url = SSCImageUtils.getEnableImageSysInfo().getImageUrl();
            // 组装请求地址
            String requestUrl = url + REJECT_URL;
            // 构造请求参数
            String requestParamJsonString = requestParam.toJSONString();
            log.info("requestUrl:" + requestUrl + ",rescanParamsJsonString" + requestParamJsonString);
            // 发送退回重扫请求
            String responseData = SSCImageUtils.sendHttpsRequestByPost(requestUrl, requestParamJsonString);
            // 解析返回结果
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);
            boolean status = responseJsonObject.getBooleanValue("status");

            if (!status) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("国信退回重扫影像失败：错误编码：%1$s，错误信息：%2$s。", "NoticeImageSysHelper_NGXHC_2",
                                "bos-image-formplugin"),
                        responseJsonObject.get("errorCode"), responseJsonObject.get("errorMessage")));
            }
            return "1";
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * 重扫、退回参数
     * 
     * @param rescanInfo 业务参数
     * @return 请求JSONObject
     */
    private JSONObject buildRescanParams(NoticeImageSys2RescanInfo rescanInfo) {
        JSONObject param = new JSONObject();
        param.put("barcode", rescanInfo.getBarCode());
        // A second user lookup is done here; this one is for the logged-in user, not for
        // rescanInfo's person.
        param.put("operatoruser", get2NameById(RequestContext.get().getUserId()).get("username"));
        param.put("operatorname", RequestContext.get().getUserName());
        param.put("reason", rescanInfo.getRescanMessage());
        // reason and remark both receive the same rescan message.
        param.put("remark", rescanInfo.getRescanMessage());
        return param;
    }

    /**
     * 
     * 描述:取消影像重扫/退回接口，当前不支持
     *
     * @param cancelRescanInfo 取消影像重扫业务数据
     * @return 不返回，总是抛出异常
     */
    @Override
    public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
        // Always throws, so callers never get a return value from this method.
        throw new KDBizException(
                ResManager.loadKDString("抱歉，国信合成影像系统暂不支持取消影像退回重扫。", "NoticeImageSysHelper_GXHC_4",
                        "bos-image-formplugin"));
    }

    /**
     * 
     * 描述:影像调阅接口（查看影像）
     *
     * @param viewPhotoInfo 影像回写业务数据
     * @return: 返回调阅页面的URL
     */
    @Override
    public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
        try {
            // getBarCode holds comma-separated codes, and the first one is the main code; "A,B"
            // gives mainBarCode "A" and barcodes ["A","B"], while a single code gives a
            // one-element list.
            String[] barCodes = viewPhotoInfo.getBarCode().split(",");
            String mainBarCode = barCodes[0];

            String username = get2NameById(viewPhotoInfo.getViewPersonId()).get("username");

            // 组装封装信息
            JSONObject safety = buildSafety(mainBarCode, username);
            // 组装业务参数
            JSONObject viewPhotoParam = new JSONObject();
            viewPhotoParam.put("barcode", mainBarCode);//国信合成该字段不能为空,可以传主单据编码
            viewPhotoParam.put("barcodes", Arrays.asList(barCodes));
            viewPhotoParam.put("useraccount", username);
            // 组装请求参数
            JSONObject requestParam = new JSONObject();
            requestParam.put("safety", safety);
            requestParam.put("params", viewPhotoParam);
            // 获取接口地址
            String url = SSCImageUtils.getEnableImageSysInfo().getImageUrl();
            // 组装请求地址
            String requestUrl = url + (viewPhotoInfo.getisApp()?APP_IMAGE_URL:IMAGE_URL);
            // 构造请求参数
            String requestParamJsonString = requestParam.toJSONString();
            log.info("requestUrl:" + requestUrl + ",rescanParamsJsonString" + requestParamJsonString);
            // 发送获取调阅地址请求
            String responseData = SSCImageUtils.sendHttpsRequestByPost(requestUrl, requestParamJsonString);
            // 解析返回结果
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);
            boolean status = responseJsonObject.getBooleanValue("status");

            if (!status) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("获得影像调阅地址失败，错误编码：%1$s，错误信息：%2$s。","NoticeImageSysHelper_NGXHC_3",
                                "bos-image-formplugin"),
                                responseJsonObject.get("errorCode"), responseJsonObject.get("errorMessage")));
            }
            // Returns the viewing URL, or null if the reply has no "data".
            return responseJsonObject.getString("data");
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 
     * 描述:影像调阅接口（手机调阅影像），当前未实现
     *
     * @return: null
     */
    @Override
    public String viewPhotoOnPhone() throws Exception {
        // Returns null; callers must treat this as "not available".
        return null;
    }

    /**
     * 描述:调阅修饰影像接口，当前未实现
     *
     * @return: null
     */
    @Override
    public String viewPhotos() throws Exception {
        return null;
    }

    /**
     * 描述:手机调阅影像接口，当前未实现
     * 
     * @return: null
     */
    @Override
    public String viewPhotosOnPhone() throws Exception {
        return null;

    }

    /**
     * 描述:影像上传，当前未实现
     *
     * @return: null
     */

    @Override
    public String imageUpload() throws Exception {
        return null;
    }

    /**
     * 描述: 实时传单据到影像系统，当前未实现
     *
     * @return: null
     */
    @Override
    public String synVoucherInfo() throws Exception {
        return null;
    }

    /**
     * 描述:删除影像，不调用影像系统
     *
     * @return: 总是返回"1"
     */
    @Override
    public String deleteImage() throws Exception {
        // Reports success without contacting the imaging service, so image records on the remote
        // side are not touched.
        return "1";
    }

    /**
     * 描述:影像销毁接口
     *
     * @param destroyInfo 业务参数
     * @return: 操作结果是否成功，返回"1"，成功；其它为失败原因
     */
    @Override
    public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception {
        try {
            // The account field of destroyInfo is treated as a user id and resolved to a username
            // like the other ids.
            String username = get2NameById(destroyInfo.getUseraccount()).get("username");
            // 组装封装信息
            JSONObject safety = buildSafety(destroyInfo.getImageNo(), username);
            // 组装业务参数
            JSONObject destroyParams = new JSONObject();
            // The image number serves as the barcode in both the safety block and params, so both
            // must carry the same value.
            destroyParams.put("barcode", destroyInfo.getImageNo());
            destroyParams.put("operatoruser", username);
            String destroyMessage = destroyInfo.getMessage();
            // 长度校验，国信合成该字段长度最大200，超出该长度则报错
            if (!StringUtils.isEmpty(destroyMessage) && destroyMessage.length() > 200) {
                destroyMessage = destroyMessage.substring(0, 200);
            }
            destroyParams.put("reason", destroyMessage);
            destroyParams.put("deletetype", "2"); // 0表示删除未削除 1表示删除并且删除在线影像 2表示删除但是不删除在线影像
            // 组装请求参数
            JSONObject requestParam = new JSONObject();
            requestParam.put("safety", safety);
            requestParam.put("params", destroyParams);
            // 获取接口地址
            ImageSysInfo imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
            String url = imageSysInfo.getImageUrl();
            // 组装请求地址
            String requestUrl = url + DELETE_URL;
            // 构造请求参数
            String requestParamJsonString = requestParam.toJSONString();
            log.info("requestUrl:" + requestUrl + ",rescanParamsJsonString" + requestParamJsonString);
            // 发送删除影像请求
            String responseData = SSCImageUtils.sendHttpsRequestByPost(requestUrl, requestParamJsonString);
            // 解析返回结果
            JSONObject responseJsonObject = JSONObject.parseObject(responseData);
            boolean status = responseJsonObject.getBooleanValue("status");

            if (!status) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("国信删除影像失败，errorCode：%1$s，errorMessage：%2$s。",
                                "NoticeImageSysHelper_NGXHC_4", "bos-image-formplugin"),
                                responseJsonObject.get("errorCode"), responseJsonObject.get("errorMessage")));
            }
            return "1";
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 描述: 提交到影像系统插件接口，当前未实现
     *
     * @return: null
     */
    @Override
    public String submit2ImageSys() throws Exception {
        return null;
    }

    /**
     * 请求头封装
     * @param imageNumber 编码
     * @param username 用户名号码
     * @return 请求封装
     */
    private JSONObject buildSafety(String imageNumber, String username) {
        // 构造请求参数
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The timestamp is taken once and used both in the "time" field and in the ticket, so the
        // receiver can rebuild the same string; its format is yyyyMMddHHmmss.
        Date cur = new Date();
        String time = sdf.format(cur);
        JSONObject safety = new JSONObject();
        safety.put("time", time);
        safety.put("barcode", imageNumber);
        safety.put("useraccount", username);
        safety.put("clientcode", CLIENT_CODE);
        //md5(time+clientcode+barcode+useraccount+isv)
        String ticket = time + CLIENT_CODE + imageNumber + username + ISV;
        // Only the digest is sent, never the plain ticket string, so ISV stays out of the request.
        safety.put("ticket",  Encryptions.getMD5str(ticket));
        return safety;
    }

    /**
     * 根据用户id查询用户名和姓名
     * @param id 用户id
     * @return 名称+用户名
     */
    private Map<String, String> get2NameById(String id) {
        // A null id or one that is not numeric makes Long.parseLong throw before any query is run.
        QFilter filter = new QFilter("id", "=", Long.parseLong(id));
        String fields = "username,name";
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", fields, new QFilter[]{filter});
        // When no user is found the map stays empty, so get("username") gives null instead of
        // throwing.
        Map<String, String> map = new HashMap<>(2);
        if (user != null) {
            map.put("username", user.getString("username"));
            map.put("name", user.getString("name"));
        }
        return map;
    }
}
