/*
 * Turns the field identifiers typed into a wizard form into a JSON parameter string, and checks
 * that the required ones are filled. getParameter reads eight values from the form model: bill
 * number, image number, applier, raiser, company, department, heterogeneid and image status. It
 * puts them into a map under the same keys and serializes that map. checkParameter tests bill
 * number, applier, company and heterogeneid in that order. It stops at the first blank one, shows
 * a tip naming it and returns false. Raiser, department, imagenumber and imagestatus are never
 * required.
 */
package kd.bos.imageplatform.plugin.pc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

/**
 * 异构影像服务后台向导处理插件
 */
public class HeterogeneImageOpServiceConfigPlugin extends AbstractOpBizRuleParameterEdit {
    private static final String BILLNO = "billno";
    private static final String APPLIER = "applier";
    private static final String COMPANY = "company";
    private static final String BOS_MSERVICE_FORM = "bos-image-formplugin";

    @Override
    public String getParameter() {
        // A HashMap is used, so the key order in the JSON follows hash order, not the order of the
        // puts below.
        Map<String, Object> params = new HashMap<>();
        params.put(BILLNO, getModel().getValue(BILLNO));
        params.put("imagenumber", getModel().getValue("imagenumber"));
        params.put(APPLIER, getModel().getValue(APPLIER));
        params.put("raiser", getModel().getValue("raiser"));
        params.put(COMPANY, getModel().getValue(COMPANY));
        params.put("department", getModel().getValue("department"));
        params.put("heterogeneid", getModel().getValue("heterogeneid"));
        params.put("imagestatus", getModel().getValue("imagestatus"));
        return SerializationUtils.toJsonString(params);
    }

    @Override
    public boolean checkParameter() {
        // Only one tip is shown per call, because each branch returns at once. A form missing both
        // billno and company reports only billno.
        if (StringUtils.isBlank(getModel().getValue(BILLNO))) {
            getView().showTipNotification(
                ResManager.loadKDString("请输入单据编号字段标识。", "ImageOpServiceConfigPlugin_0", "bos-image-formplugin",
                    new Object[0]));
            return false;
        } else if (StringUtils.isBlank(getModel().getValue(APPLIER))) {
            getView().showTipNotification(ResManager.loadKDString("请输入申请人字段标识",
                "ImageOpServiceConfigPlugin_1", "bos-image-formplugin", new Object[0]));
            return false;
        } else if (StringUtils.isBlank(getModel().getValue(COMPANY))) {
            getView().showTipNotification(ResManager.loadKDString("请输入公司字段标识",
                "ImageOpServiceConfigPlugin_2", "bos-image-formplugin", new Object[0]));
            return false;
        } else if (StringUtils.isBlank(getModel().getValue("heterogeneid"))) {
            getView().showTipNotification(
                ResManager.loadKDString("请输入异构单据ID字段标识。", "ImageOpServiceConfigPlugin_3", "bos-image-formplugin",
                    new Object[0]));
            return false;
        }
        return true;
    }
}
