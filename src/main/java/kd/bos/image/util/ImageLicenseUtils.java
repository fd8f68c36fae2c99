/*
 * Answers whether the image module is licensed, using the product version, the mode type and
 * performance-group checks from LicenseServiceHelper.
 */
package kd.bos.image.util;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class ImageLicenseUtils {

	private static final String CODE= "PRO_IMG";

	/**
	 * 影像模块许可校验：产品版本高于3.0时校验影像组件许可，否则直接通过。
	 */
	public static boolean getLicenseCheckResult() {
		boolean license = true;
		String ver = LicenseServiceHelper.getProductVersion();
		// This is a plain String comparison: "3.5" triggers the check, while "3.0" itself skips it
		// and leaves the result true.
		if (ver.compareTo("3.0") > 0) {
		    license = validtion();
		}
		return license;
	}

	/**
	 * 校验是否拥有影像组件授权（PRO_IMG）。
	 */
	private static boolean validtion() {
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(CODE);
		return checkResult.getHasLicense();
	}
	
	/**
	 * 按档位模型返回影像许可的校验结果，无需校验时返回 null。
	 */
	public static LicenseCheckResult getLicenseCheckResult4New() {
		int modelType = LicenseServiceHelper.getModeType();
		// Stays null for mode types other than 3 and 4, and for mode 3 when the version is not
		// above "3.0"; callers must handle null.
		LicenseCheckResult result = null;
		if(4 == modelType) {
			result = LicenseServiceHelper.checkPerformGroup("PRO_IMG_ULTRA");
		}
		else if(3 == modelType) {
			String ver = LicenseServiceHelper.getProductVersion();
			if (ver.compareTo("3.0") > 0) {
				result = LicenseServiceHelper.checkPerformGroup(CODE);
			}
		}
		return result;
	}
}
