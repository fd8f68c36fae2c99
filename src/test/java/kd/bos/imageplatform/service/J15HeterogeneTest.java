// J15：异构系统影像：按异构单据 id 新建或更新映射、同步影像编码与状态并回写单据、删除；各错误码
package kd.bos.imageplatform.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubData;

/**
 * Checks how the image service keeps bill-to-image map rows keyed by a heterogeneous id. It covers
 * creating or updating a row through ImageServiceNewHelper, syncing an image number and state into
 * that row and back onto the bill, and deleting the row. Each test builds a fresh ServiceFixture
 * tenant, seeds task_billimagemap rows directly, calls the service, then reads the table back as
 * pipe-joined strings through ServiceFixture.rows. Failure cases check either a thrown exception
 * or the success, code and msg entries of the map the service returns.
 */
class J15HeterogeneTest {

    @Test
    void createHeterogeneImageInfoCreatesThenUpdatesByHeterogeneousId() {
        ServiceFixture f = new ServiceFixture();
        ImageInfo info = info(f.bill, "H1", f.no("X1"), "2");

        // The first call for H1 inserts a row, and the info it returns carries no image number
        // even though X1 was passed in.
        assertNull(ImageServiceNewHelper.createHetecrogeneImageInfo(info).getImageNo());
        // Changing the number and bill number before a second call with the same heterogeneous id
        // exercises the update path rather than a second insert.
        info.setImageNo(f.no("OTHER"));
        info.setBillNo("NEWNO");
        ImageInfo updated = ImageServiceNewHelper.createHetecrogeneImageInfo(info);

        // The update keeps the stored number X1 and state 2 rather than OTHER. The single row
        // still takes the new bill number NEWNO and has createbyxh false.
        assertEquals(List.of(f.no("X1"), "2"), List.of(updated.getImageNo(), updated.getImageState()));
        assertEquals(List.of("H1|" + f.no("X1") + "|NEWNO|false"), f.rows("task_billimagemap", "heterogeneid,imagenumber,billnumber,createbyxh"));
        // H1 is already mapped to f.bill, so asking for it under bill f.bill + 1 is rejected.
        assertThrows(KDBizException.class, () -> ImageServiceNewHelper.createHetecrogeneImageInfo(info(f.bill + 1, "H1", null, null)));
        // State 9 is refused.
        assertThrows(KDBizException.class, () -> ImageServiceNewHelper.createHetecrogeneImageInfo(info(f.bill, "H1", null, "9")));
        // A blank heterogeneous id is refused.
        assertThrows(KDBizException.class, () -> ImageServiceNewHelper.createHetecrogeneImageInfo(info(f.bill, " ", null, null)));
    }

    @Test
    void synHeteroGeneImageInfoUpdatesTheRowAndWritesBackToTheBill() {
        ServiceFixture f = new ServiceFixture();
        DynamicObject bill = StubData.save(ServiceFixture.BILL_TYPE, "billno", "B1", "creator", f.userId);
        // The map row points at a saved bill so the sync can write back to it. billfieldmap names
        // which bill fields receive the image number and the state.
        DynamicObject map = f.map((Long) bill.getPkValue(), f.no("OLD"), "0", false);
        map.set("heterogeneid", "H2");
        map.set("billfieldmap", "{imagenumber=imagenumber, imagestatus=imagestate}");
        SaveServiceHelper.save(new DynamicObject[]{map});
        ImageServiceImpl service = new ImageServiceImpl();

        // The sync finds the row by heterogeneous id H2 and replaces OLD with NEW and state 0 with
        // state 2.
        assertEquals(Boolean.TRUE, service.synHeteroGeneImageInfo("EXT", "H2", f.no("NEW"), "2").get("success"));

        assertEquals(List.of(f.no("NEW") + "|2"), f.rows("task_billimagemap", "imagenumber,imagestate"));
        DynamicObject written = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), ServiceFixture.BILL_TYPE);
        assertEquals(List.of(f.no("NEW"), "2"), List.of(written.getString("imagenumber"), written.getString("imagestate")));
        // An uploadImage call recorded for this bill must carry the current context user as its
        // scan user.
        assertTrue(J11ImageReadyTest.calls("uploadImage", (Long) bill.getPkValue()).stream().anyMatch(c -> ServiceFixture.ctxUser().equals(
                ((ImageInfo) ((Map<?, ?>) c.args.get(0)).get(String.valueOf(bill.getPkValue()))).getScanuserId())));
        // An unknown heterogeneous id still succeeds, and it adds a second row instead of failing.
        assertEquals(Boolean.TRUE, service.synHeteroGeneImageInfo("EXT", "H3", f.no("NEW3"), "0").get("success"));
        assertEquals(2, f.rows("task_billimagemap", "id").size());
    }

    @Test
    void aLockTimeoutOrAFailedSaveIsReportedAsAFailure() throws Exception {
        ServiceFixture f = new ServiceFixture();

        // Another thread holds the sync lock for H6, so the call returns failure code 100005
        // instead of waiting.
        Map<String, Object> locked = ServiceFixture.whileLocked("/bos/image/syncImage/H6",
                () -> new ImageServiceImpl().synHeteroGeneImageInfo("EXT", "H6", f.no("L1"), "2"));

        assertEquals(List.of(false, "bos-image.100005"), List.of(locked.get("success"), locked.get("code")));
        // From here on, writes to the map table fail, so the create surfaces as KDException and
        // leaves no row behind.
        ServiceFixture.refuseWrites("t_task_billimagemap");
        assertThrows(KDException.class, () -> new ImageServiceImpl().createHeterogeneImageInfo(info(f.bill, "H7", f.no("L2"), "0")));
        assertEquals(List.of(), f.rows("task_billimagemap", "id"));
    }

    @Test
    void errorCodesForIllegalStateTakenNumberAndUnknownId() {
        ServiceFixture f = new ServiceFixture();
        DynamicObject map = f.map(f.bill, f.no("T1"), "0", false);
        map.set("heterogeneid", "H4");
        SaveServiceHelper.save(new DynamicObject[]{map});
        ImageServiceImpl service = new ImageServiceImpl();

        // H4 exists, but state 5 is rejected with 100001.
        assertEquals("bos-image.100001", service.synHeteroGeneImageInfo("EXT", "H4", f.no("T1"), "5").get("code"));
        // H5 is new, but T1 already belongs to H4, so 100002 comes back with its message.
        Map<String, Object> taken = service.synHeteroGeneImageInfo("EXT", "H5", f.no("T1"), "2");
        assertEquals(List.of(false, "bos-image.100002", "影像编码已存在"), List.of(taken.get("success"), taken.get("code"), taken.get("msg")));
        // Deleting an id that has no row gives 100003. Deleting H4 removes the only row.
        assertEquals("bos-image.100003", service.delHeteroGeneImageInfo("H5").get("code"));
        assertEquals(Boolean.TRUE, service.delHeteroGeneImageInfo("H4").get("success"));
        assertEquals(List.of(), f.rows("task_billimagemap", "id"));
    }

    /**
     * Builds an ImageInfo for the fixture's bill type, with a bill number of B followed by the id,
     * so billId 1200 gives B1200. imageNo and state may be null.
     */
    private static ImageInfo info(long billId, String heterogeneId, String imageNo, String state) {
        ImageInfo info = new ImageInfo();
        info.setBillId(String.valueOf(billId));
        info.setBilltype(ServiceFixture.BILL_TYPE);
        info.setBillNo("B" + billId);
        info.setHeterogeneid(heterogeneId);
        info.setImageNo(imageNo);
        info.setImageState(state);
        return info;
    }
}
