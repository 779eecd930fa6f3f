// Stand-in for the data-control service's ModelMapping (maker's other app, mpscmm msbd): fields of
// a control model (left) mapped to fields of the other side (right: the bill, or the parameters of
// a data-control scheme), with the values met on each side.
package kd.mpscmm.msbd.datacontrol.business.pojo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModelMapping {
	private final Map<String, String> modelMapping = new LinkedHashMap<>();
	private final Map<String, Object> leftValueMap = new HashMap<>();
	private final Map<String, Object> rightValueMap = new HashMap<>();

	/** Left (model) field to right field. */
	public Map<String, String> getModelMapping() {
		return modelMapping;
	}

	public Map<String, Object> getLeftValueMap() {
		return leftValueMap;
	}

	public Map<String, Object> getRightValueMap() {
		return rightValueMap;
	}

	/** The left values present, each under the right field its left field maps to. */
	public Map<String, Object> convert2LVMap() {
		Map<String, Object> values = new HashMap<>();
		for (Map.Entry<String, String> e : modelMapping.entrySet()) {
			if (leftValueMap.containsKey(e.getKey())) {
				values.put(e.getValue(), leftValueMap.get(e.getKey()));
			}
		}
		return values;
	}
}
