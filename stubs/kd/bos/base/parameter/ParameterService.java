// Stand-in for the host platform's ParameterService: platform settings, read from the store as the
// parameters of app "bos" (entity bos_sysparameter, org 0), e.g. {"isSupportNewPortal":true}.
package kd.bos.base.parameter;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParameterService {
	public static boolean isSupportNewPortal() {
		Object value = SystemParamServiceHelper.getAppParameter("bos", null, 0L, "isSupportNewPortal");
		return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
	}
}
