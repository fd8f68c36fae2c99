// 平台许可服务的替身：没有许可服务器，产品版本高于 3.0、模式类型为 3，任何分组检查都不通过，也不给出表单参数
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static String getProductVersion() {
        return "4.0";
    }

    public static int getModeType() {
        return 3;
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, null);
    }
}
