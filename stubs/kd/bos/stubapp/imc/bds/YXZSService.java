// FPY 影像（IMC）应用 imc/bds/YXZSService 的替身：queryImage 按影像编码列出单据的文件，
// 按类别分成电子发票、纸质发票、附件、海外票据四组（封面不列），下载地址指向影像系统替身服务器
package kd.bos.stubapp.imc.bds;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.stubapp.imagesys.FpyApi;
import kd.bos.stubapp.imagesys.ImageBillStore;
import kd.bos.stubapp.imagesys.ImageSysServer;

public class YXZSService {

    public JSONObject queryImage(Map<String, Object> param) {
        Object imageNo = param.get("billImageNo");
        ImageBillStore.ImageBill bill = ImageBillStore.get().find(imageNo == null ? null : String.valueOf(imageNo));
        if (bill == null) {
            return FpyApi.error(FpyApi.UNKNOWN, "影像编码不存在：" + imageNo);
        }
        ImageSysServer server = ImageSysServer.start();
        JSONObject data = new JSONObject();
        for (int i = 1; i < ImageBillStore.CATEGORIES.length; i++) {
            data.put(ImageBillStore.CATEGORIES[i], new JSONArray());
        }
        for (ImageBillStore.ImageFile file : bill.getFiles()) {
            JSONArray group = data.getJSONArray(file.getCategory());
            if (group != null) {
                JSONObject entry = new JSONObject();
                entry.put("fileName", file.getFileName());
                entry.put("downloadUrl", server.fileUrl(file));
                entry.put("resource", file.getResource());
                group.add(entry);
            }
        }
        JSONObject result = FpyApi.error(FpyApi.OK, "成功");
        result.put("data", data);
        return result;
    }
}
