/*
 * Handles the view-image operation for a bill form or list. It takes the bill id and entity type
 * from the view, checks that an image system is enabled and, on mobile, that the system can show
 * images there, then asks ImageServiceNewHelper.viewPhoto for a link. Each failure shows a tip,
 * writes the message into the OperationResult and marks it unsuccessful before returning. On PC
 * the link opens directly; on mobile it opens in a floating form, and for IMC the link is parsed
 * as JSON that may name the form to open.
 */
package kd.bos.image.ext.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.image.ext.ImageReviewOpService;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.image.ImageServiceNewHelper;

/**
 * 影像扩展查看影像接口
 */
public class ImageReviewOpServiceImpl implements ImageReviewOpService {

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(ImageReviewOpServiceImpl.class);
    /**
     * System numbers allowed to view on mobile even when the configuration's support-mobile flag
     * is off; see supportMobile.
     */
    private Set<String> mobileView = new HashSet<>(Arrays.asList("HISENSE", "IMC", "FPY"));

    @Override
    public void doImageReview(IFormView view, OperationResult operationResult) {
        String userID = RequestContext.get().getUserId();
        String userName = String.valueOf(RequestContext.get().getUserName());
        IDataModel model = view.getModel();
        boolean isMobile = false;

        // 单据类型
        String billType = null;
        Object billId = null;
        // A bill view gives its own primary key and a list view gives the focused row's key. Any
        // other view leaves both null and stops at the check below.
        if (view instanceof BillView) {
            BillModel billModel = (BillModel) model;
            billId = billModel.getPKValue();
            billType = view.getEntityId();
        } else if (view instanceof ListView) {
            ListView listView = (ListView) view;
            billId = listView.getFocusRowPkId();
            billType = listView.getEntityTypeId();
        }

        if (view instanceof MobileBillView) {
            isMobile = true;
        }
        log.info("查看影像：单据类型 = "+ billType +"，单据Id = " + billId + "，是否为移动端：" + isMobile);

        // Stops when no key or type was found; this check is what lets billId.toString() below run
        // without a null.
        if (billId == null || StringUtils.isEmpty(billType)) {
            String message = ResManager.loadKDString("未获取到单据信息，无法查看影像。", "ImageReview_2",
                    "bos-image-formplugin", new Object[0]);
            view.showTipNotification(message);
            operationResult.setMessage(message);
            operationResult.setSuccess(false);
            return;
        }

        ImageSysInfo enableImageSysInfo = null;
        // A lookup failure is only logged at info level and then handled the same as having no
        // enabled system.
        try {
            enableImageSysInfo = SSCImageUtils.getEnableImageSysInfo();
        } catch (Exception e) {
            log.info("获取影像系统异常：" + e.getMessage());
        }
        if (enableImageSysInfo == null) {
            String message = ResManager.loadKDString("没有可用状态的“影像系统配置”，请联系系统管理员。", "ImageReview_0",
                    "bos-image-formplugin", new Object[0]);
            view.showTipNotification(message);
            operationResult.setMessage(message);
            operationResult.setSuccess(false);
            return;
        }

        String imageSys = enableImageSysInfo.getNumber();
        log.info("当前启用的影像系统为："+ imageSys);
        // Mobile viewing goes ahead when the configuration allows it or the system number is in
        // mobileView; PC viewing skips this check.
        if (isMobile && !supportMobile(imageSys, enableImageSysInfo)) {
            view.showTipNotification(ResManager.loadKDString("当前影像系统不支持移动端查看影像，请在PC端查看影像。", "ImageReview_1",
                    "bos-image-formplugin", new Object[0]));
            operationResult.setMessage(ResManager.loadKDString("当前影像系统不支持移动端查看影像，请在PC端查看影像。", "ImageReview_1",
                    "bos-image-formplugin", new Object[0]));
            operationResult.setSuccess(false);
            return;
        }

        ViewImageVo viewImageVo = new ViewImageVo();
        viewImageVo.setBillId(billId.toString());
        viewImageVo.setUserId(userID);
        viewImageVo.setUserName(userName);
        viewImageVo.setMobile(isMobile);
        viewImageVo.setBilltype(billType);
        viewImageVo.setImageSys(imageSys);

        // The returned object replaces the request, and a null url means no image can be opened,
        // with the message saying why.
        viewImageVo = ImageServiceNewHelper.viewPhoto(viewImageVo);

        if (viewImageVo.getUrl() == null) {
            view.showTipNotification(viewImageVo.getMessage());
            operationResult.setMessage(viewImageVo.getMessage());
            operationResult.setSuccess(false);
            return;
        }
        String url = viewImageVo.getUrl();
        String message = viewImageVo.getMessage();
        // A message that comes with a url is shown as information, and the image still opens.
        if (kd.bos.util.StringUtils.isNotEmpty(message)) {
            view.showMessage(message);
        }

        if (isMobile) { // 手机端查看
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            String formId = "bos_viewinvoicemobile";
            if ("IMC".equals(imageSys)) {
                // IMC返回的是JSON，带formId时打开自定义页面，否则跳转url
                try {
                    // Parse failures, such as a url that is not JSON, land in the catch below and
                    // only show a message.
                    JSONObject imcAppViewResult = JSONObject.parseObject(url);
                    String imcFormId = imcAppViewResult.getString("formId");
                    if (StringUtils.isNotEmpty(imcFormId)) { // 直接打开IMC推送的自定义页面
                        formShowParameter.setFormId(imcFormId);
                        // IMC的看影像显示成弹出窗
                        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                        // The whole JSON object is passed as custom parameters, so the target form
                        // receives every field IMC returned.
                        formShowParameter.setCustomParams(imcAppViewResult);
                        view.showForm(formShowParameter);
                    } else {
                        // 页面跳转支持IMC内嵌页面查看
                        view.openUrl(imcAppViewResult.getString("url"));
                    }
                } catch (Exception e) {
                    log.error("IMC查看影像参数解析有误", e);
                    view.showMessage(ResManager.loadKDString("IMC查看影像参数解析有误。",
                            "ImageReviewOpServiceImpl_0", "bos-image-formplugin", new Object[0]));
                }
            } else {
                // Other systems use the built-in mobile viewer form, which receives the link
                // through the url custom parameter.
                formShowParameter.setFormId(formId);
                // 以弹出窗显示
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                formShowParameter.setCustomParam("url", url);
                view.showForm(formShowParameter);
            }
        } else { // PC端查看

            view.openUrl(url);
        }
    }

    private boolean supportMobile(String number, ImageSysInfo enableImageSysInfo) {
        return enableImageSysInfo.getSupportMobile() || mobileView.contains(number);
    }
}
