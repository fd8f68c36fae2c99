// J07：删除或废弃单据时删除或废弃其影像（一张直接处理，多张经删除队列或批量废弃）
package kd.bos.form.operate.formop;

import static kd.bos.form.operate.formop.BillOpFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.imageplatform.service.ImageServiceImpl;
import kd.bos.mq.MQFactory;
import kd.bos.stub.StubOperation;
import kd.bos.stubapp.imagesys.ImageBillStore;
import kd.bos.threads.ThreadPools;

class J07ImageServiceOpActionDeleteTest {

    /**
     * Delete uses operation 3 with isasyn 1; discard sets only operation 5 and leaves the other
     * keys at rule()'s defaults.
     */
    private static final String DELETE_RULE = rule("operation", "3", "isasyn", "1");
    private static final String DISCARD_RULE = rule("operation", "5");

    @BeforeEach
    void setUp() {
        tenant("j07", "IMC", false);
    }

    /** 保存好、已有影像的单据与其影像编码 */
    private static String[] saved(DynamicObject... bills) {
        // All bills go through one save call, and each must have a record in the image store
        // before the test goes on; codes come back in bill order.
        StubOperation.execute("save", new ImageServiceOpAction(), SAVE_RULE, false, bills);
        String[] imageNos = new String[bills.length];
        for (int i = 0; i < bills.length; i++) {
            imageNos[i] = mapping(bills[i]).getString("imagenumber");
            assertNotNull(ImageBillStore.get().find(imageNos[i]));
        }
        return imageNos;
    }

    @Test
    void deletingOneBillDeletesItsImage() {
        DynamicObject bill = newBill("D001", null);
        String imageNo = saved(bill)[0];
        StubOperation.execute("delete", new ImageServiceOpAction(), DELETE_RULE, false, bill);
        // With one bill, the bill row, the mapping and the image record are all gone.
        assertNull(stored(bill, "billno"));
        assertNull(mapping(bill));
        assertNull(ImageBillStore.get().find(imageNo));
    }

    @Test
    void deletingSeveralBillsGoesThroughTheDeleteQueue() {
        DynamicObject[] bills = {newBill("D002", null), newBill("D003", null)};
        String[] imageNos = saved(bills);
        // Baseline of acknowledged delete-queue messages; two bills must add exactly one.
        int acked = MQFactory.get().getAckedMessageIds("bos", "kd.bos.imageplatform.service.asynDeleteImage").size();
        StubOperation.execute("delete", new ImageServiceOpAction(), DELETE_RULE, false, bills);
        assertEquals(acked + 1, MQFactory.get().getAckedMessageIds("bos", "kd.bos.imageplatform.service.asynDeleteImage").size());
        for (int i = 0; i < bills.length; i++) {
            assertNull(mapping(bills[i]));
            assertNull(ImageBillStore.get().find(imageNos[i]));
        }
    }

    @Test
    void discardingOneBillDiscardsItsImage() {
        DynamicObject bill = newBill("D004", null);
        String imageNo = saved(bill)[0];
        StubOperation.execute("discard", new ImageServiceOpAction(), DISCARD_RULE, false, bill);
        // Unlike delete, discard keeps the mapping row and sets its state to "5" while the image
        // record is removed.
        assertEquals("5", mapping(bill).getString("imagestate"));
        assertNull(ImageBillStore.get().find(imageNo));
    }

    @Test
    void discardingSeveralBillsDiscardsTheirImagesInTheBackground() throws InterruptedException {
        DynamicObject[] bills = {newBill("D005", null), newBill("D006", null)};
        String[] imageNos = saved(bills);
        StubOperation.execute("discard", new ImageServiceOpAction(), DISCARD_RULE, false, bills);
        // Several discards finish on the pool named after ImageServiceImpl, so the test waits for
        // it to go idle, with 10000 as the limit, before checking.
        assertTrue(ThreadPools.get(ImageServiceImpl.class.getName()).awaitIdle(10000));
        for (int i = 0; i < bills.length; i++) {
            assertEquals("5", mapping(bills[i]).getString("imagestate"));
            assertNull(ImageBillStore.get().find(imageNos[i]));
        }
    }

    @Test
    void aBillWithoutImageIsDeletedAlone() {
        DynamicObject bill = newBill("D007", null);
        // Operation 4 on save creates no mapping, giving a bill without an image.
        StubOperation.execute("save", new ImageServiceOpAction(), rule("operation", "4"), false, bill);
        assertNull(mapping(bill));
        // Delete still removes such a bill, although there is no image to delete.
        StubOperation.execute("delete", new ImageServiceOpAction(), DELETE_RULE, false, bill);
        assertNull(stored(bill, "billno"));
    }
}
