// FPY 影像（IMC）应用 imc/bds/ImageReceiveService 的替身：由 DispatchServiceHelper 调用，
// 应答 {"errcode":"0000",..}，数据来自影像系统替身服务器的同一个影像单据库
package kd.bos.stubapp.imc.bds;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.stubapp.imagesys.FpyApi;
import kd.bos.stubapp.imagesys.ImageSysServer;

public class ImageReceiveService {

    private static FpyApi api() {
        return ImageSysServer.start().fpyApi();
    }

    private static String str(Map<String, Object> param, String key) {
        Object value = param.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public JSONObject getScanHomeUrl(Map<String, Object> param) {
        return api().homeUrl(null, str(param, "language"));
    }

    public JSONObject viewPhoto(Map<String, Object> param) {
        return api().viewUrl(str(param, "scanBillNo"), false, null);
    }

    public JSONObject getH5ViewPageUrl(Map<String, Object> param) {
        return api().viewUrl(str(param, "scanBillNo"), true, str(param, "language"));
    }

    public JSONObject rescan(Map<String, Object> param) {
        return api().reject(str(param, "scanBillNo"));
    }

    public JSONObject cancelRescan(Map<String, Object> param) {
        return api().cancelReject(str(param, "scanBillNo"));
    }

    public JSONObject destroyImage(Map<String, Object> param) {
        return api().delete(str(param, "scanBillNo"));
    }

    public JSONObject auditImage(Map<String, Object> param) {
        return api().review(str(param, "scanBillNo"));
    }

    public JSONObject erpBillEnablePost(Map<String, Object> param) {
        return api().enableArchive(str(param, "fscanBillNo"));
    }

    public JSONObject pushImageInfo(Map<String, Object> param) {
        return api().push(param);
    }
}
