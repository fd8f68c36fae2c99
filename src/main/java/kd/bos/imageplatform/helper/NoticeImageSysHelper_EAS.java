/*
 * Relays image-platform operations to the remote system configured by EASConfig. Rescan,
 * cancel-rescan and view each log in through EasWebServiceClient, build an argument list that
 * includes the external user id mapped by NextToEAS, and invoke a named web-service method with
 * the login session id. The facade URL for that call is built from the configured IP and port.
 * Destroying an image makes no web-service call and publishes a JSON message to a queue instead.
 * The other hooks return null, or "1" for starting a workflow.
 */
package kd.bos.imageplatform.helper;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.imageplatform.axis.EASLoginProxyServiceStub;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.service.EASConfig;
import kd.bos.imageplatform.service.EasWebServiceClient;
import kd.bos.imageplatform.service.ImageServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.bos.util.JSONUtils;

/**
 * 金蝶EAS系统
 */
public class NoticeImageSysHelper_EAS extends NoticeImageSysHelper{
	
	private static final Log log = LogFactory.getLog(NoticeImageSysHelper_EAS.class);
	
	/**
	 * Built on each call so the localized login-failure text follows the current resource bundle;
	 * thrown whenever login yields no session context.
	 */
	private String EAS_ERROR() {return ResManager.loadKDString("登录EAS系统失败。", "NoticeImageSysHelper_EAS_0", "bos-image-formplugin");}
	/**
	 * 影像系统标识
	 */
    public final static String symbol = "EAS";

    private static final String LOGIN_EAS_RESULT = "loginEAS -result : ";
	private static final String HTTP = "http://";
	private static final String HTTP_LOGIN_WEBSERVICE_BOS_KINGDEE_COM = "http://login.webservice.bos.kingdee.com";
	private static final String SESSION_ID = "SessionId";
	/**
	 * Key under which NextToEAS stores the mapped user id; every caller reads the id back through
	 * this constant.
	 */
	private static final String EAS_USER_ID = "EASuserID";
	private static final String POST_EAS_RESULT = "postEAS -result : ";
	/**
	 * Key of the image number both in the JSON sent by viewPhoto and in the queued destroy
	 * message.
	 */
	private static final String IMAGENUMBER = "imagenumber";
	
    @Override
    public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception {
        return null;
    }

    /**
     * 告诉影像系统进行重扫
     *
     * @return 结果
     * @throws Exception Exception
     */
    @Override
    public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
    	log.info("通知--imageRescan--开始");

		EASConfig eas = EASConfig.getConfig();
		EasWebServiceClient call = EasWebServiceClient.getInstance();
		// Login comes first because its session id authenticates the service call that follows. A
		// null context stops the operation before any mapping or call.
		EASLoginProxyServiceStub.WSContext svcCtx = call.callMethodForEASLogin();
		if (svcCtx == null) {
			throw new KDBizException(EAS_ERROR());
		} else {
			log.info(LOGIN_EAS_RESULT + eas.getIP() + ":" + eas.getPort());
			try {
				
				Map<String, String> map = NextToEAS();
				// Arguments are positional for the remote imageRescan method: a null first slot,
				// then the bar code, the bill id and the mapped user id.
				Object[] params = { null, rescanInfo.getBarCode(),rescanInfo.getBillId(),map.get(EAS_USER_ID)};
				String methodName = "imageRescan";
				String sessionId = svcCtx.getSessionId();
				String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
						+ "/ormrpc/services/WSSSCTaskCenterBaseSeviceFacade?wsdl";
				String result = (String) call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
				log.info(POST_EAS_RESULT + result);
				// The remote result is only logged and "1" is returned whatever string came back.
				// Only a RemoteException is caught and rewrapped; other exceptions propagate
				// through the throws clause.
				return "1";
			} catch (RemoteException e) {
				String errorMsg = e.getMessage();
				log.error("postEAS退扫同步失败:" + errorMsg, e);
				throw new KDBizException(String.format(ResManager.loadKDString("EAS退扫同步失败：%1$s。", "NoticeImageSysHelper_EAS_1", "bos-image-formplugin"), errorMsg));
			}
			
		}
        
    }

    /**
     * 告诉影像系统取消退扫
     *
     * @return 结果
     * @throws Exception Exception
     */
    @Override
    public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
    	log.info("通知--imageRescan--开始");

		EASConfig eas = EASConfig.getConfig();
		EasWebServiceClient call = EasWebServiceClient.getInstance();
		EASLoginProxyServiceStub.WSContext svcCtx = call.callMethodForEASLogin();
		if (svcCtx == null) {
			throw new KDBizException(EAS_ERROR());
		} else {
			log.info(LOGIN_EAS_RESULT + eas.getIP() + ":" + eas.getPort());
			try {
				
				Map<String, String> map = NextToEAS();
				// Unlike rescan, the caller supplies no bill id here, so it is looked up from the
				// stored image information by bar code before the call.
				ImageServiceImpl imageService = new ImageServiceImpl();
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setImageNo(cancelRescanInfo.getBarCode());
				ImageInfo imageInfoInside = imageService.getImageInfoInside(imageInfo);
				Object[] params = { null, cancelRescanInfo.getBarCode(),imageInfoInside.getBillId(),map.get(EAS_USER_ID)};
				String methodName = "imageCancelRescan";
				String sessionId = svcCtx.getSessionId();
				String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
						+ "/ormrpc/services/WSSSCTaskCenterBaseSeviceFacade?wsdl";
				String result = (String) call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
				log.info(POST_EAS_RESULT + result);
				return "1";
			} catch (RemoteException e) {
				log.error("postEAS退扫同步失败:" + e);
				throw new KDBizException(e.getMessage());
			}
			
		}
        
    }

    /**
     * 获取人员映射
     */
    private Map NextToEAS() {

		// Maps the current user's id to an external bos_person record through
		// SysIntegrationServiceHelper, using 1L as the first argument. The returned map always
		// holds both the id and the name keys.
		Map<String, String> map = new HashMap<String, String>();
		String userID = String.valueOf(RequestContext.get().getUserId());
		Map<String, String> internalData = SysIntegrationServiceHelper.getExternalData(1L, "bos_person", userID, null,
				null);
		String EASuserID;
		String EASuserName;
		// When no mapping exists, a fixed id constant and an empty name are used, so callers
		// always receive a non-null id.
		if (internalData != null) {
			EASuserID = internalData.get("id");
			EASuserName = internalData.get("name");
		} else {
			EASuserID = "qXxoe6X7T9iQePymnEYevYDvfe0=";
			EASuserName = "";
		}
		map.put(EAS_USER_ID, EASuserID);
		map.put("EASuserName", EASuserName);
		return map;
	}

    /**
     * 获取电子影像系统的单据的影像查看地址
     *
     * @return viewImageUrl 查看影像地址
     * @throws Exception Exception
     */
    @Override
    public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
    	EASConfig eas = EASConfig.getConfig();
		EasWebServiceClient call = EasWebServiceClient.getInstance();
		EASLoginProxyServiceStub.WSContext svcCtx = call.callMethodForEASLogin();
		if(svcCtx == null) {
			throw new KDBizException(EAS_ERROR());
		}else {
			try {
				log.info(LOGIN_EAS_RESULT + eas.getIP() + ":" + eas.getPort());
				// The service receives a single JSON string argument in which SynEasImageMap names
				// the action. For bar code B1 it is
				// {"SynEasImageMap":"viewImage","imagenumber":"B1","easuserid":<mapped id>}, and
				// the key order may vary.
				Map<String, Object> map = new HashMap<String, Object>();
				Map<String, String> easMap = NextToEAS();
				map.put("SynEasImageMap", "viewImage");
				map.put(IMAGENUMBER, viewPhotoInfo.getBarCode());
				map.put("easuserid", easMap.get(EAS_USER_ID));
				
				String massage = JSONUtils.toString(map);
				log.info("查看影像：" + massage);
				Object[] params = { massage };
				String sessionId = svcCtx.getSessionId();
				String methodName = "imageReady";
				String namespaceURI = HTTP + eas.getIP() + ":" + eas.getPort()
						+ "/ormrpc/services/WSSSCImageBaseServiceFacade?wsdl";
			
				// The service's reply is returned directly as the viewing address.
				String imageUrl = (String) call.callMethodForEasService(params, namespaceURI, methodName, sessionId);
				log.info(POST_EAS_RESULT + imageUrl);
				return imageUrl;
				
			}catch(Exception e) {
				log.error("调用EAS查看影像失败：" + e.getMessage(), e);
				return null;
			}
		 
		}   
    }

    @Override
    public String viewPhotoOnPhone() throws Exception {
        return null;
    }

    @Override
    public String viewPhotos() throws Exception {
        return null;
    }

    @Override
    public String viewPhotosOnPhone() throws Exception {
        return null;
    }

    @Override
    public String imageUpload() throws Exception {
        return null;
    }

    @Override
    public String synVoucherInfo() throws Exception {
       return null;
    }

    @Override
    public String deleteImage() throws Exception {
       return null;
    }
    
    @Override
    public String destroyImage(NoticeImageSysDestroyInfo destroyInfo)  {
    	// Builds the same message shape as viewPhoto, with the action deleteImage, and does not
    	// log in first.
    	Map<String, Object> map = new HashMap<String, Object>();
		Map<String, String> easMap = NextToEAS();
		map.put("SynEasImageMap", "deleteImage");
		map.put(IMAGENUMBER, destroyInfo.getImageNo());
		map.put("easuserid", easMap.get(EAS_USER_ID));
		
		String jsonMessage = null;
		// On a serialization error only a log entry is written, jsonMessage stays null, and it is
		// queued that way.
		try {
			jsonMessage = JSONUtils.toString(map);
		} catch (IOException e) {
			log.error("map转json出错！");
		}
		
		// 通过MQ同步删除影像信息到EAS
		this.SynEasImageMap(jsonMessage, destroyInfo.getImageNo());
		
       // Returns "1" once the queue has accepted the message; a publish error is thrown from
       // SynEasImageMap instead.
       return "1";
    }
    
    /**
     * 走mq同步删除影像信息到EAS
     * @param massage
     * @param imagenumber
     */
    @SuppressWarnings({ "unused", "unchecked" })
	private void SynEasImageMap(String massage, String imagenumber) {

    	// The queued map pairs the JSON text, under the key massage, with the image number.
    	Map<String,Object> imageMap = new HashMap<String,Object>();
    	imageMap.put("massage",massage);
    	imageMap.put(IMAGENUMBER,imagenumber);

    	log.error("入队MQ");
    	// A new publisher is created for each message and closed in finally, so none outlives the
    	// call. Publish exceptions are logged and rethrown as a business error.
    	MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.imageplatform.service.image");
    	log.error("创建MQ成功");
    	try {
    		 pub.publish(imageMap);

    		 log.info(imagenumber + "创建MQ成功，内容是：" + massage);
     	} catch (Exception ex) {
     		log.error("调用MQ失败");
     		throw new KDBizException(String.format(ResManager.loadKDString("EAS删除影像同步失败：%1$s。", "NoticeImageSysHelper_EAS_2", "bos-image-formplugin"), ex.getMessage()));
     	}finally {
     		pub.close();
     	}

     } 
    
    @Override
    public String submit2ImageSys() throws Exception {
        return null;
    }

    /**
     * Starting a workflow needs no remote call and always reports "1".
     */
    @Override
    public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) throws Exception {
        return "1";
    }

    @Override
    public List<ImageDetail> getImageDetails(Long billId, String imageNo)  {
        return null;
    }
}
