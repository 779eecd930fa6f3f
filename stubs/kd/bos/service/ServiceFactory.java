// Stand-in for the host platform's ServiceFactory: the platform services by interface. The log
// service writes each entry into the store as a row of bos_operationlog.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ServiceFactory {
	/**
	 * Holds just the three services put in below; the platform's factory serves many more
	 * interfaces, so getService throws here for any other class.
	 */
	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	static {
		SERVICES.put(kd.bos.permission.api.PermissionService.class, new kd.bos.permission.api.PermissionService());
		SERVICES.put(IAssistantDataService.class, new IAssistantDataService());
		SERVICES.put(ILogService.class, (ILogService) info -> {
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
			log.set("bizobjid", info.getBizObjID());
			log.set("bizappid", info.getBizAppID());
			log.set("userid", info.getUserID());
			log.set("optime", info.getOpTime());
			log.set("opname", info.getOpName());
			log.set("opnametext", info.getOpNameText());
			log.set("opdesc", info.getOpDesc());
			log.set("status", info.getStatus());
			SaveServiceHelper.save(new DynamicObject[] { log });
		});
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> serviceClass) {
		Object service = SERVICES.get(serviceClass);
		if (service == null) {
			throw new KDException("no platform service " + serviceClass.getName());
		}
		return (T) service;
	}
}
