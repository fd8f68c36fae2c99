// J09：从单据或列表、在 PC 或移动端查看单据的影像（ImageReviewDs 操作与 ImageReviewOpServiceImpl）
package kd.bos.form.operate.formop;

import static kd.bos.form.operate.formop.BillOpFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.image.ext.ImageSysHelperExtService;
import kd.bos.image.ext.impl.ImageReviewOpServiceImpl;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.stub.StubData;
import kd.bos.stub.StubOperation;

import org.junit.jupiter.api.Test;

class J09ImageReviewTest {

    /** 已保存、影像已上传（状态 2）的单据，返回其影像编码 */
    private static String uploaded(DynamicObject bill) {
        // The state is set straight on the mapping row after the save, not through an operation.
        StubOperation.execute("save", new ImageServiceOpAction(), SAVE_RULE, false, bill);
        DynamicObject map = BusinessDataServiceHelper.loadSingle("task_billimagemap", "imagestate",
                new QFilter[]{new QFilter("billid", "=", bill.getPkValue().toString())});
        map.set("imagestate", "2");
        SaveServiceHelper.update(map);
        return map.getString("imagenumber");
    }

    /**
     * Points the model at the saved bill's key; the type parameter keeps BillView or
     * MobileBillView for the caller.
     */
    private static <V extends BillView> V billView(V view, DynamicObject bill) {
        ((BillModel) view.getModel()).setPKValue(bill.getPkValue());
        return view;
    }

    /**
     * Calls the review service directly, without ImageReviewDs, and returns the result it fills
     * in.
     */
    private static OperationResult review(BillView view) {
        OperationResult result = new OperationResult();
        new ImageReviewOpServiceImpl().doImageReview(view, result);
        return result;
    }

    @Test
    void reviewOnABillOpensTheViewerOnceAndCachesTheUrl() {
        tenant("j09", "IMC", false);
        DynamicObject bill = newBill("V001", null);
        String imageNo = uploaded(bill);
        BillView view = billView(new BillView(BILL, new BillModel()), bill);
        ImageReviewDs operate = new ImageReviewDs();
        operate.setView(view);
        // The review runs twice, yet only one form is shown, so the second run does not open the
        // viewer again.
        assertTrue(operate.execute().isSuccess());
        assertTrue(operate.execute().isSuccess());
        assertEquals(1, view.getShownForms().size());
        FormShowParameter shown = view.getShownForms().get(0);
        // The PC viewer is the bos_viewinvoiceds form in a new window.
        assertEquals("bos_viewinvoiceds", shown.getFormId());
        assertEquals(ShowType.NewWindow, shown.getOpenStyle().getShowType());
        // The URL is cached per user, under ImageReviewDsUrl followed by the user id.
        String url = BosImageDistributeSessionCache.get("ImageReviewDsUrl" + RequestContext.get().getUserId());
        assertTrue(url.endsWith("/view/bill?imageNo=" + imageNo), url);
    }

    @Test
    void reviewFromAListOpensTheUrl() {
        tenant("j09", "IMC", false);
        DynamicObject bill = newBill("V002", null);
        String imageNo = uploaded(bill);
        ListView list = new ListView(BILL);
        // The list path takes the selected key and opens the URL instead of a form.
        list.select(bill.getPkValue());
        OperationResult result = new OperationResult();
        new ImageReviewOpServiceImpl().doImageReview(list, result);
        assertTrue(result.isSuccess());
        assertTrue(list.getOpenedUrls().get(0).endsWith("/view/bill?imageNo=" + imageNo));
    }

    @Test
    void relatedViewShowsTheBillsOwnImageFirstThenItsUpstreamImages() {
        tenant("j09", "IMC", false);
        DynamicObject source = newBill("V007", null);
        String upstream = uploaded(source);
        DynamicObject bill = newBill("V008", null);
        String own = uploaded(bill);
        // Links source as upstream of bill, both of the sample form.
        StubData.save("botp_billtracker", "sentitykey", BILL, "sbillid", source.getPkValue(), "tentitykey", BILL, "tbillid", bill.getPkValue());
        Object console = StubData.save("bas_sysparaconsole", "formid", "bos_image_param", "appid", "18XSXYEL8//U").getPkValue();
        // A system parameter for bos_image_param under the root org sets isrelatedview to true.
        StubData.save("bas_sysparameter", "paramid", console, "orgid", OrgUnitServiceHelper.getRootOrgId(), "data", "{\"isrelatedview\":true}");
        BillView view = billView(new BillView(BILL, new BillModel()), bill);
        assertTrue(review(view).isSuccess());
        // The bill's own image comes first, then the upstream one, joined by %2C, the URL-encoded
        // comma.
        assertTrue(view.getOpenedUrls().get(0).endsWith("/view/bill?imageNo=" + own + "%2C" + upstream), view.getOpenedUrls().get(0));
    }

    @Test
    void reviewWithoutEnabledSystemFails() {
        tenant("j09", null, false);
        // With no image system the save still runs, and its first returned bill is reviewed.
        BillView view = billView(new BillView(BILL, new BillModel()), StubOperation.execute("save",
                new ImageServiceOpAction(), SAVE_RULE, false, newBill("V003", null))[0]);
        OperationResult result = review(view);
        assertFalse(result.isSuccess());
        assertEquals("没有可用状态的“影像系统配置”，请联系系统管理员。", result.getMessage());
        // The failure message is also the first tip shown on the view.
        assertEquals(result.getMessage(), view.getTips().get(0));
    }

    @Test
    void mobileReviewNeedsASystemWithMobileSupport() {
        // DKWS with supportMobile false; the image state is left as the save set it.
        tenant("j09", "DKWS", false);
        DynamicObject bill = newBill("V004", null);
        StubOperation.execute("save", new ImageServiceOpAction(), SAVE_RULE, false, bill);
        MobileBillView view = billView(new MobileBillView(BILL, new BillModel()), bill);
        OperationResult result = review(view);
        assertFalse(result.isSuccess());
        // Only the tip is checked for the text; the result is just expected to fail.
        assertEquals("当前影像系统不支持移动端查看影像，请在PC端查看影像。", view.getTips().get(0));
    }

    @Test
    void imcMobileAnswerWithoutFormIdOpensItsUrl() {
        tenant("j09", "IMC", false);
        DynamicObject bill = newBill("V005", null);
        String imageNo = uploaded(bill);
        MobileBillView view = billView(new MobileBillView(BILL, new BillModel()), bill);
        assertTrue(review(view).isSuccess());
        // On mobile, the IMC URL uses the h5 path and no form is shown.
        assertTrue(view.getOpenedUrls().get(0).contains("/view/h5?imageNo=" + imageNo));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void imcMobileAnswerWithFormIdOpensThatForm() {
        tenant("j09", "IMC", false);
        DynamicObject bill = newBill("V006", null);
        uploaded(bill);
        // 客户扩展：IMC 应答中带上自定义移动端页面
        PluginProxy.register("BOS_IMAGE_IMAGESYS_REQUEST_EXT", new ImageSysHelperExtService() {
            @Override
            public String viewImage(NoticeImageSysViewInfo info) throws Exception {
                JSONObject answer = JSONObject.parseObject(ImageSysHelperExtService.super.viewImage(info));
                answer.put("formId", "imc_mobileview");
                return answer.toJSONString();
            }
        });
        try {
            MobileBillView view = billView(new MobileBillView(BILL, new BillModel()), bill);
            assertTrue(review(view).isSuccess());
            FormShowParameter shown = view.getShownForms().get(0);
            assertEquals("imc_mobileview", shown.getFormId());
            // With a formId, the form opens floating and gets the URL as the custom parameter url,
            // and no URL is opened.
            assertEquals(ShowType.Floating, shown.getOpenStyle().getShowType());
            assertNotNull(shown.getCustomParams().get("url"));
            assertTrue(view.getOpenedUrls().isEmpty());
        } finally {
            PluginProxy.unregister("BOS_IMAGE_IMAGESYS_REQUEST_EXT");
        }
    }
}
