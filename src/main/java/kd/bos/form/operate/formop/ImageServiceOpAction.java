/*
 * Keeps image records in step with bill operations, using the operation type, sync mode and field
 * keys read from the rule's JSON parameter in every callback. For save or submit, it creates image
 * records at the end of the operation transaction and can write the returned image numbers back to
 * the bills. It also registers a commit listener that deletes the created image when the
 * transaction rolls back for a bill that was not loaded from the database. For delete or discard,
 * it acts after the operation transaction. One bill is handled directly in a new transaction;
 * several bills are handled in batch.
 */
package kd.bos.form.operate.formop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.NoticeImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 用于影像创建、删除编码等单据操作，单据表单插件配置
 */
public class ImageServiceOpAction extends AbstractOpBizRuleAction {


    /**
     * 保存操作
     */
    public static final String SAVE_OP = "1";

    /**
     * 提交操作
     */
    public static final String SUBMIT_OP = "2";

    /**
     * 删除操作
     */
    public static final String DELETE_OP = "3";

    /**
     * 反提交操作
     */
    public static final String UNSUBMIT_OP = "4";

    /**
     * 废弃单据操作
     */
    public static final String DISCARD_OP = "5";

    /**
     * 集成方式，同步
     */
    public static final String SYN = "1";

    /**
     * 集成方式，异步
     */
    public static final String ASYN = "2";

    private static final Log log = LogFactory.getLog(ImageServiceOpAction.class);

    /**
     * 创建影像 、生成影像编码单据操作
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Nothing is created when the operation left no bills.
        DynamicObject[] billDatas = e.getDataEntities();
        if(billDatas.length <= 0){
            log.info("影像编码创建与删除服务未找到满足条件的单据");
            return;
        }
        OpBizRule bizRule = getBizRule();
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        log.info("endOperationTransaction-影像服务配置 ：" + bizRule.getParameter());
        // This callback acts only when operation is "1" (save) or "2" (submit); delete and discard
        // are handled in afterExecuteOperationTransaction.
        String operation = params.get("operation");
        if (SAVE_OP.equals(operation) || SUBMIT_OP.equals(operation)){
            String isAsyn = params.get("isasyn");
            String imagenumberKey = params.get("imagenumber");
            boolean isFillImageNo = StringUtils.isNotEmpty(imagenumberKey);
            String billType = billDatas[0].getDataEntityType().getName();
            List<ImageInfo> imageInfoList = ImageInfo.buildImageInfoListByBillDatas(billDatas, params, billType);
            Map<String, String> billIdImageNoMap = new HashMap<>();
            // A single bill always takes the synchronous path, even when isasyn is "2". For
            // example, one bill with isasyn "2" calls createImageInfo, while three bills with
            // isasyn "2" go to createImageInfoBatch.
            if(imageInfoList.size()==1 || SYN.equals(isAsyn)){
                for(ImageInfo imageInfo : imageInfoList){
                    // 同步创建影像
                    String imageNumber = null;
                    try {
                        // A failure for one bill is logged and leaves that bill without an image
                        // number, while the other bills and the operation continue.
                        imageNumber = ImageServiceHelper.createImageInfo(imageInfo);
                    } catch (Exception e1){
                        log.error(e1.getMessage(), e1);
                    }
                    if(StringUtils.isNotEmpty(imageNumber)){
                        billIdImageNoMap.put(imageInfo.getBillId(), imageNumber);
                        log.info("同步方式成功生成影像编码 ：" + imageNumber);
                    }
                }
            }else{
                // Batch results are keyed by bill ID, and each returned ImageInfo supplies the
                // image number put into the same map that the synchronous path fills.
                Map<String, ImageInfo> imageInfoBatch = ImageServiceHelper.createImageInfoBatch(imageInfoList);
                for(Map.Entry<String, ImageInfo> entry : imageInfoBatch.entrySet()){
                    String billId = entry.getKey();
                    String imageNumber = entry.getValue().getImageNo();
                    billIdImageNoMap.put(billId, imageNumber);
                }
            }
            if(isFillImageNo){
                // 加载需回写影像编码的单据
                List<Long> pkIds = new ArrayList<>(billDatas.length);
                for(DynamicObject billInfo : billDatas){
                    // Primary keys must be Long here, or the cast throws.
                    pkIds.add((Long)billInfo.getPkValue());
                }
                // Bills are reloaded by primary key with only the id and image-number fields, and
                // that reloaded copy is what gets updated.
                DynamicObject[] billInfos = BusinessDataServiceHelper.load(billType, "id," + imagenumberKey, new QFilter[]{
                        new QFilter("id", "in", pkIds)
                });
                if(billInfos != null && billInfos.length > 0){
                    // 保存影像编码到单据
                    for(DynamicObject billInfo : billInfos){
                        // The lookup uses the id as a string, matching the bill ID keys in
                        // billIdImageNoMap. A bill with no created image gets the number its
                        // mapping record still holds, or null when it has none.
                        String imageNo = billIdImageNoMap.get(billInfo.getString("id"));
                        if(StringUtils.isEmpty(imageNo)){
                            DynamicObject billImageMap = QueryServiceHelper.queryOne("task_billimagemap", "imagenumber", new QFilter[]{
                                    new QFilter("billid", "=", billInfo.getString("id"))
                            });
                            imageNo = billImageMap == null ? null : billImageMap.getString("imagenumber");
                        }
                        billInfo.set(imagenumberKey, imageNo);
                    }
                    SaveServiceHelper.update(billInfos);
                }
            }

            // 注册事务提交完成事件
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollback) {
                    if (!rollback) {
                        return;
                    }
                    OpBizRule bizRule = getBizRule();
                    log.info("单据插件发生异常，影像业务回滚");
                    // Inside the listener the rule parameter is parsed again and the operation
                    // re-checked, instead of reusing the outer params.
                    Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
                    log.info("rollbackOperation-读取影像服务配置 ：" + bizRule.getParameter());
                    String operation = params.get("operation");
                    if (SAVE_OP.equals(operation) || SUBMIT_OP.equals(operation)){
                        for (DynamicObject dynamicObject : e.getDataEntities()) {
                            Long fid = dynamicObject.getLong("id");
                            // 单据编号
                            String billNoKey = params.get("billno");
                            // The billno parameter names the bill-number field, which is read here
                            // only for the log line.
                            String billNo = dynamicObject.getString(billNoKey);
                            boolean fromDataBase = dynamicObject.getDataEntityState().getFromDatabase();
                            log.info(billNo + "发生了回滚， fromDataBase = " + fromDataBase);
                            // Only bills not loaded from the database, that is new bills, have
                            // their image deleted; bills that already existed keep theirs.
                            if(!fromDataBase){
                                // The image number comes from task_billimagemap, looked up by the
                                // bill id as a string, rather than from billIdImageNoMap.
                                DynamicObject billImageMap = QueryServiceHelper.queryOne("task_billimagemap", "imagenumber", new QFilter[]{
                                        new QFilter("billid", "=", String.valueOf(fid))
                                });
                                if(billImageMap != null){
                                    String imageNo = billImageMap.getString("imagenumber");
                                    ImageServiceHelper.deleteImage(imageNo, RequestContext.get().getUserName(), null);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 单据删除，废弃事件
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] billDatas = e.getDataEntities();
        int billDatasLength = billDatas.length;
        if(billDatasLength <= 0){
            log.info("影像编码创建与删除服务dataEntities的size为0");
            return;
        }
        OpBizRule bizRule = getBizRule();
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        log.info("影像服务配置 ：" + bizRule.getParameter());

        String operation = params.get("operation");
        if (DELETE_OP.equals(operation)){
            // One bill is deleted synchronously; several bills are sent as one message to an
            // asynchronous delete queue.
            if(billDatasLength == 1){
                ImageInfo queryParam = new ImageInfo();
                String billId = billDatas[0].getPkValue().toString();
                queryParam.setBillId(billId);
                // A bill with no image mapping record has nothing to delete, so the action returns
                // early.
                ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(queryParam);
                if(imageInfoInside == null){
                    log.info(billId + "未查询到影像映射维护数据，不进行删除");
                    return;
                }
                // The delete runs in its own transaction from TX.requiresNew. A failure is logged
                // and rolls back only that inner transaction, and nothing is rethrown to the bill
                // deletion.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        ImageServiceHelper.deleteImage(imageInfoInside.getImageNo(), RequestContext.get().getUserName(), null);
                    } catch (Exception ex){
                        log.error(ex.getMessage(), ex);
                        h.markRollback();
                    }
                }
            } else {
                List<String> billIds = new ArrayList<>(billDatasLength);
                for(DynamicObject billData : billDatas){
                    String billId = billData.getPkValue().toString();
                    billIds.add(billId);
                }
                // Image records for all bills are fetched in one call by billid. A null map ends
                // the action, and bills without a record are simply absent from it.
                Map<String, ImageInfo> billImageInfoMap = ImageServiceNewHelper.getImageInfoInsideBatch(billIds, "billid");
                if(billImageInfoMap == null){
                    log.info("批量删除影像，未找到影像数据");
                    return;
                }
                List<ImageInfo> deleteImageInfoList = new ArrayList<>(billImageInfoMap.size());
                billImageInfoMap.forEach((key, value) -> deleteImageInfoList.add(value));
                // The ImageInfo list is serialized to JSON and published to the asynDeleteImage
                // topic in the bos region. The publisher is closed in finally whether or not
                // publishing succeeded, and a serialization error is only logged.
                MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.imageplatform.service.asynDeleteImage");
                try {
                    String jsonMessage = JSONUtils.toString(deleteImageInfoList);
                    pub.publish(jsonMessage);
                } catch (IOException ex) {
                    log.error("异步删除影像报错了：" + ex.getMessage(), ex);
                } finally {
                    pub.close();
                }
            }
        } else if(DISCARD_OP.equals(operation)){
            // Discard follows the delete pattern. One bill is discarded directly, with a notice
            // carrying the image number, user ID and bill ID; several bills are passed by ID to
            // batchDiscardImage.
            if(billDatasLength == 1){
                ImageInfo queryParam = new ImageInfo();
                String billId = billDatas[0].getPkValue().toString();
                queryParam.setBillId(billId);
                ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(queryParam);
                if(imageInfoInside == null){
                    return;
                }
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        NoticeImageInfo noticeImageInfo = new NoticeImageInfo();
                        noticeImageInfo.setImageNo(imageInfoInside.getImageNo());
                        noticeImageInfo.setUserId(RequestContext.get().getUserId());
                        noticeImageInfo.setBillId(billId);
                        ImageServiceHelper.discardImage(noticeImageInfo);
                    } catch (Exception ex){
                        log.error(ex.getMessage(), ex);
                        // As with delete, a discard failure is logged and rolls back only the
                        // requiresNew transaction.
                        h.markRollback();
                    }
                }
            } else {
                List<String> billIds = new ArrayList<>(billDatasLength);
                for(DynamicObject billData : billDatas){
                    String billId = billData.getPkValue().toString();
                    billIds.add(billId);
                }
                ImageServiceNewHelper.batchDiscardImage(billIds);
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every non-empty parameter value is added as a field key, so fields such as billno and
        // imagenumber are loaded for the callbacks above, which read them from the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        OpBizRule bizRule = getBizRule();
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        for(String value : params.values()){
            if(StringUtils.isNotEmpty(value)){
                fieldKeys.add(value);
            }
        }
    }
}
