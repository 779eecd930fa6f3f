/*
 * No-op implementation of the matching-rule outbound extension point. It returns empty lists for
 * extra fields and filters and does nothing after rows are written back. Collections.emptyList is
 * immutable, so callers must not add to the returned lists.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.scmc.im.extpoint.IInvMatchruleoutExpand;

/**
 * 匹配规则出库的默认扩展：不需要额外字段，不加过滤条件，回写后不做处理
 */
public class DefaultMatchingRuleOutExpand implements IInvMatchruleoutExpand {

	@Override
	public List<String> getHandleNeedFields(String formId, String entryKey) {
		return Collections.emptyList();
	}

	@Override
	public List<QFilter> getFilter(Function<String, Object> fieldValue, String formId, String entryKey) {
		return Collections.emptyList();
	}

	@Override
	public void handleAfter(IFormView view, String entryKey, List<Map<String, Object>> returnRows) {
		// 默认不处理
	}
}
