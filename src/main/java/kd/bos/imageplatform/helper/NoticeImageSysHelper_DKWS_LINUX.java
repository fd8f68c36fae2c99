/*
 * Adapts the image-platform operations to a remote image service reached by HTTP POST. Scan-home
 * lookup, rescan rejection, image viewing and image destruction each build a JSON object tagged
 * with the same third-system name and pass it to sendHttpRequestByPost. That helper puts the
 * enabled image system's base URL before the API path, posts the JSON as a form field, and returns
 * the response's errorText only when errorCode equals SUCCESS_CODE; every other outcome becomes a
 * KDBizException. The remaining operations return null, return SUCCESS_CODE without any call, or,
 * for cancelling a rescan, always throw.
 */
package kd.bos.imageplatform.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.rpc.ServiceException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.util.HttpClientUtils;
import kd.bos.imageplatform.util.SSCImageUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 道可维斯电子影像系统 LINUX 版
 */
public class NoticeImageSysHelper_DKWS_LINUX extends NoticeImageSysHelper {
	/** 影像系统标识 */
	public final String symbol = "DKWS_LINUX";

	private static final Log logger = LogFactory.getLog(NoticeImageSysHelper_DKWS_LINUX.class);

	/** 链接超时时间 */
	private static final int CONNECT_TIMEOUT = 5 * 1000;
	/** 读取超时时间 */
	private static final int READ_TIMEOUT = 30 * 1000;
	/** 成功状态码 */
	private static final String SUCCESS_CODE = "1";

	/** 获取查看影像URL接口 */
	private static final String GET_VIEW_URL = "/api/ThirdPartyInvoking/GetViewUrl";
	/** 驳回影像，实现重扫接口 */
	private static final String REJECT_IMAGE_URL = "/api/ThirdPartyInvoking/RejectImage";
	/** 废弃影像接口 */
	private static final String DESTROY_IMAGE_URL = "/api/ThirdPartyInvoking/DestroyBillImage";
	/** 电脑端批量查看影像 */
	private static final String BATCH_VIEW_IMAGE_PC = "/api/ThirdPartyInvoking/CreateImagePaths";
	/** 移动端查看影像 */
	private static final String VIEW_IMAGE_MOBILE = "/api/ThirdPartyInvoking/GetMobileViewUrl";
	/** 获取扫描首页 */
	private static final String GET_SCAN_HOME = "/api/ThirdPartyInvoking/SingleSignON";

	/**
	 * 获取电子影像系统的扫描首页地址
	 *
	 * @param scanHomeInfo 获取扫描首页参数
	 * @return 扫描首页地址
	 * @throws Exception        Exception
	 * @throws ServiceException ServiceException
	 */
	@Override
	public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception, ServiceException {
		JSONObject param = new JSONObject();
		param.put("ThirdSystemName", getThirdSystemName());
		param.put("ScanLocation", scanHomeInfo.getScanLocation());
		// 作为扫描账号
		param.put("Account", scanHomeInfo.getPersonId());
		// 用户ID为扫描人员，用户名为当前用户
		param.put("UserID", scanHomeInfo.getPersonId());
		param.put("UserName", RequestContext.get().getUserName());
		// The returned errorText is the scan home address itself; a non-success errorCode throws
		// instead of returning.
		String scanUrl = sendHttpRequestByPost(GET_SCAN_HOME, param.toJSONString());
		logger.info("获取到的扫描员首页为：" + scanUrl);
		return scanUrl;
	}

	/**
	 * 告诉影像系统进行重扫
	 *
	 * @param rescanInfo 重扫参数NoticeImageSys2RescanInfo
	 * @return 结果
	 * @throws Exception Exception
	 */
	@Override
	public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception {
		JSONObject param = new JSONObject();
		param.put("ThirdSystemName", getThirdSystemName());
		param.put("BillNo", rescanInfo.getBarCode());
		// 处理驳回的用户ID
		param.put("OperationUser", String.valueOf(rescanInfo.getRescanPerson()));
		param.put("ReScanReason", rescanInfo.getRescanMessage());
		// The reply text is discarded: reaching the next line means errorCode was SUCCESS_CODE,
		// because every failure throws from the helper.
		sendHttpRequestByPost(REJECT_IMAGE_URL, param.toJSONString());
		return SUCCESS_CODE;
	}

	/**
	 * 取消退扫，当前影像系统不支持，直接抛出异常
	 *
	 * @param cancelRescanInfo 取消退扫参数NoticeImageSysCancelRescanInfo
	 * @return 结果
	 * @throws Exception Exception
	 */
	@Override
	public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception {
		// The enabled image system's name is fetched only to fill the message; this method has no
		// successful path.
		String name = SSCImageUtils.getEnableImageSysInfo().getName();
		throw new KDBizException(String.format(ResManager.loadKDString("%1$s不支持影像取消退扫。",
				"NoticeImageSysHelper_DKWS_LINUX_2", "bos-image-formplugin"), name));
	}

	/**
	 * 获取电子影像系统的单据的影像查看地址 {"ThirdSystemName": "Demo", "BillNo": "11542542331390943089151"}
	 *
	 * @param viewPhotoInfo 查看影像参数NoticeImageSysViewInfo
	 * @return 查看影像地址
	 * @throws Exception Exception
	 */
	@Override
	public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception {
		// A value with no comma yields a one-element array, so isBatch stays false; for example
		// "A1,B2" gives two codes and, on PC, the batch endpoint. An empty bar code still yields
		// one element, an empty string.
		String[] barCodes = viewPhotoInfo.getBarCode().split(",");
		boolean isApp = viewPhotoInfo.getisApp();
		// 可能要查看多张影像，条形码以逗号分隔
		boolean isBatch = barCodes.length > 1;
		JSONObject param = new JSONObject();
		param.put("ThirdSystemName", getThirdSystemName());
		String requestUrl = null;
		// Mobile takes precedence over batch: an app request always uses the mobile endpoint with
		// the BillNos array, even for a single code.
		if (isApp) {
			// 移动端查看影像接口使用BillNos参数
			param.put("BillNos", barCodes);
			requestUrl = VIEW_IMAGE_MOBILE;
		} else if (isBatch) {
			// 电脑端批量查看影像接口使用BillNos参数且是CreateImagePaths
			param.put("BillNos", barCodes);
			requestUrl = BATCH_VIEW_IMAGE_PC;
		} else {
			// 单张查看使用BillNo参数
			param.put("BillNo", barCodes[0]);
			requestUrl = GET_VIEW_URL;
		}
		logger.info("道可维斯查看影像：是否为移动端：" + isApp + "，是否为批量：" + isBatch);
		String viewImageUrl = sendHttpRequestByPost(requestUrl, param.toJSONString());
		logger.info("获取到的查看影像地址为：" + viewImageUrl);

		// 配置了公网访问地址时，移动端使用公网地址
		if (isApp) {
			// The rewrite keeps everything from phoneViews.html onward and places the public base
			// before it; with publicimageurl P and a returned H/x/phoneViews.html?id=1, the result
			// is P/phoneViews.html?id=1. A URL without that marker is returned unchanged.
			String publicImageUrl = (String) SSCImageUtils.getImageSysParams("publicimageurl");
			if (StringUtils.isNotEmpty(publicImageUrl)) {
				logger.info("当前移动端公网查看影像参数值为：" + publicImageUrl);

				// 把phoneViews.html前面的地址替换为公网地址
				int index = viewImageUrl.indexOf("phoneViews.html");
				if (index != -1) {
					viewImageUrl = publicImageUrl + "/" + viewImageUrl.substring(index);
				}
				logger.info("替换公网影像地址后：" + viewImageUrl);
			}
		}

		return viewImageUrl;
	}

	/**
	 * The generic view, upload, voucher, delete and submit hooks make no remote call and return
	 * null to callers.
	 */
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
	public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception {
		// Sends the image number as BillNo, with the operator id converted to a string. As in
		// rescan, the reply text is dropped and only a thrown exception signals failure.
		JSONObject param = new JSONObject();
		param.put("ThirdSystemName", getThirdSystemName());
		param.put("BillNo", destroyInfo.getImageNo());
		param.put("OperationUser", String.valueOf(destroyInfo.getOpreatePerson()));
		param.put("DestroyReason", destroyInfo.getMessage());
		logger.info("调用道可维斯废弃影像接口");
		sendHttpRequestByPost(DESTROY_IMAGE_URL, param.toJSONString());
		return SUCCESS_CODE;
	}

	@Override
	public String submit2ImageSys() throws Exception {
		return null;
	}

	/**
	 * Starting a workflow needs no remote call and reports SUCCESS_CODE in every case.
	 */
	@Override
	public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) throws Exception {
		return SUCCESS_CODE;
	}

	@Override
	public List<ImageDetail> getImageDetails(Long billId, String imageNo) {
		return null;
	}

	/**
	 * 以POST请求访问并获取结果，请求的参数参数根据对应的影像系统要求的参数而定
	 *
	 * @param url    访问地址
	 * @param params 请求参数json字符串
	 * @return 响应中的errorText
	 */
	private static String sendHttpRequestByPost(String url, String params) {
		JSONObject resultJson = null;
		CloseableHttpResponse resp = null;
		CloseableHttpClient httpClient = null;
		// The base address is read from the enabled image system on every call, so the url
		// argument arrives as a relative API path such as GET_VIEW_URL.
		ImageSysInfo enableImageSysInfo = SSCImageUtils.getEnableImageSysInfo();
		url = enableImageSysInfo.getImageUrl() + url;
		try {
			// 设置超时
			httpClient = HttpClientUtils.createHttpClient(CONNECT_TIMEOUT, READ_TIMEOUT);
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			// The JSON text follows InputJson= URL-encoded as UTF-8, as the form content type
			// declared above requires.
			httpPost.setEntity(new StringEntity("InputJson=" + URLEncoder.encode(params, StandardCharsets.UTF_8), "utf-8"));
			logger.info("请求道可维斯地址：" + url + "参数：" + params);
			// 发送请求，获取响应
			resp = httpClient.execute(httpPost);
			String respContent = EntityUtils.toString(resp.getEntity(), "utf-8");
			logger.info("响应信息：" + respContent);
			// The exception thrown for a blank body is caught by the catch below and rewrapped, so
			// callers see the call-exception message containing this text.
			if (StringUtils.isBlank(respContent)) {
				throw new KDBizException(ResManager.loadKDString("从影像系统未获取到响应信息。",
						"NoticeImageSysHelper_DKWS_LINUX_4", "bos-image-formplugin"));
			}
			resultJson = JSONObject.parseObject(respContent);
			// errorCode为1表示成功
			if (SUCCESS_CODE.equals(resultJson.getString("errorCode"))) {
				return resultJson.getString("errorText");
			}
		} catch (Exception e) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("调用道可维斯接口异常：%1$s。", "NoticeImageSysHelper_DKWS_LINUX_0",
							"bos-image-formplugin"), e.getMessage()));
		} finally {
			// Closing the response and the client runs on every path. A close failure is only
			// logged, so it cannot replace the returned value or the exception already under way.
			if (resp != null) {
				try {
					resp.close();
				} catch (IOException e) {
					logger.error("关闭连接报错" + e.getMessage(), e);
				}
			}
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (IOException e) {
					logger.error("关闭连接报错" + e.getMessage(), e);
				}
			}
		}
		throw new KDBizException(String.format(
				ResManager.loadKDString("调用道可维斯接口失败：%1$s。", "NoticeImageSysHelper_DKWS_LINUX_1", "bos-image-formplugin"),
				resultJson));
	}

	/**
	 * The third-system name is a localized resource string, so the value sent follows the resource
	 * bundle in use.
	 */
	private String getThirdSystemName() {
		return ResManager.loadKDString("星瀚", "NoticeImageSysHelper_DKWS_LINUX_3", "bos-image-formplugin");
	}
}
