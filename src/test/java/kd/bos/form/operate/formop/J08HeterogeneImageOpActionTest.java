// J08：异构单据登记影像，并回写影像编码与影像状态
package kd.bos.form.operate.formop;

import static kd.bos.form.operate.formop.BillOpFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.imageplatform.service.ImageServiceImpl;
import kd.bos.stub.StubOperation;

class J08HeterogeneImageOpActionTest {

    /**
     * Writes the image number into the bill's imagenumber field and the image status into its
     * imagestate field.
     */
    private static final String HETEROGENE_RULE = rule("imagenumber", "imagenumber", "imagestatus", "imagestate");

    @BeforeEach
    void setUp() {
        tenant("j08", "IMC", false);
    }

    @Test
    void heterogeneousBillIsBoundToItsImageAndGetsNumberAndState() {
        // Registers image XH0001 with state 2 for id H-1 before any bill exists; success must be
        // Boolean TRUE.
        assertEquals(Boolean.TRUE, new ImageServiceImpl().synHeteroGeneImageInfo("XH", "H-1", "XH0001", "2").get("success"));
        DynamicObject bill = newBill("H001", "H-1");
        // The bill shares id H-1, so it is bound to XH0001 and gets both values.
        StubOperation.execute("save", new HeterogeneImageOpAction(), HETEROGENE_RULE, false, bill);
        assertEquals("XH0001", stored(bill, "imagenumber"));
        assertEquals("2", stored(bill, "imagestate"));
        assertEquals("XH0001", mapping(bill).getString("imagenumber"));
    }

    @Test
    void aNewHeterogeneousIdIsRegisteredWithoutWriteBack() {
        DynamicObject bill = newBill("H002", "H-2");
        // H-2 was never registered, so a mapping is created but the bill's imagenumber stays
        // empty.
        StubOperation.execute("save", new HeterogeneImageOpAction(), HETEROGENE_RULE, false, bill);
        assertNotNull(mapping(bill));
        assertEquals("", stored(bill, "imagenumber"));
    }

    @Test
    void aMissingHeterogeneousIdFieldStopsTheOperation() {
        DynamicObject bill = newBill("H003", "H-3");
        // xhbillid is not a field of the sample bill, so the save is refused and neither the bill
        // nor a mapping is stored.
        KDBizException e = assertThrows(KDBizException.class, () -> StubOperation.execute("save",
                new HeterogeneImageOpAction(), rule("heterogeneid", "xhbillid"), false, bill));
        assertEquals("请检查异构单据ID字段标识是否在源单存在。", e.getMessage());
        assertNull(stored(bill, "billno"));
        assertNull(mapping(bill));
    }
}
