// J18：审核、推送与可归档通知（IMC 与 FPY），推送失败（含影像系统拒收）记入 bas_imageerrorinfo
package kd.bos.imageplatform.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.mq.MQFactory;
import kd.bos.stubapp.imagesys.ImageBillStore;
import kd.bos.stubapp.imagesys.ImageSysServer;

/**
 * Checks auditing, pushing and archive notices against two systems: the IMC system the fixture
 * enables, and FPY served by ImageSysServer. Results are read from ImageBillStore. Push failures,
 * including a refusal by the image system, show up as bas_imageerrorinfo rows, read back as
 * billid|operation|retryresult.
 */
class J18AuditPushArchiveTest {

    @Test
    void imcAuditsAndTakesTheArchiveNotice() {
        ServiceFixture f = new ServiceFixture();
        ImageInfo info = new ImageInfo();
        info.setImageNo(f.no("A1"));
        // The image must be in the store first. Auditing then returns the same info object and
        // marks it AUDITED, and the archive notice makes it archivable.
        ImageBillStore.get().push(info.getImageNo(), new HashMap<>());

        assertSame(info, new ImageServiceImpl().auditImage(info));
        assertSame(info, NoticeImageSysFactory.getInstance().enableArchive(info));

        assertEquals(ImageBillStore.AUDITED, ImageBillStore.get().find(info.getImageNo()).getState());
        assertTrue(ImageBillStore.get().find(info.getImageNo()).isArchivable());
        info.setImageNo(f.no("NONE"));
        // An image the store does not know yields null.
        assertNull(new ImageServiceImpl().auditImage(info));
    }

    @Test
    void fpyAuditsThroughTheImageServer() {
        ServiceFixture f = new ServiceFixture();
        ImageSysServer server = ImageSysServer.start();
        server.addFpyClient("fpy-" + f.tag, "secret");
        // enable turns IMC off and FPY on, pointing at the server's base URL with the client just
        // registered.
        f.enable("FPY", "imageurl", server.baseUrl(), "clientid", "fpy-" + f.tag, "clientsecret", "secret");
        ImageInfo info = new ImageInfo();
        info.setImageNo(f.no("A2"));
        ImageBillStore.get().push(info.getImageNo(), new HashMap<>());

        assertSame(info, new ImageServiceImpl().auditImage(info));
        assertEquals(ImageBillStore.AUDITED, ImageBillStore.get().find(info.getImageNo()).getState());
    }

    @Test
    void batchPushFromTheCreateQueueRecordsFailures() {
        ServiceFixture f = new ServiceFixture();
        Map<String, Object> batch = new HashMap<>();
        batch.put("ok", Map.of("imageNo", f.no("P1"), "billId", String.valueOf(f.bill), "creatorName", "张三"));
        // The bad entry has no imageNo, and it alone yields a push error row with retryresult 0.
        batch.put("bad", Map.of("billId", String.valueOf(f.bill + 1)));

        // Publishing to the create queue pushes both entries. The ok entry's creator name reaches
        // the store as fapplyUserName.
        MQFactory.get().createSimplePublisher("bos", "kd.bos.imageplatform.service.createImageAsyn").publish(batch);

        assertEquals("张三", ImageBillStore.get().find(f.no("P1")).attr("fapplyUserName"));
        assertEquals(List.of((f.bill + 1) + "|push|0"), f.rows("bas_imageerrorinfo", "billid,operation,retryresult"));
    }

    @Test
    void imcPushOfOneBillRecordsRefusals() {
        ServiceFixture f = new ServiceFixture();
        ImageInfo info = new ImageInfo();
        info.setImageNo(f.no("P3"));
        info.setBillId(String.valueOf(f.bill));
        info.setCreator(String.valueOf(f.userId));
        info.setOrgId(String.valueOf(f.orgId));
        info.setBilltype(ServiceFixture.BILL_TYPE);

        // A push that carries an image number is accepted and records nothing.
        NoticeImageSysFactory.getInstance().pushImageInfo(info);
        // 没有影像编码时影像系统拒收，只记这一次
        info.setImageNo(null);
        NoticeImageSysFactory.getInstance().pushImageInfo(info);
        assertEquals(List.of(f.bill + "|push|0"), f.rows("bas_imageerrorinfo", "billid,operation,retryresult"));
    }
}
