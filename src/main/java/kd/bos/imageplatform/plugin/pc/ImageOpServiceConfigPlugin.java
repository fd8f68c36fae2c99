/*
 * Configures the image-management operation service from a wizard form whose "operation" field
 * holds a code from "1" to "5". propertyChanged and afterBindData keep the field panel's
 * visibility in step with that code, both when it is edited and when data is first bound.
 * getParameter serializes only the values that matter for the chosen operation. checkParameter
 * enforces the required fields only for save and submit. hideField hides the per-field inputs that
 * a delete does not send.
 */
package kd.bos.imageplatform.plugin.pc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

/**
 * 影像管理服务后台向导处理插件
 */
public class ImageOpServiceConfigPlugin extends AbstractOpBizRuleParameterEdit {
    /**
     * Operation codes, compared with the string value of the "operation" field; save and submit
     * are the only codes that carry the full field set.
     */
    public static final String SAVE_OP = "1";
    public static final String SUBMIT_OP = "2";
    public static final String DELETE_OP = "3";
    public static final String UNSUBMIT_OP = "4";
    public static final String DISCARD_OP = "5";
    private static final String OPERATION = "operation";
    private static final String FLEXPANELAP = "flexpanelap";
    private static final String BILLNO = "billno";
    private static final String APPLIER = "applier";
    private static final String COMPANY = "company";
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    /**
     * The field inputs that delete does not send. The list leaves out isasyn, which stays visible
     * because delete still sends it.
     */
    private static final String[] DELETE_HIDDEN_FIELDS = {BILLNO, "imagenumber", APPLIER, "raiser", COMPANY,
        "department", "isimagescan", "heterogeneid", "uploadflag", "electricautocommit"};

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read, so the event is expected to carry at least one
        // change for this property.
        Object propValue = valueSet[0].getNewValue();
        if (propName.equals(OPERATION)) {
            // Unsubmit and discard hide the whole panel. Every other code shows it again. Delete
            // then hides the individual fields inside it, leaving only what delete still uses; the
            // other codes show those fields again.
            if (UNSUBMIT_OP.equals(propValue) || DISCARD_OP.equals(propValue)) {
                getView().setVisible(Boolean.FALSE, new String[] {FLEXPANELAP});
            } else {
                getView().setVisible(Boolean.TRUE, new String[] {FLEXPANELAP});
                if (DELETE_OP.equals(propValue)) {
                    hideField();
                } else {
                    getView().setVisible(Boolean.TRUE, DELETE_HIDDEN_FIELDS);
                }
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Repeats the visibility rules when data is bound, so a stored configuration opens with
        // the same layout that editing the field would produce.
        Object operation = getModel().getValue(OPERATION);
        if (UNSUBMIT_OP.equals(operation) || DISCARD_OP.equals(operation)) {
            getView().setVisible(Boolean.FALSE, new String[] {FLEXPANELAP});
        }
        if (DELETE_OP.equals(operation)) {
            hideField();
        }

    }

    @Override
    public String getParameter() {
        Map<String, Object> params = new HashMap<>();
        // The operation code is always written, so even unsubmit or discard produce a non-empty
        // JSON object.
        String operation = (String)getModel().getValue(OPERATION);
        params.put(OPERATION, operation);
        // Save or submit send every field identifier plus the async, scan, upload and auto-commit
        // flags. Delete sends only isasyn. For example, operation "3" yields just the operation
        // and isasyn keys.
        if (SAVE_OP.equals(operation) || SUBMIT_OP.equals(operation)) {
            params.put(OPERATION, operation);
            params.put(BILLNO, getModel().getValue(BILLNO));
            params.put("imagenumber", getModel().getValue("imagenumber"));
            params.put("heterogeneid", getModel().getValue("heterogeneid"));
            params.put(APPLIER, getModel().getValue(APPLIER));
            params.put("raiser", getModel().getValue("raiser"));
            params.put(COMPANY, getModel().getValue(COMPANY));
            params.put("department", getModel().getValue("department"));
            params.put("isasyn", getModel().getValue("isasyn"));
            params.put("isimagescan", getModel().getValue("isimagescan"));
            params.put("uploadflag", getModel().getValue("uploadflag"));
            params.put("electricautocommit", getModel().getValue("electricautocommit"));
        } else if (DELETE_OP.equals(operation)) {
            params.put("isasyn", getModel().getValue("isasyn"));
        }

        return SerializationUtils.toJsonString(params);
    }

    @Override
    public boolean checkParameter() {
        Object operation = getModel().getValue(OPERATION);
        // Delete, unsubmit and discard pass without checks, since getParameter sends none of the
        // identifier fields for them. A null operation falls through to the checks, just like save
        // or submit.
        if (DELETE_OP.equals(operation) || UNSUBMIT_OP.equals(operation) || DISCARD_OP.equals(operation)) {
            return true;
        } else if (StringUtils.isBlank(getModel().getValue(BILLNO))) {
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
        } else {
            return true;
        }
    }

    private void hideField() {
        getView().setVisible(Boolean.FALSE, DELETE_HIDDEN_FIELDS);
    }


}
