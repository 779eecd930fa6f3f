// Stand-in for the parameters of the column-select dialog of the maker's supply-chain base app.
package kd.scmc.sbs.business.common.colsAssist;

import java.util.HashMap;
import java.util.Map;

public class SelectParams {
	private String jsonTree;

	public void setJsonTree(String jsonTree) {
		this.jsonTree = jsonTree;
	}

	/** The custom parameters handed to the dialog. */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>(2);
		map.put("jsontree", jsonTree);
		return map;
	}
}
