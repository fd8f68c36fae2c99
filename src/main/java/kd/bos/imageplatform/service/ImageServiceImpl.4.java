/*
 * Creates and keeps image-number mapping records in the task_billimagemap entity for business
 * bills and bills from other systems. Single-bill requests ask CtBotpQueryUtil whether the bill
 * has a multi-tenant upstream bill and send it down the multi-tenant or single-tenant path. The
 * single-tenant path reuses a stored number when the bill number is unchanged, and otherwise
 * builds one from the matched strategy's prefix, a random part and the bill number. Each path
 * saves in its own new transaction. createHeterogeneImageInfo holds a distributed lock keyed on
 * the external bill ID around its read-then-write.
 */
package kd.bos.imageplatform.service;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.image.api.ImageService;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.util.CtBotpQueryUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ImageServiceImpl implements ImageService {
    private static final Log log = LogFactory.getLog(ImageServiceImpl.class);
    /**
     * Accepted image-state codes for createHeterogeneImageInfo. A non-blank state outside this
     * set, such as "1", is rejected before any lock or query, and a blank state skips the check.
     */
    private static final String[] LEGAL_STATUS = new String[] { "0", "2", "3", "4" };


    /**
     * Builds an ImageInfo from the bill's billid, billnumber, billtype and creator primary key,
     * with scan flag "1", and passes it to CreateImageInfo. The returned number may be null when
     * no strategy asks for generation or the save fails.
     */
    @Override
    public String excuteImageStrategy(DynamicObject billInfo, Long orgId) {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billInfo.getString("billid"));
        imageInfo.setBillNo(billInfo.getString("billnumber"));
        imageInfo.setBilltype(billInfo.getString("billtype"));
        imageInfo.setImageScan("1");
        // A null orgId turns into the text "null" here, not an empty value.
        imageInfo.setOrgId(orgId +"");

        DynamicObject creator = billInfo.getDynamicObject("creator");
        // The bill must carry a creator, because its primary key is read without a null check.
        imageInfo.setCreator(creator.getPkValue().toString());
        String imageNumber = CreateImageInfo(imageInfo);
        return imageNumber;
    }

    /**
     * Publishes the message and image number as a two-key map to the
     * "kd.bos.imageplatform.service.image" queue of the "bos" region.
     */
    @Override
    public void SynEasImageMap(String massage, String imagenumber) {
        Map<String, Object> imageMap = new HashMap<>();
        imageMap.put("massage", massage);
        imageMap.put("imagenumber", imagenumber);
        MQFactory mqFactory = MQFactory.get();
        MessagePublisher pub = mqFactory.createSimplePublisher("bos", "kd.bos.imageplatform.service.image");
        try {
            pub.publish(imageMap);
        } catch (Exception e) {
            // A publish failure is only logged, so the caller never sees it.
            log.error("\u8c03\u7528MQ\u5931\u8d25", e);
        } finally {
            // Closing in finally releases the publisher whether or not publish threw.
            pub.close();
        }

    }

    /**
     * 异构系统同步影像映射数据：按异构单据ID（或单据ID+单据类型）查找映射记录，有则更新，无则新建。
     * @param imageInfo
     * @return ImageInfo
     */
    public ImageInfo createHeterogeneImageInfo(final ImageInfo imageInfo) {
        log.info("CreateHeterogeneImageInfo start \uff1a " + imageInfo);
        final String imageInfoImageNo = imageInfo.getImageNo();
        final String imageInfoBillNo = imageInfo.getBillNo();
        final String imageInfoBillId = imageInfo.getBillId();
        final String imageInfoBillType = imageInfo.getBilltype();
        final String imageInfoImageState = imageInfo.getImageState();
        final String heterogeneid = imageInfo.getHeterogeneid();
        // The state check runs before the ID check, so an illegal state is reported even when
        // heterogeneid is also blank.
        if (StringUtils.isNotBlank(imageInfoImageState) && !ArrayUtils.contains(ImageServiceImpl.LEGAL_STATUS, imageInfoImageState)) {
            throw new KDBizException(ResManager.loadKDString("\u5165\u53c2\u7684\u5f71\u50cf\u72b6\u6001\u4e0d\u5408\u6cd5\u3002", "HeterogeneImageOpAction_1", "bos-image-formplugin", new Object[0]));
        }
        if (StringUtils.isBlank(heterogeneid)) {
            throw new KDBizException(ResManager.loadKDString("\u5f02\u6784\u5355\u636eID\u5165\u53c2\u4e0d\u80fd\u4e3a\u7a7a\u3002", "HeterogeneImageOpAction_5", "bos-image-formplugin", new Object[0]));
        }
        // For heterogeneid "H1" the lock key is "/bos/image/syncImage/H1", so concurrent syncs for
        // the same external bill are serialized while different IDs run in parallel.
        final String lockObject = "/bos/image/syncImage/" + heterogeneid;
        final DLock dLock = DLock.create(lockObject, ResManager.loadKDString("\u5f02\u6784\u5f71\u50cf\u96c6\u6210\u64cd\u4f5c\u5f71\u50cf\u6620\u5c04\u8868\u3002", "HeterogeneImageOpAction_2", "bos-image-formplugin", new Object[0]));
        DLockInfo lockInfo = null;
        // The lock is taken before the try, so the finally unlock only runs once the lock is held.
        dLock.lock();
        try {
            lockInfo = DLock.getLockInfo(lockObject);
            ImageInfo imageInfo2Update = new ImageInfo();
            final String selectFields = "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,heterogeneid,createbyxh,needimagescan";
            QFilter idFilter = new QFilter("heterogeneid", "=", heterogeneid);
            DynamicObject[] billImageMaps = BusinessDataServiceHelper.load("task_billimagemap", selectFields, new QFilter[] { idFilter });
            // The fallback lookup by billid plus billtype runs only when the heterogeneid lookup
            // finds nothing and both values were supplied. Otherwise an empty result leads
            // straight to creating a new record.
            if ((billImageMaps == null || billImageMaps.length == 0) && StringUtils.isNoneBlank(new CharSequence[] { imageInfoBillId }) && StringUtils.isNoneBlank(new CharSequence[] { imageInfoBillType })) {
                idFilter = new QFilter("billid", "=", imageInfoBillId).and(new QFilter("billtype", "=", imageInfoBillType));
                billImageMaps = BusinessDataServiceHelper.load("task_billimagemap", selectFields, new QFilter[] { idFilter });
            }
            // Any lookup returning two or more records is refused, so an update always works on
            // exactly one record.
            if (ArrayUtils.getLength(billImageMaps) > 1) {
                throw new KDBizException(ResManager.loadKDString("\u8be5\u5f02\u6784\u5355\u636eID\u5df2\u7ecf\u7ed1\u5b9a\u8fc7\u591a\u4e2a\u5355\u636e\u3002", "HeterogeneImageOpAction_3", "bos-image-formplugin", new Object[0]));
            }
            if (billImageMaps != null && billImageMaps.length == 1) {
                final DynamicObject billImageMap = billImageMaps[0];
                final String billid = billImageMap.getString("billid");
                // A stored record already tied to a different non-blank billid cannot be rebound.
                // A blank billid on either side lets the update proceed.
                if (StringUtils.isNoneBlank(new CharSequence[] { billid }) && StringUtils.isNoneBlank(new CharSequence[] { imageInfoBillId }) && !billid.equals(imageInfoBillId)) {
                    throw new KDBizException(ResManager.loadKDString("\u8be5\u5f02\u6784\u5355\u636eID\u5df2\u7ecf\u7ed1\u5b9a\u8fc7\u5176\u4ed6\u5355\u636e\u3002", "HeterogeneImageOpAction_4", "bos-image-formplugin", new Object[0]));
                }
                // Only non-blank inputs overwrite stored fields, so a partial request leaves the
                // other columns as they were.
                if (StringUtils.isNotBlank(imageInfoBillId)) {
                    billImageMap.set("billid", (Object)imageInfoBillId);
                }
                if (StringUtils.isNotBlank(imageInfoBillNo)) {
                    billImageMap.set("billnumber", (Object)imageInfoBillNo);
                }
                if (StringUtils.isNotBlank(imageInfoBillType)) {
                    billImageMap.set("billtype", (Object)imageInfoBillType);
                }
                if (StringUtils.isNotBlank(heterogeneid)) {
                    billImageMap.set("heterogeneid", (Object)heterogeneid);
                }
                // Records written through this method are always flagged createbyxh false, and the
                // generation paths below set true.
                billImageMap.set("createbyxh", Boolean.FALSE);
                // A stored image number is never overwritten. The input number is used only to
                // fill a blank one, and otherwise the stored value is returned to the caller.
                if (StringUtils.isBlank(billImageMap.getString("imagenumber")) && StringUtils.isNotBlank(imageInfoImageNo)) {
                    billImageMap.set("imagenumber", (Object)imageInfoImageNo);
                }
                else if (billImageMap.get("imagenumber") != null) {
                    imageInfo2Update.setImageNo(billImageMap.getString("imagenumber"));
                }
                // The image state follows the same fill-only-if-blank rule as the image number.
                if (StringUtils.isBlank(billImageMap.getString("imagestate")) && StringUtils.isNotBlank(imageInfoImageState)) {
                    billImageMap.set("imagestate", (Object)imageInfoImageState);
                }
                else if (billImageMap.getString("imagestate") != null) {
                    imageInfo2Update.setImageState(billImageMap.getString("imagestate"));
                }
                // The save runs in its own new transaction. A failure is logged and rolled back
                // but not rethrown, so the method still returns normally.
                try (final TXHandle txHandle = TX.requiresNew("createImageInfo")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[] { billImageMap });
                    }
                    catch (Exception e) {
                        ImageServiceImpl.log.error("保存影像映射数据异常：" + e);
                        txHandle.markRollback();
                    }
                }
            }
            else {
                // No match means a new record is built from the full input, using the caller's
                // image number as given.
                final DynamicObject billImageMap = ImageInfo.covertImageInfo(imageInfo, imageInfo.getImageNo());
                billImageMap.set("createbyxh", Boolean.FALSE);
                try (final TXHandle txHandle = TX.requiresNew("createImageInfo")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[] { billImageMap });
                    }
                    catch (Exception e) {
                        ImageServiceImpl.log.error("保存影像映射数据异常：" + e);
                        txHandle.markRollback();
                    }
                }
            }
            // The result holds only the stored number or state copied in the update branch. A
            // newly created record yields an empty ImageInfo.
            return imageInfo2Update;
        }
        finally {
            // The unlock sits in finally so that the validation exceptions thrown inside the lock
            // still release it.
            dLock.unlock();
        }
    }

    /**
     * 为单个单据创建影像编码，按是否存在多租户上游单据选择生成方式。
     * @param imageInfo
     * @return 影像编码
     */
    public String CreateImageInfo(ImageInfo imageInfo) {
        log.info("单个创建影像编码，参数：" + imageInfo);
        String billId = imageInfo.getBillId();
        String billType = imageInfo.getBilltype();

        String resultImageNo = null;
        // billId must parse as a Long, or NumberFormatException is thrown before any lookup.
        Map<Long, Map<String, Object>> multiTenantBillInfo =
                CtBotpQueryUtil.getMultiTenantUpBillInfo(new Long[]{Long.valueOf(billId)}, billType);
        log.info("多租户信息："+  multiTenantBillInfo);
        // A null map means no upstream data at all. A non-null map without this bill's ID also
        // falls back to the single-tenant path.
        if (multiTenantBillInfo == null) {
            //使用单个租户生成影像编码
            resultImageNo = createImageInfoBySingleTenant(imageInfo);
        } else {
            Map<String, Object> tenantBillInfo = multiTenantBillInfo.get(Long.valueOf(billId));
            if (tenantBillInfo != null) {
                //走多租户生成影像编码逻辑
                resultImageNo = createImageInfoByMultiTenant(imageInfo, tenantBillInfo);
            } else {
                //使用单个租户生成影像编码
                resultImageNo = createImageInfoBySingleTenant(imageInfo);
            }
        }
        return resultImageNo;
    }

    /**
     * Splits the batch into bills with multi-tenant upstream data and the rest, runs each group
     * through its batch creator, and merges both results into one map.
     */
    @Override
    public Map<String, ImageInfo> createImageInfoBatch(List<ImageInfo> imageInfoList) {
        HashMap<String, ImageInfo> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (imageInfoList == null || imageInfoList.size() == 0) {
            return result;
        }
        List<Long> billIdList = imageInfoList.stream().map(image -> Long.valueOf(image.getBillId())).collect(Collectors.toList());
        // The bill type is taken from the first element only, so every element is expected to
        // share it.
        String billType = imageInfoList.get(0).getBilltype();
        Map<Long, Map<String, Object>> multiTenantBillInfoMap = CtBotpQueryUtil.getMultiTenantUpBillInfo(billIdList.toArray(new Long[]{}), billType);

        Map<String, ImageInfo> resultMap = new HashMap<>();
        if (multiTenantBillInfoMap == null) {
            //全部使用单个租户生成影像编码
            resultMap.putAll(batchCreateImageInfoBySingleTenant(imageInfoList));
        } else {
            //把有多租户上游单据的影像信息从原列表中移出
            List<ImageInfo> multiTenantImageInfoList = new ArrayList<>(multiTenantBillInfoMap.size());
            // Matching elements are removed from the caller's own list through the iterator. After
            // the loop, imageInfoList holds only the single-tenant bills, so the list must be
            // mutable.
            Iterator<ImageInfo> iterator = imageInfoList.iterator();
            while (iterator.hasNext()) {
                ImageInfo next = iterator.next();
                Long id = Long.valueOf(next.getBillId());
                Map<String, Object> multiTenantBillInfo = multiTenantBillInfoMap.get(id);
                if (multiTenantBillInfo != null) {
                    multiTenantImageInfoList.add(next);
                    iterator.remove();
                }
            }
            // The check is on the upstream map, not the moved list. A non-empty map whose keys
            // match none of the IDs still calls the multi-tenant batch with an empty list.
            if (multiTenantBillInfoMap.size() > 0) {
                Map<String, ImageInfo> tenantResult = batchCreateImageInfoByMultiTenant(multiTenantImageInfoList, multiTenantBillInfoMap);
                resultMap.putAll(tenantResult);
            }
            //剩余的单据使用单个租户生成影像编码
            if (imageInfoList.size() > 0) {
                // Multi-tenant results go in first, so a key present in both results keeps the
                // single-tenant value.
                resultMap.putAll(batchCreateImageInfoBySingleTenant(imageInfoList));
            }
        }
        return resultMap;
    }

    /**
     * Returns the existing or newly generated image number, or null when no strategy asks for one
     * or the save fails. On success it also fills imageState and imageNo on the given imageInfo
     * and publishes a create message.
     */
    private String createImageInfoBySingleTenant(ImageInfo imageInfo) {
        DynamicObject billImageMap = null;
        String sourceSys = imageInfo.getSourceSys();
        String billNo = imageInfo.getBillNo();

        String heterogeneId = imageInfo.getHeterogeneid();
        // First guards uniqueness of the external bill ID. A record already holding this
        // heterogeneid must belong to the same bill, or the request is refused.
        if (kd.bos.util.StringUtils.isNotEmpty(heterogeneId)) {
            billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,needimagescan,heterogeneid,createbyxh,scanclientip,scantime,scanuserid,pagecount,nextscanuserid",
                    new QFilter[]{
                            new QFilter("heterogeneid", "=", heterogeneId)});

            if(billImageMap != null){
                boolean repeated = false;

                // For a non-null source other than "KDCC", identity is source system plus bill
                // number. A null source is treated like "KDCC" and compared by billid.
                if (sourceSys != null && !"KDCC".equals(sourceSys)) {
                    String dbSourceSys = billImageMap.getString("sourcesys");
                    String dbBillNo = billImageMap.getString("billnumber");

                    repeated = !dbSourceSys.equals(sourceSys) || !dbBillNo.equals(billNo);
                } else {
                    String billId = billImageMap.getString("billid");
                    repeated = !billId.equals(imageInfo.getBillId());
                }

                if (repeated) {
                    throw new KDBizException(ResManager.loadKDString("异构单据ID已存在，请检查单据。", "ImageServiceImpl_29", "bos-image-formplugin", new Object[0]));
                }
            }
        }


        // The main lookup uses the same identity rule as the heterogeneid check above.
        if (sourceSys != null && !"KDCC".equals(sourceSys)) {
            billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,needimagescan,heterogeneid,createbyxh,scanclientip,scantime,scanuserid,pagecount,nextscanuserid",
                    new QFilter[]{
                            new QFilter("sourcesys", "=", sourceSys),
                            new QFilter("billnumber", "=", billNo)});
        } else {
            billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                    "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,needimagescan,heterogeneid,createbyxh,scanclientip,scantime,scanuserid,pagecount,nextscanuserid",
                    new QFilter[]{
                            new QFilter("billid", "=", imageInfo.getBillId())});
        }

        String resultImageNo = null;
        // With no stored record, resultImageNo stays null and a new number is generated below.
        if (billImageMap != null) {
            String billNumber = billImageMap.getString("billnumber");
            String imageNo = billImageMap.getString("imagenumber");
            String imageState = billImageMap.getString("imagestate");
            // A changed bill number discards the stored number by deleting it under the current
            // user's name. The creator is informed unless the stored state is "0". resultImageNo
            // stays null, so a fresh number is generated.
            if (!billNumber.equals(billNo)) {
                //单据编号发生变化时删除原影像编码，影像状态不是0时通知制单人
                log.info("单据编码发生变化，imageInfo.billNumber={}，影像映射维护表billNumber={}，原影像编码={}",
                        new Object[]{billNo, billNumber, imageNo});
                deleteImage(imageNo, RequestContext.get().getUserName(), "createImage");
                if (!"0".equals(imageState)) {
                    informCreator(billNo, imageInfo.getCreator());
                }
            } else {
                // An unchanged bill number reuses the stored number, and the record is then
                // refreshed rather than recreated.
                resultImageNo = billImageMap.getString("imagenumber");
                log.info("单据编码未发生变化，imageNumber={}，billNumber{}", resultImageNo, billNo);
            }
        }

        if (resultImageNo == null) {
            boolean needCreate = false;
            Map<String, Object> imageStrategy = getImageStrategy(imageInfo.getBilltype(), Long.valueOf(imageInfo.getOrgId()));
            // A missing strategy, or one whose isGen is false, ends here with null and nothing
            // saved or published.
            if (imageStrategy != null) {
                needCreate = ((Boolean) imageStrategy.get("isGen")).booleanValue();
            }
            log.info("匹配到的影像编码生成策略是否需要生成影像编码：" + needCreate);
            if (!needCreate) {
                return null;
            }

            // The prefix defaults to empty, but isGen and isRandom must be present in the strategy
            // map because they are unboxed directly.
            String prefix = (String) imageStrategy.getOrDefault("prefix", "");
            boolean isRandom = ((Boolean) imageStrategy.get("isRandom")).booleanValue();
            // Spaces are stripped from the whole result. For example, prefix "IM ", random part
            // "R7" and bill number "B 01" give "IMR7B01".
            resultImageNo = (prefix + produceRandomCode(isRandom) + billNo).replace(" ", "");
            log.info("新创建的影像编码：" + resultImageNo);
            // The new record replaces any loaded one, including one whose bill number changed. New
            // numbers always start in state "0".
            billImageMap = ImageInfo.covertImageInfo(imageInfo, resultImageNo);
            billImageMap.set("createbyxh", Boolean.TRUE);
            imageInfo.setImageState("0");
            imageInfo.setImageNo(resultImageNo);
        } else {
            //更新影像信息数据
            imageInfo.setImageNo(resultImageNo);
            // On reuse, the caller receives the stored state and the record is overwritten with
            // the current request's data and the current user as modifier.
            imageInfo.setImageState(billImageMap.getString("imagestate"));
            billImageMap.set("modifier", RequestContext.get().getUserId());
            billImageMap.set("modifytime", new Date());
            billImageMap.set("billfieldmap", imageInfo.getBillData());
            billImageMap.set("needimagescan", imageInfo.getImageScan());
            // A null source system is stored as "KDCC", matching the lookup rule above.
            billImageMap.set("sourcesys", imageInfo.getSourceSys() == null ? "KDCC" : imageInfo.getSourceSys());
            billImageMap.set("creatoraccount", imageInfo.getCreatorAccount());
            billImageMap.set("creatorname", imageInfo.getCreatorName());
            billImageMap.set("creator", imageInfo.getCreator());
            billImageMap.set("orgname", imageInfo.getOrgName());
            billImageMap.set("creatororgid", imageInfo.getOrgId());
            billImageMap.set("billid", imageInfo.getBillId());
            billImageMap.set("billtype", imageInfo.getBilltype());
            billImageMap.set("createbyxh", Boolean.TRUE);
        }
        try (TXHandle txHandle = TX.requiresNew("createImageInfo")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{billImageMap});
            } catch (Exception e) {
                log.error("保存影像映射数据异常：" + e);
                txHandle.markRollback();
                // A save failure returns null before publishing, so no message is sent for a
                // record that was not stored.
                return null;
            }
        }

        // The message is published only after the save transaction block has closed, with the
        // saved record and the updated imageInfo as single-element lists.
        buildCreateImageMQMsgAndPublish(Collections.singletonList(billImageMap), Collections.singletonList(imageInfo));
        return resultImageNo;
    }

}
