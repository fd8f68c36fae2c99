// J14：按影像编码、单据 id、单据编号查影像信息（单个、批量、按单据列表），影像明细（含扩展替换），上游单据影像编码
package kd.bos.imageplatform.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.extplugin.PluginProxy;
import kd.bos.image.enums.ImageQueryTypeEnum;
import kd.bos.image.ext.test.ExtImageSysHelperService;
import kd.bos.image.pojo.BillImageDetail;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.stub.StubData;
import kd.bos.stubapp.imagesys.ImageBillStore;

class J14LookupTest {

    @Test
    void lookUpByNumberBillIdOrBillNumberSingleAndInBatch() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("L1");
        f.map(f.bill, no, "2", false);
        ImageInfo byBillNo = new ImageInfo();
        // Only the bill number is set; the fixture's bill numbers are B followed by the bill id.
        byBillNo.setBillNo("B" + f.bill);

        ImageInfo found = ImageServiceHelper.getImageInfoInside(byBillNo);

        // The lookup fills image number, bill id, state and creator.
        assertEquals(List.of(no, String.valueOf(f.bill), "2", String.valueOf(f.userId)),
                List.of(found.getImageNo(), found.getBillId(), found.getImageState(), found.getCreator()));
        ImageInfo byNo = new ImageInfo();
        byNo.setImageNo(f.no("NONE"));
        // An unknown image number gives null rather than an empty object.
        assertNull(ImageServiceHelper.getImageInfoInside(byNo));
        // Batch lookup by image number returns entries only for numbers found, so the unknown one
        // leaves the map at size 1.
        Map<String, ImageInfo> batch = ImageServiceNewHelper.getImageInfoInsideBatch(List.of(no, f.no("NONE")),
                ImageQueryTypeEnum.ImageNumber.getField());
        assertEquals(String.valueOf(f.bill), batch.get(no).getBillId());
        assertEquals(1, batch.size());
        // A query field other than the known ones yields null, not an empty map.
        assertNull(ImageServiceNewHelper.getImageInfoInsideBatch(List.of(no), "other"));
        // The bill-id list lookup is keyed by bill id; bill + 1 has no mapping and does not hinder
        // the result for bill.
        assertEquals(no, new ImageServiceImpl().getImageInfoByBillIdList(List.of(f.bill, f.bill + 1)).get(f.bill).getString("imagenumber"));
    }

    @Test
    void billImageDetailListsTheSystemFilesOrTheExtensionOnes() {
        ServiceFixture f = new ServiceFixture();
        String no = f.no("L2");
        f.map(f.bill, no, "2", true);
        f.map(f.bill + 1, f.no("L3"), "0", false);
        // One file is stored for the ready image so the detail has an entry to list.
        ImageBillStore.get().addFile(no, "inv.pdf", "paperInvoice", "collect", new byte[]{1});
        ImageServiceImpl service = new ImageServiceImpl();

        BillImageDetail detail = (BillImageDetail) service.getBillImageDetail(f.bill).get("billImageDetail");
        assertEquals("inv.pdf", detail.getImageDetailList().get(0).getFileName());
        // Without an extension the detail comes from the image system and is marked IMC.
        assertEquals("IMC", detail.getImageDetailList().get(0).getSource());
        // A mapped image still at state 0 and a bill with no mapping each give a message instead
        // of a detail.
        assertEquals("该单据影像未就绪。", service.getBillImageDetail(f.bill + 1).get("msg"));
        assertEquals("未找到该单据的影像信息", service.getBillImageDetail(f.bill + 2).get("msg"));
        // Registering the extension under this key changes the detail source to ZDY; unregistering
        // in finally keeps it out of other tests.
        PluginProxy.register("BOS_IMAGE_IMAGESYS_REQUEST_EXT", new ExtImageSysHelperService());
        try {
            detail = (BillImageDetail) service.getBillImageDetail(f.bill).get("billImageDetail");
        } finally {
            PluginProxy.unregister("BOS_IMAGE_IMAGESYS_REQUEST_EXT");
        }
        assertEquals("ZDY", detail.getImageDetailList().get(0).getSource());
    }

    @Test
    void linkUpImageNumbersPutTheBillsOwnFirstAndSkipNewOrDiscarded() {
        ServiceFixture f = new ServiceFixture();
        long source = f.bill, target = f.bill + 1, other = f.bill + 2;
        f.map(source, f.no("UP"), "2", false);
        f.map(target, f.no("OWN"), "4", false);
        f.map(other, f.no("NEW"), "0", false);
        // Bill tracker rows make source and other upstream of target, and the ai_daptracker row
        // links voucher bill + 9 to target.
        StubData.save("botp_billtracker", "sentitykey", "src_bill", "sbillid", source, "tentitykey", ServiceFixture.BILL_TYPE, "tbillid", target);
        StubData.save("botp_billtracker", "sentitykey", "src_bill", "sbillid", other, "tentitykey", ServiceFixture.BILL_TYPE, "tbillid", target);
        StubData.save("ai_daptracker", "voucherid", f.bill + 9, "billtype", ServiceFixture.BILL_TYPE, "billid", target);

        // Target's own number comes first, then upstream numbers; other is left out because its
        // image is still new at state 0.
        assertEquals(List.of(f.no("OWN"), f.no("UP")), new ImageServiceImpl().getLinkUpImageNoList(String.valueOf(target), ServiceFixture.BILL_TYPE));
        // Asking with the voucher id and gl_voucher reaches target through the voucher tracker and
        // gives the same numbers, compared after sorting.
        assertEquals(List.of(f.no("OWN"), f.no("UP")).stream().sorted().toList(),
                new ImageServiceImpl().getLinkUpImageNoList(String.valueOf(f.bill + 9), "gl_voucher").stream().sorted().toList());
        // A bill id that is not a number gives an empty list.
        assertEquals(List.of(), new ImageServiceImpl().getLinkUpImageNoList("X" + target, ServiceFixture.BILL_TYPE));
    }
}
