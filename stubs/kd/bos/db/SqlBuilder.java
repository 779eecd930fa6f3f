// Stand-in for the host platform's SqlBuilder: raw SQL built by appending text and parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	/** Appends SQL text; each "?" in it takes the next of the given parameters. */
	public SqlBuilder append(String text, Object... parameters) {
		sql.append(text);
		Collections.addAll(params, parameters);
		return this;
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}
}
