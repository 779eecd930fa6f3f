// Stand-in for the host platform's ECServiceHelper: runs a service of another app inside the
// caller's distributed transaction. The service is the stand-in class that DispatchServiceHelper
// finds for cloud, app and service name; its method "execute" gets the parameter.
package kd.bos.kdtx.sdk.ext.consumer;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ECServiceHelper {
	public static Object execute(String businessType, String businessKey, String cloudId, String appId,
			String serviceName, CommonParam param) {
		return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, "execute", param);
	}
}
