/*
 * Creates or refreshes the records in task_billimagemap that map a bill to its image number and
 * scan state. The cross-tenant path upserts one bill's record and saves it in its own new
 * transaction. It then reloads the record, asks the source tenant's image API for that bill's
 * image number and scan data, and saves again. The batch single-tenant path drops entries whose
 * heterogeneous id repeats or is already mapped, reuses or replaces existing records by bill id,
 * and generates new numbers from each org's image strategy. It saves inserts and updates in one
 * new transaction and then publishes a message for them. Both paths log save failures and roll
 * back rather than throw.
 */
package kd.bos.imageplatform.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.image.api.ImageService;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.commons.lang3.StringUtils;

public class ImageServiceImpl implements ImageService {

    private final static Log log = LogFactory.getLog(ImageServiceImpl.class);

    /**
     * 创建或获取影像编码-多租户处理情况
     * @param   imageInfo 影像编码信息
     * @param   tenantBillInfo 单据信息
     * @return  String imageNumber 影像编码
     */
    @SuppressWarnings("unchecked")
    private String createImageInfoByMultiTenant(ImageInfo imageInfo,Map<String, Object> tenantBillInfo) {
        // imageNumber starts as the number carried on the incoming bill and is returned as is
        // unless the source tenant reports a non-empty one.
        String imageNumber = imageInfo.getImageNo();
        String billId = imageInfo.getBillId();
        log.info("多租户情况，从单据上取影像编码为："+imageNumber);
        QFilter idFilter = new QFilter("billid", "=", billId);
        DynamicObject billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,needimagescan,heterogeneid,createbyxh,scanclientip,scantime,scanuserid,pagecount,nextscanuserid",
                new QFilter[]{idFilter});

        // With no record for the bill id, a new one is built around the incoming number; otherwise
        // the existing record is overwritten from imageInfo.
        if(billImageMap == null){
            //数据不存在，保存影像信息,并且读取影像状态
            billImageMap = ImageInfo.covertImageInfo(imageInfo,imageNumber);
        }else{
            ImageInfo.transImageInfo2Dyn(imageInfo, billImageMap);
        }
        // Marks the record as coming from the source tenant, e.g. tenant id "100" gives "KDCC100";
        // heterogeneid holds the source bill id as a string, so a missing id is stored as "null".
        String sourceSys = "KDCC" + tenantBillInfo.get("sourceTenantId");
        //加入异构单据id
        String heterogeneid = String.valueOf(tenantBillInfo.get("sourceBillId"));
        billImageMap.set("heterogeneid", heterogeneid);
        billImageMap.set("sourceSys", sourceSys);
        // createbyxh is false on this cross-tenant path, while the batch path below sets it true.
        billImageMap.set("createbyxh",false);
        //保存影像编码映射数据
        TXHandle txHandle = TX.requiresNew("saveMultiTenantImageInfo");
        try {
            SaveServiceHelper.save(new DynamicObject[]{billImageMap});
        } catch (Exception e) {
            log.error("保存影像映射数据异常："+e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        //租户情况获取影像码(update)
        billImageMap = BusinessDataServiceHelper.loadSingle("task_billimagemap",
                "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,needimagescan,heterogeneid,createbyxh,scanclientip,scantime,scanuserid,pagecount,nextscanuserid",
                new QFilter[]{idFilter});

        // The reload above reads what that transaction committed, so the second save below works
        // on the persisted record; these casts require sourceBillId to be a Long and both ids to
        // be Strings.
        Long sourceBillId = (Long)tenantBillInfo.get("sourceBillId");
        String sourceAccountId = (String)tenantBillInfo.get("sourceAccountId");
        String sourceTenantId = (String)tenantBillInfo.get("sourceTenantId");
        Map<String, Object> param = new HashMap<>();
        param.put("billIdList", Collections.singletonList(sourceBillId));
        String queryResult = null;
        try {
            // Sends {"billIdList":[sourceBillId]} as JSON to the source tenant; any exception is
            // logged, leaving queryResult null so the method returns null and skips the second
            // save.
            queryResult = CtsyApiDispatchServiceHelper.post(sourceTenantId, sourceAccountId, "/v2/sys/image/queryBillImageInfo", SerializationUtils.toJsonString(param), true);
        } catch (Exception e) {
            log.error("获取跨租户源单影像信息异常："+e);
        }
        if(queryResult == null) {
            return null;
        }
        Map<String, Object> openApiResult = SerializationUtils.fromJsonString(queryResult, Map.class);

        // "status" must be a Boolean; data is serialized back to JSON and parsed as a map keyed by
        // bill id text, hence the String.valueOf lookup.
        if ((Boolean) openApiResult.get("status")) {
            //提取影像数据
            Map<String, Map<String,Object>> resultData = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(openApiResult.get("data")), Map.class);
            Map<String, Object> billImageInfo = resultData.get(String.valueOf(sourceBillId));
            if(billImageInfo != null){
                //影像状态
                String imageState = (String)billImageInfo.get("imageState");
                String queryImageNo = (String)billImageInfo.get("imageNumber");
                log.info("从子租户查询到的影像编码为："+queryImageNo);
                // An empty number from the source tenant keeps the local imageNumber.
                if(StringUtils.isNotEmpty(queryImageNo)) {
                    billImageMap.set("imagenumber", queryImageNo);
                    imageNumber =queryImageNo;
                }
                // Scan fields are copied only for states "2" or "4"; any other state leaves the
                // local scan data untouched.
                if("2".equals(imageState) || "4".equals(imageState)) {
                    billImageMap.set("imagestate", billImageInfo.get("imageState"));
                    billImageMap.set("scanclientip", billImageInfo.get("scanClientIp"));
                    Object scanTime = billImageInfo.get("scanTime");
                    if(scanTime != null){
                        // scanTime must arrive as a string of epoch milliseconds, otherwise the
                        // cast or parseLong throws.
                        billImageMap.set("scantime", new Date(Long.parseLong((String)scanTime)));
                    }
                    billImageMap.set("scanuserid", billImageInfo.get("scanUserId"));
                    billImageMap.set("pagecount", billImageInfo.get("pageCount"));
                    billImageMap.set("needimagescan", billImageInfo.get("needImageScan"));
                    billImageMap.set("nextscanuserid", billImageInfo.get("nextScanUserId"));
                }
                //保存影像编码映射数据
                TXHandle txHandle1 = TX.requiresNew("updateMultiTenantImageInfo");
                try {
                    SaveServiceHelper.save(new DynamicObject[]{billImageMap});
                } catch (Exception e) {
                    log.error("保存影像映射数据异常："+e);
                    txHandle1.markRollback();
                } finally {
                    txHandle1.close();
                }
            }
        }
        return imageNumber;
    }


    /**
     * 批量创建影像编码-单租户情况
     * @param   imageInfoList 单据信息列表
     * @return  Map<String, ImageInfo> 单据id与影像信息
     */
    private Map<String, ImageInfo> batchCreateImageInfoBySingleTenant(List<ImageInfo> imageInfoList ){
        //数据库重复提交
        Map<String,String> heteroGeneBillIdMap = new HashMap<String, String>(imageInfoList.size());

        // Removes duplicates from the caller's own list: the first entry with a heterogeneous id
        // wins and later ones are removed, e.g. ids A, B, A drops the third; entries with an empty
        // id are kept and not tracked.
        Iterator<ImageInfo> iterator = imageInfoList.iterator();
        while(iterator.hasNext()){
            ImageInfo next = iterator.next();
            String heteroGeneId = next.getHeterogeneid();
            if(kd.bos.util.StringUtils.isEmpty(heteroGeneId)){
                continue;
            }
            if(heteroGeneBillIdMap.containsKey(heteroGeneId)){
                log.error("本次提交的单据"+next.getBillNo()+"的异构单据id与一同提交的单异构单据id重复");
                iterator.remove();
            }else{
                heteroGeneBillIdMap.put(heteroGeneId,next.getBillId());
            }
        }

        Set<String> heteroGeneIdSet = heteroGeneBillIdMap.keySet();
        // Also drops any entry whose heterogeneous id already exists in a mapping record, so one
        // source bill is mapped only once.
        if(heteroGeneIdSet.size() >0 ) {
            DynamicObject billImageMaps[] = BusinessDataServiceHelper.load("task_billimagemap",
                    "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,needimagescan,heterogeneid,createbyxh,scanclientip,scantime,scanuserid,pagecount,nextscanuserid",
                    new QFilter[]{new QFilter("heterogeneid", "in",  heteroGeneIdSet )});
            if (billImageMaps != null && billImageMaps.length > 0) {
                Set<String> heterogeneIdList = Arrays.stream(billImageMaps)
                        .map(dynamicObject -> dynamicObject.getString("heterogeneid"))
                        .collect(Collectors.toSet());

                Iterator<ImageInfo> dbIterator = imageInfoList.iterator();
                while(dbIterator.hasNext()){
                    ImageInfo next = dbIterator.next();
                    if(heterogeneIdList.contains(next.getHeterogeneid())){
                        log.info("本次提交的单据"+next.getBillNo()+"的异构单据id在影像映射维护表中已经存在");
                        dbIterator.remove();
                    }
                }
            }
        }


        // The surviving bill ids select existing records; Collectors.toMap below throws on
        // duplicate bill ids, on duplicate bill numbers and on a null creator, so these must be
        // unique and set.
        List<String> billIdList = imageInfoList.stream().map(ImageInfo::getBillId).collect(Collectors.toList());
        //根据单据id列表查询到影像编码对象
        QFilter billIdListFilter = new QFilter("billid", "in", billIdList);
        DynamicObject billImageMaps[] = BusinessDataServiceHelper.load("task_billimagemap",
                "id,modifier,modifytime,billfieldmap,imagenumber,billnumber,imagestate,sourcesys,creatoraccount,creatorname,creator,orgname,creatororgid,billid,billtype,createtime,needimagescan,heterogeneid,createbyxh,scanclientip,scantime,scanuserid,pagecount,nextscanuserid",
                new QFilter[]{billIdListFilter});
        //数据库中单据id与传过来的参数Map
        Map<String, ImageInfo> imageMap = imageInfoList.stream().collect(Collectors.toMap(ImageInfo::getBillId, Function.identity()));
        Map<String, String> billNoCreator = imageInfoList.stream().collect(Collectors.toMap(ImageInfo::getBillNo, ImageInfo::getCreator));
        //数据库中单据id与DynamicObject
        Map<String, DynamicObject> billIdImageNumberMap = new HashMap<>(imageMap.size());
        Map<String, String> delImageNumberMap = new HashMap<>();
        //主要记录需要删除影像编码的状态
        Map<String, String> delImageStateMap = new HashMap<>();

        if (billImageMaps != null && billImageMaps.length > 0) {

            // A stored bill number that differs from the incoming one means the bill id was
            // renumbered: its image number is queued for deletion and the id maps to null, which
            // the loop below treats like an absent record and so generates a fresh number.
            for (DynamicObject dynamicObject : billImageMaps) {
                String billId = dynamicObject.getString("billid");
                String billNumber = dynamicObject.getString("billnumber");
                String billNo = imageMap.get(billId).getBillNo();
                String imageNumber = dynamicObject.getString("imagenumber");
                String imageState = dynamicObject.getString("imagestate");
                //如果单据主键一样的单据编码不一样，删除影像映射表中的单据
                if(!billNumber.equals(billNo)){
                    billIdImageNumberMap.put(billId,null);
                    delImageNumberMap.put(billNo,imageNumber);
                    delImageStateMap.put(imageNumber,imageState);
                }else{
                    billIdImageNumberMap.put(billId,dynamicObject);
                }

            }

        }
        //调用删除接口，删除影像编码(并且影像状态不是新建发消息提醒制单人)
        if(!delImageNumberMap.isEmpty()){
            // Each stale image number is deleted in the current user's name; the creator is
            // notified only when the stored state was not "0" (new).
            for (Map.Entry<String, String> entry : delImageNumberMap.entrySet()) {
                String imageNumber = entry.getValue();
                final String billNo = entry.getKey();
                deleteImage(imageNumber,RequestContext.get().getUserName(),"batchCreateImage");
                final String imageState = delImageStateMap.get(imageNumber);
                if(!"0".equals(imageState)){
                    informCreator(billNo,billNoCreator.get(billNo));
                }
            }
        }

        List<DynamicObject> imageInfoInsertList = new ArrayList<>(16);
        List<DynamicObject> imageInfoModifyList = new ArrayList<>(billIdImageNumberMap.size());
        // 缓存影像策略，key=法人id, value=影像策略
        String billType =imageInfoList.get(0).getBilltype();
        // The first entry's bill type is used for the whole batch; org ids must parse as Long, and
        // the strategy map is keyed by those parsed ids.
        List<Long>  orgIds = imageInfoList.stream().map(imageInfo-> Long.valueOf(imageInfo.getOrgId())).collect(Collectors.toList());
        Map<Long, Map<String, Object>> orgImageStrategyMap = getImageStrategyMap(billType, orgIds);

        for (ImageInfo imageInfo : imageInfoList) {
            String billId = imageInfo.getBillId();
            //是否已经存在该单据
            DynamicObject billImage = billIdImageNumberMap.get(billId);
            // Reuse path: refreshes the record from the incoming data, keeps its stored number and
            // state, and copies both back onto imageInfo for the caller; sourcesys falls back to
            // "KDCC".
            if(billImage != null){
                imageInfoModifyList.add(billImage);
                billImage.set("modifier", RequestContext.get().getUserId());
                billImage.set("modifytime", new Date());
                billImage.set("billfieldmap",imageInfo.getBillData());
                billImage.set("needimagescan",imageInfo.getImageScan());
                billImage.set("sourcesys",imageInfo.getSourceSys()==null? "KDCC" : imageInfo.getSourceSys());
                billImage.set("orgname",imageInfo.getOrgName());
                billImage.set("creatoraccount",imageInfo.getCreatorAccount());
                billImage.set("creatorname",imageInfo.getCreatorName());
                billImage.set("creatororgid",imageInfo.getOrgId());
                billImage.set("billid",imageInfo.getBillId());
                billImage.set("billtype",imageInfo.getBilltype());
                billImage.set("createbyxh",Boolean.valueOf(true));
                //如果规则没有改变，根据单据id查询出来得影像数据的影像状态赋值给imageinfo对象
                imageInfo.setImageState(billImage.getString("imagestate"));
                imageInfo.setImageNo(billImage.getString("imagenumber"));
                continue;
            }

            Map<String, Object> orgImageStrategy = orgImageStrategyMap.get(Long.valueOf(imageInfo.getOrgId()));
            // Bills whose org has no strategy, or whose strategy has isGen false, are removed from
            // imageMap, so they are neither returned nor published; isGen must be a non-null
            // Boolean.
            if (orgImageStrategy == null || !(Boolean) orgImageStrategy.get("isGen")) {
                // 组织策略不存在，或者不生成影像编码，则直接跳过
                imageMap.remove(billId);
                continue;
            }

            // 影像编码规则 =  前缀+随机码+单据编码
            String prefix = (String) orgImageStrategy.get("prefix");
            boolean isRandom = (Boolean) orgImageStrategy.get("isRandom");
            // The number is prefix, then the code from produceRandomCode, then the bill number,
            // with every space stripped; with prefix "IMG ", a code of "R7" and bill number "AP
            // 001" this would give "IMGR7AP001".
            String imageNumber = (prefix + produceRandomCode(isRandom) + imageInfo.getBillNo()).replace(" ", "");
            billImage = ImageInfo.covertImageInfo(imageInfo,imageNumber);
            billImage.set("createbyxh",Boolean.valueOf(true));
            imageInfoInsertList.add(billImage);
            //影像编码
            imageInfo.setImageNo(imageNumber);
            //影像状态 0:新建
            imageInfo.setImageState("0");
        }

        //保存影像数据，使用一个事务批量处理
        TXHandle handle = TX.requiresNew("batchCreateImageInfo");
        // Inserts and updates share one transaction, so a failure in either rolls back both; the
        // error is only logged, and publishing and the return below still run.
        try {

            //新增影像数据
            SaveServiceHelper.save(imageInfoInsertList.toArray(new DynamicObject[0]));
            //修改影像数据
            SaveServiceHelper.save(imageInfoModifyList.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            log.error("批量创建影像编码-保存或更新影像映射数据时异常："+e);
            handle.markRollback();
        } finally {
            handle.close();
        }

        log.info("批量创建影像编码写库完成时间："+System.currentTimeMillis());

        // Merging the updated records into the insert list makes the message cover every saved
        // record, while imageMap values hold all reused and newly numbered bills.
        imageInfoInsertList.addAll(imageInfoModifyList);
        //发送影像编码mq
        buildCreateImageMQMsgAndPublish(imageInfoInsertList, new ArrayList<ImageInfo>(imageMap.values()));
        log.info("批量创建影像编码结束："+System.currentTimeMillis());
        // Returns the map keyed by bill id, whose entries now carry the image number and state,
        // excluding bills dropped earlier.
        return imageMap;
    }



}
