// Stand-in for the host platform's EntityTraceSpan: a trace span closed by try-with-resources.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
	private final String type;
	private final String name;

	EntityTraceSpan(String type, String name) {
		this.type = type;
		this.name = name;
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return type + ":" + name;
	}
}
