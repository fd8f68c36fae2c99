// J20：影像许可校验——许可替身总是拒绝，产品版本高于 3.0 时校验生效
package kd.bos.image.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.license.api.LicenseCheckResult;

class J20ImageLicenseUtilsTest {

    @Test
    void licenceIsCheckedAndRefused() {
        assertFalse(ImageLicenseUtils.getLicenseCheckResult());
        LicenseCheckResult result = ImageLicenseUtils.getLicenseCheckResult4New();
        assertNotNull(result);
        assertFalse(result.getHasLicense());
    }
}
