/*
 * Connects the image-platform helper contract to a remote image center that is called over SOAP.
 * Each supported operation (start workflow, rescan, view, destroy) turns its info object into a
 * ParamsSiit through the shared SiitParamsHelper and serializes it to XML. It then hands that XML
 * to invoke, which wraps it in a SOAP envelope and posts it to an endpoint built from ImageConfig.
 * The reply is parsed into a ResultMsg, where result "0" means success. Operations with no remote
 * call return null or "1", or throw.
 */
package kd.bos.imageplatform.helper;

import com.siit.image.wscommon.tools.ResultMsg;

import java.io.IOException;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.pojo.ParamsSiit;
import kd.bos.imageplatform.service.ImageConfig;
import kd.bos.imageplatform.util.HttpClientUtils;
import kd.bos.imageplatform.util.XmlParseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class NoticeImageSysHelper_GXHC extends NoticeImageSysHelper{

	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
	public final String symbol = "GXHC";
	private static final int	CONNECTIONTIMEOUT	= 5000;	//连接超时 默认5s
	private static final int	READTIMEOUT	= 30000;	//读取超时 默认30s
	private static final Log log = LogFactory.getLog(NoticeImageSysHelper_GXHC.class);
	
	
	/**
	 * One stateless-looking builder shared by every instance and call; every remote operation gets
	 * its request parameters from it.
	 */
	private static final SiitParamsHelper siitParamsHelper = new SiitParamsHelper();  

	@Override
	public String submit2ImageSys() throws Exception {
		return null;
	}
	@Override
	public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) throws Exception {
		try {
			// The root organization id overwrites any org id the caller put on the request, so
			// every workflow start is sent under the root org.
			String rootOrgId = String.valueOf(OrgUnitServiceHelper.getRootOrgId());
			startWorkFlow.setOrgId(rootOrgId);
			/**
			 * 获取用户的手机号,有手机号时用手机号替换用户ID
			 */

			String userId = startWorkFlow.getUserId();
			// The user id must be a bos_user primary key, because the record is loaded by it. The
			// swap to the phone number happens on the request object itself, before the params are
			// built from it.
			DynamicObject userObject = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
			Object phone = userObject.get("phone");
			if(phone != null && StringUtils.isNotEmpty(String.valueOf(phone))) {
				startWorkFlow.setUserId(String.valueOf(phone));
			}

			ParamsSiit paramsSiit = siitParamsHelper.buildStartWorkFlowParams(startWorkFlow);
			String xml = paramsSiit.toXml();
			log.info("推待办-国信获得影像调阅地址,输入参数值为:" + xml);
			String result = invoke(xml);
			log.info("推待办-国信获得影像调阅地址,结果参数值为:" + result);
			ResultMsg resultMsg = XmlParseUtil.getResultMsg(result);
			// Success is reported as "1", but a remote failure returns the error text instead of
			// throwing. Callers must compare the result with "1" rather than test for null.
			if ("0".equals(resultMsg.getResult())) {
				return "1";
			}else {
				log.error("国信合成触发单据扫描流程接口,接口返回为1失败:" + resultMsg.getErrormsg());
				return resultMsg.getErrormsg();
			} 
		} catch (Exception e) {
			log.error("国信合成触发单据扫描流程接口失败:"+e.getMessage(), e);
			// Any failure is wrapped in a localized KDBizException, whether it comes from loading,
			// building, the HTTP call or parsing.
			throw new KDBizException(String.format(ResManager.loadKDString("国信合成触发单据扫描流程接口失败：%1$s", "NoticeImageSysHelper_GXHC_0", "bos-image-formplugin",
                    new Object[] {}),e.getMessage()));
		}
	}
	
	@Override
	public List<ImageDetail> getImageDetails(Long billId, String imageNo) {
			return null;
	}
	
	
	@Override
	public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception {
		return null;
	}
	@Override
	public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
		try {
			ParamsSiit paramsSiit = siitParamsHelper.buildRescanParams(rescanInfo);
			String xml = paramsSiit.toXml();
			log.info("国信退回重扫影像,输入参数值为:"+xml);
			String result = invoke(xml);
			log.info("国信退回重扫影像,结果参数值为:"+result);
			// 解析成Result对象
			ResultMsg resultMsg = XmlParseUtil.getResultMsg(result);
			if("0".equals(resultMsg.getResult())){
				return "1";
			}else{
				log.error("国信退回重扫影像失败,接口返回为1失败:" + resultMsg.getErrormsg());
				// This exception is caught by the catch below and wrapped again, so the caller
				// sees the remote error text inside the localized rescan-failure message.
				throw new KDBizException(resultMsg.getErrormsg());
			}
		} catch (Exception e) {
			log.error("国信退回重扫影像失败:" + e.getMessage(), e);
			throw new KDBizException(String.format(ResManager.loadKDString("国信退回重扫影像失败：%1$s。", "NoticeImageSysHelper_GXHC_1", "bos-image-formplugin",
                    new Object[] {}),e.getMessage()));
		}
	}
	
	@Override
	public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
		// Always throws, so a cancel request can never succeed here.
		throw new KDBizException(ResManager.loadKDString("抱歉，国信合成影像系统暂不支持取消影像退回重扫。", "NoticeImageSysHelper_GXHC_4", "bos-image-formplugin", new Object[]{}));
	}
	
	@Override
	public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
		// A non-zero result is only logged and leaves url null. A failed lookup therefore returns
		// null, not an exception.
		String url = null;
		try {
			ParamsSiit paramsSiit = siitParamsHelper.buildCreateImagePathParams(viewPhotoInfo);
			String xml = paramsSiit.toXml();
			log.info("国信获得影像调阅地址,输入参数值为:"+xml);
			String result = invoke(xml);
			log.info("国信获得影像调阅地址,结果参数值为:"+result);
			// 解析成Result对象
			ResultMsg resultMsg = XmlParseUtil.getResultMsg(result);
			if("0".equals(resultMsg.getResult())){
				// On success the URL is carried in the ResultMsg success field, not in a separate
				// element.
				url = resultMsg.getSuccess();
			}else{
				log.error("获得影像调阅地址失败,接口返回为1失败:" + resultMsg.getErrormsg());
			} 
			return url;
		} catch (Exception e) {
			log.error("获得影像调阅 地址失败:" + e.getMessage(), e);
			throw new KDBizException(String.format(ResManager.loadKDString("获得影像调阅地址失败：%1$s。", "NoticeImageSysHelper_GXHC_2", "bos-image-formplugin",
                    new Object[] {}),e.getMessage()));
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
	
	//默认成功
	@Override
	public String deleteImage() throws Exception {
		// Returns success without contacting the remote system.
		return "1";
	}
	
	@Override
	public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception {
		
		try {
			// Destruction is sent as a reject-bill request. The return convention is the same as
			// startWorkFlow: "1" on success, the error text otherwise.
			ParamsSiit paramsSiit = siitParamsHelper.buildRejectBillParams(destroyInfo);
			String xml = paramsSiit.toXml();
			log.info("国信删除影像,输入参数值为:"+xml);
			String result = invoke(xml);
			log.info("国信删除影像,结果参数值为:"+result);
			// 解析成Result对象
			ResultMsg resultMsg = XmlParseUtil.getResultMsg(result);
			if("0".equals(resultMsg.getResult())){
				return "1";
			}else {
				log.error("国信删除影像失败,接口返回为1失败:" + resultMsg.getErrormsg());
				return resultMsg.getErrormsg();
			} 
		} catch (Exception e) {
			log.error("国信删除影像失败:" + e.getMessage(), e);
			throw new KDBizException(String.format(ResManager.loadKDString("国信删除影像失败：%1$s。", "NoticeImageSysHelper_GXHC_3", "bos-image-formplugin",
                    new Object[] {}),e.getMessage()));
		}
	}
	
	private String invoke(String xml) throws Exception {
		// CDATA makes the request XML travel as plain text inside the param element instead of
		// being parsed as part of the envelope. The inner XML therefore must not contain the
		// sequence "]]>".
		String CDATAxml  = "<![CDATA[" + xml + "]]>" ;
		String body = 
				"<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:imag=\"http://imageCenter.web.com\">\n" + 
				"   <soapenv:Header/>\n" + 
				"   <soapenv:Body>\n" + 
				"      <imag:ImageInterfaceService soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" + 
				"         <param xsi:type=\"soapenc:string\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">"+ CDATAxml +"</param>\n" + 	//参数是CDATA包裹的XML
				"      </imag:ImageInterfaceService>\n" + 		
				"   </soapenv:Body>\n" + 		
				"</soapenv:Envelope>";	
		buildTargetEndPoint();
		// The endpoint is rebuilt from ImageConfig on every call, so configuration changes apply
		// to the next request.
		return sendHttpsRequestByPost(buildTargetEndPoint(), body);	
		
	}
	/**
	 * 构建终端策略访问地址
	 * @return
	 */
	private String buildTargetEndPoint() {
		ImageConfig conf = ImageConfig.getConfig();
		String url = conf.getUrl();
		if(url != null && !"".equals(url)){
			url += "/SiitFrameWs/services/AutoImageCenter.ws";
		}else{
			url =  "http://" + conf.getIP() + ":" + conf.getPort() + "/SiitFrameWs/services/AutoImageCenter.ws";
		}
		return url;
	}
	

	/**
	 * 以POST方式发送SOAP请求,返回响应内容
	 * @param url
	 * @param json
	 * @return
	 * @throws Exception
	 */
	public final  String sendHttpsRequestByPost(String url, String json) throws Exception {
		// Stays null when the response has no entity, and that null is what invoke returns to the
		// operation.
		String responseContent = null;
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;
		try {
			// Connect and read timeouts are in milliseconds: 5000 ms to connect and 30000 ms to
			// read.
			httpClient = HttpClientUtils.createHttpClient(CONNECTIONTIMEOUT, READTIMEOUT);
			HttpPost httpPost = new HttpPost(url);
			// The second argument is sent unchanged as the request body, typed
			// application/soap+xml. The empty SOAPAction header goes with it.
			StringEntity se = new StringEntity(json, ContentType.APPLICATION_SOAP_XML);
			httpPost.addHeader("SOAPAction","");
			httpPost.setEntity(se);
			response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// The body is always decoded as UTF-8, whatever charset the response declares.
				responseContent = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (Exception e) {
			log.error("发送HTTP POST出错：" + e.getMessage(), e);
			// The exception is logged here and rethrown unchanged, so each operation's own catch
			// wraps it in its localized message.
			throw e;
		} finally {
			// The response and then the client are closed here. The finally block runs on both
			// success and failure, and a close error is logged rather than thrown.
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					log.error("关闭连接报错" + e.getMessage(), e);
				}
			}
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (IOException e) {
					log.error("关闭连接报错" + e.getMessage(), e);
				}
			}
		}
		return responseContent;
	}

}
