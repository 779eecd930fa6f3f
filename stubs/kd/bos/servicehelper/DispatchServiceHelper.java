// Stand-in for the host platform's DispatchServiceHelper: calls a service of another app. Each
// service is a small stand-in class kd.bos.servicehelper.dispatch.<cloud>.<app>.<Service> with a
// public no-argument constructor; the method of that name taking as many arguments is called.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... paras) {
		Object[] args = paras == null ? new Object[0] : paras;
		String className = "kd.bos.servicehelper.dispatch." + cloudId + "." + appId + "." + serviceName;
		try {
			Class<?> cls = Class.forName(className);
			for (Method m : cls.getMethods()) {
				if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
					return m.invoke(cls.getDeclaredConstructor().newInstance(), args);
				}
			}
			throw new KDBizException("service " + serviceName + " of " + appId + " has no method " + methodName);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new KDBizException(t.getMessage());
		} catch (ReflectiveOperationException e) {
			throw new KDBizException("service " + serviceName + " of " + appId + " is not available: " + e);
		}
	}
}
