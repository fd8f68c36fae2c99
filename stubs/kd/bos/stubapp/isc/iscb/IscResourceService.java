// 集成平台资源服务（isc 云 iscb 应用）的替身：importResourceWithPattern 把 .dts 资源里的自定义 API
// （apis 数组，每项有 number、name、method、path）登记到 isc_apic_script（编码、名称、脚本=该项 JSON）；
// callApi 供 DispatchServiceHelper.invokeExternalService 调用：登记过的 API 向参数 imageUrl 给出的影像系统地址加 path
// 发请求（有 fpy_access_token 时作为 access_token 查询参数），请求体是去掉这两个键的参数 JSON，返回应答文本；未登记的返回 null
package kd.bos.stubapp.isc.iscb;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stubapp.AppCalls;

public class IscResourceService {
    public static final String API_ENTITY = "isc_apic_script";
    public static final AppCalls CALLS = new AppCalls();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** 导入资源；overwrite 为 true 时已登记的同编码 API 被覆盖，否则保留 */
    public void importResourceWithPattern(String resourceJson, Boolean overwrite) {
        CALLS.record("importResourceWithPattern", resourceJson, overwrite);
        JSONArray apis = JSON.parseObject(resourceJson).getJSONArray("apis");
        if (apis == null) {
            throw new KDException("资源中没有 apis");
        }
        for (int i = 0; i < apis.size(); i++) {
            JSONObject api = apis.getJSONObject(i);
            String number = api.getString("number");
            if (number == null || number.isEmpty()) {
                throw new KDException("资源中第 " + (i + 1) + " 个 API 没有编码");
            }
            DynamicObject row = BusinessDataServiceHelper.loadSingle(API_ENTITY, "id,number,name,script",
                    new QFilter[]{new QFilter("number", "=", number)});
            if (row != null && !Boolean.TRUE.equals(overwrite)) {
                continue;
            }
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(API_ENTITY);
                row.set("number", number);
            }
            row.set("name", api.getString("name"));
            row.set("script", api.toJSONString());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** 调用登记的自定义 API；未登记时返回 null */
    public static Object callApi(String apiNumber, Map<String, Object> params) throws IOException, InterruptedException {
        DynamicObject row = QueryServiceHelper.queryOne(API_ENTITY, "script",
                new QFilter[]{new QFilter("number", "=", apiNumber)});
        if (row == null) {
            return null;
        }
        CALLS.record("callApi", apiNumber, params);
        JSONObject api = JSON.parseObject(row.getString("script"));
        Map<String, Object> body = new LinkedHashMap<>(params);
        Object imageUrl = body.remove("imageUrl");
        Object token = body.remove("fpy_access_token");
        if (imageUrl == null) {
            throw new KDException("API " + apiNumber + " 的参数中没有 imageUrl");
        }
        String url = imageUrl + api.getString("path")
                + (token == null ? "" : "?access_token=" + URLEncoder.encode(token.toString(), StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json;charset=UTF-8")
                .method(api.getString("method") == null ? "POST" : api.getString("method"),
                        HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return response.body();
    }
}
