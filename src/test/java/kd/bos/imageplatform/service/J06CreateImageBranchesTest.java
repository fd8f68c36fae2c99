// J06（影像服务部分）：按策略生成影像编码（前缀、随机码、单据编号）并经创建队列推送；单据编号不变时沿用，
// 变化时删除原影像并通知制单人；批量创建时丢弃重复或已登记的异构单据 id
package kd.bos.imageplatform.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.StubData;
import kd.bos.stubapp.imagesys.ImageBillStore;

class J06CreateImageBranchesTest {

    @Test
    void numbersAreReusedOrReplacedWhenTheBillNumberChanges() {
        ServiceFixture f = new ServiceFixture();
        // The trailing space turns on israndom in strategy; the image number uses the prefix
        // without that space, as the IM pattern below shows.
        strategy(f, "IM ");
        String first = ImageServiceHelper.createImageInfo(info(f, f.bill, "N 1", null));

        // The number is the prefix IM, two random capital letters, then the bill number with its
        // space removed (N 1 becomes N1) and the fixture tag.
        assertTrue(first.matches("IM[A-Z]{2}-N1-" + f.tag), first);
        assertNotNull(ImageBillStore.get().find(first));
        // A second call with the same bill and an unchanged bill number returns the number already
        // created instead of making a new one.
        assertEquals(first, ImageServiceHelper.createImageInfo(info(f, f.bill, "N 1", null)));
        DynamicObject[] row = BusinessDataServiceHelper.load("task_billimagemap", "imagestate", null);
        // The stored mapping is moved to state 2 before the bill number changes; the replacement
        // row checked below is back at state 0.
        row[0].set("imagestate", "2");
        SaveServiceHelper.save(row);

        String second = ImageServiceHelper.createImageInfo(info(f, f.bill, "N2", null));

        assertTrue(second.endsWith("-N2-" + f.tag), second);
        // Only one mapping row remains, for the new number, so the old row is replaced rather than
        // kept beside it.
        assertEquals(List.of(second + "|0"), f.rows("task_billimagemap", "imagenumber,imagestate"));
        assertNull(ImageBillStore.get().find(first));
        // The creator receives a notice naming the new bill number and asking for the cover to be
        // reprinted and the images rescanned.
        assertTrue(MessageCenterServiceHelper.getSentMessages().stream().anyMatch(m -> m.getUserIds().equals(List.of(f.userId))
                && m.getMessageContent().getLocaleValue().equals("N2-" + f.tag + "单据信息发生变更，请重新打印封面、扫描上传影像。")));
    }

    @Test
    void batchDropsRepeatedAndKnownHeterogeneousIds() {
        ServiceFixture f = new ServiceFixture();
        strategy(f, "B");
        // A mapping already saved with heterogeneous id HK makes any later request carrying HK
        // count as known.
        DynamicObject known = f.map(f.bill + 9, f.no("KNOWN"), "0", false);
        known.set("heterogeneid", "HK");
        SaveServiceHelper.save(new DynamicObject[]{known});
        List<ImageInfo> batch = new ArrayList<>(List.of(info(f, f.bill, "A", "H1"), info(f, f.bill + 1, "B", "H1"),
                info(f, f.bill + 2, "C", "HK"), info(f, f.bill + 3, "D", null)));

        // Of the four requests, B repeats H1 after A and C carries the known HK, so only A and D
        // are created; the null heterogeneous id of D is not treated as a repeat.
        Map<String, ImageInfo> created = ImageServiceHelper.createImageInfoBatch(batch);

        assertEquals(List.of(String.valueOf(f.bill), String.valueOf(f.bill + 3)), created.keySet().stream().sorted().toList());
        // Without a trailing space no random letters are added: prefix B followed directly by bill
        // number A-tag.
        assertEquals("BA-" + f.tag, created.get(String.valueOf(f.bill)).getImageNo());
        assertNotNull(ImageBillStore.get().find("BD-" + f.tag));
        // Three rows: the known mapping plus the ones for A and D.
        assertEquals(3, f.rows("task_billimagemap", "id").size());
        // A batch holding only a known heterogeneous id yields an empty map.
        assertEquals(Map.of(), ImageServiceHelper.createImageInfoBatch(new ArrayList<>(List.of(info(f, f.bill + 4, "E", "HK")))));
    }

    @Test
    void aFailedBatchSaveReturnsAndPushesNothing() throws Exception {
        ServiceFixture f = new ServiceFixture();
        strategy(f, "F");
        // Writes to the mapping table are refused, so the batch save fails.
        ServiceFixture.refuseWrites("t_task_billimagemap");

        Map<String, ImageInfo> created = ImageServiceHelper.createImageInfoBatch(new ArrayList<>(List.of(info(f, f.bill, "A", null),
                info(f, f.bill + 1, "B", null))));

        // On that failure the result is empty and the first request's image was not pushed to the
        // image store.
        assertEquals(Map.of(), created);
        assertNull(ImageBillStore.get().find("FA-" + f.tag));
    }

    @Test
    void strategyRunsForABillGivenAsAMappingObject() {
        ServiceFixture f = new ServiceFixture();
        strategy(f, "EX");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("task_billimagemap");
        bill.set("billid", String.valueOf(f.bill));
        bill.set("billnumber", "E1-" + f.tag);
        bill.set("billtype", ServiceFixture.BILL_TYPE);
        bill.set("creator", BusinessDataServiceHelper.loadSingle(f.userId, "bos_user"));

        // The strategy reads billid, billnumber, billtype and creator from the mapping object and
        // returns prefix EX joined to bill number E1-tag.
        assertEquals("EXE1-" + f.tag, new ImageServiceImpl().excuteImageStrategy(bill, f.orgId));
        // The saved row carries needimagescan 1, the org id passed in and the creator's id.
        assertEquals(List.of("EXE1-" + f.tag + "|1|" + f.orgId + "|" + f.userId), f.rows("task_billimagemap", "imagenumber,needimagescan,creatororgid,creator"));
    }

    private static void strategy(ServiceFixture f, String prefix) {
        // Strategy at level 40, enabled and generating numbers, bound to the fixture's bill type;
        // israndom is true only when the prefix ends with a space.
        StubData.save("bos_imagestrategy", "number", "S", "name", "S", "level", 40, "imageprefix", prefix, "isgen", true,
                "israndom", prefix.endsWith(" "), "enable", "1", "billtype", new Object[]{f.billTypeId});
    }

    /**
     * Bill numbers get the fixture tag appended, so every expected image number in these tests
     * ends with that tag.
     */
    private static ImageInfo info(ServiceFixture f, long billId, String billNo, String heterogeneId) {
        ImageInfo info = new ImageInfo();
        info.setBillId(String.valueOf(billId));
        info.setBillNo(billNo + "-" + f.tag);
        info.setBilltype(ServiceFixture.BILL_TYPE);
        info.setOrgId(String.valueOf(f.orgId));
        info.setCreator(String.valueOf(f.userId));
        info.setHeterogeneid(heterogeneId);
        return info;
    }
}
