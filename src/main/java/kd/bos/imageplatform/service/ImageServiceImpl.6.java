/*
 * Creates and synchronises bill-to-image mapping records in the task_billimagemap entity, and
 * publishes image-creation work to a message queue. For bills that come from other tenants, it
 * first saves local mapping rows and then asks each source tenant, one account at a time, for that
 * bill's image data. It copies the returned image number and scan details onto the local rows. It
 * also discards images for a batch of bills, passing the destroy notices to a single background
 * thread, and looks up one mapping by image number, bill id or bill number. Saves run in their own
 * new transactions, and a failed save is logged and rolled back rather than thrown.
 */
package kd.bos.imageplatform.service;

import com.alibaba.fastjson.JSONObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.image.api.ImageService;
import kd.bos.image.pojo.BatchCreateImageMQInfo;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements ImageService over the bill image mapping entity; callers see only the public discard,
 * lookup and batch-create entry points, while the private helpers do the multi-tenant sync, MQ
 * batching and creator notices.
 */
public class ImageServiceImpl implements ImageService {
    private static final Log log = LogFactory.getLog(ImageServiceImpl.class);

    /**
     * The pool has one worker, so destroy notices sent by separate discardImageBatch calls run one
     * after another, never in parallel.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(ImageServiceImpl.class.getName(), 1);

    /**
     * Returns billImageInfoMap, keyed by local bill id, with the same ImageInfo objects the caller
     * passed in. An image number found in a source tenant replaces the one on that ImageInfo.
     * Every key of multiTenantBillInfoMap must have a matching ImageInfo, because the loop reads
     * it without a null check.
     */
    private Map<String, ImageInfo> batchCreateImageInfoByMultiTenant(List<ImageInfo> imageInfoList,
                                                                     Map<Long, Map<String, Object>> multiTenantBillInfoMap) {
        List<String> billIdList = imageInfoList.stream().map(ImageInfo::getBillId).collect(Collectors.toList());
        log.info("多租户场景批量创建影像编码：" + billIdList);
        // 1-1 单据上记录的影像编码
        QFilter idFilter = new QFilter("billid", "in", billIdList);
        // Loads the mapping rows that already exist, so that each bill gets exactly one row: it is
        // updated if it exists and created if it does not.
        DynamicObject[] billImageDyns = BusinessDataServiceHelper.load("task_billimagemap",
                "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,needimagescan,heterogeneid,createbyxh,scanclientip,scantime,scanuserid,pagecount,nextscanuserid",
                new QFilter[]{idFilter});
        // Keyed by the numeric bill id so it can be looked up with the Long keys of
        // multiTenantBillInfoMap; if two rows share a bill id, the later one wins.
        Map<Long, DynamicObject> billImageDynMap = new HashMap<>(billIdList.size());
        for (DynamicObject billImageInfo : billImageDyns) {
            Long billId = Long.valueOf(billImageInfo.getString("billid"));
            billImageDynMap.put(billId, billImageInfo);
        }
        Map<String, ImageInfo> billImageInfoMap = new HashMap<>(imageInfoList.size());
        for (ImageInfo imageInfo : imageInfoList) {
            String billId = imageInfo.getBillId();
            billImageInfoMap.put(billId, imageInfo);
        }
        // 1-2 单据不存在影像映射时新建，存在时更新
        List<DynamicObject> newBillImageInfo = new ArrayList<>();
        // Groups source bills as tenantId, then accountId, then a list of source bill ids, so each
        // tenant and account pair gets one remote call. For example, two bills from tenant T and
        // account A become T -> {A: [s1, s2]}.
        Map<String, Map<String, List<Long>>> billTenantMap = new HashMap<>(multiTenantBillInfoMap.size());
        for (Map.Entry<Long, Map<String, Object>> entry : multiTenantBillInfoMap.entrySet()) {
            Long billId = entry.getKey();
            DynamicObject billImageInfo = billImageDynMap.get(billId);
            ImageInfo imageInfo = billImageInfoMap.get(String.valueOf(billId));
            if (billImageInfo == null) {
                String imageNumber = imageInfo.getImageNo();
                log.info("单据Id = " + billId + "的单据从单据上拿的影像编码为：" + imageNumber);
                // New rows are only collected here and are saved in the transaction below.
                billImageInfo = ImageInfo.covertImageInfo(imageInfo, imageNumber);
                newBillImageInfo.add(billImageInfo);
            } else {
                ImageInfo.transImageInfo2Dyn(imageInfo, billImageInfo);
            }

            Map<String, Object> tenantBillInfo = entry.getValue();
            String tenantId = (String) tenantBillInfo.get("sourceTenantId");
            String accountId = (String) tenantBillInfo.get("sourceAccountId");
            // Tags the row with a source system built from the tenant id, for example tenant "t1"
            // gives "KDCCt1", and stores the source bill id as heterogeneid. This is the key that
            // later matches the remote result back to this row.
            String sourceSys = "KDCC" + tenantId;
            String heterogeneid = String.valueOf(tenantBillInfo.get("sourceBillId"));
            billImageInfo.set("heterogeneid", heterogeneid);
            billImageInfo.set("sourceSys", sourceSys);
            billImageInfo.set("createbyxh", false);

            // 1-3 同一租户下账套 Id -> [源单单据 Id]
            Map<String, List<Long>> tenantDataMap = billTenantMap.get(tenantId);
            if (tenantDataMap == null) {
                tenantDataMap = new HashMap<>();
            }
            List<Long> billIds = tenantDataMap.get(accountId);
            if (billIds == null) {
                billIds = new ArrayList<>();
            }
            billIds.add(Long.valueOf(heterogeneid));
            // Putting the list and the inner map back on every pass registers them the first time
            // they are created; on later passes the puts are harmless.
            tenantDataMap.put(accountId, billIds);
            billTenantMap.put(tenantId, tenantDataMap);
        }
        // A new, independent transaction, so this save does not join the caller's transaction. If
        // either save fails, both are rolled back and only logged, and the method still goes on to
        // query the source tenants.
        try (TXHandle handle = TX.requiresNew("batchCreateImageInfoByMultiTenant")) {
            try {
                SaveServiceHelper.save(newBillImageInfo.toArray(new DynamicObject[0]));

                // Saves the rows that already existed, which were changed in place by
                // transImageInfo2Dyn and the set calls above.
                SaveServiceHelper.save(billImageDyns);
            } catch (Exception e) {
                log.error("批量创建影像编码-保存或更新影像映射数据时异常：" + e);
                handle.markRollback();
            }
        }
        // 2-1 按租户批量获取影像信息
        Map<String, Map<String, Object>> collectResult = new HashMap<>();
        // Any failure for one tenant and account is logged and skipped, so the other accounts are
        // still queried. Results are only merged when the response status is true.
        for (Map.Entry<String, Map<String, List<Long>>> entry : billTenantMap.entrySet()) {
            String tenantId = entry.getKey();
            Map<String, List<Long>> accountBillInfo = entry.getValue();
            for (Map.Entry<String, List<Long>> accountEntry : accountBillInfo.entrySet()) {
                String accountId = accountEntry.getKey();
                Map<String, Object> param = new HashMap<>();
                param.put("billIdList", accountEntry.getValue());
                try {
                    String result = CtsyApiDispatchServiceHelper.post(tenantId, accountId,
                            "/v2/sys/image/queryBillImageInfo",
                            SerializationUtils.toJsonString(param), true);
                    Map<String, Object> openApiResult = (Map) SerializationUtils.fromJsonString(result, Map.class);
                    if ((Boolean) openApiResult.get("status")) {
                        // Turns the data payload back into JSON and parses it as a Map, which keys
                        // it by source bill id as a string. A later tenant's entry overwrites an
                        // earlier one with the same key.
                        collectResult.putAll((Map) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")), Map.class));
                    }
                } catch (Exception e) {
                    log.error("获取跨租户源单影像信息异常：" + e);
                }
            }
        }
        // 2-2 更新影像映射
        if (collectResult.size() > 0) {
            // Reloads from the database instead of reusing the earlier arrays, so the rows created
            // above are now included with their saved state.
            QFilter filter = new QFilter("billid", "in", billIdList);
            DynamicObject[] dataArray = BusinessDataServiceHelper.load("task_billimagemap",
                    "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,needimagescan,heterogeneid,createbyxh,scanclientip,scantime,scanuserid,pagecount,nextscanuserid",
                    new QFilter[]{filter});
            List<DynamicObject> updateDynList = new ArrayList<>(dataArray.length);
            for (DynamicObject data : dataArray) {
                String billId = data.getString("billid");
                Map<String, Object> sourceBillInfo = multiTenantBillInfoMap.get(Long.valueOf(billId));
                String sourceBillId = String.valueOf(sourceBillInfo.get("sourceBillId"));
                // Looks up the remote result by this row's source bill id, the heterogeneid set
                // earlier. Rows with no remote result are left out of the update.
                Map<String, Object> billImageInfo = collectResult.get(sourceBillId);
                if (billImageInfo != null) {
                    String imageState = (String) billImageInfo.get("imageState");
                    String imageNumber = (String) billImageInfo.get("imageNumber");
                    log.info("单据ID = " + billId + "的单据，从子租户拿到的影像编码为" + imageNumber);
                    // 若直接根据Id匹配上，则更新影像信息
                    if (StringUtils.isNotEmpty(imageNumber)) {
                        // 用子租户的影像编码更新本租户的影像编码
                        billImageInfoMap.get(billId).setImageNo(imageNumber);
                    }
                    // Writes either the source tenant's image number or, when that was empty, the
                    // number already on the caller's ImageInfo.
                    data.set("imagenumber", billImageInfoMap.get(billId).getImageNo());
                    // Scan details are copied only when the remote image state is "2" or "4"; for
                    // any other state only the image number is updated.
                    if ("2".equals(imageState) || "4".equals(imageState)) {
                        data.set("imagestate", billImageInfo.get("imageState"));
                        data.set("scanclientip", billImageInfo.get("scanClientIp"));
                        Object scanTimeObj = billImageInfo.get("scanTime");
                        if (scanTimeObj != null) {
                            // The remote scanTime arrives as a string of epoch milliseconds and is
                            // turned into a Date.
                            data.set("scantime", new Date(Long.parseLong((String) scanTimeObj)));
                        }
                        data.set("scanuserid", billImageInfo.get("scanUserId"));
                        data.set("pagecount", billImageInfo.get("pageCount"));
                        data.set("needimagescan", billImageInfo.get("needImageScan"));
                        data.set("nextscanuserid", billImageInfo.get("nextScanUserId"));
                    }
                    // 待更新的数据
                    updateDynList.add(data);
                }
            }
            if (updateDynList.size() > 0) {
                try (TXHandle handle = TX.requiresNew("multiTenantCreateImageBatchUpdate")) {
                    try {
                        SaveServiceHelper.save(updateDynList.toArray(new DynamicObject[0]));
                    } catch (Exception e) {
                        log.error("批量创建影像编码-保存或更新影像映射数据时异常：" + e);
                        handle.markRollback();
                    }
                }
            }
        }
        return billImageInfoMap;
    }

    /**
     * Passes straight through to SSCImageUtils.matchImageStrategy, which returns a map keyed by
     * org id.
     */
    private Map<Long, Map<String, Object>> getImageStrategyMap(String billType, List<Long> orgIdList) {
     return  SSCImageUtils.matchImageStrategy(billType, orgIdList);
    }
    /**
     * Wraps the single org in a one-element list; it returns null when the strategy map has no
     * entry for that org.
     */
    private Map<String, Object> getImageStrategy(String billType, Long orgId) {
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(orgId);
        Map<Long, Map<String, Object>> imageStrategyMap =  getImageStrategyMap(billType, orgIdList);
        return imageStrategyMap.get(orgId);
    }

    /**
     * Returns an empty string when isRandom is false. Otherwise it returns two uppercase letters
     * and a hyphen: nextInt(26) gives 0 to 25, so draws of 2 and 7 give 'A'+2 = 'C' and 'A'+7 =
     * 'H', which makes "CH-".
     */
    private String produceRandomCode(boolean isRandom) {
        if (!isRandom) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // 两位随机大写字母加连字符
        builder = builder.append((char) ('A' + new SecureRandom().nextInt(26)));
        builder = builder.append((char) ('A' + new SecureRandom().nextInt(26)));
        return builder.append('-').toString();
    }

    /**
     * 批量发送创建影像信息的MQ消息
     */
    private void buildCreateImageMQMsgAndPublish(List<DynamicObject> billImageInfoList, List<ImageInfo> imageInfoList) {
        if (imageInfoList == null || imageInfoList.isEmpty()) {
            return;
        }
        // Indexes the mapping rows by image number so the sync step can find each ImageInfo's row.
        // Collectors.toMap throws IllegalStateException if two rows share an image number.
        Map<String, DynamicObject> imageNoDynMap = billImageInfoList.stream().collect(Collectors.toMap(imageInfo -> imageInfo.getString("imagenumber"), imageInfo -> imageInfo));
        //将imageinfoList按每1000条拆分成多个list
        List<List<ImageInfo>> totalImageInfoList = new ArrayList<>(10);
        int batchSize = 1000;
        int totalSize = imageInfoList.size();
        // Splits the list into slices of 1000. For example, 2500 items give [0,1000), [1000,2000)
        // and [2000,2500), which is 3 batches. subList returns views of imageInfoList, so that
        // list must not change structurally while the batches are in use.
        for (int i = 0; i < totalSize; i += batchSize) {
            int toIndex = Math.min(totalSize, i + batchSize);
            List<ImageInfo> subImageInfoList = imageInfoList.subList(i, toIndex);
            totalImageInfoList.add(subImageInfoList);
        }

        log.info("总影像数 = {}， 拆分成 {} 个批次", totalSize, totalImageInfoList.size());

        //将拆分后的数据按批次发送到MQ
        BatchCreateImageMQInfo batchCreateImageMQInfo = new BatchCreateImageMQInfo();
        batchCreateImageMQInfo.setUserId(RequestContext.get().getCurrUserId());
        batchCreateImageMQInfo.setUserName(RequestContext.get().getUserName());
        //将影像系统相关的信息发送到mq中
        ImageSysInfo imageSysInfo = null;
        // If no image system is enabled, or it cannot be read, the image system fields stay unset
        // and imageSysInfo stays null, which turns off the sync below.
        try {
            imageSysInfo = SSCImageUtils.getEnableImageSysInfo();
            batchCreateImageMQInfo.setImageSysNumber(imageSysInfo.getNumber());
            batchCreateImageMQInfo.setExternSysNumber(imageSysInfo.getExternalerpNumber());
        } catch (Exception e) {
            log.info("无启用的影像系统");
        }

        boolean synEas = false;
        Object synEasParam = SSCImageUtils.getImageSysParams("issyneas");
        if (synEasParam != null) {
            synEas = (boolean) synEasParam;
        }
        batchCreateImageMQInfo.setSynEasParam(synEas);
        //是否将单据上的数据同步到kd
        boolean syn4kd = imageSysInfo != null && "EAS".equalsIgnoreCase(imageSysInfo.getExternalerpNumber()) && synEas;
        MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.imageplatform.service.createImageAsyn");
        try {
            for (List<ImageInfo> imageInfos : totalImageInfoList) {
                batchCreateImageMQInfo.setImageInfoList(imageInfos);
                if (syn4kd) {
                    Map<String, String> easImageInfoMap = new HashMap<>(imageInfos.size());
                    for (ImageInfo image : imageInfos) {
                        String imageNumber = image.getImageNo();
                        // Each ImageInfo's image number must match a row in imageNoDynMap; the
                        // code reads billImage without a null check.
                        DynamicObject billImage = imageNoDynMap.get(imageNumber);
                        Map<String, Object> param = new HashMap<>(16);
                        param.put("SynEasImageMap", "SynEasImageMap");
                        param.put("billid", billImage.getString("billid"));
                        param.put("billnumber", billImage.get("billnumber"));
                        param.put("billtype", billImage.get("billtype"));
                        param.put("imagenumber", billImage.get("imagenumber"));
                        param.put("imagestate", billImage.get("imagestate"));
                        param.put("creator", billImage.get("creator"));
                        param.put("createtime", billImage.get("createtime"));
                        param.put("modifier", billImage.get("modifier"));
                        param.put("modifytime", billImage.get("modifytime"));
                        param.put("creatororgid", billImage.get("creatororgid"));
                        // Each entry is a JSON string of the mapping row's fields, keyed by image
                        // number and marked with the fixed SynEasImageMap key.
                        easImageInfoMap.put(imageNumber, JSONObject.toJSONString(param));
                    }
                    batchCreateImageMQInfo.setSynEas4Kd(easImageInfoMap);
                }

                // A failed publish is logged with the batch contents, and the loop goes on to the
                // next batch instead of stopping.
                try {
                    pub.publish(JSONObject.toJSONString(batchCreateImageMQInfo));
                } catch (Exception e) {
                    log.error("调用MQ失败:".concat(e.getMessage()).concat(",失败数据：").concat(batchCreateImageMQInfo.toString()), e);
                }
            }
        } finally {
            // The publisher is closed even if building a batch throws.
            pub.close();
        }
    }

    /**
     * Sends one message-center notice to the creator, asking them to reprint the cover and rescan
     * the images for billNo. creator must be a numeric user id because it is parsed with
     * Long.valueOf.
     */
    private void informCreator(final String billNo, final String creator) {
        MessageInfo messageInfo = new MessageInfo();
        LocaleString content = new LocaleString(
                ResManager.loadKDString("%1$s单据信息发生变更，请重新打印封面、扫描上传影像。", "ImageServiceImpl_7",
                        "bos-image-formplugin", new Object[]{billNo}));
        messageInfo.setMessageTitle(content);
        messageInfo.setMessageContent(content);
        messageInfo.setUserIds(Collections.singletonList(Long.valueOf(creator)));
        messageInfo.setSendTime(new Date());
        messageInfo.setType("message");
        messageInfo.setMessageTag(ResManager.getLocaleString("通知", "ImageServiceImpl_17",
                "bos-image-formplugin"));
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }


    /**
     * Sets every matching mapping row's image state to "5" and saves it on the calling thread. It
     * then returns without waiting while the pool tells the image system to destroy each image.
     * Bill ids with no mapping row are simply skipped.
     */
    public void discardImageBatch(List<String> billIdList) {
        QFilter filter = new QFilter("billid", "in", billIdList);
        DynamicObject[] billImageMap = BusinessDataServiceHelper.load("task_billimagemap",
                "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan", new QFilter[]{filter});
        for (DynamicObject billImage : billImageMap) {
            billImage.set("imagestate", "5");
        }
        SaveServiceHelper.update(billImageMap);
        // notice image to discard it
        threadPool.execute(()-> {
            for (DynamicObject billImage : billImageMap) {
                String imageNo = billImage.getString("imagenumber");
                String remark = ResManager.loadKDString("业务单据已废弃，同步废弃影像信息", "ImageServiceImpl_2",
                        "bos-image-formplugin", new Object[0]);
                NoticeImageSysDestroyInfo destroyInfo = new NoticeImageSysDestroyInfo();
                destroyInfo.setImageNo(imageNo);
                destroyInfo.setMessage(remark);
                destroyInfo.setOpreatePerson(String.valueOf(RequestContext.get().getCurrUserId()));
                destroyInfo.setUseraccount(String.valueOf(RequestContext.get().getCurrUserId()));
                destroyInfo.setUsername(RequestContext.get().getUserName());
                destroyInfo.setOrgId(billImage.getString("creatororgid"));
                // A failure is logged per image, so one failed destroy does not stop the rest.
                try {
                    NoticeImageSysFactory.getInstance().destroyImage(destroyInfo);
                } catch (Exception e) {
                    log.error("影像系统删除影像失败：" + e.getMessage(), e);
                }
            }
        });
    }

    // choose one from imageno,billid,billno to return image info
    public ImageInfo getImageInfoInside(ImageInfo imageInfo) {
        ImageInfo resultImageInfo = new ImageInfo();
        DynamicObject imageResult = null;
        if (StringUtils.isNotEmpty(imageInfo.getImageNo())) {
            QFilter filter = new QFilter("imagenumber", "=", imageInfo.getImageNo());
            QFilter[] qFilters = {filter};
            imageResult = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if (imageResult == null) {
                return null;
            }
        } else if (StringUtils.isNotEmpty(imageInfo.getBillId())) {
            QFilter filter = new QFilter("billid", "=", imageInfo.getBillId());
            QFilter[] qFilters = {filter};
            imageResult = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if (imageResult == null) {
                return null;
            }
        } else if (StringUtils.isNotEmpty(imageInfo.getBillNo())) {
            QFilter filter = new QFilter("billnumber", "=", imageInfo.getBillNo());
            QFilter[] qFilters = {filter};
            imageResult = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "billid,imagenumber,billtype,imagestate,scanclientip,scanuserid,wfprocessingid,creatororgid,creator,createtime,billnumber,needimagescan", qFilters);
            if (imageResult == null) {
                return null;
            }
        } else {
            return null;
        }
        // copy values to return
        resultImageInfo.setBillId(imageResult.getString("billid"));
        resultImageInfo.setBillNo(imageResult.getString("billnumber"));
        resultImageInfo.setBilltype(imageResult.getString("billtype"));
        resultImageInfo.setCreator(imageResult.getString("creator"));
        resultImageInfo.setImageNo(imageResult.getString("imagenumber"));
        resultImageInfo.setOrgId(imageResult.getString("creatororgid"));
        resultImageInfo.setProcessingId(imageResult.getString("wfprocessingid"));
        resultImageInfo.setImageState(imageResult.getString("imagestate"));
        resultImageInfo.setScanclientip(imageResult.getString("scanclientip"));
        resultImageInfo.setScanuserId(imageResult.getString("scanuserid"));
        resultImageInfo.setCreatetime(imageResult.getDate("createtime"));
        resultImageInfo.setImageScan(imageResult.getString("needimagescan"));
        return resultImageInfo;
    }

    /**
     * Despite its name, it calls createImageInfoBatch directly on the calling thread and does not
     * itself hand the work to a pool or queue.
     */
    public void CreateImageInfoBatchAsyn(List<ImageInfo> imageInfoList) {
        createImageInfoBatch(imageInfoList);
    }
}
