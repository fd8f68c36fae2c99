// J01：在影像系统配置列表上启用一个影像系统（ImageConfigListPlugin 如平台调用）
package kd.bos.image;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.image.formplugin.ImageConfigListPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class J01ImageConfigListPluginTest {

    private ListView view;
    private ImageConfigListPlugin plugin;

    @BeforeEach
    void openList() {
        // 每个测试一个新租户，即一个新的空库
        RequestContext.get().setTenantCode("j01-" + UUID.randomUUID());
        view = new ListView("bas_imageconfig");
        plugin = new ImageConfigListPlugin();
        plugin.setView(view);
        // initialize() runs before each test and sets the list order checked below.
        plugin.initialize();
    }

    /**
     * Saves directly, without the plugin; ip and port may be null, and the key is returned for
     * selection.
     */
    static Object row(String number, String enable, String ip, String port) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bas_imageconfig");
        config.set("number", number);
        config.set("name", number);
        config.set("enable", enable);
        config.set("imagesystermip", ip);
        config.set("imageport", port);
        SaveServiceHelper.save(new DynamicObject[]{config});
        return config.getPkValue();
    }

    /**
     * Expects the row to exist and reads its stored enable value, where the tests use A for
     * enabled and B for not.
     */
    static String enable(String number) {
        return QueryServiceHelper.queryOne("bas_imageconfig", "enable",
                new QFilter[]{new QFilter("number", "=", number)}).getString("enable");
    }

    /**
     * Enabling is triggered by afterDoOperation with the donothing key; with no keys, nothing is
     * selected.
     */
    private void enableSelected(Object... pks) {
        view.select(pks);
        plugin.afterDoOperation(new AfterDoOperationEventArgs("donothing"));
    }

    @Test
    void enablesTheSelectedSystemAloneAndClearsTheCache() {
        assertEquals("modifytime desc", ((BillList) view.getControl("billlistap")).getOrderBy());
        row("FPY", "A", "127.0.0.1", "1");
        Object imc = row("IMC", "B", null, null);
        // Both cache keys are seeded so the test can show that enabling removes them.
        BosImageDistributeSessionCache.put("enableImgSys", "{\"number\":\"FPY\"}");
        BosImageDistributeSessionCache.put("hasEnableImgSys", "true");

        // Enabling IMC turns FPY from A to B, so only one system stays enabled.
        enableSelected(imc);

        assertEquals("A", enable("IMC"));
        assertEquals("B", enable("FPY"));
        assertEquals(List.of("该影像系统启用成功"), view.getSuccessNotifications());
        assertNull(BosImageDistributeSessionCache.get("enableImgSys"));
        assertNull(BosImageDistributeSessionCache.get("hasEnableImgSys"));
    }

    @Test
    void disableClearsTheCache() {
        BosImageDistributeSessionCache.put("enableImgSys", "{}");
        // The disable key clears the cache as well.
        plugin.afterDoOperation(new AfterDoOperationEventArgs("disable"));
        assertNull(BosImageDistributeSessionCache.get("enableImgSys"));
    }

    @Test
    void noRowOrSeveralRowsOnlyShowATip() {
        Object fpy = row("FPY", "A", "127.0.0.1", "1");
        Object imc = row("IMC", "B", null, null);
        // No selection with two rows, then two selected rows: each gives its tip, in that order,
        // and nothing changes.
        enableSelected();
        enableSelected(fpy, imc);
        assertEquals(List.of("请选择一项", "不支持批量操作，请重新选择数据。"), view.getTips());
        assertEquals("B", enable("IMC"));
    }

    @Test
    void theOnlyRowIsEnabledWithoutSelection() {
        row("DKWS", "B", "127.0.0.1", "1");
        // With only one row, it is enabled without a selection, and the tip is still shown.
        enableSelected();
        assertEquals("A", enable("DKWS"));
        assertEquals(List.of("请选择一项"), view.getTips());
    }

    @Test
    void anEnabledSystemIsLeftAsItIs() {
        Object fpy = row("FPY", "A", "127.0.0.1", "1");
        row("IMC", "B", null, null);
        enableSelected(fpy);
        assertEquals(List.of("该影像系统已启用"), view.getTips());
    }

    @Test
    void theLicenceRefusesOtherSystems() {
        row("IMC", "A", null, null);
        Object dkws = row("DKWS", "B", "127.0.0.1", "1");
        // With IMC enabled, switching to DKWS is refused with a licence error, and both states
        // stay as they were.
        enableSelected(dkws);
        assertEquals(List.of("没有购买影像服务的许可，请联系管理员处理。"), view.getErrorNotifications());
        assertEquals("B", enable("DKWS"));
        assertEquals("A", enable("IMC"));
    }

    @Test
    void aClosedPortFailsTheProbe() throws Exception {
        int closedPort;
        // Port 0 lets the system pick a free loopback port; closing the socket leaves nothing
        // listening there, so the probe to FPY fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        row("IMC", "A", null, null);
        Object fpy = row("FPY", "B", "127.0.0.1", String.valueOf(closedPort));
        enableSelected(fpy);
        assertEquals(List.of("影像服务器无法访问，启用失败。"), view.getTips());
        assertEquals("B", enable("FPY"));
        assertEquals("A", enable("IMC"));
    }

    @Test
    void onlyYesOnTheConfirmBoxSwitches() {
        row("FPY", "A", "127.0.0.1", "1");
        Object imc = row("IMC", "B", null, null);
        view.select(imc);
        // No on the confirm box leaves IMC at B; Yes enables it and disables FPY.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "callBackId", MessageBoxResult.No));
        assertEquals("B", enable("IMC"));
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "callBackId", MessageBoxResult.Yes));
        assertEquals("A", enable("IMC"));
        assertEquals("B", enable("FPY"));
    }
}
