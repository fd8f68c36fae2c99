/*
 * Opens the image viewer for the current bill. It takes the bill ID and entity type from either a
 * bill form or the focused row of a list, finds the enabled image system, and asks
 * ImageServiceHelper.viewPhoto for a viewing URL. The URL is stored in a distributed session cache
 * under a per-user key. A new window with form bos_viewinvoiceds is opened only when no page ID is
 * cached for that user yet. A missing image system or a missing URL ends the operation as failed,
 * with a tip shown to the user.
 */
package kd.bos.form.operate.formop;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 查看影像Ds操作
 */
public class ImageReviewDs extends DefaultDynamicFormOperate {

    private static final Log log = LogFactory.getLog(ImageReviewDs.class);

    /**
     * Both cache key prefixes are joined with the user ID, so for user 1001 the keys become
     * ImageReviewDsUrl1001 and ImageReviewDsPageId1001, and each user has separate entries.
     */
    private final String cacheUrlKey = "ImageReviewDsUrl";
    private final String cachePageKey = "ImageReviewDsPageId";

    private final String formKey = "bos_viewinvoiceds";

    @Override
    protected OperationResult invokeOperation() {
        // The default operation runs first; its result object is reused and turned into a failure
        // on the early exits below.
        OperationResult operationResult = super.invokeOperation();

        IFormView view = this.getView();
        String userID = String.valueOf(RequestContext.get().getUserId());
        String userName = String.valueOf(RequestContext.get().getUserName());
        IDataModel model = this.getView().getModel();
        // In a view that is neither a bill nor a list, the bill ID stays 0 and the bill type stays
        // null, and these are still sent to the image service.
        Object billId = 0L;
        String billType = null;
        if (view instanceof BillView) {
            BillModel billModel = (BillModel)model;
            billId = billModel.getPKValue();
            billType = view.getEntityId();
        } else if (view instanceof ListView) {
            ListSelectedRow row = this.getListFocusRow();
            billId = row.getPrimaryKeyValue();
            billType = ((ListView) view).getEntityTypeId();
        }

        ImageSysInfo enableImageSysInfo = null;
        try {
            enableImageSysInfo = SSCImageUtils.getEnableImageSysInfo();
        } catch (Exception e) {
            log.info("获取影像系统异常：" + e.getMessage());
        }
        if (enableImageSysInfo == null) {
            String message = ResManager.loadKDString("没有可用状态的“影像系统配置”，请联系系统管理员。", "ImageReview_0", "bos-image-formplugin", new Object[0]);
            view.showTipNotification(message);
            operationResult.setMessage(message);
            operationResult.setSuccess(false);
            return operationResult;
        }
        String imageSys = enableImageSysInfo.getNumber();
        log.info("获取到的billId:" + billId + ",imagesys:" + imageSys);

        ViewImageVo viewImageVo = new ViewImageVo();
        viewImageVo.setBillId(billId.toString());
        viewImageVo.setUserId(userID);
        viewImageVo.setUserName(userName);
        viewImageVo.setMobile(false);
        viewImageVo.setBilltype(billType);
        viewImageVo.setImageSys(imageSys);
        viewImageVo = ImageServiceHelper.viewPhoto(viewImageVo);
        // A null URL means the service gave no image address; its message is shown to the user and
        // returned as the failure reason.
        if (viewImageVo.getUrl() == null) {
            view.showTipNotification(viewImageVo.getMessage());
            operationResult.setMessage(viewImageVo.getMessage());
            operationResult.setSuccess(false);
            return operationResult;
        }

        String url = viewImageVo.getUrl();
        log.info("ImageReviewDs从发票云获取的影像url :" + url);
        autoOpenImage(view, userID, url);

        return operationResult;
    }

    private void autoOpenImage(IFormView view, String userId, String url) {
        String cachedUserUrlKey = cacheUrlKey + userId;
        String cachedUserPageIdKey = cachePageKey + userId;
        log.info("imageReviewDs自动打开影像缓存用户需打开的影像地址的key：" + cachedUserUrlKey);
        // The URL is cached on every call, before the page check, so the latest request always
        // replaces the earlier one for this user.
        BosImageDistributeSessionCache.put(cachedUserUrlKey, url);
        // When a page ID is still cached for this user, no second window is opened and only the
        // URL entry changes.
        if(StringUtils.isEmpty(BosImageDistributeSessionCache.get(cachedUserPageIdKey))) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formKey);
            // The page ID is read from the new FormShowParameter before showForm, so it can be
            // cached under the user's page key afterwards.
            String pageId = formShowParameter.getPageId();
            log.info("pageId:" + pageId);
            formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            view.showForm(formShowParameter);

            // The page ID is stored only when a new window is opened, with the extra argument 3.
            // While this entry is present, later calls only replace the cached URL.
            BosImageDistributeSessionCache.put(cachedUserPageIdKey, pageId, 3);
        }
    }
}
