// J17：与 EAS 同步：issyneas 打开时经集成平台服务流程同步（新流程优先，否则旧流程），下一代接口的操作分派，
// EAS 队列（登录后调用 imageReady，失败重试 5 次后记入 task_mq_faile，成功时删掉同一消息的失败记录）
package kd.bos.imageplatform.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.image.pojo.ImageInfo;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.stub.StubData;
import kd.bos.stubapp.imagesys.ImageBillStore;
import kd.bos.stubapp.imagesys.ImageSysServer;
import kd.bos.stubapp.isc.iscb.IscFlowService;
import kd.bos.threads.ThreadPools;

/**
 * Covers syncing image data with EAS. With issyneas set through the image system parameters, state
 * changes and deletes start integration service flows. The test reads those starts back from
 * IscFlowService.CALLS, filtered by the fixture tag. invokeSynBillImageMap dispatches on its
 * operation key. SynEasImageMap logs in to the ImageSysServer configured as the EAS system,
 * records a task_mq_faile row when it gives up, and removes that row once the same message
 * succeeds.
 */
class J17EasSyncTest {

    @Test
    void stateChangesStartTheIscFlowsWhenSyncIsOn() throws Exception {
        ServiceFixture f = new ServiceFixture();
        f.param("{\"issyneas\":true}");
        // Both flows exist, so updates go through the KDflow_ImageUpdate(IERP-EAS) flow while the
        // delete uses BILLIMAGEMAP_EAS_DELETE.
        StubData.save("isc_service_flow", "number", "KDflow_ImageUpdate(IERP-EAS)", "name", "新流程");
        StubData.save("isc_service_flow", "number", "BILLIMAGEMAP_EAS_DELETE", "name", "旧流程");
        String one = f.no("E1"), two = f.no("E2");
        f.map(f.bill, one, "0", false);
        f.map(f.bill + 1, two, "0", false);
        ImageServiceImpl service = new ImageServiceImpl();

        // Marking one as ready sets its state to 2, and the first expected flow start carries that
        // state.
        service.imageReady("<ImageList><Image><imageNo>" + one + "</imageNo></Image></ImageList>");
        service.updateImageState("<ImageList><Image><imageNo>" + one + "</imageNo><state>4</state></Image>"
                + "<Image><imageNo>" + two + "</imageNo><state>3</state></Image></ImageList>");
        // State changes are handled on the pool named after ImageServiceImpl. Waiting up to 10000
        // ms for the pool to go idle lets those starts be recorded before the delete and the
        // checks.
        assertTrue(ThreadPools.get(ImageServiceImpl.class.getName()).awaitIdle(10000));
        service.deleteImage(two, "张三", "delete");

        // CALLS is shared across the process, so only starts that mention this fixture's tag are
        // counted.
        List<String> starts = IscFlowService.CALLS.of("start").stream().map(Object::toString)
                .filter(s -> s.contains(f.tag)).collect(Collectors.toList());
        assertTrue(starts.contains("start[KDflow_ImageUpdate(IERP-EAS), [{\"fimagenumber\":\"" + one + "\",\"fimagestate\":\"2\",\"fbillid\":\"" + f.bill + "\"}]]"), starts.toString());
        assertTrue(starts.contains("start[KDflow_ImageUpdate(IERP-EAS), [{\"fimagenumber\":\"" + two + "\",\"fimagestate\":\"3\",\"fbillid\":\"" + (f.bill + 1) + "\"}]]"), starts.toString());
        assertTrue(starts.contains("start[BILLIMAGEMAP_EAS_DELETE, [" + two + "]]"), starts.toString());
        // Exactly four tagged starts must occur, so any repeated or extra start fails the test.
        assertEquals(4, starts.size(), starts.toString());
    }

    @Test
    void createdNumbersReachEasAndTheOldFlowWhenSyncIsOn() {
        ServiceFixture f = new ServiceFixture();
        ImageSysServer server = ImageSysServer.start();
        server.addEasUser("eas-" + f.tag, "pw");
        // The EAS config row points at the server's host and port and uses the account just
        // registered.
        f.enable("EAS", "externalerp", StubData.save("bos_externalerp", "number", "EAS", "name", "EAS"), "imagesystermip", server.host(),
                "imageport", String.valueOf(server.port()), "clientid", "eas-" + f.tag, "clientsecret", "pw");
        f.param("{\"issyneas\":true}");
        // Only the old update flow exists here, so creation starts BILLIMAGEMAP_EAS_UPDATE.
        StubData.save("isc_service_flow", "number", "BILLIMAGEMAP_EAS_UPDATE", "name", "旧流程");
        // This strategy for the fixture's bill type has prefix EA with generation on, so
        // createImageInfo produces a number.
        StubData.save("bos_imagestrategy", "number", "S", "name", "S", "level", 40, "imageprefix", "EA", "isgen", true,
                "israndom", false, "enable", "1", "billtype", new Object[]{f.billTypeId});
        ImageInfo info = new ImageInfo();
        info.setBillId(String.valueOf(f.bill));
        info.setBillNo("C1-" + f.tag);
        info.setBilltype(ServiceFixture.BILL_TYPE);
        info.setOrgId(String.valueOf(f.orgId));
        info.setCreator(String.valueOf(f.userId));

        String no = ImageServiceHelper.createImageInfo(info);

        // The new number reached the server's store tied to this bill, and no failure row was
        // written.
        assertEquals(String.valueOf(f.bill), ImageBillStore.get().find(no).attr("billid"));
        assertEquals(List.of(), f.rows("task_mq_faile", "id"));
        assertTrue(IscFlowService.CALLS.of("start").stream().anyMatch(c -> c.args.get(0).equals("BILLIMAGEMAP_EAS_UPDATE")
                && c.args.get(1).toString().contains("\"fimagenumber\":\"" + no + "\"")));
    }

    @Test
    void nextGenerationInterfaceDispatchesByOperation() {
        ServiceFixture f = new ServiceFixture();
        ImageServiceImpl service = new ImageServiceImpl();
        HashMap<String, Object> add = new HashMap<>();
        add.put("operation", "addnewMapInfo");
        add.put("billid", String.valueOf(f.bill));
        add.put("imagenumber", f.no("N1"));
        add.put("imagestate", "0");
        add.put("creator", f.userId);

        // Adding for the same bill twice leaves a single row holding the second number, N2.
        assertTrue(service.invokeSynBillImageMap(add));
        add.put("imagenumber", f.no("N2"));
        assertTrue(service.invokeSynBillImageMap(add));
        assertEquals(List.of(f.no("N2") + "|0"), f.rows("task_billimagemap", "imagenumber,imagestate"));
        HashMap<String, Object> ready = new HashMap<>();
        ready.put("operation", "imageReady");
        ready.put("inputXml", "<ImageList><Image><imageNo>" + f.no("N2") + "</imageNo></Image></ImageList>");
        // imageReady moves the row to state 2, while an unknown number makes the call return
        // false.
        assertTrue(service.invokeSynBillImageMap(ready));
        assertEquals(List.of("2"), f.rows("task_billimagemap", "imagestate"));
        ready.put("inputXml", "<ImageList><Image><imageNo>" + f.no("NONE") + "</imageNo></Image></ImageList>");
        assertFalse(service.invokeSynBillImageMap(ready));
    }

    @Test
    void easQueueRetriesThenRecordsTheFailureAndClearsItOnSuccess() {
        ServiceFixture f = new ServiceFixture();
        ImageSysServer server = ImageSysServer.start();
        server.addEasUser("eas-" + f.tag, "pw");
        f.enable("EAS", "imagesystermip", server.host(),
                "imageport", String.valueOf(server.port()), "clientid", "eas-" + f.tag, "clientsecret", "pw");
        String no = f.no("Q1");
        // The message asks for viewImage on this number, and until the image is pushed the server
        // has nothing for it.
        String massage = "{\"SynEasImageMap\":\"viewImage\",\"imagenumber\":\"" + no + "\"}";
        int acked = MQFactory.get().getAckedMessageIds("bos", "kd.bos.imageplatform.service.image").size();

        // This attempt gives up and leaves one task_mq_faile row that names the queue and ends
        // with the image number.
        new ImageServiceImpl().SynEasImageMap(massage, no);

        List<String> failed = f.rows("task_mq_faile", "mqqueue,mqexceptionmsg");
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).startsWith("kd.bos.imageplatform.service.image|") && failed.get(0).endsWith("影像编码：" + no), failed.get(0));
        // Once the image exists, the same message succeeds and its failure row is deleted.
        ImageBillStore.get().push(no, new HashMap<>());
        new ImageServiceImpl().SynEasImageMap(massage, no);
        assertEquals(List.of(), f.rows("task_mq_faile", "id"));
        // Both attempts are acknowledged on the image queue, the failed one included.
        assertEquals(acked + 2, MQFactory.get().getAckedMessageIds("bos", "kd.bos.imageplatform.service.image").size());
    }

    @Test
    void aRefusedEasLoginIsRecordedAsAFailure() {
        ServiceFixture f = new ServiceFixture();
        ImageSysServer server = ImageSysServer.start();
        server.addEasUser("eas-" + f.tag, "pw");
        f.enable("EAS", "imagesystermip", server.host(),
                "imageport", String.valueOf(server.port()), "clientid", "eas-" + f.tag, "clientsecret", "wrong");

        // The secret does not match the registered one, so login fails and the failure is recorded
        // under the image queue.
        new ImageServiceImpl().SynEasImageMap("{}", f.no("Q2"));

        assertEquals(List.of("kd.bos.imageplatform.service.image"), f.rows("task_mq_faile", "mqqueue"));
    }
}
