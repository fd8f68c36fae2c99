// J13：删除、废弃与批量废弃影像；影像系统删除失败的记录与重试（仍有映射的影像不重试）；删除失败时回滚
package kd.bos.imageplatform.service;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.TenantDB;
import kd.bos.image.dto.ImageStatusSynMessage;
import kd.bos.image.pojo.NoticeImageInfo;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.stub.StubData;
import kd.bos.stubapp.imagesys.ImageBillStore;
import kd.bos.threads.ThreadPools;

class J13DeleteDiscardTest {

    @Test
    void deleteRemovesRowsAndTheImageAndNotifies() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("D1");
        f.map(f.bill, no, "2", true);
        // Queue and invoice rows for the same bill and number are added so the delete must clear
        // them too.
        StubData.save("task_imagequeue", "billid", String.valueOf(f.bill), "imagenumber", no);
        StubData.save("task_invoice", "billid", String.valueOf(f.bill), "imagenumber", no);

        // Delete answers "success" and removes the mapping, queue and invoice rows and the image
        // system entry.
        assertEquals("success", ImageServiceHelper.deleteImage(no, "张三", "delete"));

        assertEquals(List.of(), f.rows("task_billimagemap", "id"));
        assertEquals(List.of(), f.rows("task_imagequeue", "id"));
        assertEquals(List.of(), f.rows("task_invoice", "id"));
        assertNull(ImageBillStore.get().find(no));
        // A status message with state 0 reports the deletion on the fi status_update queue.
        assertTrue(MQFactory.get().takeKeptMessages("fi", "kd.bos.imageplatform.service.status_update").stream()
                .anyMatch(m -> no.equals(((ImageStatusSynMessage) m).getImageNumber()) && "0".equals(((ImageStatusSynMessage) m).getImageState())));
    }

    @Test
    void missingNumberSucceedsAndAFailedDeleteRollsBack() throws Exception {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("D2");
        f.map(f.bill, no, "2", true);
        // An unknown number is not an error: delete still answers "success".
        assertEquals("success", new ImageServiceImpl().deleteImage(f.no("NONE"), "张三", "delete"));
        // Dropping the invoice table makes the invoice step of the next delete fail.
        try (Connection c = TenantDB.open(); Statement st = c.createStatement()) {
            st.execute("drop table t_task_invoice");
        }

        // That failure answers "false"; the mapping row and the image system entry both remain, so
        // the delete is undone as a whole.
        assertEquals("false", new ImageServiceImpl().deleteImage(no, "张三", "delete"));

        assertEquals(List.of(no), f.rows("task_billimagemap", "imagenumber"));
        assertNotNull(ImageBillStore.get().find(no));
    }

    @Test
    void failedSystemDeletesAreRecordedAndRetriedUnlessStillMapped() {
        ServiceFixture f = new ServiceFixture();
        String gone = f.no("D3");
        String mapped = f.no("D4");
        f.map(f.bill, gone, "0", false);
        ImageServiceImpl service = new ImageServiceImpl();
        // This delete leaves a failure record for gone, checked below as operation 1 with retry
        // count 0 and result 0.
        service.deleteImage(gone, "张三", "delete");
        Object mappedId = f.map(f.bill + 1, mapped, "0", false).getPkValue();
        // A failure record for mapped, pointing at its mapping id.
        StubData.save("bas_imageerrorinfo", "imagenumber", mapped, "imageid", String.valueOf(mappedId), "operation", "1",
                "retrycount", 0, "retryresult", "0", "creator", f.userId, "createtime", new java.util.Date());
        assertEquals(List.of(gone + "|1|0|0"), f.rows("bas_imageerrorinfo", "imagenumber,operation,retrycount,retryresult").subList(0, 1));
        // 同一影像编码的第二条失败记录；另一张单据也用着仍有映射的影像编码
        StubData.save("bas_imageerrorinfo", "imagenumber", gone, "operation", "1", "retrycount", 0, "retryresult", "0",
                "creator", f.userId, "createtime", new java.util.Date());
        // mapped now has mappings on two bills.
        f.map(f.bill + 2, mapped, "0", false);
        // Both numbers are put into the image store so the retry has images to remove.
        ImageBillStore.get().push(gone, new HashMap<>());
        ImageBillStore.get().push(mapped, new HashMap<>());

        // Both gone records end with count 1 and result 1, while the mapped record stays at 0
        // because mappings still use its number.
        service.deleteImageRetry(1);

        assertEquals(List.of(gone + "|1|1", mapped + "|1|0", gone + "|1|1"), f.rows("bas_imageerrorinfo", "imagenumber,retrycount,retryresult"));
        assertNull(ImageBillStore.get().find(gone));
        // Only gone's image is removed; mapped's stays in the store.
        assertNotNull(ImageBillStore.get().find(mapped));
    }

    @Test
    void discardAndBatchDiscardSetState5AndDestroyImages() throws Exception {
        ServiceFixture f = new ServiceFixture();
        String one = f.no("D5");
        String two = f.no("D6");
        String three = f.no("D7");
        f.map(f.bill, one, "2", true);
        f.map(f.bill + 1, two, "2", true);
        f.map(f.bill + 2, three, "0", true);
        NoticeImageInfo notice = new NoticeImageInfo();
        notice.setImageNo(one);
        notice.setBillId(String.valueOf(f.bill));
        notice.setUserId(String.valueOf(f.userId));

        // A single discard through a notice carrying image number, bill id and user returns true.
        assertTrue(ImageServiceHelper.discardImage(notice));
        // Batch discard takes bill ids and runs on the ImageServiceImpl thread pool, so the test
        // waits up to 10,000 ms for the pool to go idle before checking.
        ImageServiceNewHelper.batchDiscardImage(List.of(String.valueOf(f.bill + 1), String.valueOf(f.bill + 2)));
        assertTrue(ThreadPools.get(ImageServiceImpl.class.getName()).awaitIdle(10000));

        // All three rows end at state 5, including the one still new at state 0, and all three
        // images are removed.
        assertEquals(List.of("5", "5", "5"), f.rows("task_billimagemap", "imagestate"));
        assertNull(ImageBillStore.get().find(one));
        assertNull(ImageBillStore.get().find(two));
        assertNull(ImageBillStore.get().find(three));
    }
}
