// Stand-in for the host platform's AppLogInfo: the base of an app's log entries (OpLogAppInfo).
package kd.bos.log.api;

public abstract class AppLogInfo {
	/** Sets the entry's description as plain text. */
	public abstract void setOpDescription(String opDescription);
}
