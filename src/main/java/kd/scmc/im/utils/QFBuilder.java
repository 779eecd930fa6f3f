/*
 * Collects QFilter conditions fluently and hands them out as an array.
 */
package kd.scmc.im.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构造器：收集多个条件，按 and 关系一起使用
 */
public class QFBuilder {

	private final List<QFilter> filters = new ArrayList<>();

	public QFBuilder add(String property, String cp, Object value) {
		filters.add(new QFilter(property, cp, value));
		return this;
	}

	public QFBuilder add(QFilter filter) {
		// Null filters are dropped, so optional conditions can be passed without checks. The
		// three-argument add has no such guard.
		if (filter != null) {
			filters.add(filter);
		}
		return this;
	}

	public QFilter[] toArray() {
		// Each call returns a new array in insertion order; an empty builder gives an empty array.
		return filters.toArray(new QFilter[0]);
	}
}
