// J16：跨租户影像——开关打开时，创建、删除与状态变更经跨租户关联到达其它租户的单据
package kd.bos.imageplatform.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.service.CtTrackerTables;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.stub.StubData;

class J16MultiTenantImageTest {
    private static final String SRC = "j16src";
    private static final String DST = "j16dst";
    private static final String BILL = "sample_bill";

    /** 当前租户建根组织，打开跨租户影像开关 */
    private static void switchOn() {
        StubData.save("bos_org", "number", "root", "name", "root");
        DynamicObject console = StubData.save("bas_sysparaconsole", "formid", "gbs_twotiererp_parameter");
        StubData.save("bas_sysparameter", "paramid", console.getPkValue(), "data", "{\"image_multi_tenant\":true}");
    }

    private static DynamicObject row(String tenant, String billId) {
        StubData.useTenant(tenant, "acct", 1L, "admin");
        return QueryServiceHelper.queryOne("task_billimagemap",
                "billid,imagenumber,imagestate,scanclientip,scantime,pagecount,heterogeneid",
                new QFilter[]{new QFilter("billid", "=", billId)});
    }

    @Test
    void linkedBillTakesSourceImageAndStateChangesReachTheOtherTenant() {
        StubData.useTenant(SRC, "acct", 1L, "admin");
        switchOn();
        StubData.save("task_billimagemap", "billid", "5001", "billtype", BILL, "billnumber", "S-1",
                "imagenumber", "IMG-5001", "imagestate", "2", "scanclientip", "10.0.0.8",
                "scantime", new Date(1700000000000L), "pagecount", 3, "needimagescan", "1");
        StubData.useTenant(DST, "acct", 1L, "admin");
        switchOn();
        CtTrackerTables.saveLink(SRC, "acct", BILL, 5001L, DST, "acct", BILL, 6001L);

        ImageInfo info = new ImageInfo();
        info.setBillId("6001");
        info.setBillNo("T-1");
        info.setBilltype(BILL);
        info.setCreator("1");
        assertEquals("IMG-5001", ImageServiceHelper.createImageInfo(info));
        DynamicObject local = row(DST, "6001");
        assertEquals("2", local.getString("imagestate"));
        assertEquals("10.0.0.8", local.getString("scanclientip"));
        assertEquals(1700000000000L, local.getDate("scantime").getTime());
        assertEquals("5001", local.getString("heterogeneid"));

        StubData.useTenant(SRC, "acct", 1L, "admin");
        new ImageServiceImpl().updateImageState("<ImageList><Image><imageNo>IMG-5001</imageNo><state>4</state></Image></ImageList>");
        assertEquals("4", row(DST, "6001").getString("imagestate"));
    }
}
