// Stand-in for the host platform's TaskClientProxy: the page that shows a background task's
// progress, by task id, kept in process.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskClientProxy {
	private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

	public static void setProgressPageId(String taskId, String pageId) {
		PROGRESS_PAGES.put(taskId, pageId);
	}

	public static String getProgressPageId(String taskId) {
		return PROGRESS_PAGES.get(taskId);
	}
}
