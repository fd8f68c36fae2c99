// 平台许可检查结果的替身
package kd.bos.license.api;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String cancelFormShowParameter;

    public LicenseCheckResult(boolean hasLicense, String cancelFormShowParameter) {
        this.hasLicense = hasLicense;
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }
}
