// J02：编辑影像系统配置——修改状态锁定编码，点击“保存并新增”只给提示
package kd.bos.image;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.image.formplugin.ExtendERPEditPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;

class J02ExtendERPEditPluginTest {

    private static BillView open(OperationStatus status) {
        BillView view = new BillView("bas_imageconfig", new BillModel());
        view.getFormShowParameter().setStatus(status);
        ExtendERPEditPlugin plugin = new ExtendERPEditPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.afterBindData(new EventObject(view));
        return view;
    }

    @Test
    void editLocksTheNumberAndSaveAndNewAnswersWithATip() {
        BillView view = open(OperationStatus.EDIT);
        assertEquals(Boolean.FALSE, view.getEnable("number"));
        view.getControl("saveandnewadd").click();
        assertEquals(List.of("暂时不处理待框架提供。"), view.getTips());
    }

    @Test
    void aNewConfigurationKeepsTheNumberEditable() {
        assertNull(open(OperationStatus.ADDNEW).getEnable("number"));
    }
}
