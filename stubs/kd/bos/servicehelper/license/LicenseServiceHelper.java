// Stand-in for the host platform's LicenseServiceHelper. No licence is installed here: every check
// is refused, and the product version is not one that skips checks.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
	public static String getProductVersion() {
		return "";
	}

	public static LicenseCheckResult checkPerformGroup(String groupNumber) {
		return new LicenseCheckResult(false, "No licence for " + groupNumber + ".");
	}
}
