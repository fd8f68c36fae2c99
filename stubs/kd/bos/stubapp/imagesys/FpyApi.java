// 外部影像系统替身中 FPY 一类接口（FPY HTTP 路由与 IMC 应用共用）的应答：
// {"errcode":..,"description":..,"data":..}，errcode "0000" 成功，1001 缺参数，2001 影像编码不存在，2002 当前状态不允许
package kd.bos.stubapp.imagesys;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.stubapp.imagesys.ImageBillStore.Outcome;

public class FpyApi {

    public static final String OK = "0000";
    public static final String MISSING = "1001";
    public static final String UNKNOWN = "2001";
    public static final String STATE = "2002";

    private final ImageBillStore store = ImageBillStore.get();
    private final String baseUrl;

    public FpyApi(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public JSONObject homeUrl(String user, String language) {
        return ok(url("home", "user", user, "language", language));
    }

    /** 查看地址（多张影像的编码以逗号分隔）；app 为 true 时给移动端 H5 页面 */
    public JSONObject viewUrl(String scanBillNo, boolean app, String language) {
        if (isEmpty(scanBillNo)) {
            return error(MISSING, "scanBillNo为空");
        }
        for (String no : scanBillNo.split(",")) {
            if (store.find(no) == null) {
                return error(UNKNOWN, "影像编码不存在：" + no);
            }
        }
        JSONObject result = ok(app ? url("h5", "imageNo", scanBillNo, "language", language)
                : url("bill", "imageNo", scanBillNo));
        if (app) {
            result.getJSONObject("data").put("scanBillNo", scanBillNo);
            result.getJSONObject("data").put("state", store.find(scanBillNo.split(",")[0]).getState());
        }
        return result;
    }

    public JSONObject reject(String scanBillNo) {
        return outcome(scanBillNo, store.reject(scanBillNo));
    }

    public JSONObject cancelReject(String scanBillNo) {
        return outcome(scanBillNo, store.cancelReject(scanBillNo));
    }

    public JSONObject delete(String scanBillNo) {
        return outcome(scanBillNo, store.delete(scanBillNo));
    }

    public JSONObject review(String scanBillNo) {
        return outcome(scanBillNo, store.audit(scanBillNo));
    }

    public JSONObject enableArchive(String scanBillNo) {
        return outcome(scanBillNo, store.enableArchive(scanBillNo));
    }

    /** 推送单据信息：按 fscanBillNo 建单或更新 */
    public JSONObject push(Map<String, ?> bill) {
        Object no = bill.get("fscanBillNo");
        if (no == null || isEmpty(String.valueOf(no))) {
            return error(MISSING, "fscanBillNo为空");
        }
        store.push(String.valueOf(no), bill);
        return ok(null);
    }

    /** 查看页等地址：baseUrl + /view/<页面>?参数（从影像编码生成） */
    public String url(String page, String... params) {
        StringBuilder url = new StringBuilder(baseUrl).append("/view/").append(page);
        char sep = '?';
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                url.append(sep).append(params[i]).append('=').append(ImageSysServer.encode(params[i + 1]));
                sep = '&';
            }
        }
        return url.toString();
    }

    private JSONObject outcome(String scanBillNo, Outcome outcome) {
        if (outcome == Outcome.UNKNOWN) {
            return error(UNKNOWN, "影像编码不存在：" + scanBillNo);
        }
        if (outcome == Outcome.STATE) {
            return error(STATE, "当前状态不允许该操作：" + store.find(scanBillNo).getState());
        }
        return ok(null);
    }

    private static JSONObject ok(String url) {
        JSONObject result = new JSONObject();
        result.put("errcode", OK);
        result.put("description", "成功");
        if (url != null) {
            JSONObject data = new JSONObject();
            data.put("url", url);
            result.put("data", data);
        }
        return result;
    }

    public static JSONObject error(String code, String description) {
        JSONObject result = new JSONObject();
        result.put("errcode", code);
        result.put("description", description);
        return result;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
