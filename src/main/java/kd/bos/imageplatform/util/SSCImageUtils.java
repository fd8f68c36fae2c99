/*
 * Records failed image operations and talks to the configured image system. It resolves the one
 * enabled image system configuration through a distributed session cache and keeps a per-user
 * access token in that cache. JSON requests go through an integration-management API when one is
 * defined, falling back to a plain HTTP POST. sendFpyPostHttpsRequest ties these together: it
 * calls requestIscApi, and when the reply's errcode equals ERRORDESCNO_TOKEN_INVAILD it drops the
 * cached token, fetches a new one and retries once. The remaining methods match image strategies
 * by org and bill type, and read reminder rules, reminder records, app parameters and users.
 * Shared state lives only in the cache under IMGSYS_CACHE_KEY, HAS_ENABLE_SYS and FPY_TOKEN_KEY
 * plus the user id.
 */
package kd.bos.imageplatform.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.BosImageDistributeSessionCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.image.pojo.ImageSysInfo;
import kd.bos.imageplatform.common.ImageOperaionEnum;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class SSCImageUtils {

	private static final Log logger = LogFactory.getLog(SSCImageUtils.class);

	/**
	 * 连接超时5秒 30秒读取时间
	 */
	private static final int CONNECTIONTIMEOUT = 5000, READTIMEOUT = 30000;

	/**
	 * Compared with the errcode of the token response in getFpyAccessTokenByRequest; any other
	 * value makes token retrieval throw.
	 */
	private static final String ERRORDESCNO_SUCCESS = "0000";

	private static final String ERRORDESCNO_TOKEN_INVAILD = "1300";

	private static final String ISC_ERRORDESCNO_SUCCESS = "0";

	/**
	 * Appended to the configured image URL to form the token login address.
	 */
	private static final String TOKEN_URL = "/archivebase/scan/login/token";

	/**
	 * Suffixed with the current user id, so each user has a separate cached token that
	 * removeFPYAccessToken can drop on its own.
	 */
	private static final String FPY_TOKEN_KEY = "imageFPYToken_";

	/**
	 * Combined with an org id into an AppParam to read image system parameters from the parameter
	 * cache.
	 */
	private static final String SYS_APP_ID = "18XSXYEL8//U";

	/**
	 * Holds the JSON form of ImageSysInfo written by getEnableImageSysInfo.
	 */
	public final static String IMGSYS_CACHE_KEY = "enableImgSys";

	/**
	 * Holds "true" or "false"; a cached "false" makes getEnableImageSysInfo throw without querying
	 * the database.
	 */
	public final static String HAS_ENABLE_SYS = "hasEnableImgSys";

	/**
	 * Because the save runs in a requires-new transaction, the error record is committed even if
	 * the caller's transaction later rolls back.
	 */
	public static void recordErrorInfo(ImageInfo imageInfo, ImageOperaionEnum imageOperaionEnum) {
		DynamicObject recordObject = buildImageErrorDynamicObject(imageInfo);
		recordObject.set("operation", imageOperaionEnum.getValue());
		// 在独立事务中保存
		try (TXHandle h = TX.requiresNew("recordErrorInfo")) {
			SaveServiceHelper.save(new DynamicObject[] { recordObject });
		}
	}

	/**
	 * Returns an unsaved bas_imageerrorinfo object with retry count 0 and retry result '0'; the
	 * caller must set "operation" before saving.
	 */
	private static DynamicObject buildImageErrorDynamicObject(ImageInfo imageInfo) {
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bas_imageerrorinfo");
		DynamicObject recordObject = new DynamicObject(dt);
		recordObject.set("imagenumber", imageInfo.getImageNo());
		recordObject.set("creator", RequestContext.get().getUserId());
		recordObject.set("createtime", new Date());

		String data = imageInfo.getBillData();
		// Bill data of 1000 characters or more is cut to its first 998 characters, so a
		// 1500-character string is stored as 998 characters while a 999-character string is kept
		// whole.
		if (StringUtils.isNotEmpty(data) && data.length() >= 1000) {
			data = data.substring(0, 998);
		}
		// Null or empty bill data is stored as an empty string rather than null.
		if (StringUtils.isEmpty(data)) {
			recordObject.set("errorinfo", "");
		} else {
			recordObject.set("errorinfo", data);
		}
		recordObject.set("billid", imageInfo.getBillId());
		recordObject.set("imageid", imageInfo.getImageId());
		recordObject.set("retrycount", 0);
		recordObject.set("retryresult", '0');
		return recordObject;
	}

	/**
	 * Only entries whose value is false produce a record. Unlike recordErrorInfo, the save joins
	 * the caller's transaction. When every entry succeeded, save is called with an empty array.
	 */
	public static void recordErrorInfoBatch(Map<ImageInfo, Boolean> actionResult,
			ImageOperaionEnum imageOperaionEnum) {
		List<DynamicObject> recordObjectList = new ArrayList<>(actionResult.size());
		for (Map.Entry<ImageInfo, Boolean> entry : actionResult.entrySet()) {
			boolean success = entry.getValue();
			if (!success) {
				DynamicObject recordObject = buildImageErrorDynamicObject(entry.getKey());
				recordObject.set("operation", imageOperaionEnum.getValue());
				recordObjectList.add(recordObject);
			}
		}
		SaveServiceHelper.save(recordObjectList.toArray(new DynamicObject[] {}));
	}

	/**
	 * Returns the response body decoded as UTF-8, or null when the response carries no entity; any
	 * failure is logged and rethrown to the caller.
	 */
	public static final String sendHttpsRequestByPost(String url, String json)
			throws Exception {
		String responseContent = null;
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;
		try {
			httpClient = HttpClientUtils.createHttpClient(CONNECTIONTIMEOUT, READTIMEOUT);
			HttpPost httpPost = new HttpPost(url);
			// json 方式
			StringEntity se = new StringEntity(json, ContentType.APPLICATION_JSON);
			httpPost.setEntity(se);
			response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();

			if (entity != null) { // 按指定编码转换结果实体为String类型
				responseContent = EntityUtils.toString(entity, "UTF-8");
				logger.info("请求接口响应 ：" + responseContent);
			}
		} catch (Exception e) {
			logger.error("发送HTTP POST出错：" + e.getMessage(), e);
			throw e;
		} finally {
			// The response and then the client are closed here; the body has already been read
			// into a string by then.
			if (response != null) {
				try {
					response.close();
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
		return responseContent;
	}

	public static final String sendFpyPostHttpsRequest(String apiNumber, String url, String json)
			throws Exception {
		// 发送
		String result = requestIscApi(apiNumber, url, json);
		//判断是否未鉴权，再次请求一次
		JSONObject jsonObject = JSONObject.parseObject(result);
		String errcode = jsonObject.getString("errcode");
		if (ERRORDESCNO_TOKEN_INVAILD.equals(errcode)) {
			SSCImageUtils.removeFPYAccessToken();
			String fpyAccessToken = getFpyAccessToken(SSCImageUtils.getEnableImageSysInfo());
			// Keeps everything up to and including the last '=' and appends the new token, so
			// "/x?t=old" becomes "/x?t=new"; the body's token, which the integration API reads, is
			// replaced too. The retried response is returned as is, even if it reports the same
			// error again.
			url = url.substring(0, url.lastIndexOf("=") + 1) + fpyAccessToken;
			JSONObject retryParams = JSONObject.parseObject(json);
			retryParams.put("fpy_access_token", fpyAccessToken);
			return requestIscApi(apiNumber, url, retryParams.toJSONString());
		}
		return result;
	}

	/**
	 * Prefers the integration-management API named by apiNumber and falls back to a plain POST to
	 * url. Before the fallback it strips imageUrl and fpy_access_token from the body, because
	 * those keys are only meaningful to the API call.
	 */
	public static String requestIscApi(String apiNumber, String url, String json) throws Exception {
		Map<String, Object> params = JSONObject.parseObject(json);
		// A blank API number skips the integration lookup entirely.
		if (StringUtils.isBlank(apiNumber)) {
			params.remove("imageUrl");
			params.remove("fpy_access_token");
			json = JSONObject.toJSONString(params);
			return sendHttpsRequestByPost(url, json);
		}
		DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_script",
				new QFilter[] { new QFilter("number", "=", apiNumber) });
		// 直接调用code不存在
		if (object == null) {
			try (InputStream in = SSCImageUtils.class.getClassLoader()
					.getResource("resources/bos-image-invokeinvoice.dts").openStream()) {
				String jsonStr = NetUtil.readText(in);
				Object result = null;
				try (TXHandle h = TX.requiresNew()) {
					try {
						result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService",
								"importResourceWithPattern", new Object[] { jsonStr, true });
					} catch (Exception e) {
						logger.error("导入影像接口自定义API异常：" + e);
						h.markRollback();
					}
				}
				// 导入dts自定义API
				if (result == null) {
					logger.info(String.format(ResManager.loadKDString("影像请求接口自定义API，编码:%1$s,导入成功", "SSCImageUtils_4", "bos-image-formplugin", new Object[0]), apiNumber));
				}
			} catch (IOException e) {
				// If the resource cannot be read, the original JSON is posted unchanged, without
				// removing the two keys.
				logger.warn("集成管理API调用失败，直接调用原生请求", e);
				return sendHttpsRequestByPost(url, json);
			}
		}
		Object result = null;
		// The external call runs in its own transaction. An exception rolls that transaction back
		// and leaves result null, which triggers the fallback below.
		try (TXHandle h = TX.requiresNew()) {
			try {
				// 参数不符合输出为null
				result = DispatchServiceHelper.invokeExternalService("image", apiNumber, params);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				h.markRollback();
			}
		}

		if (result == null) {
			params.remove("imageUrl");
			params.remove("fpy_access_token");
			json = JSONObject.toJSONString(params);
			return sendHttpsRequestByPost(url, json);
		}

		// The API result must parse as JSON; otherwise the request is repeated as a plain POST.
		try {
			JSONObject.parseObject(result.toString());
			logger.info("isc请求编码：" + apiNumber + ",请求成功。");
		} catch (Exception e) {
			// 返回内容不符合JSONFormat规范，直接走原生
			logger.warn("集成管理API调用失败，直接调用原生请求", e);
			params.remove("imageUrl");
			params.remove("fpy_access_token");
			json = JSONObject.toJSONString(params);
			return sendHttpsRequestByPost(url, json);
		}
		return result.toString();
	}

	/**
	 * Reads the cached configuration first. A cached entry without supportMult counts as a miss
	 * and forces a database read. When the database has no enabled config, HAS_ENABLE_SYS is set
	 * to "false", so later calls fail fast until that cache entry changes.
	 */
	public static ImageSysInfo getEnableImageSysInfo() {

		// 先查缓存，缓存中没有配置则查库
		String imageSysJsonString = BosImageDistributeSessionCache.get(IMGSYS_CACHE_KEY);
		ImageSysInfo imageSysInfo = null;
		boolean needQueryInDB = false;
		if (StringUtils.isNotEmpty(imageSysJsonString)) {
			imageSysInfo = JSONObject.parseObject(imageSysJsonString, ImageSysInfo.class);
		}
		if (imageSysInfo == null || imageSysInfo.getSupportMult() == null) {
			needQueryInDB = true;
		}
		if (needQueryInDB) {

			String hasEnableImageSys = BosImageDistributeSessionCache.get(HAS_ENABLE_SYS);
			if (StringUtils.isNotEmpty(hasEnableImageSys)) {
				boolean hasEnable = Boolean.parseBoolean(hasEnableImageSys);
				if (!hasEnable) {
					throw new KDBizException(
							ResManager.loadKDString("没有启用的影像系统。", "SSCImageUtils_3", "bos-image-formplugin", new Object[0]));
				}
			}

			// Loads the bas_imageconfig row whose enable flag is "A"; a missing row throws the
			// same error as the cached "false" flag.
			QFilter filter = new QFilter("enable", "=", "A");
			DynamicObject imageConfig = BusinessDataServiceHelper.loadSingle("bas_imageconfig",
					"id,number,simplename,imagesystermip,imageport,externalerp.number,clientid,clientsecret,imageurl,imageplugin,supportmult,supportmobile",
					new QFilter[] { filter });

			if (imageConfig == null) {
				BosImageDistributeSessionCache.put(HAS_ENABLE_SYS, String.valueOf(Boolean.FALSE));
				throw new KDBizException(ResManager.loadKDString("没有启用的影像系统。", "SSCImageUtils_3", "bos-image-formplugin", new Object[0]));
			}
			imageSysInfo = new ImageSysInfo();
			String ip = imageConfig.getString("imagesystermip");
			String imageUrl = imageConfig.getString("imageurl");
			String port = imageConfig.getString("imageport");
			imageSysInfo.setNumber(imageConfig.getString("number"));
			imageSysInfo.setImageSysIp(ip);
			imageSysInfo.setName(imageConfig.getString("simplename"));
			imageSysInfo.setImagePort(port);
			if (StringUtils.isEmpty(imageUrl)) {
				imageSysInfo.setImageUrl("http://" + ip + ":" + port);
			} else {
				imageSysInfo.setImageUrl(imageUrl.trim());
			}
			imageSysInfo.setClientId(imageConfig.getString("clientid"));
			imageSysInfo.setClientSecret(imageConfig.getString("clientsecret"));
			imageSysInfo.setExternalerpNumber(imageConfig.getString("externalerp.number"));
			imageSysInfo.setSupportMobile(imageConfig.getBoolean("supportmobile"));
			imageSysInfo.setSupportMult(imageConfig.getBoolean("supportmult"));
			// 写入cache
			BosImageDistributeSessionCache.put(IMGSYS_CACHE_KEY, JSONObject.toJSONString(imageSysInfo));
			BosImageDistributeSessionCache.put(HAS_ENABLE_SYS, String.valueOf(Boolean.TRUE));
		}
		return imageSysInfo;
	}

	/**
	 * Multi-select org and bill type fields are aliased, so a rule bound to several orgs yields
	 * one row per org and bill type.
	 */
	public static DynamicObjectCollection getEnableImageRemindRule() {
		QFilter filter = new QFilter("enable", "=", "1");
		return QueryServiceHelper.query("bas_imageremind",
				"id,number,messagetemplate,calendartype,messagetitle,messageobject,expiredday,remindcycle,msgchannel.FBasedataId.number as msgchannelnumber,priority,noticescene,org.FBasedataId as orgid,org.FBasedataId.name as orgname,billtype.FBasedataId.number as billtypenumber,billtype.FBasedataId.name as billtypename",
				new QFilter[] { filter });
	}

	@Deprecated
	public static DynamicObjectCollection getEnableImageStrategy() {
		QFilter filter = new QFilter("enable", "=", "1");
		return QueryServiceHelper.query("bos_imagestrategy",
				"number,level,isgen,imageprefix,israndom,org.FBasedataId as orgid,org.FBasedataId.name as orgname,billtype.FBasedataId.number as billtypenumber,billtype.FBasedataId.name as billtypename",
				new QFilter[] { filter });
	}

	/**
	 * Returns each requested org id mapped to {isRandom, isGen, prefix}; orgs that match nothing
	 * and have no default are absent. Rows are read in query order, and later matching rows
	 * overwrite earlier ones. For example, org 100 with an org-only level 30 row, plus a bill-only
	 * level 40 row, gives 100 the level 30 strategy and every other requested org the level 40
	 * default.
	 */
	public static Map<Long, Map<String, Object>> matchImageStrategy(String billType, List<Long> orgIdList) {
		Map<Long, Map<String, Object>> resultMap = new HashMap<>(orgIdList.size());
		Map<Long, Integer> strategyLevelMap = new HashMap<>(orgIdList.size());
		Map<String, Object> defaultStrategy = new HashMap<>(4);
		int defaultLevel = 0;
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_formmeta", "id",
				new QFilter[] { new QFilter("number", "=", billType) });
		// The bill type is joined by its form metadata id, so the strategy bill table is matched
		// on that id rather than on the number.
		String billTypeId = dynamicObject.getString("id");
		String querySql = "select a.fid,a.fnumber,a.flevel,a.fimageprefix,a.fisgen,a.fisrandom,b.fbasedataid org ,c.fbasedataid billType from t_bas_imagestrategy a left join t_bas_imastrategyorg b on a.fid = b.fid and b.fbasedataid in (%s) left join t_bas_imastrategybill c on a.fid = c.fid and c.fbasedataid = ? where a.fenable = '1'";
		Set<Long> orgIdSet = new HashSet<>(orgIdList);
		// Org ids are deduplicated and formatted into the IN list, while the bill type id is bound
		// as a query parameter.
		String orgIdStr = orgIdSet.stream().map(Object::toString).collect(Collectors.joining(","));
		querySql = String.format(querySql, orgIdStr);
		try (DataSet ds = DB.queryDataSet("bos.image.matchImageStrategy", DBRoute.of("sys"), querySql,
				new Object[] { billTypeId })) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long orgId = row.getLong("org");
				if (orgId == null) {
					orgId = 0L;
				}
				String bill = row.getString("billType");
				Integer level = row.getInteger("flevel");
				boolean isRandom = "1".equals(row.getString("fisrandom"));
				boolean isGen = "1".equals(row.getString("fisgen"));
				String prefix = row.getString("fimageprefix");

				// The left joins give a null org when a strategy has no listed org among the
				// requested ones, and an empty bill when it is not bound to this bill type; a null
				// org is treated as 0.
				if (orgId == 0 || StringUtils.isEmpty(bill)) {
					if (orgId != 0) {
						// An org-only row counts only at level 30, and only if the org has no
						// recorded level yet or a higher one than 30.
						if (level == 30) {
							// 匹配默认策略，只匹配策略子表有行的
							Integer matchedLevel = strategyLevelMap.get(orgId);
							if (matchedLevel == null || level < matchedLevel) {
								strategyLevelMap.put(orgId, level);
								// 获取策略字段放入map结果集
								Map<String, Object> strategyInfo = new HashMap<>(4);
								strategyInfo.put("isRandom", isRandom);
								strategyInfo.put("isGen", isGen);
								strategyInfo.put("prefix", prefix);
								resultMap.put(orgId, strategyInfo);
							}
						}
					} else if (StringUtils.isNotEmpty(bill)) {
						// A bill-only row at level 40 becomes the default. The defaultLevel < 40
						// check means the first such row wins.
						if (level == 40 && defaultLevel < 40) {
							// 匹配默认策略，根据单据，绑定持单据，但是不绑定组织的
							defaultLevel = 40;
							defaultStrategy.put("isRandom", isRandom);
							defaultStrategy.put("isGen", isGen);
							defaultStrategy.put("prefix", prefix);
						}
					} else {
						// A row with neither org nor bill counts only above level 40 and only
						// while no default exists. Its defaultLevel of 1 still lets a later level
						// 40 row replace it.
						if (defaultLevel == 0 && level > 40) {
							defaultLevel = 1;
							defaultStrategy.put("isRandom", isRandom);
							defaultStrategy.put("isGen", isGen);
							defaultStrategy.put("prefix", prefix);
						}
					}
				} else {
					// 匹配出来最顶层策略
					strategyLevelMap.put(orgId, level);
					// 获取策略字段放入map结果
					Map<String, Object> strategyInfo = new HashMap<>(4);
					strategyInfo.put("isRandom", isRandom);
					strategyInfo.put("isGen", isGen);
					strategyInfo.put("prefix", prefix);
					resultMap.put(orgId, strategyInfo);
				}
			}
		}

		// 如果有默认策略，把默认策略添加到map中
		if (defaultLevel > 0) {
			// Every org without its own entry gets the same shared defaultStrategy map instance.
			for (Long orgId : orgIdList) {
				resultMap.putIfAbsent(orgId, defaultStrategy);
			}
		}
		return resultMap;
	}

	/**
	 * Returns the current user's cached token, or requests and caches a new one when the cache
	 * entry is missing or expired.
	 */
	public static String getFpyAccessToken(ImageSysInfo imageSysInfo)
			throws Exception {
		String cachedToken = BosImageDistributeSessionCache.get(FPY_TOKEN_KEY + RequestContext.get().getCurrUserId());
		// 缓存失效
		if (StringUtils.isEmpty(cachedToken)) {
			return getFpyAccessTokenByRequest(imageSysInfo);
		}
		return cachedToken;
	}

	/**
	 * The token request is signed with the MD5 hex of clientId + clientSecret + the millisecond
	 * timestamp, which is also sent as "timestamp".
	 */
	private static String getFpyAccessTokenByRequest(ImageSysInfo imageSysInfo) throws Exception {
		if (imageSysInfo == null) {
			throw new Exception(
					ResManager.loadKDString("没有启用的影像系统。", "SSCImageUtils_1", "bos-image-formplugin", new Object[0]));
		}
		String clientId = imageSysInfo.getClientId();
		String clientSecret = imageSysInfo.getClientSecret();
		if (!StringUtils.isEmpty(clientId) && !StringUtils.isEmpty(clientSecret)) {
			// json参数拼凑，拿到token之后,上下文参数时间戳
			String timeStamp = String.valueOf(System.currentTimeMillis());
			String sign = getMD5(clientId + clientSecret + timeStamp);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("imageUrl", imageSysInfo.getImageUrl());
			jsonObject.put("clientId", clientId);
			jsonObject.put("clientSecret", clientSecret);
			jsonObject.put("sign", sign);
			jsonObject.put("timestamp", timeStamp);
			// 表示来源于苍穹账号	
			jsonObject.put("fsource", 4);
			//从上下文获取用户Id
			Long currentUserId = RequestContext.get().getCurrUserId();
			DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache(currentUserId,"bos_user","username,phone,email");
			if (userObject == null) {
				logger.info("获取到的当前用户为空，转而获取用户id为1的用户信息");				
				// When the current user is not found, user 1's name, phone and email are sent
				// instead, while feasUid still carries the current user id.
				userObject = BusinessDataServiceHelper.loadSingleFromCache(1L,"bos_user","username,phone,email");
			} 
			Object phone = userObject.get("phone");
			Object email = userObject.get("email");
			Object username = userObject.get("username");
			jsonObject.put("fphoneNumber", phone);
			jsonObject.put("fuserName", username);
			jsonObject.put("fuserEmail", email);
			jsonObject.put("feasUid", String.valueOf(currentUserId));

			//集成管理直接调用苍穹的唯一码（用户Id）
			String loginUrl = imageSysInfo.getImageUrl() + TOKEN_URL;
			// Sent through the integration API "image-fpy-gettoken" to the image URL plus
			// TOKEN_URL, with the plain POST as fallback.
			String result = requestIscApi("image-fpy-gettoken", loginUrl, jsonObject.toJSONString());
			JSONObject jsonObjectRespond = JSONObject.parseObject(result);
			
			// These removals affect only the log line below; the request has already been sent
			// with all fields.
			jsonObject.remove("clientId");
			jsonObject.remove("sign");
			jsonObject.remove("clientSecret");
			jsonObject.remove("fuserName");
			jsonObject.remove("fuserEmail");
			jsonObject.remove("fphoneNumber");
			logger.info("从影像系统获取token,请求地址为：" + loginUrl + ",jsonObject:" + jsonObject.toJSONString());

			String errcode = jsonObjectRespond.getString("errcode");
			if (ERRORDESCNO_SUCCESS.equals(errcode)) {
				jsonObjectRespond = jsonObjectRespond.getJSONObject("data");
				String token = jsonObjectRespond.getString("accessToken");
				int expired = jsonObjectRespond.getIntValue("expiresTime");
				// The token is cached for half of the reported expiresTime, so 7200 gives a cache
				// lifetime of 3600 in the cache's own unit.
				BosImageDistributeSessionCache.put(FPY_TOKEN_KEY + currentUserId, token, expired / 2);
				return token;
			}
			throw new Exception(
					String.format(ResManager.loadKDString("获取发票云影像系统token失败：%1$s。", "SSCImageUtils_2", "bos-image-formplugin", new Object[0]),
							jsonObjectRespond.toJSONString()));
		}
		throw new Exception(
				ResManager.loadKDString("影像系统配置的clientId或clientSecret为空。", "SSCImageUtils_6", "bos-image-formplugin", new Object[0]));
	}

	public static void removeFPYAccessToken() {
		Long userId = RequestContext.get().getCurrUserId();
		logger.info("删除缓存的" + userId + "访问发票云的token");
		BosImageDistributeSessionCache.remove(FPY_TOKEN_KEY + userId);
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes. Bytes below 0x10 are padded,
	 * so 0x0a becomes "0a". Any failure is logged and yields an empty string.
	 */
	public static String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] hash = md.digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < hash.length; i++) {
				if ((0xff & hash[i]) < 0x10) {
					hexString.append('0');
					hexString.append(Integer.toHexString(0xFF & hash[i]));
				} else {
					hexString.append(Integer.toHexString(0xFF & hash[i]));
				}
			}
			return hexString.toString();

		} catch (Exception e) {
			logger.error("md5计算出错：" + e.getMessage(), e);
			return "";
		}
	}

	/**
	 * Maps image number to its reminder record. When several records share an image number, the
	 * last one loaded wins. No matches give an empty map.
	 */
	public static Map<String, DynamicObject> getLatestRemindTime(Set<String> remindImageNumbers) {
		Map<String, DynamicObject> result = new HashMap<>(16);
		QFilter filter = new QFilter("imagenumber", "in", remindImageNumbers);
		DynamicObject[] imageRemindRecords = BusinessDataServiceHelper.load("bas_imageremindrecord",
				"id,latestremind,imagenumber,messageid", new QFilter[] { filter });
		if (imageRemindRecords == null || imageRemindRecords.length == 0) {
			return result;
		}
		for (int i = 0; i < imageRemindRecords.length; i++) {
			result.put(imageRemindRecords[i].getString("imagenumber"), imageRemindRecords[i]);
		}

		return result;
	}

	/**
	 * Delegates to the two-argument overload with the root org id and logs the value it gets.
	 */
	public static Object getImageSysParams(String field) {
		// 现在是单租户影像，所以获取根组织的影像的配置
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		Object imageSysParams = getImageSysParams(field, rootOrgId);
		logger.info("获取根组织" + rootOrgId + "的系统参数" + field + "的值为：" + imageSysParams);
		return imageSysParams;
	}

	public static Object getImageSysParams(String field, long orgId) {
		AppParam param = new AppParam(SYS_APP_ID, orgId);
		return SystemParamServiceHelper.loadAppParameterFromCache(param, field);
	}


	/**
	 * Looks up a bos_user whose phone equals the argument and returns the first id found, or the
	 * current user's id when none matches.
	 */
	public static String getScanUserIdByPhone(String scanUserId) {
		QFilter qFilter = new QFilter("phone", "=", scanUserId);
		try (DataSet userIdDataSet = QueryServiceHelper.queryDataSet("getScanUserIdByPhone", "bos_user", "id",
				new QFilter[] { qFilter }, null)) {
			if (userIdDataSet.hasNext()) {
				return userIdDataSet.next().getString("id");
			}
		}
		return String.valueOf(RequestContext.get().getCurrUserId());
	}

	/**
	 * Single-method contract that takes a parameter map and returns the token response as JSON,
	 * and may throw.
	 */
	@FunctionalInterface
	public interface RequestTokenFunction {

		JSONObject getToken(Map<String, Object> params) throws Exception;
	}
}
