// Stand-in for the host platform's ILogService (got through ServiceFactory): writes operation
// logs.
package kd.bos.log.api;

public interface ILogService {
	void addLog(OpLogAppInfo appLogInfo);

	/** An entry given as its base type; the stand-in's entries are all OpLogAppInfo. */
	default void addLog(AppLogInfo appLogInfo) {
		addLog((OpLogAppInfo) appLogInfo);
	}
}
