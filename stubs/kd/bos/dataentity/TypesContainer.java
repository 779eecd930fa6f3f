// Stand-in for the host platform's TypesContainer: finds a class by its name (the host keeps a
// registry of plug-in types; the stand-in loads them from the class path).
package kd.bos.dataentity;

public class TypesContainer {
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getOrRegister(String className) {
		try {
			return (Class<T>) Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("type not found: " + className, e);
		}
	}

	public static Object createInstance(String className) {
		try {
			return getOrRegister(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + className, e);
		}
	}
}
