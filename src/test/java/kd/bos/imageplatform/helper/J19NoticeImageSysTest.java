// J19：经 NoticeImageSysFactory.getInstance() 取启用系统的助手，对影像系统替身服务器（IMC 为平台应用替身）
// 取扫描首页、查看、退扫、取消退扫、销毁等，每个系统一次
package kd.bos.imageplatform.helper;

import static kd.bos.imageplatform.helper.J19Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.stub.StubData;
import kd.bos.stubapp.imagesys.ImageBillStore;

class J19NoticeImageSysTest {

    private static final NoticeImageSys2getScanHomeInfo HOME = new NoticeImageSys2getScanHomeInfo();

    private static ImageInfo info(String no) {
        ImageInfo info = new ImageInfo();
        info.setImageNo(no);
        info.setBillId("1001");
        info.setBilltype("sample_bill");
        info.setCreator(user.getPkValue().toString());
        info.setOrgId(org.getPkValue().toString());
        info.setCreatorName("张三");
        info.setOrgName("示例公司");
        info.setBilltypeName("示例单据");
        return info;
    }

    private static byte[] download(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /** 查看、退扫、取消退扫、销毁（各系统共有的一段） */
    private static void viewRescanCancelDestroy(NoticeImageSysHelper helper, String no, boolean cancels) throws Exception {
        assertEquals(SERVER.baseUrl() + "/view/bill?imageNo=" + no, helper.viewPhoto(view(no, false)).split("&")[0]);
        String before = state(no);
        assertEquals("1", helper.rescan(rescan(no)));
        assertEquals(ImageBillStore.REJECTED, state(no));
        if (cancels) {
            assertEquals("1", helper.cancelRescan(cancel(no)));
            assertEquals(before, state(no));
        }
        assertEquals("1", helper.destroyImage(destroy(no)));
        assertNull(STORE.find(no));
    }

    @Test
    void fpy() throws Exception {
        enable("FPY");
        NoticeImageSysHelper helper = NoticeImageSysFactory.getInstance();
        assertInstanceOf(NoticeImageSysHelper_FPY.class, helper);
        String no = "FPY" + System.nanoTime();
        helper.pushImageInfo(info(no));
        assertEquals("1001", STORE.find(no).attr("fbillId"));
        STORE.addFile(no, "cover.jpg", "cover", "collect", new byte[]{0});
        STORE.addFile(no, "inv.pdf", "electronicInvoice", "collect", new byte[]{1, 2});
        assertTrue(helper.getScanHomeUrl(HOME).startsWith(SERVER.baseUrl() + "/view/home?user=" + user.getPkValue()));
        List<ImageDetail> details = helper.getImageDetails(1001L, no);
        assertEquals(1, details.size());
        assertArrayEquals(new byte[]{1, 2}, download(details.get(0).getDownloadUrl()));
        ImageInfo audited = info(no);
        assertSame(audited, helper.auditImage(audited));
        assertSame(audited, helper.enableArchive(audited));
        assertEquals(ImageBillStore.AUDITED, state(no));
        assertTrue(STORE.find(no).isArchivable());
        viewRescanCancelDestroy(helper, no, true);
    }

    @Test
    void dkws() throws Exception {
        enable("DKWS");
        NoticeImageSysHelper helper = NoticeImageSysFactory.getInstance();
        assertInstanceOf(NoticeImageSysHelper_DKWS.class, helper);
        NoticeImageSys2getScanHomeInfo home = new NoticeImageSys2getScanHomeInfo();
        home.setPersonId("scanner1");
        assertTrue(helper.getScanHomeUrl(home).startsWith(SERVER.baseUrl() + "/view/home?user=scanner1"));
        viewRescanCancelDestroy(helper, create(), true);
    }

    @Test
    void dkwsLinux() throws Exception {
        enable("DKWS_LINUX", NoticeImageSysHelper_DKWS_LINUX.class.getName(), "j19-secret");
        NoticeImageSysHelper helper = NoticeImageSysFactory.getInstance();
        assertInstanceOf(NoticeImageSysHelper_DKWS_LINUX.class, helper);
        String a = create();
        String b = create();
        assertTrue(helper.viewPhoto(view(a + "," + b, false)).endsWith("imageNo=" + a + "%2C" + b));
        assertTrue(helper.viewPhoto(view(a, true)).contains("/view/phoneViews.html?imageNo=" + a));
        assertThrows(KDBizException.class, () -> helper.cancelRescan(cancel(a)));
        viewRescanCancelDestroy(helper, a, false);
    }

    @Test
    void gxhc() throws Exception {
        enable("GXHC");
        NoticeImageSysHelper helper = NoticeImageSysFactory.getInstance();
        assertInstanceOf(NoticeImageSysHelper_GXHC.class, helper);
        NoticeImageSysStartWorkFlow flow = new NoticeImageSysStartWorkFlow(info("GX" + System.nanoTime()));
        assertEquals("1", helper.startWorkFlow(flow));
        // 有手机号时以手机号作为用户
        assertEquals("13800000000", STORE.find(flow.getBarCode()).attr("userid"));
        // 没有手机号时仍用用户 id
        ImageInfo other = info("GX" + System.nanoTime());
        other.setCreator(StubData.save("bos_user", "number", "u2", "username", "li", "name", "李四", "phone", null).getPkValue().toString());
        NoticeImageSysStartWorkFlow noPhone = new NoticeImageSysStartWorkFlow(other);
        assertEquals("1", helper.startWorkFlow(noPhone));
        assertEquals(other.getCreator(), STORE.find(noPhone.getBarCode()).attr("userid"));
        viewRescanCancelDestroy(helper, flow.getBarCode(), false);
    }

    @Test
    void ngxhc() throws Exception {
        enable("NGXHC");
        NoticeImageSysHelper helper = NoticeImageSysFactory.getInstance();
        assertInstanceOf(NoticeImageSysHelper_NGXHC.class, helper);
        NoticeImageSysStartWorkFlow flow = new NoticeImageSysStartWorkFlow(info("NG" + System.nanoTime()));
        assertEquals("1", helper.startWorkFlow(flow));
        assertEquals("O1", STORE.find(flow.getBarCode()).attr("companycode"));
        assertEquals(SERVER.baseUrl() + "/view/home?user=zhang", helper.getScanHomeUrl(HOME));
        viewRescanCancelDestroy(helper, flow.getBarCode(), false);
    }

    @Test
    void eas() throws Exception {
        enable("EAS");
        NoticeImageSysHelper helper = NoticeImageSysFactory.getInstance();
        assertInstanceOf(NoticeImageSysHelper_EAS.class, helper);
        String no = create();
        // 取消退扫从影像映射中找单据
        StubData.save("task_billimagemap", "imagenumber", no, "billid", "1001");
        assertTrue(helper.viewPhoto(view(no, false)).startsWith(SERVER.baseUrl() + "/view/bill?imageNo=" + no));
        // 销毁经 MQ 由 ImageSynchronizationQueue 同步到 EAS
        viewRescanCancelDestroy(helper, no, true);
    }

    @Test
    void imc() throws Exception {
        enable("IMC");
        NoticeImageSysHelper helper = NoticeImageSysFactory.getInstance();
        assertInstanceOf(NoticeImageSysHelper_IMC.class, helper);
        String no = "IMC" + System.nanoTime();
        helper.pushImageInfoBatch(Map.of(no, info(no)));
        STORE.addFile(no, "inv.pdf", "paperInvoice", "collect", new byte[]{7});
        STORE.addFile(no, "att.png", "attachment", "resource_attach_panel", new byte[]{8});
        assertTrue(helper.getScanHomeUrl(HOME).startsWith(SERVER.baseUrl() + "/view/home"));
        List<ImageDetail> details = helper.getImageDetails(1001L, no);
        assertEquals(1, details.size());
        assertEquals("inv.pdf", details.get(0).getFileName());
        assertArrayEquals(new byte[]{7}, download(details.get(0).getDownloadUrl()));
        viewRescanCancelDestroy(helper, no, true);
    }
}
