// Stand-in for the host platform's TraceSpan: a timed span of work; closing it ends the span.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
	private final String type;
	private final String name;
	private final long start = System.nanoTime();
	private long end = -1;

	TraceSpan(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/** Nanoseconds from start to close (or to now while open). */
	public long getDuration() {
		return (end < 0 ? System.nanoTime() : end) - start;
	}

	@Override
	public void close() {
		end = System.nanoTime();
	}
}
