// J06：保存单据时按策略生成影像编码、回写单据、经创建队列推给启用的影像系统；事务回滚时删掉新单据的影像
package kd.bos.form.operate.formop;

import static kd.bos.form.operate.formop.BillOpFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StubOperation;
import kd.bos.stubapp.imagesys.ImageBillStore;

class J06ImageServiceOpActionSaveTest {

    @BeforeEach
    void setUp() {
        tenant("j06", "IMC", false);
    }

    /**
     * Counts acknowledged messages on the creation queue; tests compare against a count taken
     * earlier instead of an absolute number.
     */
    private static int createMessages() {
        return MQFactory.get().getAckedMessageIds("bos", "kd.bos.imageplatform.service.createImageAsyn").size();
    }

    @Test
    void savedBillGetsItsImageNumberWrittenBackAndPushed() {
        // The bill number has a space, and the pattern below expects IMG, two capital letters, a
        // hyphen and B001, so the image number carries no space.
        DynamicObject bill = newBill("B 001", null);
        // The false argument is true only in the rollback test below, where the assertions expect
        // the save undone.
        StubOperation.execute("save", new ImageServiceOpAction(), SAVE_RULE, false, bill);
        String imageNo = stored(bill, "imagenumber");
        assertTrue(imageNo.matches("IMG[A-Z]{2}-B001"), imageNo);
        assertEquals(imageNo, mapping(bill).getString("imagenumber"));
        // Right after a save, the mapping state is "0".
        assertEquals("0", mapping(bill).getString("imagestate"));
        // The image system's record holds the bill key as its fbillId attribute.
        assertEquals(bill.getPkValue().toString(), ImageBillStore.get().find(imageNo).attr("fbillId"));
    }

    @Test
    void oneBillIsCreatedAloneAndSeveralInOneBatch() {
        // Same rule shape as SAVE_RULE but with operation "2" and isasyn "2", run on submit.
        String asyn = rule("operation", "2", "isasyn", "2", "imagenumber", "imagenumber");
        int before = createMessages();
        DynamicObject one = newBill("A1", null);
        StubOperation.execute("submit", new ImageServiceOpAction(), asyn, false, one);
        assertEquals(before + 1, createMessages());
        DynamicObject[] three = {newBill("A2", null), newBill("A3", null), newBill("A4", null)};
        StubOperation.execute("submit", new ImageServiceOpAction(), asyn, false, three);
        // Three bills add one message, not three, so several bills go as one batch: before + 1
        // becomes before + 2.
        assertEquals(before + 2, createMessages());
        for (DynamicObject bill : new DynamicObject[]{one, three[0], three[1], three[2]}) {
            assertEquals(mapping(bill).getString("imagenumber"), stored(bill, "imagenumber"));
        }
        // Under SAVE_RULE, two bills add two messages, taking before + 2 to before + 4.
        StubOperation.execute("save", new ImageServiceOpAction(), SAVE_RULE, false, newBill("A5", null), newBill("A6", null));
        assertEquals(before + 4, createMessages());
    }

    @Test
    void noWriteBackWithoutAnImageNumberField() {
        DynamicObject bill = newBill("B002", null);
        // An empty imagenumber key still creates the mapping but writes nothing back, so the bill
        // field stays empty.
        StubOperation.execute("save", new ImageServiceOpAction(), rule("operation", "1", "isasyn", "1", "imagenumber", ""), false, bill);
        assertNotNull(mapping(bill).getString("imagenumber"));
        assertEquals("", stored(bill, "imagenumber"));
    }

    @Test
    void resavedBillKeepsItsImageNumberWhenCreationFails() {
        DynamicObject first = newBill("B005", "H1");
        DynamicObject second = newBill("B006", "H2");
        StubOperation.execute("save", new ImageServiceOpAction(), SAVE_RULE, false, first);
        StubOperation.execute("save", new ImageServiceOpAction(), SAVE_RULE, false, second);
        String imageNo = stored(second, "imagenumber");
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(second.getPkValue(), BILL);
        // Re-saving the second bill with the first bill's heterogeneous id H1 must not change the
        // image number in the mapping or the bill.
        loaded.set("heterogeneid", "H1");
        StubOperation.execute("save", new ImageServiceOpAction(), SAVE_RULE, false, loaded);
        assertEquals(imageNo, mapping(second).getString("imagenumber"));
        assertEquals(imageNo, stored(second, "imagenumber"));
    }

    @Test
    void rollbackDeletesOnlyTheImagesOfNewBills() {
        DynamicObject old = newBill("B003", null);
        StubOperation.execute("save", new ImageServiceOpAction(), SAVE_RULE, false, old);
        String oldNo = mapping(old).getString("imagenumber");
        // Loaded from the database, so it counts as an existing bill, unlike fresh; the two are
        // saved in one call with rollback.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(old.getPkValue(), BILL);
        DynamicObject fresh = newBill("B004", null);
        StubOperation.execute("save", new ImageServiceOpAction(), SAVE_RULE, true, loaded, fresh);
        assertEquals(oldNo, mapping(old).getString("imagenumber"));
        assertNotNull(ImageBillStore.get().find(oldNo));
        assertNull(mapping(fresh));
        assertNull(stored(fresh, "billno"));
    }
}
