// J05：影像规则与异构影像规则的参数向导——按操作显示字段、生成参数 JSON、必填字段
package kd.bos.image;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.imageplatform.plugin.pc.HeterogeneImageOpServiceConfigPlugin;
import kd.bos.imageplatform.plugin.pc.ImageOpServiceConfigPlugin;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

class J05OpServiceConfigPluginTest {

    private static FormView open(AbstractOpBizRuleParameterEdit plugin, String... keyValues) {
        FormView view = new FormView("bos_imageopservice", new FormDataModel());
        for (int i = 0; i < keyValues.length; i += 2) {
            view.getModel().setValue(keyValues[i], keyValues[i + 1]);
        }
        plugin.setView(view);
        plugin.afterBindData(new EventObject(view));
        return view;
    }

    @Test
    void saveRuleSendsEveryFieldOnceTheRequiredOnesAreFilled() {
        ImageOpServiceConfigPlugin plugin = new ImageOpServiceConfigPlugin();
        open(plugin, "operation", "1", "billno", "billno", "applier", "creator", "company", "org",
                "imagenumber", "imagenumber", "isasyn", "true");
        assertTrue(plugin.checkParameter());
        Map<String, Object> parameter = JSONObject.parseObject(plugin.getParameter());
        assertEquals("org", parameter.get("company"));
        assertEquals("imagenumber", parameter.get("imagenumber"));
        assertEquals("true", parameter.get("isasyn"));
    }

    @Test
    void deleteSendsOnlyIsasynAndNeedsNoField() {
        ImageOpServiceConfigPlugin plugin = new ImageOpServiceConfigPlugin();
        FormView view = open(plugin, "operation", "3", "isasyn", "false", "billno", "billno");
        assertEquals(Boolean.FALSE, view.getVisible("billno"));
        assertNull(view.getVisible("isasyn"));
        assertTrue(plugin.checkParameter());
        assertEquals(Map.of("operation", "3", "isasyn", "false"), JSONObject.parseObject(plugin.getParameter()));
    }

    @Test
    void theFieldPanelFollowsTheOperation() {
        ImageOpServiceConfigPlugin plugin = new ImageOpServiceConfigPlugin();
        FormView view = open(plugin, "operation", "5");
        assertEquals(Boolean.FALSE, view.getVisible("flexpanelap"));
        plugin.propertyChanged(new PropertyChangedArgs(new FieldProp("operation"), new ChangeData("2")));
        assertEquals(Boolean.TRUE, view.getVisible("flexpanelap"));
        assertEquals(Boolean.TRUE, view.getVisible("company"));
        plugin.propertyChanged(new PropertyChangedArgs(new FieldProp("operation"), new ChangeData("4")));
        assertEquals(Boolean.FALSE, view.getVisible("flexpanelap"));
        plugin.propertyChanged(new PropertyChangedArgs(new FieldProp("operation"), new ChangeData("3")));
        assertEquals(Boolean.TRUE, view.getVisible("flexpanelap"));
        assertEquals(Boolean.FALSE, view.getVisible("company"));
        plugin.propertyChanged(new PropertyChangedArgs(new FieldProp("operation"), new ChangeData("1")));
        assertEquals(Boolean.TRUE, view.getVisible("company"));
    }

    @Test
    void requiredFieldsAreNamedOneAtATimeInOrder() {
        ImageOpServiceConfigPlugin plugin = new ImageOpServiceConfigPlugin();
        FormView view = open(plugin, "operation", "2");
        for (String key : new String[]{"billno", "applier", "company"}) {
            assertFalse(plugin.checkParameter());
            view.getModel().setValue(key, key);
        }
        assertTrue(plugin.checkParameter());
        assertEquals(List.of("请输入单据编号字段标识。", "请输入申请人字段标识", "请输入公司字段标识"), view.getTips());
    }

    @Test
    void heterogeneRuleNeedsBillnoApplierCompanyAndHeterogeneid() {
        HeterogeneImageOpServiceConfigPlugin plugin = new HeterogeneImageOpServiceConfigPlugin();
        FormView view = open(plugin);
        for (String key : new String[]{"billno", "applier", "company", "heterogeneid"}) {
            assertFalse(plugin.checkParameter());
            view.getModel().setValue(key, key);
        }
        assertTrue(plugin.checkParameter());
        assertEquals(List.of("请输入单据编号字段标识。", "请输入申请人字段标识", "请输入公司字段标识", "请输入异构单据ID字段标识。"),
                view.getTips());
        Map<String, Object> parameter = JSONObject.parseObject(plugin.getParameter());
        assertEquals("heterogeneid", parameter.get("heterogeneid"));
    }
}
