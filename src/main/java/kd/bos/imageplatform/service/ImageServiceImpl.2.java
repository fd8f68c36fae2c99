/*
 * Reports the detail of a bill's ready images, applies image-state changes that arrive as XML, and
 * builds image-viewer URLs for bills. updateImageState splits incoming records into ready states
 * (2 or 4) and all other states. It saves each ready bill under a per-bill distributed lock in its
 * own transaction, then notifies the shared task service, synEas, multi-tenant sync and the
 * message queue. Both viewPhoto variants reach the image system; the ViewImageVo one goes through
 * getRelatedImagePhoto or getSingleImagePhoto into viewPhotoInside, and the same ViewImageVo
 * serves as request and result, receiving either a url or a localized message.
 */
package kd.bos.imageplatform.service;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.extplugin.PluginProxy;
import kd.bos.image.api.ImageService;
import kd.bos.image.enums.ScannerInfoTypeEnum;
import kd.bos.image.ext.ImageSysHelperExtService;
import kd.bos.image.ext.impl.ImageSysHelperServiceImpl;
import kd.bos.image.pojo.BillImageDetail;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.imageplatform.common.ISSCXMLTrans;
import kd.bos.imageplatform.common.ImageStatusEnum;
import kd.bos.imageplatform.common.ImageSysEnum;
import kd.bos.imageplatform.helper.NoticeImageSysFactory;
import kd.bos.imageplatform.pojo.BaseImageInfo;
import kd.bos.imageplatform.pojo.BaseImageList;
import kd.bos.imageplatform.pojo.ImageReturnCode;
import kd.bos.imageplatform.pojo.ImageStateParamInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.util.BillImageFacade;
import kd.bos.imageplatform.util.CtBotpQueryUtil;
import kd.bos.imageplatform.util.SSCImageHandler;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.imageplatform.util.TaskInterUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.commons.lang3.StringUtils;

public class ImageServiceImpl implements ImageService {

    private static final Log log = LogFactory.getLog(ImageServiceImpl.class);
    
    /**
     * Static XML converter used by updateImageState both to parse the incoming state list and to
     * build the status reply, so every call of that method depends on it.
     */
    private static ISSCXMLTrans xmlTrans = null;

    //获取已取得的影像的明细
    public Map<String,Object> getBillImageDetail(Long billId){
        // The returned map always carries a boolean success; failures add a localized msg, and
        // only success adds billImageDetail.
        Map<String,Object> resultMap = new HashMap<String,Object>();
        //根据单据ID获取单据对应的影像信息
        DynamicObject billImageInfo = QueryServiceHelper.queryOne("task_billimagemap","billid,imagenumber,imagestate",new QFilter[]{new QFilter("billid","=",String.valueOf(billId))});
        //匹配不到影像信息也属于错误的
        if(billImageInfo == null){
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("未找到该单据的影像信息","ImageServiceImpl_34","bos-image-formplugin"));
            return resultMap;
        }
        // Only HASIMAGE and REUPLOADIMAGE count as ready; any other state stops here before the
        // image system is asked for detail.
        String imageState = billImageInfo.getString("imagestate");
        //状态非已上传或者重新上传时返回错误信息
        if(!(imageState.equals(ImageStatusEnum.HASIMAGE.getValue()) || imageState.equals(ImageStatusEnum.REUPLOADIMAGE.getValue()))){
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("该单据影像未就绪。","ImageServiceImpl_35","bos-image-formplugin"));
            return resultMap;
        }
        String imageNo = billImageInfo.getString("imagenumber");
        //创建大对象
        BillImageDetail billImageDetail = new BillImageDetail();
        billImageDetail.setBillId(billId);
        billImageDetail.setImageNo(imageNo);
        billImageDetail.setImageState(imageState);
        ImageSysHelperExtService imageSysHelperExtService = new ImageSysHelperServiceImpl();
        // The detail request goes through a PluginProxy built on the default
        // ImageSysHelperServiceImpl under the extension key, so a registered extension can take
        // its place.
        PluginProxy<ImageSysHelperExtService> pluginProxy = PluginProxy.create(imageSysHelperExtService, ImageSysHelperExtService.class,"BOS_IMAGE_IMAGESYS_REQUEST_EXT");
        List<List<ImageDetail>> resultList = pluginProxy.callReplaceIfPresent(service -> _lambda$getBillImageDetail$3(billId,imageNo,service));
        // Only the first inner list is used as the detail; a null or empty outer list, or a null
        // first element, is reported as no detail.
        if(resultList==null || resultList.isEmpty() || resultList.get(0) == null){
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("未获取到影像详情。","ImageServiceImpl_36","bos-image-formplugin"));
            billImageDetail.setImageDetailList(null);
            return resultMap;
        }
        billImageDetail.setImageDetailList(resultList.get(0));
        resultMap.put("success", true);
        resultMap.put("billImageDetail", billImageDetail);
        return resultMap;
    }

    /**修改影像状态
     * @param strIn xml参数
     * @return 更新信息
     * 
     */
    public String updateImageState(String strIn) {
        //替换xml中无效的字符
        strIn = strIn.trim().replaceAll("\t|\r|\n","");
        // Tabs and line breaks were stripped just above, so both the log and the parser see the
        // XML as a single line.
        log.info("修改影像状态："+strIn);
        BaseImageList baseList = xmlTrans.parseXml(strIn,ImageStateParamInfo.class);
        SSCImageHandler imageHandler = new SSCImageHandler();
        List<BaseImageInfo> imageList = baseList.getImageList();
        // With no records, null is returned instead of a status XML.
        if (imageList == null || imageList.size() == 0) {
            return null;
        }
        BillImageFacade billImageFacade = new BillImageFacade();

        // One entry per image number, starting at "0"; only ready images that were actually saved
        // are switched to "1", so other-state records and skipped bills report "0". A repeated
        // image number keeps one entry, and its later record wins in the maps.
        Map<String, String> resultMap = new HashMap<>(imageList.size());
        HashMap<String, ImageStateParamInfo> hasImageMap = new HashMap<>();
        HashMap<String, ImageStateParamInfo> noImageMap = new HashMap<>();
        for (BaseImageInfo imageInfo : imageList) {
            //组装不同的影像集合，便于后续处理
            ImageStateParamInfo imageStateParamInfo = (ImageStateParamInfo)imageInfo;
            // States 2 and 4 go to hasImageMap and every other state to noImageMap; for records A
            // with state 2 and B with state 0, A takes the locked save path and B goes to the
            // batch handler.
            int state = imageStateParamInfo.getState();
            // 已上传、重新上传
            if(state == 2 || state == 4){
                hasImageMap.put(imageInfo.getImageNo(),imageStateParamInfo);
            }else {
                noImageMap.put(imageInfo.getImageNo(),imageStateParamInfo);
            }
            //初始化返回的map，默认为0
            resultMap.put(imageInfo.getImageNo(), "0");
        }
        // Keyed by bill id, so two ready images of one bill leave only the last one's scan user
        // for the task service.
        HashMap<String, ImageInfo> sscParams = new HashMap<>(4);
        //保存对接影像系统以及ERP的修改信息集合
        List<ImageInfo> syncEasList = new ArrayList<>(10);
        //保存多租户同步的修改信息集合
        List<DynamicObject> syncTenantList = new ArrayList<>(10);
        if(hasImageMap.size() > 0){
            //更新状态是已上传或者已重新上传
            DynamicObject[] hasImageData = billImageFacade.getBillImageMapByImageNoSet(hasImageMap.keySet());
            if(hasImageData != null && hasImageData.length > 0){
                for (DynamicObject billImage : hasImageData) {
                    String billId = billImage.getString("billId");
                    //单据id维度获取锁
                    try (DLock dLock = DLock.create("/bos/image/imageReady//"+billId).fastMode()){
                        if(dLock.tryLock(5000)){
                            String imageNo = billImage.getString("imagenumber");
                            // The mapping row is re-read by image number once the lock is held,
                            // and that row, not the one from the earlier lookup, is the one
                            // modified and saved.
                            DynamicObject[] billImages = billImageFacade.getMapObjbyImageNo(imageNo);
                            DynamicObject billImageInfo = null;
                            if(billImages == null || billImages.length == 0){
                                continue;
                            }
                            billImageInfo = billImages[0];
                            if(billImageInfo == null){
                                continue;
                            }
                            String currImageState = String.valueOf(hasImageMap.get(imageNo).getState());
                            String scanUserId = hasImageMap.get(imageNo).getScanUserID();
                            // For a phone scanner the scan user id is translated through
                            // SSCImageUtils, and the translated value is later parsed as a long
                            // for nextscanuserid, so it has to be numeric.
                            boolean isPhone = ScannerInfoTypeEnum.PHONE.getValue().equals(hasImageMap.get(imageNo).getScannerType());
                            if(isPhone){
                                scanUserId = SSCImageUtils.getScanUserIdByPhone(scanUserId);
                            }
                            ImageInfo sscImageInfo = new ImageInfo();
                            sscImageInfo.setBillId(billId);
                            sscImageInfo.setScanuserId(scanUserId);
                            sscImageInfo.setCreator(billImageInfo.getString("creator_id"));
                            sscParams.put(billId,sscImageInfo);
                            //收集需要同步到EAS的影像状态
                            ImageInfo synParams = new ImageInfo();
                            synParams.setImageNo(imageNo);
                            synParams.setBillId(billId);
                            synParams.setImageState(currImageState);
                            syncEasList.add(synParams);
                            //更新影像状态
                            billImageInfo.set("imagestate", currImageState);
                            billImageInfo.set("modifytime", new Date());
                            billImageInfo.set("modifier", RequestContext.get().getCurrUserId());
                            //更新扫描人员及下一个扫描的人员
                            billImageInfo.set("scanuserid", scanUserId);
                            // The same object is added before nextscanuserid is set, so the
                            // multi-tenant sync also sees that later change.
                            syncTenantList.add(billImageInfo);
                            if(isPhone){
                                billImageInfo.set("nextscanuserid",Long.parseLong(scanUserId));
                            }else {
                                billImageInfo.set("nextscanuserid", RequestContext.get().getCurrUserId());
                            }
                            //开启新事务保存
                            try(TXHandle txHandle = TX.requiresNew("saveImageReady")) {
                                SaveServiceHelper.save(new DynamicObject[]{billImageInfo});
                                saveImageQueue(billImageInfo);
                            } catch (Throwable throwable) {
                                throw throwable;
                            }
                            //推送工作流，放在事务外
                            pushWorkFlow(billImageInfo);
                            resultMap.put(imageNo, "1");
                        }
                    }
                }
            }
        }
        //其他状态
        if(noImageMap.size() > 0){
            //根据影像编码更新单据影像信息与任务中心
            DynamicObject[] billImages = imageHandler.buildBillImageInfoAndUpdateTask(noImageMap);
            if(billImages != null && billImages.length > 0){
                for (DynamicObject billImage : billImages) {
                    //收集需要同步到EAS的影像状态
                    ImageInfo synParams = new ImageInfo();
                    synParams.setImageNo(billImage.getString("imagenumber"));
                    synParams.setBillId(billImage.getString("billId"));
                    synParams.setImageState(billImage.getString("imagestate"));
                    syncEasList.add(synParams);
                }
                SaveServiceHelper.save(billImages);
            }
        }
        //通知共享状态变更
        try {
            // Only bills from the ready branch reach the task service; a failure is logged and
            // swallowed so that synEas and the later steps still run.
            DispatchServiceHelper.invokeBizService("ssc","task","ITaskService","uploadImage",new Object[]{sscParams});
        } catch (Exception e) {
            log.error("通知共享状态变更出错："+e.getMessage(),e);
        }
        //同步数据到EAS
        synEas(syncEasList,false);
        //多租户同步
        syncImageInfoByMultiTenant(syncTenantList);
        //同步单据关联影像信息到消息队列
        TaskInterUtils.batchSendAllImageInfo2Mq(imageList.stream().map(BaseImageInfo::getImageNo).collect(Collectors.toSet()));
        //构建返回的结果
        List<ImageReturnCode> imageReturnCodes = new ArrayList<>(10);
        // Keys are escaped before being placed in the XML; since resultMap is a HashMap, the reply
        // order need not match the input order.
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            imageReturnCodes.add(new ImageReturnCode(escapeXMLSpecialChar(entry.getKey()), entry.getValue()));
        }
        String result = xmlTrans.bulidStatusXml(imageReturnCodes);
        return result;
    }


    /**影像系统查看影像
     * @param imageNumber 影像编码
     * @param userID 用户id
     * @param userName 用户姓名
     * @return 返回视图连接
     */
    @Override
    @Deprecated
    public String viewPhoto(String imageNumber,String userID,String userName){
        //单个影像编码时验证影像是否存在
        boolean existImage = true;
        // A comma marks several image numbers, and existence is checked only for a single number.
        // In that case a missing mapping or state "0" returns null without calling the image
        // system.
        boolean multiImageFlag = imageNumber.contains(",");
        if(!(multiImageFlag)){
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setImageNo(imageNumber);
            imageInfo = getImageInfoInside(imageInfo);
            if(imageInfo == null || "0".equals(imageInfo.getImageState())){
                existImage = false;
            }
        }
        String url = null;
        //存在
        if(existImage){
            //根据影像系统枚举获取对应的影像系统实现
            NoticeImageSysViewInfo viewPhotoInfo = new NoticeImageSysViewInfo();
            viewPhotoInfo.setBarCode(imageNumber);
            viewPhotoInfo.setViewPersonId(userID);
            viewPhotoInfo.setViewPersonName(userName);
            try {
                // Errors from the image system are logged and the method returns null.
                url = NoticeImageSysFactory.getInstance().viewPhoto(viewPhotoInfo);
            } catch (Exception e) {
                log.error("查看影像报错:"+ e.getMessage(),e);
            }
        }
        return url;
    }

    //实际调用影像系统查看影像的里层代码
    private String viewPhotoInside(String imageNumber,String userID,String userName,boolean isMobile,String type) throws Exception {

        NoticeImageSysViewInfo viewPhotoInfo = new NoticeImageSysViewInfo();
        viewPhotoInfo.setBarCode(imageNumber);
        viewPhotoInfo.setViewPersonId(userID);
        viewPhotoInfo.setViewPersonName(userName);
        viewPhotoInfo.setApp(isMobile);
        viewPhotoInfo.setType(type);
        ImageSysHelperExtService imageSysHelperExtService = new ImageSysHelperServiceImpl();
        PluginProxy<ImageSysHelperExtService> pluginProxy = PluginProxy.create(imageSysHelperExtService, ImageSysHelperExtService.class,"BOS_IMAGE_IMAGESYS_REQUEST_EXT");
        // The first element of the plugin result is the viewer URL; exceptions propagate so that
        // callers can turn them into a message on the ViewImageVo.
        List<String> resultList = pluginProxy.callReplaceIfPresent(service -> _lambda$viewPhotoInside$4(viewPhotoInfo,service));
        //返回给前端
        return resultList.get(0);
    }

    public ViewImageVo viewPhoto(ViewImageVo viewImageVo){
        // 查看影像扩展参数（isrelatedview=是否支持关联查看影像）
        String billId = viewImageVo.getBillId();
        // A missing isrelatedview parameter means related viewing is off; a present value is cast
        // to Boolean.
        Object isRelatedView = SSCImageUtils.getImageSysParams("isrelatedview");
        boolean relatedViewFlag = false;
        if(isRelatedView != null){
            relatedViewFlag = (Boolean) isRelatedView;
        }
        String imageSys = viewImageVo.getImageSys();
        ImageSysInfo enableImageSysInfo = SSCImageUtils.getEnableImageSysInfo();
        if(imageSys == null){
            imageSys = enableImageSysInfo.getNumber();
        }
        //单据类型是否为凭证
        String billType = viewImageVo.getBilltype();
        boolean isGlvoucher = "gl_voucher".equals(billType);
        log.info("单据类型 ："+billType+",是否为凭证："+isGlvoucher);
        //支持多影像查看且关联查看开关打开时，才可关联查看其它影像
        if(relatedViewFlag && supportMultiViewImage(enableImageSysInfo)){
            //查询跨租户的上游单据信息
            Map<Long,Map<String,Object>> multiTenantBillInfo = CtBotpQueryUtil.getMultiTenantUpBillInfo(new Long[]{Long.valueOf(billId)},billType);
            List<String> imageNoList = new ArrayList<>();
            //如果是存在的,说明是多租户过来的单据
            if(multiTenantBillInfo != null && multiTenantBillInfo.get(Long.valueOf(billId)) != null){
                log.info("当前单据是通过跨租户botp集成过来的");
                Map<String, Object> sourceBillInfo = multiTenantBillInfo.get(Long.valueOf(billId));
                String sourceBillId = String.valueOf(sourceBillInfo.get("sourceBillId"));
                Map<String,Object> param = new HashMap<>();
                param.put("billId",sourceBillId);
                param.put("billType",billType);
                try{
                    // Posts the source bill id and type to the source tenant's open API; a true
                    // status yields the data list, while a failure is only logged and leaves the
                    // list empty, which later produces the no-image message.
                    String result = CtsyApiDispatchServiceHelper.post((String)sourceBillInfo.get("sourceTenantId"), (String)sourceBillInfo.get("sourceAccountId"), "/v2/sys/image/queryLinkUpImageNoList", SerializationUtils.toJsonString(param),true);
                    Map<String,Object> openApiResult = SerializationUtils.fromJsonString(result,Map.class);
                    if((Boolean)openApiResult.get("status")){
                        //获取到成功之后解析结果，存入数组中
                        imageNoList = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(openApiResult.get("data")),String.class);
                    }
                }catch (Exception e){
                    log.error("跨租户获取单据关系异常"+e);
                }
            }else {
                //查询本租户上游单据的影像编码
                imageNoList = getLinkUpImageNoList(billId,billType);
            }
            log.info("需要查看的影像编码集合："+imageNoList);
            // Returns true only for a voucher with more than 20 distinct image numbers, and only
            // then is the view switched to the bill's own image with the overflow note.
            boolean needViewSingle = getRelatedImagePhoto(imageNoList,viewImageVo,isGlvoucher);
            //上游影像过多时改为查看当前单据影像
            if(needViewSingle){
                getSingleImagePhoto(billId,viewImageVo,isGlvoucher,true);
            }
        }else {
            //单影像查看，实际的影像处理
            getSingleImagePhoto(billId,viewImageVo,isGlvoucher,false);
        }
        return viewImageVo;
    }

    /**
     * 是否支持多影像查看
     */
    private boolean supportMultiViewImage(ImageSysInfo enableImageSys) {
        // True when the enabled system reports multi-view support or its number is FPY, FPY_IMC or
        // DKWS_LINUX.
        String number = enableImageSys.getNumber();
        // 支持多影像查看或为指定的影像系统
        if(enableImageSys.getSupportMult()||number.equals(ImageSysEnum.FPY.getValue())
                ||number.equals(ImageSysEnum.FPY_IMC.getValue())
                ||number.equals(ImageSysEnum.DKWS_LINUX.getValue())){
            return true;
        }
        return false;
    }

    /**
     * 关联影像查看（上游单据影像）
     * @param imageNoList 需要查看的影像编码
     * @param viewImageVo 查看影像参数及结果
     * @param isVoucher 是否凭证
     * @return 是否需要改为查看当前单据影像
     */
    private boolean getRelatedImagePhoto(List<String> imageNoList,ViewImageVo viewImageVo ,boolean isVoucher){
        // The message prefix distinguishes a voucher from any other bill and is reused in every
        // message below.
        String prefix = isVoucher ? ResManager.loadKDString("当前凭证","ImageServiceImpl_23","bos-image-formplugin"):ResManager.loadKDString("此单据","ImageServiceImpl_24","bos-image-formplugin");
        //没有可查看的影像编码
        if(imageNoList.size() ==0){
            viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无影像，请先上传影像。","ImageServiceImpl_11","bos-image-formplugin"),prefix));
            return false;
        }
        //去重
        LinkedHashSet<String> set = new LinkedHashSet(imageNoList);
        //凭证关联的影像超过20个时只查看原单影像
        if(isVoucher && set.size() > 20){
            //设置提示消息
            viewImageVo.setMessage(ResManager.loadKDString("凭证DAP和BOTP上游单据影像过多，仅展示原单影像。","ImageServiceImpl_22","bos-image-formplugin"));
            // The overflow message set here is replaced by getSingleImagePhoto's own message when
            // that method also returns early, and kept when it goes on to build a URL.
            return true;
        }
        //查看地址
        String url = null;
        try{
            //显式调用内置方法
            String barCodeStr = StringUtils.join(set.toArray(), ",");
            url = viewPhotoInside(barCodeStr, viewImageVo.getUserId(), viewImageVo.getUserName(),viewImageVo.isMobile(),viewImageVo.getType());
        }catch (Exception e){
            viewImageVo.setMessage(String.format(ResManager.loadKDString("查看影像失败：%s","ImageServiceImpl_33","bos-image-formplugin"),e.getMessage()));
        }
        //对返回的地址进行处理
        if(StringUtils.isNotEmpty(url)){
            // The url is set only when non-empty; after an exception it stays null and the message
            // carries the error.
            viewImageVo.setUrl(url);
        }
        return false;
    }

    /**
     * 影像查看
     * @param billId 单据id
     * @param viewImageVo 查看影像参数及结果
     * @param isVoucher 是否凭证
     * @param isOverflow 是否有必要提示超限信息
     */
    private void getSingleImagePhoto(String billId, ViewImageVo viewImageVo,boolean isVoucher,boolean isOverflow) {
        boolean needRequest = true;
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billId);
        // The mapping is looked up by bill id; a null result means the bill needs no image.
        imageInfo = getImageInfoInside(imageInfo);
        //提示信息前缀，区分凭证与单据
        String prefix = isVoucher ? ResManager.loadKDString("当前凭证","ImageServiceImpl_23","bos-image-formplugin"):ResManager.loadKDString("此单据","ImageServiceImpl_24","bos-image-formplugin");
        if(imageInfo == null){
            viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无需上传影像。","ImageServiceImpl_10","bos-image-formplugin"),prefix));
            //不再请求影像系统
            needRequest = false;
        }else{
            String imageState = imageInfo.getImageState();
            //影像已作废
            if("5".equals(imageState)){
                viewImageVo.setMessage(String.format(ResManager.loadKDString("%s影像已作废，无法查看。","ImageServiceImpl_13","bos-image-formplugin"),prefix));
                //不再请求影像系统
                needRequest = false;
            }else if("0".equals(imageState)){
                viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无影像，请先上传影像。","ImageServiceImpl_11","bos-image-formplugin"),prefix));
                String imageScan = imageInfo.getImageScan();
                //扫描状态为2时无需上传影像
                if("2".equals(imageScan)){
                    viewImageVo.setMessage(String.format(ResManager.loadKDString("%s无需上传影像。","ImageServiceImpl_10","bos-image-formplugin"),prefix));
                }
                //不再请求影像系统
                needRequest = false;
            }
            //其它情况继续处理
        }
        if(!needRequest){
            //关联影像超限时追加提示
            if(isOverflow){
                String message = viewImageVo.getMessage();
                viewImageVo.setMessage(String.format(ResManager.loadKDString("%s且关联单据数量过多，不支持联查影像。","ImageServiceImpl_25","bos-image-formplugin"),message));
            }
            return;
        }
        //外层提前设置影像编码
        viewImageVo.setImageNo(imageInfo.getImageNo());
        String url = null;
        try{
            //显式调用内置方法
            url = viewPhotoInside(viewImageVo.getImageNo(), viewImageVo.getUserId(), viewImageVo.getUserName(),viewImageVo.isMobile(),viewImageVo.getType());
        }catch (Exception e){
            viewImageVo.setMessage(String.format(ResManager.loadKDString("查看影像失败：%s","ImageServiceImpl_33","bos-image-formplugin"),e.getMessage()));
        }
        //对返回的地址进行处理
        if(StringUtils.isNotEmpty(url)){
            // As in the related view, a failed call leaves the url unset and the error text in the
            // message.
            viewImageVo.setUrl(url);
        }
    }

}
