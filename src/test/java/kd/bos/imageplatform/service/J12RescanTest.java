// J12：退回重扫（只限影像就绪 2 或重传 4）与取消退扫（只限退回重扫 3），退扫时按重扫提醒规则通知制单人
package kd.bos.imageplatform.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.StubData;
import kd.bos.stubapp.imagesys.ImageBillStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

class J12RescanTest {

    @Test
    void rescanSendsTheImageBackAndNoticesTheCreatorByRule() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("S1");
        // The image starts in state 2, image ready, which rescan accepts.
        f.map(f.bill, no, "2", true);
        Object email = StubData.save("msg_channel", "number", "email", "name", "邮件").getPkValue();
        // Two email rules: a generic one with no org or bill type at priority 10, and one bound to
        // the fixture's bill type at priority 20.
        rule(f, "GENERIC", 10, "其他规则", new Object[0], new Object[0], email);
        rule(f, "BILL", 20, "{proposer}的{billtype}{billno}被{user}退回：{reason}", new Object[0], new Object[]{f.billTypeId}, email);

        // imageRscan takes the image number, the reason and the id of the user sending the image
        // back.
        String result = new ImageServiceImpl().imageRscan(no, "模糊", String.valueOf(f.userId));

        // Success is reported as "1"; the row goes to state 3 and the image system entry to
        // REJECTED.
        assertEquals("1", result);
        assertEquals(List.of("3"), f.rows("task_billimagemap", "imagestate"));
        assertEquals(ImageBillStore.REJECTED, ImageBillStore.get().find(no).getState());
        // The title template {billno}退回重扫 becomes B followed by the bill id plus 退回重扫.
        MessageInfo sent = MessageCenterServiceHelper.getSentMessages().stream()
                .filter(m -> m.getMessageTitle().getLocaleValue().equals("B" + f.bill + "退回重扫")).findFirst().orElseThrow();
        // The found message uses the bill-type rule: {proposer} and {user} become 张三, {billtype}
        // the bill type name, {billno} the bill number and {reason} the given reason.
        assertEquals("张三的示例单据B" + f.bill + "被张三退回：模糊", sent.getMessageContent().getLocaleValue());
        // With messageobject 0 the message goes only to the creator, over the rule's email
        // channel.
        assertEquals(List.of(f.userId), sent.getUserIds());
        assertEquals("email", sent.getNotifyType());
        // A second rescan on the image, now in state 3, is refused.
        KDBizException again = assertThrows(KDBizException.class,
                () -> new ImageServiceImpl().imageRescan(no, "再退", String.valueOf(f.userId), 1));
        assertEquals("只有“影像就绪”或者“影像重传”状态的影像才能退扫。", again.getMessage());
    }

    @Test
    void ruleForOrgAndBillAlsoNoticesTheNextScanUser() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("S4");
        DynamicObject row = f.map(f.bill, no, "2", true);
        // A second user is set as next scan user so the rule's second message object has someone
        // to reach.
        DynamicObject scanner = StubData.save("bos_user", "number", "s" + f.tag, "username", "li", "name", "李四");
        row.set("nextscanuserid", scanner);
        SaveServiceHelper.save(new DynamicObject[]{row});
        Object sms = StubData.save("msg_channel", "number", "sms", "name", "短信").getPkValue();
        rule(f, "ORG", 30, "按组织", new Object[]{f.orgId}, new Object[0], sms);
        // This rule is bound to both the org and the bill type, covers scenario 1 only and sends
        // to message objects 0 and 1 over SMS.
        StubData.save("bas_rescanremind", "number", "BOTH", "name", "BOTH", "enable", "1", "priority", 5, "msgscenario", "1",
                "messageobject", "0,1", "messagetitle", "{billno}退回", "messagetemplate", "{company}：{reason}",
                "org", new Object[]{f.orgId}, "billtype", new Object[]{f.billTypeId}, "messagechannel", new Object[]{sms});

        new ImageServiceImpl().imageRscan(no, "模糊", String.valueOf(f.userId));

        // The title {billno}退回 picks out this rule's message.
        MessageInfo sent = MessageCenterServiceHelper.getSentMessages().stream()
                .filter(m -> m.getMessageTitle().getLocaleValue().equals("B" + f.bill + "退回")).findFirst().orElseThrow();
        // {company} becomes the org name 总部.
        assertEquals("总部：模糊", sent.getMessageContent().getLocaleValue());
        // Objects 0 and 1 give the creator first, then the next scan user.
        assertEquals(List.of(f.userId, scanner.getPkValue()), sent.getUserIds());
    }

    @Test
    void cancelRescanOnlyFromRescanState() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("S2");
        // State 4, re-uploaded, is not a rescan state, so cancel is refused.
        f.map(f.bill, no, "4", true);
        ImageServiceImpl service = new ImageServiceImpl();
        KDBizException notRejected = assertThrows(KDBizException.class, () -> service.cancelRescan(no, "取消", String.valueOf(f.userId)));
        assertEquals("只有“退回重扫”状态的影像才能取消退扫。", notRejected.getMessage());

        // imageRescan with a trailing 1 moves the image into state 3 so cancel can proceed.
        service.imageRescan(no, "模糊", String.valueOf(f.userId), 1);
        assertEquals("1", service.cancelRescan(no, "取消", String.valueOf(f.userId)));

        // Cancelling puts the row at state 2, not back at 4 where it started, and the image system
        // entry back to CREATED.
        assertEquals(List.of("2"), f.rows("task_billimagemap", "imagestate"));
        assertEquals(ImageBillStore.CREATED, ImageBillStore.get().find(no).getState());
    }

    @Test
    void newOrUnknownImagesCannotBeRescanned() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("S3");
        f.map(f.bill, no, "0", true);
        ImageServiceImpl service = new ImageServiceImpl();
        // A new image in state 0 cannot be sent back.
        assertThrows(KDBizException.class, () -> service.imageRscan(no, "模糊", String.valueOf(f.userId)));
        KDBizException unknown = assertThrows(KDBizException.class, () -> service.imageRscan(f.no("NONE"), "模糊", String.valueOf(f.userId)));
        // An unknown number is refused as a bill without image support.
        assertEquals("此单据不支持影像。", unknown.getMessage());
        assertEquals(ImageBillStore.CREATED, ImageBillStore.get().find(no).getState());
    }

    private static void rule(ServiceFixture f, String number, int priority, String template, Object[] orgs, Object[] bills, Object channel) {
        // Rules saved here are enabled, cover scenarios 1 and 2, send to message object 0 and use
        // one channel, with the org and bill type arrays passed as given.
        StubData.save("bas_rescanremind", "number", number, "name", number, "enable", "1", "priority", priority,
                "msgscenario", "1,2", "messageobject", "0", "messagetitle", "{billno}退回重扫", "messagetemplate", template,
                "org", orgs, "billtype", bills, "messagechannel", new Object[]{channel});
    }
}
