// 集成平台服务流程（isc 云 iscb 应用）的替身：启动 isc_service_flow 里登记的服务流程并记下每次启动（流程编码与数据），
// 返回启动序号；流程不存在时报错
package kd.bos.stubapp.isc.iscb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stubapp.AppCalls;

public class IscFlowService {
    public static final AppCalls CALLS = new AppCalls();
    private static final AtomicLong STARTS = new AtomicLong();

    public Long start(String flowNumber, List<?> data) {
        if (!QueryServiceHelper.exists("isc_service_flow", new QFilter[]{new QFilter("number", "=", flowNumber)})) {
            throw new KDException("服务流程不存在：" + flowNumber);
        }
        CALLS.record("start", flowNumber, new ArrayList<>(data));
        return STARTS.incrementAndGet();
    }
}
