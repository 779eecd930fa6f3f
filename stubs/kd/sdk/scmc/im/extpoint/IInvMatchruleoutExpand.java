// Stand-in for the IM extension point of matching-rule outbound: an extension plug-in may name the
// entry fields it needs, add stock filters for a row and handle the rows written back.
package kd.sdk.scmc.im.extpoint;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public interface IInvMatchruleoutExpand {
	/** Entry fields whose values the extension wants back with each matched row. */
	List<String> getHandleNeedFields(String formId, String entryKey);

	/** Extra stock filters for one row; fieldValue reads a field of that row. */
	List<QFilter> getFilter(Function<String, Object> fieldValue, String formId, String entryKey);

	/** Called after the matched rows are written back into the entry. */
	void handleAfter(IFormView view, String entryKey, List<Map<String, Object>> returnRows);
}
