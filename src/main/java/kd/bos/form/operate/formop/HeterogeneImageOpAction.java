/*
 * Links heterogeneous bills to the image service. Before the operation it asks the framework to
 * load every field named in the rule's JSON parameter. At the end of the operation transaction it
 * registers each bill through ImageServiceNewHelper.createHetecrogeneImageInfo. The rule parameter
 * is parsed again in each callback, so both methods read the same configuration. When the
 * configured image-number and image-status fields exist on the bill, the values returned by the
 * image service are written back, and the changed bills are saved in one SaveServiceHelper.update
 * call.
 */
package kd.bos.form.operate.formop;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class HeterogeneImageOpAction extends AbstractOpBizRuleAction {

    private final static Log log = LogFactory.getLog(HeterogeneImageOpAction.class);

    public static final String SYN = "1";
    public static final String ASYN= "2";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Every non-empty value in the parameter map is treated as a field key, so the
        // heterogeneid, imagenumber and imagestatus fields read later are present on the loaded
        // data entities.
        List<String> fieldKeys = e.getFieldKeys();
        OpBizRule bizRule = getBizRule();
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        for(String value : params.values()){
            if(StringUtils.isNotEmpty(value)){
                fieldKeys.add(value);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] billDatas = e.getDataEntities();
        int billDatasLength = billDatas.length;
        // An empty batch ends the action before the parameter is parsed or any image call is made.
        if(billDatasLength <= 0){
            log.info("异构单据影像集成服务dataEntities的size为0");
            return;
        }
        // 判断该单是否有影像编号、影像状态字段
        DynamicObject billData = billDatas[0];
        OpBizRule bizRule = getBizRule();
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);

        String imagenumberKey = params.get("imagenumber");
        String imageStatusKey = params.get("imagestatus");
        // Both write-back flags are decided once from the first bill only, so every bill in the
        // batch is taken to share its entity type. An empty key, or a field missing from the
        // entity, turns that write-back off instead of failing.
        boolean isFillImageNo = StringUtils.isNotEmpty(imagenumberKey) && billData.containsProperty(imagenumberKey);
        boolean isFillImageStatus = StringUtils.isNotEmpty(imageStatusKey) && billData.containsProperty(imageStatusKey);

        log.info("异构单据影像集成服务配置 ：" + bizRule.getParameter());
        String heterogeneidField = params.get("heterogeneid");
        // A heterogeneous ID field missing from the bill is the one configuration problem that
        // stops the operation, by throwing a business exception.
        if(!billData.containsProperty(heterogeneidField)){
            throw new KDBizException(ResManager.loadKDString("请检查异构单据ID字段标识是否在源单存在。", "HeterogeneImageOpAction_0", "bos-image-formplugin", new Object[0]));
        }

        String billType = billDatas[0].getDataEntityType().getName();
        // 批量保存影像关联关系
        Map<String, DynamicObject> map = new HashMap<>(billDatasLength);
        Map<String, DynamicObject> mapToUpdate = new HashMap<>();
        for(DynamicObject data : billDatas){
            map.put(data.getPkValue().toString(), data);
        }

        List<ImageInfo> imageInfoList = ImageInfo.buildImageInfoListByBillDatas(billDatas, params, billType);
        for(ImageInfo imageInfo : imageInfoList){
            ImageInfo imageInfo2Update = ImageServiceNewHelper.createHetecrogeneImageInfo(imageInfo);
            DynamicObject billDynamicObject = map.get(imageInfo.getBillId());
            if(isFillImageNo && billDynamicObject != null
                    && StringUtils.isNotEmpty(imageInfo2Update.getImageNo())){
                billDynamicObject.set(imagenumberKey, imageInfo2Update.getImageNo());
                mapToUpdate.put(imageInfo.getBillId(), billDynamicObject);
            }
            if(isFillImageStatus && billDynamicObject != null
                    && StringUtils.isNotEmpty(imageInfo2Update.getImageState())){
                billDynamicObject.set(imageStatusKey, imageInfo2Update.getImageState());
                // putIfAbsent keeps the entry already added for the image number; both refer to
                // the same object, so the status change is saved either way.
                mapToUpdate.putIfAbsent(imageInfo.getBillId(), billDynamicObject);
            }
        }
        Collection<DynamicObject> values = mapToUpdate.values();
        // No update call is made when the service returned neither an image number nor a state for
        // any bill.
        if(values.size() > 0){
            SaveServiceHelper.update(values.toArray(new DynamicObject[0]));
        }
    }
}
