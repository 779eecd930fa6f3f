// Stand-in for the host platform's EntityTracer: opens a named trace span (the stand-in records
// nothing).
package kd.bos.dataentity.trace;

public class EntityTracer {
	public static EntityTraceSpan create(String type, String name) {
		return new EntityTraceSpan(type, name);
	}
}
