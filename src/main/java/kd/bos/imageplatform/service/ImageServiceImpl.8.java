/*
 * Reads and updates rows of task_billimagemap, found by billid, to serve the ImageService API.
 * updateImageInfoByMultiTenant checks the requested image state and then takes one of two paths.
 * For states 2 and 4 it holds a per-bill distributed lock, writes the scan details, saves, calls
 * pushWorkFlow and notifies the ssc task service. For states 0 and 3 it writes only the number and
 * state, and state 3 also resets the scan task. getLinkUpImageNoList collects the bill and its
 * upstream bill ids and returns their viewable image numbers, with the queried bill's own images
 * first. The private helpers post a row's image data to linked bills in other tenants when a
 * system parameter enables this.
 */
package kd.bos.imageplatform.service;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.image.api.ImageService;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.TenantImageInfo;
import kd.bos.imageplatform.util.CtBotpQueryUtil;
import kd.bos.imageplatform.util.SSCImageHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName: ImageServiceImpl
 * @Description: 提供外部应用操作影像功能的接口实现类
 */
public class ImageServiceImpl implements ImageService {
    private static final Log log = LogFactory.getLog(ImageServiceImpl.class);

    /**
     * The only image states the update method accepts; any other value, null included, is rejected
     * with code bos-image.100001 before anything is loaded.
     */
    private static final String[] LEGAL_STATUS = new String[]{"0", "2", "3", "4"};

    @Override
    public Map<String, Object> updateImageInfoByMultiTenant(TenantImageInfo tenantImageInfo) {
        Map<String, Object> resultMap = new HashMap<>();
        String imageState = tenantImageInfo.getImageState();

        if (!ArrayUtils.contains(LEGAL_STATUS, imageState)) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("code", "bos-image.100001");
            resultMap.put("msg", ResManager.loadKDString("影像状态可选值为0,2,3,4", "ImageServiceImpl_27", "bos-image-formplugin", new Object[0]));
            return resultMap;
        }
        DynamicObject billImageMap;
        // Lists every field that either branch below writes, plus the fields pushWorkFlow may read
        // from the loaded row.
        String selectFields = "billid,billno,imagenumber,billtype,imagestate," + "scanclientip,scantime,scanuserid,pagecount," + "nextscanuserid,billnumber,needimagescan,wfprocessingid";
        String billId = tenantImageInfo.getBillId();
        if (imageState.equals("2") || imageState.equals("4")) {
            //分布式锁
            try (DLock dLock = DLock.create("/bos/image/imageReady//" + billId).fastMode()) {
                // Waits up to 5000 ms for the lock.
                if (dLock.tryLock(5000L)) {
                    billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                            selectFields, new QFilter[]{new QFilter("billid", "=", billId)});
                    if (billImageMap == null) {
                        log.info("未找到billId = " + billId + "的影像映射记录");
                        resultMap.put("success", Boolean.FALSE);
                        resultMap.put("code", "bos-image.100004");
                        resultMap.put("msg", ResManager.loadKDString("未找到该单据的影像信息", "ImageServiceImpl_34", "bos-image-formplugin", new Object[0]));

                        return resultMap;
                    }
                    // The bill's own row is only read after the lock is held, so a competing
                    // update cannot overwrite it between load and save.
                    billImageMap.set("imagenumber", tenantImageInfo.getImageNumber());

                    billImageMap.set("imagestate", tenantImageInfo.getImageState());
                    // otherInfo is read without a null check, so callers sending state 2 or 4 must
                    // supply it.
                    Map<String, Object> otherInfo = tenantImageInfo.getOtherInfo();
                    billImageMap.set("scanclientip", otherInfo.get("scanClientIp"));
                    Object scanTime = otherInfo.get("scanTime");
                    if (scanTime != null) {
                        // scanTime must arrive as a Long holding epoch milliseconds, because of
                        // the cast; it is left unchanged when absent.
                        billImageMap.set("scantime", new Date((Long) scanTime));
                    }
                    billImageMap.set("scanuserid", otherInfo.get("scanUserId"));
                    billImageMap.set("pagecount", otherInfo.get("pageCount"));
                    billImageMap.set("needimagescan", otherInfo.get("needImageScan"));
                    billImageMap.set("nextscanuserid", otherInfo.get("nextScanUserId"));
                    // The save comes before pushWorkFlow and the ssc call, so both run against the
                    // persisted row.
                    SaveServiceHelper.save(new DynamicObject[]{billImageMap});

                    pushWorkFlow(billImageMap);

                    //通知共享状态变更
                    try {
                        HashMap<String, ImageInfo> sscParams = new HashMap<>(4);
                        ImageInfo sscImageInfo = new ImageInfo();
                        sscImageInfo.setBillId(billId);
                        // The current request id is sent as the scan user id; the map is keyed by
                        // billId so the service receives exactly one entry.
                        sscImageInfo.setScanuserId(RequestContext.get().getRequestId());
                        sscParams.put(billId, sscImageInfo);
                        DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                                "uploadImage", new Object[]{sscParams});
                    } catch (Exception e) {
                        log.error("通知共享状态变更出错：" + e.getMessage(), e);
                    }

                } else {
                    // On timeout nothing is loaded or saved, but control still reaches the success
                    // result below.
                    log.warn("获取分布式锁超时，异构单据id = " + billId);
                }
            }
        } else {
            // States 0 and 3 take no lock and change only imagenumber and imagestate, leaving the
            // scan details as they were.
            billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    selectFields, new QFilter[]{new QFilter("billid", "=", billId)});
            if (billImageMap == null) {
                log.info("未找到billId = " + billId + "的影像映射记录");
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("code", "bos-image.100004");
                resultMap.put("msg", ResManager.loadKDString("未找到该单据的影像信息", "ImageServiceImpl_34", "bos-image-formplugin", new Object[0]));

                return resultMap;
            }
            billImageMap.set("imagenumber", tenantImageInfo.getImageNumber());
            billImageMap.set("imagestate", tenantImageInfo.getImageState());

            SaveServiceHelper.save(new DynamicObject[]{billImageMap});
            /*
             * 扫描任务驳回时需要做的操作
             */
            if ("3".equals(imageState)) {
                // Runs only after the rejected state has been saved.
                SSCImageHandler sscImageHandle = new SSCImageHandler();
                sscImageHandle.updateTask2Rescan(billId);
            }
        }

        // Reached both after a normal save and after a lock timeout.
        resultMap.put("success", Boolean.TRUE);
        return resultMap;
    }


    /**
     * 获取单据关联的所有影像编码集合
     */
    @Override
    public List<String> getLinkUpImageNoList(String billId, String billType) {
        HashSet<Long> billIds = new HashSet<>(16);
        boolean isGlVoucher = "gl_voucher".equals(billType);
        // The bill itself is always in the set, so its own images are returned even when no
        // upstream bill is found; Long.parseLong throws NumberFormatException for a non-numeric
        // billId.
        billIds.add(Long.parseLong(billId));
        // Vouchers are traced in two hops: first the DAP upstream bills of the voucher, then the
        // BOTP source bills of each of those.
        if (isGlVoucher && StringUtils.isNumeric(billId)) {
            try {
                //1.查询凭证的DAP上游单据  2.找出对应源单
                Map<String, HashSet<Long>> directRelationBill = getVoucherDirectRelationBill(Long.parseLong(billId));
                // The map is keyed by bill type, with each value holding that type's bill ids.
                if (directRelationBill != null) {
                    log.info(billId + "凭证DAP上游单据类型个数：" + directRelationBill.size());
                    // Adds every DAP upstream id before the BOTP lookup, so they are kept even if
                    // a later lookup throws.
                    directRelationBill.values().forEach(billIds::addAll);
                    log.info(billId + "凭证DAP上游单据个数：" + billIds.size());
                    /*
                     * DAP上游单据再通过BOTP找到上游单据
                     */
                    for (Map.Entry<String, HashSet<Long>> entry : directRelationBill.entrySet()) {
                        String dapBillType = entry.getKey();
                        HashSet<Long> dapBills = entry.getValue();
                        // findSourceBills takes the bill type and an id array, so each DAP bill
                        // type needs its own call.
                        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findSourceBills(dapBillType, dapBills.toArray(new Long[0]));
                        if (botpMap != null && !botpMap.isEmpty()) {
                            Collection<HashSet<Long>> values = botpMap.values();
                            values.forEach(billIds::addAll);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in either hop is only logged; the ids gathered so far are still
                // queried.
                log.error("凭证联查DAP上游单据或BOTP上游单据时异常：" + e);
            }
        } else {
            Map<String, HashSet<Long>> sourceBills = null;
            if (StringUtils.isNumeric(billId)) {
                // Non-voucher bills get one BOTP source lookup, skipped when billId is not
                // numeric.
                sourceBills = BFTrackerServiceHelper.findSourceBills(billType, new Long[]{Long.valueOf(billId)});
            }
            if (sourceBills != null && sourceBills.size() > 0) {
                Collection<HashSet<Long>> values = sourceBills.values();
                values.forEach(billIds::addAll);
            }
        }
        log.info("需要联查的影像编码集合：" + billIds);


        List<String> resultList = new ArrayList<>();

        if (billIds.size() > 0) {
            // The ids are compared as strings, matching the billid strings read back below.
            QFilter billidsFilter = new QFilter("billid", "in", billIds.stream().map(Object::toString).collect(Collectors.toSet()));
            DynamicObjectCollection billImageMaps = QueryServiceHelper.query("task_billimagemap", "id,billid,billtype,imagenumber,imagestate", new QFilter[]{billidsFilter});
            if (billImageMaps != null && !billImageMaps.isEmpty()) {
                for (DynamicObject billImageMap : billImageMaps) {
                    String imageState = billImageMap.getString("imagestate");
                    String id = billImageMap.getString("billid");
                    String imageNumber = billImageMap.getString("imagenumber");
                    //影像状态为0和5的不可调阅
                    if ("0".equals(imageState) || "5".equals(imageState)) {
                        continue;
                    }
                    //若影像编码对应的单据id和查询影像时所传的单据id相同,应该最前显示
                    if (billId.equals(id)) {
                        // Inserting at index 0 puts the queried bill's image first. Example: rows
                        // for other, own, other bills with numbers A, B, C give [B, A, C]. If the
                        // bill owns several rows, the last one read ends up first. Duplicate
                        // numbers are kept.
                        resultList.add(0, imageNumber);
                    } else {
                        resultList.add(imageNumber);
                    }
                }
            }
        }
        return resultList;
    }

    /***
     * 跨租户同步影像信息映射表字段
     */
    private void syncImageInfoByMultiTenant(List<DynamicObject> billImageInfoList) {
        // The system parameter gates all cross-tenant posting; when it is off the method returns
        // before reading the list.
        Boolean openMultiTenantImage = CtBotpQueryUtil.querySignSysParam();
        if (!openMultiTenantImage) {
            return;
        }

        // A later row with the same billid replaces an earlier one.
        Map<Long, DynamicObject> billImageInfoMap = new HashMap<>(billImageInfoList.size());
        String billType = null;
        for (DynamicObject billImageInfo : billImageInfoList) {
            Long billId = Long.valueOf(billImageInfo.getString("billid"));
            // billType ends up as the last row's type and is used for every id in both lookups, so
            // the list is expected to hold rows of one bill type.
            billType = billImageInfo.getString("billtype");
            billImageInfoMap.put(billId, billImageInfo);
        }

        if (billImageInfoMap.size() > 0) {
            // 查找所有跨租户下游单据信息 结构：billId --> 封装值
            Map<Long, Map<String, Object>> multiTenantDownBillInfo = CtBotpQueryUtil.getMultiTenantDownBillInfo(billImageInfoMap.keySet().toArray(new Long[0]), billType);
            if (multiTenantDownBillInfo != null && multiTenantDownBillInfo.size() > 0) {
                for (Map.Entry<Long, Map<String, Object>> entry : multiTenantDownBillInfo.entrySet()) {
                    Long billId = entry.getKey();
                    Map<String, Object> targetBillInfo = entry.getValue();
                    DynamicObject billImageInfo = billImageInfoMap.get(billId);
                    // Entries whose id is not in the local map are skipped.
                    if (billImageInfo != null) {
                        String tenantCode = (String) targetBillInfo.get("targetTenantId");
                        String accountId = (String) targetBillInfo.get("targetAccountId");
                        String targetBillId = String.valueOf((Long) targetBillInfo.get("targetBillId"));
                        sendHttpPost2OtherTenant(tenantCode, accountId, targetBillId, billImageInfo);
                    }
                }
            }

            // 查找所有跨租户上游单据信息 结构：billId --> 封装值
            Map<Long, Map<String, Object>> multiTenantUpBillInfo = CtBotpQueryUtil.getMultiTenantUpBillInfo(billImageInfoMap.keySet().toArray(new Long[0]), billType);
            if (multiTenantUpBillInfo != null && multiTenantUpBillInfo.size() > 0) {
                for (Map.Entry<Long, Map<String, Object>> entry : multiTenantUpBillInfo.entrySet()) {
                    Long billId = entry.getKey();
                    Map<String, Object> sourceBillInfo = entry.getValue();
                    DynamicObject billImageInfo = billImageInfoMap.get(billId);
                    if (billImageInfo != null) {
                        String tenantCode = (String) sourceBillInfo.get("sourceTenantId");
                        String accountId = (String) sourceBillInfo.get("sourceAccountId");
                        String targetBillId = String.valueOf((Long) sourceBillInfo.get("sourceBillId"));
                        sendHttpPost2OtherTenant(tenantCode, accountId, targetBillId, billImageInfo);
                    }
                }
            }
        }
    }

    /**
     * Builds the same TenantImageInfo shape that updateImageInfoByMultiTenant reads: number,
     * state, and the receiving tenant's bill id.
     */
    private void sendHttpPost2OtherTenant(String tenantId, String accountId, String billId, DynamicObject billImageInfo) {
        TenantImageInfo tenantImageInfo = new TenantImageInfo();
        tenantImageInfo.setImageNumber(billImageInfo.getString("imagenumber"));
        tenantImageInfo.setImageState(billImageInfo.getString("imagestate"));
        tenantImageInfo.setBillId(billId);
        String imageState = billImageInfo.getString("imagestate");
        // otherInfo is filled only for states 2 and 4, the only states whose branch in
        // updateImageInfoByMultiTenant reads it.
        if ("2".equals(imageState) || "4".equals(imageState)) {
            Map<String, Object> otherInfo = new HashMap<>();
            otherInfo.put("scanClientIp", billImageInfo.getString("scanclientip"));
            Date scanTime = billImageInfo.getDate("scantime");
            if (scanTime != null) {
                // scanTime is sent as epoch milliseconds in a Long, the form the update method
                // casts back into a Date.
                otherInfo.put("scanTime", scanTime.getTime());
            }
            otherInfo.put("scanUserId", billImageInfo.getString("scanuserid"));
            otherInfo.put("pageCount", billImageInfo.getString("pageCount"));
            otherInfo.put("needImageScan", billImageInfo.getString("needimagescan"));
            otherInfo.put("nextScanUserId", billImageInfo.getString("nextscanuserid"));
            tenantImageInfo.setOtherInfo(otherInfo);
        }

        try {
            // The payload is the JSON form of tenantImageInfo, posted to the receiving tenant and
            // account.
            CtsyApiDispatchServiceHelper.post(tenantId, accountId, "/v2/sys/image/syncTenantImageInfo", SerializationUtils.toJsonString(tenantImageInfo), true);
        } catch (Exception e) {
            // A failed post is only logged, so the remaining tenants in the caller's loops are
            // still posted to.
            log.error("跨租户同步影像信息异常：" + e);
        }
    }
}
