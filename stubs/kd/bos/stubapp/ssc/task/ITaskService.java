// 财务共享任务服务（ssc 云 task 应用）的替身：记录影像模块发来的通知（影像上传、任务退回重扫、过期影像扣信用分）
package kd.bos.stubapp.ssc.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stubapp.AppCalls;

public class ITaskService {
    public static final AppCalls CALLS = new AppCalls();

    /** 影像已上传：单据 id → 影像信息 */
    public void uploadImage(Map<String, ?> billImages) {
        CALLS.record("uploadImage", new HashMap<>(billImages));
    }

    /** 单据的影像被退回重扫 */
    public void updateTask2Rescan(String billId) {
        CALLS.record("updateTask2Rescan", billId);
    }

    /** 这些单据的影像过期后才上传，扣减信用分 */
    public void minusCreditPointsByExpireImage(List<String> billIds) {
        CALLS.record("minusCreditPointsByExpireImage", new ArrayList<>(billIds));
    }
}
