// Stand-in for the host platform's FilterBuilder: turns a FilterCondition on an entity into a
// QFilter (null when the condition has no rows).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
	private final MainEntityType entityType;
	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.entityType = entityType;
		this.condition = condition;
	}

	public void buildFilter() {
		qFilter = null;
		for (FilterRow row : condition.getFilterRow()) {
			QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
			if (qFilter == null) {
				qFilter = f;
			} else if ("or".equalsIgnoreCase(row.getLogic())) {
				qFilter.or(f);
			} else {
				qFilter.and(f);
			}
		}
	}

	/** As buildFilter(); the stand-in has no user or org variables to leave unresolved. */
	public void buildFilter(boolean isSetVariableValue) {
		buildFilter();
	}

	/**
	 * The built filter as one expression over the entity's fields ("" for no condition), and the
	 * same condition as display text: field display names, compare types and values.
	 */
	public String[] buildFilterScript() {
		if (qFilter == null) {
			buildFilter();
		}
		StringBuilder desc = new StringBuilder();
		for (FilterRow row : condition.getFilterRow()) {
			if (desc.length() > 0) {
				desc.append(' ').append(row.getLogic() == null ? "and" : row.getLogic()).append(' ');
			}
			kd.bos.dataentity.metadata.IDataEntityProperty p = entityType.findProperty(row.getFieldName());
			desc.append(p == null ? row.getFieldName() : p.getDisplayName().getLocaleValue()).append(' ')
					.append(row.getCompareType()).append(' ').append(row.getValue());
		}
		return new String[] { qFilter == null ? "" : qFilter.toString(), desc.toString() };
	}

	public QFilter getQFilter() {
		return qFilter;
	}
}
