// Stand-in for the host platform's CRValByConditions: the conditional values of a conversion rule
// field, kept as JSON.
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CRValByConditions implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<CRValByCondition> items = new ArrayList<>();

	public List<CRValByCondition> getItems() {
		return items;
	}

	public void setItems(List<CRValByCondition> items) {
		this.items = items;
	}
}
