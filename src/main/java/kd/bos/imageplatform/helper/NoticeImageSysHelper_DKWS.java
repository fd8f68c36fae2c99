/*
 * Implements the helper operations for the DKWS system by calling its scan web service through the
 * generated IScanWebServiceImplServiceStub. Each remote call builds a new stub against an endpoint
 * recomputed from ImageConfig, fills a request object from the given info and reads the single
 * result field from the response. Scan and view calls return that result as a URL. Rescan and
 * cancel turn it into success or a business error, and destroy returns it unchecked. The optional
 * operations, workflow start and image details are answered locally, without contacting the
 * service.
 */
package kd.bos.imageplatform.helper;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.List;

import javax.xml.rpc.ServiceException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.imageplatform.axis.IScanWebServiceImplServiceStub;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.service.ImageConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 里面包装了与DKWS影像系统的接口
 */
public class NoticeImageSysHelper_DKWS extends NoticeImageSysHelper {
    /**
     * 日志打印
     */
    private static final Log log = LogFactory.getLog(NoticeImageSysHelper_DKWS.class);

    public final String symbol = "DKWS";

    @Override
    public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws KDException, ServiceException, RemoteException {
        IScanWebServiceImplServiceStub stub=new IScanWebServiceImplServiceStub(buildTargetEndPoint());
        IScanWebServiceImplServiceStub.GetScanHomeUrl getScanHomeUrl=new IScanWebServiceImplServiceStub.GetScanHomeUrl();
        getScanHomeUrl.setScanUserID(scanHomeInfo.getPersonId());
        getScanHomeUrl.setScanLocation(scanHomeInfo.getScanLocation());
        getScanHomeUrl.setAllowShowAnnotation(scanHomeInfo.isAllowShowAnnotation());
        getScanHomeUrl.setAllowHideMask(scanHomeInfo.isAllowHideMask());
        getScanHomeUrl.setAllowEditAnnotationMask(scanHomeInfo.isAllowEditAnnotationMask());
        getScanHomeUrl.setLanguage(scanHomeInfo.getLanguage());
        // The service's answer is returned as it comes, with no status check, so a null or empty
        // result reaches the caller unchanged.
        return stub.getScanHomeUrl(getScanHomeUrl).getGetScanHomeUrlResult();
    }

    @Override
    public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
        // Each operation creates its own stub, so calls share no stub.
        IScanWebServiceImplServiceStub stub=new IScanWebServiceImplServiceStub(buildTargetEndPoint());
        IScanWebServiceImplServiceStub.RejectImage rejectImage=new IScanWebServiceImplServiceStub.RejectImage();
        rejectImage.setBarcodeno(rescanInfo.getBarCode());
        // String concatenation turns the person into text, so a null person is sent as the text
        // null.
        rejectImage.setReScanPerson(rescanInfo.getRescanPerson()+"");
        rejectImage.setReScanMsg(rescanInfo.getRescanMessage());

        String imageSysReturn =stub.rejectImage(rejectImage).getRejectImageResult();

        // The status is mapped as follows. "1" is success and is returned. "-1" means the image
        // code is unknown. Anything else, including a null result, is treated as a state that
        // forbids rescan. Both failures are logged with the request and thrown as localized
        // errors.
        if("1".equalsIgnoreCase(imageSysReturn)){
            return  "1";
        }else if ("-1".equalsIgnoreCase(imageSysReturn)){
            log.error("退回重扫--调用影像系统webservice提示影像编码不存在.rescanInfo:"+rescanInfo);
            throw new KDBizException(ResManager.loadKDString("退回重扫失败，调用影像系统webservice提示：“影像编码”不存在。", "NoticeImageSysHelper_DKWS_0", "bos-image-formplugin"));
        }else {
            log.error("退回重扫--调用影像系统webservice提示失败(当前状态不允许退扫).rescanInfo:"+rescanInfo);
            throw new KDBizException(ResManager.loadKDString("退回重扫失败，调用影像系统webservice提示：当前状态不允许退扫。", "NoticeImageSysHelper_DKWS_1", "bos-image-formplugin"));
        }

    }

    @Override
    public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
        IScanWebServiceImplServiceStub stub=new IScanWebServiceImplServiceStub(buildTargetEndPoint());
        IScanWebServiceImplServiceStub.CanCel_RejectImage canCel_rejectImage=new IScanWebServiceImplServiceStub.CanCel_RejectImage();
        canCel_rejectImage.setBarcodeno(cancelRescanInfo.getBarCode());
        canCel_rejectImage.setOperationUser(cancelRescanInfo.getCancelUser()+"");
        String imageSysReturn =stub.canCel_RejectImage(canCel_rejectImage).getCanCel_RejectImageResult();

        // Uses the same status mapping as rescan, with messages specific to cancelling.
        if("1".equalsIgnoreCase(imageSysReturn)){
            return  "1";
        }else if ("-1".equalsIgnoreCase(imageSysReturn)){
            log.error("取消退回重扫--调用影像系统webservice提示影像编码不存在.cancelRescanInfo:"+cancelRescanInfo);
            throw new KDBizException(ResManager.loadKDString("取消退回重扫失败，调用影像系统webservice提示影像编码不存在。", "NoticeImageSysHelper_DKWS_2", "bos-image-formplugin"));
        }else {
            log.error("取消退回重扫--调用影像系统webservice提示失败(当前状态不允许退扫).cancelRescanInfo:"+cancelRescanInfo);
            throw new KDBizException(ResManager.loadKDString("取消退回重扫失败，调用影像系统webservice提示当前状态不允许退扫。", "NoticeImageSysHelper_DKWS_3", "bos-image-formplugin"));
        }

    }

    @Override
    public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws KDException, ServiceException, RemoteException {
        IScanWebServiceImplServiceStub stub=new IScanWebServiceImplServiceStub(buildTargetEndPoint());
        IScanWebServiceImplServiceStub.GetViewUrl2ReScan getViewUrl2ReScan=new IScanWebServiceImplServiceStub.GetViewUrl2ReScan();
        getViewUrl2ReScan.setViewUserID(viewPhotoInfo.getViewPersonId());
        getViewUrl2ReScan.setViewUserName(viewPhotoInfo.getViewPersonName());
        // The viewer ids, barcode and display flags are copied field by field. The barcode is sent
        // as ImageNo and isAllowRescan as IsCanRescan.
        getViewUrl2ReScan.setImageNo(viewPhotoInfo.getBarCode());
        getViewUrl2ReScan.setAllowEditAnnotationMask(viewPhotoInfo.isAllowEditAnnotationMask());
        getViewUrl2ReScan.setAllowHideMask(viewPhotoInfo.isAllowHideMask());
        getViewUrl2ReScan.setAllowShowAnnotation(viewPhotoInfo.isAllowShowAnnotation());
        getViewUrl2ReScan.setLanguage(viewPhotoInfo.getLanguage());
        getViewUrl2ReScan.setIsCanRescan(viewPhotoInfo.isAllowRescan());
        return stub.getViewUrl2ReScan(getViewUrl2ReScan).getGetViewUrl2ReScanResult();
    }

    /**
     * These overrides keep the base default of null but narrow the declared exception to
     * KDException.
     */
    @Override
    public String viewPhotoOnPhone() throws KDException{
        return null;
    }

    @Override
    public String viewPhotos() throws KDException{
        return null;
    }

    @Override
    public String viewPhotosOnPhone() throws KDException{
        return null;
    }

    @Override
    public String imageUpload() throws KDException{
        return null;
    }

    @Override
    public String synVoucherInfo() throws KDException{
        return null;
    }

    @Override
    public String deleteImage() throws KDException{
        return null;
    }

    @Override
    public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws KDException, MalformedURLException, ServiceException, RemoteException {
        IScanWebServiceImplServiceStub stub=new IScanWebServiceImplServiceStub(buildTargetEndPoint());
        IScanWebServiceImplServiceStub.DestroyBillImage destroyBillImage=new IScanWebServiceImplServiceStub.DestroyBillImage();
        // Only the image number is sent. Unlike rescan, the service's result string is returned
        // without being interpreted.
        destroyBillImage.setBarcodeno(destroyInfo.getImageNo());
        return stub.destroyBillImage(destroyBillImage).getDestroyBillImageResult();
    }

    @Override
    public String submit2ImageSys() throws Exception{
        return null;
    }

    @Override
    public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow)throws Exception {
        // Reports success as "1" without calling the service, and ignores its argument.
        return "1";
    }


    @Override
    public List<ImageDetail> getImageDetails(Long pkValue, String imageNo) {
        // Details are not fetched from DKWS, so callers get null.
        return null;
    }

    private String buildTargetEndPoint(){
        ImageConfig conf=ImageConfig.getConfig();
		String url = conf.getUrl();
		if(url!=null &&!"".equals(url)){
			url += "/X-Smart.WebService/services/IScanWebServiceImplService.asmx";
		}else{
			url="http://"+conf.getIP()+":"+conf.getPort()+"/X-Smart.WebService/services/IScanWebServiceImplService.asmx";
		}
        return url;
    }

}
