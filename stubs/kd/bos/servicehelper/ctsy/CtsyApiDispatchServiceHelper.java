// 跨租户开放接口调度的替身：切换到目标租户与账套，经该租户的影像服务实现（产品服务注册的 ImageService）
// 应答 /v2/sys/image/queryBillImageInfo、queryLinkUpImageNoList、syncTenantImageInfo，
// 返回 {"status":true,"data":..}；出错时 {"status":false,"message":..}
package kd.bos.servicehelper.ctsy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.image.ImageServiceInvoker;

public class CtsyApiDispatchServiceHelper {
    private static final Log log = LogFactory.getLog(CtsyApiDispatchServiceHelper.class);

    public static final String QUERY_BILL_IMAGE_INFO = "/v2/sys/image/queryBillImageInfo";
    public static final String QUERY_LINK_UP_IMAGE_NO_LIST = "/v2/sys/image/queryLinkUpImageNoList";
    public static final String SYNC_TENANT_IMAGE_INFO = "/v2/sys/image/syncTenantImageInfo";

    /**
     * 以目标租户的身份处理请求；最后一个参数（平台用来选择是否以当前用户调用）这里不改变行为
     */
    public static String post(String tenantId, String accountId, String apiPath, String jsonBody, boolean withUser) {
        RequestContext caller = RequestContext.get();
        RequestContext target = caller.copy();
        target.setTenantCode(tenantId);
        target.setAccountId(accountId);
        RequestContext.set(target);
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            answer.put("data", serve(apiPath, JSON.parseObject(jsonBody)));
            answer.put("status", Boolean.TRUE);
        } catch (RuntimeException e) {
            log.error("跨租户接口 " + apiPath + " 处理失败", e);
            answer.put("status", Boolean.FALSE);
            answer.put("message", e.getMessage());
        } finally {
            RequestContext.set(caller);
        }
        return JSON.toJSONString(answer);
    }

    private static Object serve(String apiPath, JSONObject body) {
        switch (apiPath) {
            case QUERY_BILL_IMAGE_INFO:
                return queryBillImageInfo(body.getJSONArray("billIdList"));
            case QUERY_LINK_UP_IMAGE_NO_LIST:
                return ImageServiceInvoker.invoke("getLinkUpImageNoList", body.getString("billId"),
                        body.getString("billType"));
            case SYNC_TENANT_IMAGE_INFO:
                Method m = findSingleArg("updateImageInfoByMultiTenant");
                return ImageServiceInvoker.invoke(m.getName(), body.toJavaObject(m.getParameterTypes()[0]));
            default:
                throw new IllegalArgumentException("未知的接口：" + apiPath);
        }
    }

    /** 按单据 id 查影像信息，data 以单据 id 文本为键，扫描时间为毫秒数文本 */
    private static Map<String, Map<String, Object>> queryBillImageInfo(JSONArray billIdArray) {
        List<Long> billIds = new ArrayList<>();
        if (billIdArray != null) {
            for (int i = 0; i < billIdArray.size(); i++) {
                billIds.add(billIdArray.getLong(i));
            }
        }
        @SuppressWarnings("unchecked")
        Map<Long, DynamicObject> rows = (Map<Long, DynamicObject>) ImageServiceInvoker.invoke("getImageInfoByBillIdList",
                billIds);
        Map<String, Map<String, Object>> data = new HashMap<>();
        for (Map.Entry<Long, DynamicObject> e : rows.entrySet()) {
            DynamicObject row = e.getValue();
            Map<String, Object> info = new HashMap<>();
            info.put("imageState", row.getString("imagestate"));
            info.put("imageNumber", row.getString("imagenumber"));
            info.put("scanClientIp", row.getString("scanclientip"));
            Date scanTime = row.getDate("scantime");
            info.put("scanTime", scanTime == null ? null : String.valueOf(scanTime.getTime()));
            info.put("scanUserId", row.getString("scanuserid"));
            info.put("pageCount", row.get("pagecount"));
            info.put("needImageScan", row.get("needimagescan"));
            info.put("nextScanUserId", row.getString("nextscanuserid"));
            data.put(String.valueOf(e.getKey()), info);
        }
        return data;
    }

    private static Method findSingleArg(String name) {
        for (Method m : ImageServiceInvoker.implClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                return m;
            }
        }
        throw new IllegalStateException(ImageServiceInvoker.implClass().getName() + " 没有方法 " + name);
    }
}
