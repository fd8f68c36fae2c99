// J11：影像就绪与修改影像状态：映射状态与扫描信息、上传队列、推进工作流、通知共享任务与报账状态队列
package kd.bos.imageplatform.service;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.TenantDB;
import kd.bos.exception.KDException;
import kd.bos.image.dto.ImageStatusSynMessage;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.stubapp.AppCalls;
import kd.bos.stubapp.ssc.task.ITaskService;

class J11ImageReadyTest {

    @Test
    void imageReadyStoresScanInfoQueuesAndNotifies() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("R1");
        DynamicObject map = f.map(f.bill, no, "0", false);
        // wfprocessingid holds the workflow task id that imageReady completes; setting it to the
        // bill id lets the completed task be matched below.
        map.set("wfprocessingid", String.valueOf(f.bill));
        SaveServiceHelper.save(new DynamicObject[]{map});

        // The request carries scan details: client IP, scanning user, page count and scan time.
        String result = new ImageServiceImpl().imageReady("<ImageList><Image><imageNo>" + no + "</imageNo><scanClientIP>10.1.1.1</scanClientIP>"
                + "<scanUserID>" + f.userId + "</scanUserID><pageCount>3</pageCount><scanTime>2026-01-02 03:04:05</scanTime></Image></ImageList>");

        // On success the reply is the image number.
        assertEquals(no, result);
        // The row moves to state 2 and stores the scan IP, page count 3 and the scanning user as
        // both scan user and next scan user.
        assertEquals(List.of("2|10.1.1.1|3|" + f.userId + "|" + f.userId), f.rows("task_billimagemap", "imagestate,scanclientip,pagecount,scanuserid,nextscanuserid"));
        assertEquals(List.of(f.bill + "|" + no), f.rows("task_imagequeue", "billid,imagenumber"));
        // The workflow task is completed by the scanning user with decision Consent.
        assertTrue(WorkflowServiceHelper.getCompletedTasks().stream().anyMatch(t -> t.taskId == f.bill && t.userId == f.userId
                && "Consent".equals(t.decision)));
        // The task service receives a credit-point deduction and an upload for the bill; calls
        // finds them through the bill id in their arguments.
        assertFalse(calls("minusCreditPointsByExpireImage", f.bill).isEmpty());
        assertFalse(calls("uploadImage", f.bill).isEmpty());
        // A status message with state 2 is kept on the fi status_update queue.
        List<Object> sent = MQFactory.get().takeKeptMessages("fi", "kd.bos.imageplatform.service.status_update");
        assertTrue(sent.stream().anyMatch(m -> no.equals(((ImageStatusSynMessage) m).getImageNumber())
                && "2".equals(((ImageStatusSynMessage) m).getImageState())));
    }

    @Test
    void reuploadAfterRescanMarksTheQueueForRetry() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("R2");
        // The image starts in state 3, returned for rescan.
        f.map(f.bill, no, "3", false);
        ImageServiceImpl service = new ImageServiceImpl();
        String xml = "<ImageList><Image><imageNo>" + no + "</imageNo></Image></ImageList>";
        service.imageReady(xml);
        service.imageReady(xml);

        // After two ready calls the single row ends at state 4 and the only queue row is marked
        // retry, with no credit-point deduction for the bill.
        assertEquals(List.of("4"), f.rows("task_billimagemap", "imagestate"));
        assertEquals(List.of("retry"), f.rows("task_imagequeue", "recstatus"));
        assertTrue(calls("minusCreditPointsByExpireImage", f.bill).isEmpty());
    }

    @Test
    void imageReadyTakesEveryImageOfABillAndRepeatedNumbers() {
        ServiceFixture f = new ServiceFixture();
        String one = f.no("R4");
        String two = f.no("R5");
        f.map(f.bill, one, "0", false);
        f.map(f.bill, two, "0", false);

        String result = new ImageServiceImpl().imageReady("<ImageList><Image><imageNo>" + one + "</imageNo></Image>"
                + "<Image><imageNo>" + two + "</imageNo></Image><Image><imageNo>" + two + "</imageNo></Image></ImageList>");

        // With several images in one request the reply is the last image number handled, and the
        // repeated number does not add a third queue row.
        assertEquals(two, result);
        assertEquals(List.of(one + "|2", two + "|2"), f.rows("task_billimagemap", "imagenumber,imagestate").stream().sorted().toList());
        assertEquals(2, f.rows("task_imagequeue", "id").size());
    }

    @Test
    void aFailedQueueSaveLeavesTheStateAsItWas() throws Exception {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("R6");
        f.map(f.bill, no, "0", false);
        // Dropping the queue table makes every queue write fail.
        try (Connection c = TenantDB.open(); Statement st = c.createStatement()) {
            st.execute("drop table t_task_imagequeue");
        }
        ImageServiceImpl service = new ImageServiceImpl();

        // Both imageReady and updateImageState throw KDException, and the mapping stays at state
        // 0, so the state change is not kept when the queue write fails.
        assertThrows(KDException.class, () -> service.imageReady("<ImageList><Image><imageNo>" + no + "</imageNo></Image></ImageList>"));
        assertThrows(KDException.class, () -> service.updateImageState("<ImageList><Image><imageNo>" + no + "</imageNo><state>2</state></Image></ImageList>"));
        assertEquals(List.of("0"), f.rows("task_billimagemap", "imagestate"));
    }

    @Test
    void imageReadyWithAnUnknownNumberFailsAndChangesNothing() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("R3");
        f.map(f.bill, no, "0", false);

        // The known number comes first, yet the unknown second number fails the whole request.
        String result = new ImageServiceImpl().imageReady("<ImageList><Image><imageNo>" + no + "</imageNo></Image>"
                + "<Image><imageNo>" + f.no("NONE") + "</imageNo></Image></ImageList>");

        // The reply is the FAIL constant and the first image's state is left at 0.
        assertEquals(ImageServiceImpl.FAIL, result);
        assertEquals(List.of("0"), f.rows("task_billimagemap", "imagestate"));
    }

    @Test
    void updateImageStateSavesReadyAndOtherStates() {
        ServiceFixture f = new ServiceFixture();
        String ready = f.no("U1");
        String rejected = f.no("U2");
        f.map(f.bill, ready, "0", false);
        f.map(f.bill + 1, rejected, "2", false);

        // One image is marked ready (2) with a scan user, the other rejected (3) without one.
        String reply = new ImageServiceImpl().updateImageState("<ImageList><Image><imageNo>" + ready + "</imageNo><state>2</state>"
                + "<scanUserID>" + f.userId + "</scanUserID></Image><Image><imageNo>" + rejected + "</imageNo><state>3</state></Image></ImageList>");

        // Return code 1 answers the ready image and 0 the rejected one.
        assertTrue(reply.contains("<Image><imageNo>" + ready + "</imageNo><returnCode>1</returnCode></Image>"), reply);
        assertTrue(reply.contains("<Image><imageNo>" + rejected + "</imageNo><returnCode>0</returnCode></Image>"), reply);
        // Only the ready row gets a scan user; the rejected row's scan user is empty.
        assertEquals(List.of(ready + "|2|" + f.userId, rejected + "|3|"),
                f.rows("task_billimagemap", "imagenumber,imagestate,scanuserid").stream().sorted().collect(Collectors.toList()));
        // Only the ready image is queued for upload.
        assertEquals(List.of(f.bill + "|" + ready), f.rows("task_imagequeue", "billid,imagenumber"));
        // The rejected bill's task is sent back to rescan through updateTask2Rescan.
        assertFalse(calls("updateTask2Rescan", f.bill + 1).isEmpty());
    }

    static List<AppCalls.Call> calls(String method, long billId) {
        // Calls are taken from the ITaskService recorder by method name and kept when the text of
        // their arguments contains the bill id.
        return ITaskService.CALLS.of(method).stream().filter(c -> c.args.toString().contains(String.valueOf(billId)))
                .collect(Collectors.toList());
    }
}
