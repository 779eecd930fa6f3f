// Stand-in for the data-control service's CtrlStrategyInfo (maker's other app, mpscmm msbd): the
// schemes of a strategy, by number, and the mapping of their parameters to bill fields.
package kd.mpscmm.msbd.datacontrol.business.pojo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CtrlStrategyInfo {
	private final Map<String, CtrlSchemeInfo> ctrlSchemeColl = new LinkedHashMap<>();
	private final ModelMapping mbMapping = new ModelMapping();

	public CtrlStrategyInfo(List<CtrlSchemeInfo> schemes) {
		for (CtrlSchemeInfo scheme : schemes) {
			ctrlSchemeColl.put(scheme.getNumber(), scheme);
			for (Map.Entry<String, String> e : scheme.getBillFields().entrySet()) {
				if (e.getValue() != null && !e.getValue().isEmpty()) {
					mbMapping.getModelMapping().put(e.getKey(), e.getValue());
				}
			}
		}
	}

	public Map<String, CtrlSchemeInfo> getCtrlSchemeColl() {
		return ctrlSchemeColl;
	}

	/** Model field to bill field. */
	public ModelMapping getMBMapping() {
		return mbMapping;
	}
}
