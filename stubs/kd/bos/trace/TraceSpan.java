// Stand-in for the host platform's TraceSpan: a span of work opened by Tracer; closing it ends the
// span. The stand-in records no traces.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
	TraceSpan() {
	}

	@Override
	public void close() {
	}
}
