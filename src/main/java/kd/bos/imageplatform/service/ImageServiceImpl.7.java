/*
 * Keeps the task_billimagemap rows that link a heterogeneous bill id and an image number to a bill
 * in step with callers, and retries failed image deletions recorded in bas_imageerrorinfo.
 * synHeteroGeneImageInfo validates the state, takes a per-id distributed lock, and creates or
 * updates the mapping row. Once the row carries a bill id, it writes the values back to that bill
 * and drives follow-up work by state: state 3 marks the shared-service task for rescan, and states
 * 2 and 4 push the bill workflow under a per-bill lock and notify the shared-service task service.
 * Results go back as maps with success, code and msg keys. The only state shared across calls is
 * the static logger and the legal-state array.
 */
package kd.bos.imageplatform.service;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.image.api.ImageService;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.imageplatform.helper.NoticeImageSysHelper;
import kd.bos.imageplatform.pojo.FpySendImageInfo;
import kd.bos.imageplatform.pojo.SendImageInfo;
import kd.bos.imageplatform.util.BillImageFacade;
import kd.bos.imageplatform.util.SSCImageHandler;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ImageServiceImpl implements ImageService {
    private static final Log log = LogFactory.getLog(ImageServiceImpl.class);
    /**
     * The imageState values synHeteroGeneImageInfo accepts. Any other value, including null, is
     * rejected with code bos-image.100001 before any lookup.
     */
    private static final String[] LEGAL_STATUS = {"0", "2", "3", "4"};

    /**
     * Makes one more deletion attempt for each failed delete record (operation 1, retryresult 0,
     * retrycount below 1) created within the last day days. It then stamps every loaded record
     * with retrycount 1, so the retrycount filter never selects it again. If the notice helper
     * cannot be created, it returns without touching any record.
     */
    public void deleteImageRetry(int day) {
        NoticeImageSysHelper instance = null;
        try {
            instance = NoticeImageSysFactory.getInstance();
        } catch (Exception e) {
            return;
        }
        // day * 86400000L is computed in long, so large day values do not overflow int. For
        // example, day = 3 gives a cutoff 259,200,000 ms before now.
        QFilter compensateTimeFilter = new QFilter("createtime", ">=", new Date(System.currentTimeMillis() - day * 86400000L));
        QFilter operationFilter = new QFilter("operation", "=", "1");
        QFilter retryCountFilter = new QFilter("retrycount", "<", 1);
        QFilter failedFilter = new QFilter("retryresult", "=", "0");
        DynamicObject[] imageErrorInfos = BusinessDataServiceHelper.load("bas_imageerrorinfo", "id,imagenumber,creator,imageid,retrycount,retryresult", new QFilter[]{compensateTimeFilter, operationFilter, retryCountFilter, failedFilter});
        if (imageErrorInfos != null && imageErrorInfos.length > 0) {
            // The map is keyed by image number. Collectors.toMap throws IllegalStateException if
            // two loaded records share an image number, so this step requires one pending record
            // per image number.
            Map<String, DynamicObject> errorInfoMap = Arrays.stream(imageErrorInfos).collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("imagenumber"), Function.identity()));
            Set<String> imageNumberSet = errorInfoMap.keySet();
            Map<String, Boolean> delResultMap = new HashMap<>(16);
            QFilter imageNumberFilter = new QFilter("imagenumber", "in", imageNumberSet);
            DynamicObjectCollection billImageMapCollection = QueryServiceHelper.query("task_billimagemap", "id,imagenumber", new QFilter[]{imageNumberFilter});
            if (billImageMapCollection != null && billImageMapCollection.size() > 0) {
                for (DynamicObject billImageMap : billImageMapCollection) {
                    String imageNumber = billImageMap.getString("imagenumber");
                    String imageId = billImageMap.getString("id");
                    // A mapping row whose id equals the record's imageid means the image is still
                    // mapped, so its delete is not retried. The number is dropped from
                    // errorInfoMap and recorded as false.
                    if (imageId.equals(errorInfoMap.get(imageNumber).getString("imageid"))) {
                        delResultMap.put(imageNumber, false);
                        errorInfoMap.remove(imageNumber);
                        log.info(imageNumber + "存在且fid一样，不进行删除");
                    }
                }
            }
            for (Map.Entry<String, DynamicObject> entry : errorInfoMap.entrySet()) {
                DynamicObject errorInfo = entry.getValue();
                String imageNumber = errorInfo.getString("imagenumber");
                String userName = errorInfo.getDynamicObject("creator").getString("name");

                // Calls the overload with the helper, the record creator's name and the image
                // number. The boolean it returns is taken as the retry outcome.
                boolean result = deleteImageRetry(instance, userName, imageNumber);
                delResultMap.put(imageNumber, result);
            }
            for (DynamicObject errorInfo : imageErrorInfos) {
                String imageNumber = errorInfo.getString("imagenumber");
                // A missing result and a false result both become retryresult 0. For example, a
                // still-mapped image ends with retryresult 0 and retrycount 1, so it is never
                // picked up by a later run.
                boolean retryResult = delResultMap.get(imageNumber) != null && delResultMap.get(imageNumber);
                errorInfo.set("retryresult", retryResult ? 1 : 0);
                errorInfo.set("retrycount", 1);
            }
            // All loaded records are saved in one batch, including the ones whose delete was
            // skipped.
            SaveServiceHelper.update(imageErrorInfos);
        }
    }

    /**
     * Returns success false, with a code and message, when the state is not legal or the image
     * number already belongs to another heterogeneous id. Every other path returns success true,
     * including a lock timeout in which nothing is written.
     */
    public Map<String, Object> synHeteroGeneImageInfo(String sourceSys, String heteroGeneId, String imageNumber, String imageState) {
        Map<String, Object> resultMap = new HashMap<>(4);
        if (!ArrayUtils.contains(LEGAL_STATUS, imageState)) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("code", "bos-image.100001");
            resultMap.put("msg", ResManager.loadKDString("影像状态可选值为0,2,3,4", "ImageServiceImpl_27", "bos-image-formplugin", new Object[0]));
            return resultMap;
        }
        BillImageFacade billImageFacade = new BillImageFacade();
        // step1: check imageNumber field validation if exist.
        DynamicObject[] billImageInfoByImageNo = billImageFacade.getMapObjbyImageNo(imageNumber);
        if (billImageInfoByImageNo != null && billImageInfoByImageNo.length > 0) {
            DynamicObject billImageInfo = billImageInfoByImageNo[0];
            if (!heteroGeneId.equals(billImageInfo.getString("heterogeneid"))) {
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("code", "bos-image.100002");
                resultMap.put("msg", ResManager.loadKDString("影像编码已存在", "ImageServiceImpl_28", "bos-image-formplugin", new Object[0]));
                return resultMap;
            }
        }
        String billId = null;
        //Acquire lock so as to avoid repeated writes.
        try (DLock dLock = DLock.create("/bos/image/syncImage/" + heteroGeneId).fastMode();) {
            if (dLock.tryLock(5000L)) {
                DynamicObject billImageInfo = billImageFacade.getBillImageMapByHeteroGeneId(heteroGeneId);
                // A newly created row has no bill id yet, so billId stays null and none of the
                // bill follow-up below runs.
                if (billImageInfo == null) {
                    log.info(heteroGeneId + "在影像映射维护表中不存在数据");
                    billImageInfo = BusinessDataServiceHelper.newDynamicObject("task_billimagemap");
                    billImageInfo.set("heteroGeneId", heteroGeneId);
                    billImageInfo.set("imagenumber", imageNumber);
                    billImageInfo.set("imagestate", imageState);
                    billImageInfo.set("creator", RequestContext.get().getCurrUserId());
                    billImageInfo.set("createbyxh", Boolean.FALSE);
                    SaveServiceHelper.save(new DynamicObject[]{billImageInfo});
                } else {
                    String billNo = billImageInfo.getString("billnumber");
                    String oldImageNumber = billImageInfo.getString("imagenumber");
                    String fbillId = billImageInfo.getString("billid");
                    String oldImageState = billImageInfo.getString("imagestate");
                    log.info("影像映射维护表中，单据id = " + fbillId + "，影像状态为：" + oldImageState + "，单据编号为：" + billNo + "，影像编码为：" + oldImageNumber);
                    billImageInfo.set("imagestate", imageState);
                    billImageInfo.set("imagenumber", imageNumber);
                    SaveServiceHelper.update(billImageInfo);

                    // billId is set only from an existing row and may still be empty; the
                    // follow-up block checks it with isNotEmpty.
                    billId = fbillId;
                    //write image back into bill field if possible.
                    writeBack2Bill(billImageInfo, imageNumber, imageState);
                }
            } else {
                log.warn("获取同步ERP的分布式锁超时，异构单据id = " + heteroGeneId);
            }
        }

        if (StringUtils.isNotEmpty(billId)) {
            // State 0 leads to no follow-up, state 3 to a rescan, and states 2 and 4 to a workflow
            // push plus a notification.
            if (!"2".equals(imageState) && !"4".equals(imageState)) {
                if ("3".equals(imageState)) {
                    //更新共享任务为重扫
                    SSCImageHandler sscImageHandler = new SSCImageHandler();
                    sscImageHandler.updateTask2Rescan(billId);
                }
            } else {
                // A separate per-bill lock, taken after the first lock is released, stops
                // concurrent calls for the same bill from pushing its workflow together. The row
                // is reloaded by bill id inside the lock. If this lock times out the workflow is
                // not pushed, but the notification below still runs.
                try (DLock dLock = DLock.create("/bos/image/imageReady//" + billId).fastMode();) {
                    if (dLock.tryLock(5000L)) {
                        //推进单据工作流
                        DynamicObject billImageInfo = billImageFacade.getBillImageMapByBillId(billId);
                        if (billImageInfo != null) {
                            pushWorkFlow(billImageInfo);
                        }
                    }
                }

                //通知共享中心影像状态变更
                try {
                    // Failures in this block are logged and swallowed, so the caller still gets
                    // success true.
                    HashMap<String, ImageInfo> sscParams = new HashMap<>(4);
                    ImageInfo sscImageInfo = new ImageInfo();
                    sscImageInfo.setBillId(billId);
                    sscImageInfo.setScanuserId(RequestContext.get().getRequestId());
                    sscParams.put(billId, sscImageInfo);
                    DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "uploadImage", new Object[]{sscParams});
                } catch (Exception e) {
                    log.error("通知共享状态变更出错：" + e.getMessage(), e);
                }
            }
        }
        resultMap.put("success", Boolean.TRUE);
        return resultMap;
    }

    /**
     * Checks that a row exists, then deletes every mapping row with the given heterogeneous id. An
     * unknown id returns code bos-image.100003.
     */
    public Map<String, Object> delHeteroGeneImageInfo(String heteroGeneId) {
        Map<String, Object> resultMap = new HashMap<>();
        log.info("调用删除异构影像信息接口，上下文用户：" + RequestContext.get().getUserName() + "，异构单据id = " + heteroGeneId);
        boolean exists = QueryServiceHelper.exists("task_billimagemap", new QFilter[]{new QFilter("heterogeneid", "=", heteroGeneId)});
        if (!exists) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("code", "bos-image.100003");
            resultMap.put("msg", ResManager.loadKDString("异构单据id不存在", "ImageServiceImpl_30", "bos-image-formplugin", new Object[0]));
            return resultMap;
        }
        int delete = DeleteServiceHelper.delete("task_billimagemap", new QFilter[]{new QFilter("heterogeneid", "=", heteroGeneId)});
        log.info("删除结果：" + delete);
        resultMap.put("success", Boolean.TRUE);
        return resultMap;
    }

    /**
     * Sets modifytime to the current time truncated to whole seconds by formatting and then
     * reparsing; for example, 10:15:30.789 becomes 10:15:30.000. It then saves the row and returns
     * its billid. If parsing fails, the error is logged and the row is saved without a new
     * modifytime.
     */
    private String updateImagestateIntoRescan(DynamicObject image) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            image.set("modifytime", sdf.parse(sdf.format(new Date())));
        } catch (ParseException e) {
            log.error(e);
        }
        SaveServiceHelper.save(new DynamicObject[]{image});
        return image.getString("billid");
    }

    /**
     * Copies bean properties from source to dest by matching property name and exact type, reading
     * through the source getter and writing through the dest setter. The Object stop class keeps
     * properties such as class out of the match. A name match with a different type is skipped, so
     * a long property will not copy into a Long property. Any exception, such as a dest property
     * with no setter, ends the whole copy after only the earlier properties were copied, and is
     * only logged.
     */
    private static void copy(Object source, Object dest) {
        try {
            BeanInfo sourceBean = Introspector.getBeanInfo(source.getClass(), Object.class);
            PropertyDescriptor[] sourceProperty = sourceBean.getPropertyDescriptors();
            BeanInfo destBean = Introspector.getBeanInfo(dest.getClass(), Object.class);
            PropertyDescriptor[] destProperty = destBean.getPropertyDescriptors();
            for (int i = 0; i < sourceProperty.length; i++) {
                for (int j = 0; j < destProperty.length; j++) {
                    if (sourceProperty[i].getName().equals(destProperty[j].getName())) {
                        if (sourceProperty[i].getPropertyType() == destProperty[j].getPropertyType()) {
                            destProperty[j].getWriteMethod().invoke(dest, new Object[]{sourceProperty[i].getReadMethod().invoke(source, new Object[0])});
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("属性复制失败:" + e.getMessage());
        }
    }

    /**
     * 转成XML时，部分字符如&、<、>、"、'会引起XML错误
     * 做一般的转义操作
     */
    private void transferredXml(SendImageInfo sendImageInfo) {
        // Fields are escaped in place, so one object must not pass through twice: a second pass
        // turns &amp; into &amp;amp;. FpySendImageInfo instances also get their three extra fields
        // escaped.
        sendImageInfo.setApplierEmail(escapeXMLSpecialChar(sendImageInfo.getApplierEmail()));
        sendImageInfo.setApplierName(escapeXMLSpecialChar(sendImageInfo.getApplierName()));
        sendImageInfo.setImageNo(escapeXMLSpecialChar(sendImageInfo.getImageNo()));
        sendImageInfo.setBillNumber(escapeXMLSpecialChar(sendImageInfo.getBillNumber()));
        sendImageInfo.setBilltype(escapeXMLSpecialChar(sendImageInfo.getBilltype()));
        sendImageInfo.setApplierCompany(escapeXMLSpecialChar(sendImageInfo.getApplierCompany()));
        sendImageInfo.setImageLocationNo(escapeXMLSpecialChar(sendImageInfo.getImageLocationNo()));

        // 处理FpySendImageInfo中的额外字段
        if (sendImageInfo instanceof FpySendImageInfo) {
            FpySendImageInfo fpySendImageInfo = (FpySendImageInfo) sendImageInfo;
            fpySendImageInfo.setApplierUserName(escapeXMLSpecialChar(fpySendImageInfo.getApplierUserName()));
            fpySendImageInfo.setBillTypeName(escapeXMLSpecialChar(fpySendImageInfo.getBillTypeName()));
            fpySendImageInfo.setApplierCompanyNum(escapeXMLSpecialChar(fpySendImageInfo.getApplierCompanyNum()));
        }
    }

    /**
     * XML特殊字符转换
     */
    private String escapeXMLSpecialChar(String value) {
        // Null and empty values are returned unchanged.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again. For example, a<b&c becomes a&lt;b&amp;c.
        value = value.replace("&", "&amp;");
        value = value.replace("<", "&lt;");
        value = value.replace(">", "&gt;");
        value = value.replace("\"", "&quot;");
        value = value.replace("'", "&apos;");
        return value;
    }

    /*
     * 调dap接口，按凭证id获取来源单据信息
     * */
    private static Map<String, HashSet<Long>> getVoucherDirectRelationBill(Long voucherId) {
        try {
            // The remote result is cast without a check, so a type mismatch only shows when the
            // elements are read. Any exception from the call yields null, so a caller has to treat
            // null as a failed lookup.
            return (Map<String, HashSet<Long>>) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getSourceBillInfoByVchId", new Object[]{voucherId});
        } catch (Exception e) {
            log.error("微服务获取凭证dap关系异常 ：", e);
            return null;
        }
    }


    //按字段映射把影像编码和影像状态回写到单据
    private void writeBack2Bill(DynamicObject billImageInfo, String imageNumber, String imageState) {
        String billId = billImageInfo.getString("billid");
        if (StringUtil.isEmpty(billId)) {
            return;
        }
        String billType = billImageInfo.getString("billtype");
        String fieldMapString = billImageInfo.getString("billfieldmap");
        if (StringUtil.isEmpty(fieldMapString)) {
            return;
        }
        String imageNumberKey = null;
        String imageStateKey = null;
        try {
            // billfieldmap is parsed as text shaped like a Map's toString: the first and last
            // characters are dropped, then entries are split on commas and each entry on '='. For
            // {imagenumber=fnum, imagestatus=fstate} this gives imageNumberKey fnum and
            // imageStateKey fstate, and any other key is ignored. The state key looked for is
            // imagestatus, not imagestate.
            fieldMapString = fieldMapString.substring(1, fieldMapString.length() - 1);
            String[] split = fieldMapString.split(",");
            for (String element : split) {
                String[] keyValue = element.split("=");
                String key = keyValue[0].trim();
                if (key.equals("imagenumber")) {
                    imageNumberKey = keyValue[1].trim();
                } else if (key.equals("imagestatus")) {
                    imageStateKey = keyValue[1].trim();
                }
            }
        } catch (Exception e) {
            log.info("解析字段映射异常：" + e);
        }
        log.info("imageNumberKey = " + imageNumberKey + "， imageStateKey = " + imageStateKey);
        // Nothing is written unless at least one target field was found; otherwise the bill is
        // never loaded.
        if (StringUtil.isEmpty(imageNumberKey) && StringUtils.isEmpty(imageStateKey)) {
            return;
        }
        // Only the mapped fields are set, so a value with no mapping leaves the bill field as it
        // was.
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), billType);
        if (!StringUtils.isEmpty(imageNumberKey)) {
            billInfo.set(imageNumberKey, imageNumber);
        }
        if (!StringUtils.isEmpty(imageStateKey)) {
            billInfo.set(imageStateKey, imageState);
        }
        //开启事务
        try (TXHandle txHandle = TX.requiresNew("apiWriteBackBillInfo")) {
            SaveServiceHelper.update(new DynamicObject[]{billInfo});
        }
    }

    /***
     * 批量查询单据的影像信息
     * @param billIdList 要查询影像信息的单据id集合
     * @return key:billId v:单据的影像信息
     */
    public Map<Long, DynamicObject> getImageInfoByBillIdList(List<Long> billIdList) {

        // The result rows carry these fields only; reading any other property from them is outside
        // this selection.
        String selectFields = "billid,billno,imagenumber,billtype,imagestate,scanclientip,scantime,scanuserid,pagecount,nextscanuserid,billnumber,needimagescan";

        // 按单据id查询影像信息
        Set<String> bilIdStrList = billIdList.stream().map(String::valueOf).collect(Collectors.toSet());
        // The ids are turned into strings before the in filter, and collecting them into a set
        // drops duplicate ids.
        DynamicObject[] billImageInfoArray = BusinessDataServiceHelper.load("task_billimagemap", selectFields, new QFilter[]{new QFilter("billid", "in", bilIdStrList)});
        // billid-影像信息 一一对应的键值对
        Map<Long, DynamicObject> resultMap = new HashMap<>(billImageInfoArray.length);
        for (DynamicObject dynamicObject : billImageInfoArray) {
            Long billId = Long.valueOf(dynamicObject.getString("billid"));
            // If several rows share a bill id, the last one loaded replaces the earlier ones, so
            // each id maps to one row. Ids with no row are simply absent from the result.
            resultMap.put(billId, dynamicObject);
        }
        return resultMap;
    }
}
