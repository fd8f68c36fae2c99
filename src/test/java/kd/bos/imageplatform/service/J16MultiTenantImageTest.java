// J16：跨租户影像——开关 image_multi_tenant 打开时，创建、删除与状态变更经跨租户关联到达其它租户的单据
package kd.bos.imageplatform.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.TenantImageInfo;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.service.CtTrackerTables;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.stub.StubData;
import kd.bos.stubapp.ssc.task.ITaskService;

/**
 * Exercises cross-tenant image handling between a source tenant and a linked target tenant. tenant
 * switches the request context and clears cached image system settings. On first entry only, it
 * also seeds the root org, the bill's form meta and, when asked, the image_multi_tenant switch.
 * row also switches tenant, so whatever runs after it runs in that tenant.
 * CtTrackerTables.saveLink ties a source bill to a target bill, and the tests check that creation
 * copies the source image data, that state changes travel both ways, that
 * updateImageInfoByMultiTenant answers by state, and that delete stops locally. With the switch
 * off, each path stays within one tenant.
 */
class J16MultiTenantImageTest {
    private static final String SRC = "j16src";
    private static final String DST = "j16dst";
    private static final String BILL = "sample_bill";
    /**
     * This queue in the fi region receives the notice sent when an image is deleted. The tests
     * drain it before deleting and inspect it afterwards.
     */
    private static final String FI_QUEUE = "kd.bos.imageplatform.service.status_update";

    /** 切到租户（清掉别的租户留下的影像系统缓存）；首次进入时建根组织与单据的表单元数据，on 为真时打开跨租户影像开关 */
    private static void tenant(String code, boolean on) {
        // Every tenant gets account acct and user id 1, and that user id is the scan user expected
        // later on uploadImage.
        StubData.useTenant(code, "acct", 1L, "admin");
        // Cached image system settings are dropped so that the tenant's own configuration is read.
        BosImageDistributeSessionCache.remove(SSCImageUtils.IMGSYS_CACHE_KEY);
        BosImageDistributeSessionCache.remove(SSCImageUtils.HAS_ENABLE_SYS);
        // An existing bos_org row means the tenant was already seeded, so a later call can neither
        // set nor clear the switch. For that reason the switch-off test uses tenant codes of its
        // own.
        if (QueryServiceHelper.queryOne("bos_org", "id", new QFilter[0]) == null) {
            StubData.save("bos_org", "number", "root", "name", "root");
            StubData.save("bos_formmeta", "number", BILL, "name", BILL);
            if (on) {
                // The switch is stored as JSON data under the gbs_twotiererp_parameter parameter
                // console.
                DynamicObject console = StubData.save("bas_sysparaconsole", "formid", "gbs_twotiererp_parameter");
                StubData.save("bas_sysparameter", "paramid", console.getPkValue(), "data", "{\"image_multi_tenant\":true}");
            }
        }
    }

    private static void mapRow(String billId, String imageNo, String state) {
        StubData.save("task_billimagemap", "billid", billId, "billtype", BILL, "billnumber", "B" + billId,
                "imagenumber", imageNo, "imagestate", state);
    }

    /**
     * Reads one map row for the bill and returns null once the row is gone. It leaves the context
     * on that tenant.
     */
    private static DynamicObject row(String tenant, String billId) {
        StubData.useTenant(tenant, "acct", 1L, "admin");
        return QueryServiceHelper.queryOne("task_billimagemap", "imagenumber,imagestate,scanclientip,scantime,heterogeneid",
                new QFilter[]{new QFilter("billid", "=", billId)});
    }

    /**
     * Builds a minimal bill for create calls: creator and org are both 1, and the bill number is B
     * plus the id.
     */
    private static ImageInfo bill(String billId) {
        ImageInfo info = new ImageInfo();
        info.setBillId(billId);
        info.setBillNo("B" + billId);
        info.setBilltype(BILL);
        info.setCreator("1");
        info.setOrgId("1");
        return info;
    }

    /**
     * Builds the state-change XML. For example, (IMG-5001, 4) yields one Image element with that
     * imageNo and state 4.
     */
    private static String stateXml(String imageNo, int state) {
        return "<ImageList><Image><imageNo>" + imageNo + "</imageNo><state>" + state + "</state></Image></ImageList>";
    }

    @Test
    void linkedBillTakesSourceImageAndStateChangesCrossTenants() {
        tenant(SRC, true);
        // The source row carries scan data and a page count that the linked bill is expected to
        // copy.
        StubData.save("task_billimagemap", "billid", "5001", "billtype", BILL, "billnumber", "S-1",
                "imagenumber", "IMG-5001", "imagestate", "2", "scanclientip", "10.0.0.8",
                "scantime", new Date(1700000000000L), "pagecount", 3);
        tenant(DST, true);
        // Links source bill 5001 to target bill 6001. The context is still the target tenant.
        CtTrackerTables.saveLink(SRC, "acct", BILL, 5001L, DST, "acct", BILL, 6001L);

        // Creating the target bill returns the source image number instead of a new one.
        assertEquals("IMG-5001", ImageServiceHelper.createImageInfo(bill("6001")));
        DynamicObject local = row(DST, "6001");
        assertEquals("2", local.getString("imagestate"));
        assertEquals("10.0.0.8", local.getString("scanclientip"));
        assertEquals(1700000000000L, local.getDate("scantime").getTime());
        // heterogeneid on the copied row records the source bill id.
        assertEquals("5001", local.getString("heterogeneid"));

        // 源单状态变更到达下游，下游状态变更回到源单
        tenant(SRC, true);
        // Run from the source tenant, state 4 is pushed to the target row.
        new ImageServiceImpl().updateImageState(stateXml("IMG-5001", 4));
        assertEquals("4", row(DST, "6001").getString("imagestate"));
        // The row(DST, ...) call above left the context on the target tenant, so this change to
        // state 2 is the one that reaches the source row.
        new ImageServiceImpl().updateImageState(stateXml("IMG-5001", 2));
        assertEquals("2", row(SRC, "5001").getString("imagestate"));
    }

    @Test
    void batchCreateGivesLinkedBillsTheirSourceImage() {
        tenant(SRC, true);
        StubData.save("task_billimagemap", "billid", "5401", "billtype", BILL, "billnumber", "S-4",
                "imagenumber", "IMG-5401", "imagestate", "4", "scanclientip", "10.0.0.7", "pagecount", 2);
        tenant(DST, true);
        CtTrackerTables.saveLink(SRC, "acct", BILL, 5401L, DST, "acct", BILL, 6401L);

        // The batch result is keyed by bill id, here 6401.
        Map<String, ImageInfo> created = ImageServiceHelper.createImageInfoBatch(new ArrayList<>(List.of(bill("6401"))));

        assertEquals("IMG-5401", created.get("6401").getImageNo());
        DynamicObject local = row(DST, "6401");
        assertEquals("4", local.getString("imagestate"));
        assertEquals("10.0.0.7", local.getString("scanclientip"));
        assertEquals("5401", local.getString("heterogeneid"));
    }

    @Test
    void updateImageInfoByMultiTenantBranches() throws Exception {
        tenant(DST, true);
        mapRow("6101", "OLD-6101", "0");
        mapRow("6102", "IMG-6102", "2");
        ImageServiceImpl service = new ImageServiceImpl();

        TenantImageInfo info = new TenantImageInfo();
        info.setBillId("6101");
        info.setImageNumber("IMG-6101");
        info.setImageState("9");
        // State 9 is refused with 100001.
        assertEquals("bos-image.100001", service.updateImageInfoByMultiTenant(info).get("code"));

        info.setImageState("4");
        // otherInfo carries the scan IP, the scan time in epoch milliseconds and the page count.
        // With state 4, these values are written to the row.
        Map<String, Object> scan = new HashMap<>();
        scan.put("scanClientIp", "10.0.0.9");
        scan.put("scanTime", 1700000000000L);
        scan.put("pageCount", 5);
        info.setOtherInfo(scan);
        assertEquals(Boolean.TRUE, service.updateImageInfoByMultiTenant(info).get("success"));
        DynamicObject updated = row(DST, "6101");
        assertEquals("IMG-6101", updated.getString("imagenumber"));
        assertEquals("4", updated.getString("imagestate"));
        assertEquals(1700000000000L, updated.getDate("scantime").getTime());
        // The uploadImage call keyed by bill 6101 must name user 1, the user set by tenant, as its
        // scan user.
        assertTrue(ITaskService.CALLS.of("uploadImage").stream().anyMatch(c -> ((Map<?, ?>) c.args.get(0)).containsKey("6101")
                && "1".equals(((ImageInfo) ((Map<?, ?>) c.args.get(0)).get("6101")).getScanuserId())));

        // 别的请求持有单据锁：什么也没存，答失败
        mapRow("6103", "IMG-6103", "0");
        info.setBillId("6103");
        // The lock key has an empty segment between imageReady and the bill id. While that lock is
        // held, the call fails with 100005 and the row keeps state 0.
        Map<String, Object> locked = ServiceFixture.whileLocked("/bos/image/imageReady//6103", () -> service.updateImageInfoByMultiTenant(info));
        assertEquals(List.of(false, "bos-image.100005"), List.of(locked.get("success"), locked.get("code")));
        assertEquals("0", row(DST, "6103").getString("imagestate"));

        // 3：只改编码与状态，扫描数据不动，共享任务改为重扫
        TenantImageInfo rescan = new TenantImageInfo();
        rescan.setBillId("6102");
        rescan.setImageNumber("IMG-6102");
        rescan.setImageState("3");
        // rescan carries no otherInfo, and this state 3 request still succeeds.
        assertEquals(Boolean.TRUE, service.updateImageInfoByMultiTenant(rescan).get("success"));
        assertEquals("3", row(DST, "6102").getString("imagestate"));
        assertTrue(ITaskService.CALLS.of("updateTask2Rescan").stream().anyMatch(c -> c.args.contains("6102")));

        // 没有映射记录：两个分支都答 100004
        rescan.setBillId("6199");
        assertEquals("bos-image.100004", service.updateImageInfoByMultiTenant(rescan).get("code"));
        // info still holds state 4, so this call checks the non-rescan branch for the same missing
        // bill.
        info.setBillId("6199");
        assertEquals("bos-image.100004", service.updateImageInfoByMultiTenant(info).get("code"));
    }

    @Test
    void switchOffKeepsEveryPathSingleTenant() {
        tenant("j16offsrc", false);
        mapRow("5301", "IMG-5301", "2");
        tenant("j16off", false);
        CtTrackerTables.saveLink("j16offsrc", "acct", BILL, 5301L, "j16off", "acct", BILL, 7301L);

        // 不取源单影像编码：没有策略，单租户创建不生成编码
        assertNull(ImageServiceHelper.createImageInfo(bill("7301")));
        // The target row is written by hand so that the later state change has a row it must not
        // reach.
        mapRow("7301", "IMG-5301", "2");
        // 源单状态变更不到下游
        tenant("j16offsrc", false);
        // This runs in the source tenant, and with the switch off the target row stays at 2.
        new ImageServiceImpl().updateImageState(stateXml("IMG-5301", 4));
        assertEquals("2", row("j16off", "7301").getString("imagestate"));
        // 删除照常通知我的报账
        MQFactory.get().takeKeptMessages("fi", FI_QUEUE);
        // row above left the context on j16off, so the delete runs there against the row for 7301.
        assertEquals("success", ImageServiceHelper.deleteImage("IMG-5301", "admin", "delete"));
        assertFalse(MQFactory.get().takeKeptMessages("fi", FI_QUEUE).isEmpty());
    }

    @Test
    void deleteStopsAfterLocalDeleteForBillWithCrossTenantSource() {
        tenant(SRC, true);
        mapRow("5201", "IMG-5201", "2");
        tenant(DST, true);
        mapRow("6201", "IMG-5201", "2");
        // After the link, the context is the target tenant, and the delete runs there.
        CtTrackerTables.saveLink(SRC, "acct", BILL, 5201L, DST, "acct", BILL, 6201L);

        MQFactory.get().takeKeptMessages("fi", FI_QUEUE);
        assertEquals("success", ImageServiceHelper.deleteImage("IMG-5201", "admin", "delete"));
        assertNull(row(DST, "6201"));
        // No fi message follows, and the source row keeps state 2: the delete ends with the local
        // row.
        assertTrue(MQFactory.get().takeKeptMessages("fi", FI_QUEUE).isEmpty());
        assertEquals("2", row(SRC, "5201").getString("imagestate"));
    }
}
