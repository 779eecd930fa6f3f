// Stand-in for the data-control service's CtrlSchemeInfo (maker's other app, mpscmm msbd): one
// data-control scheme (host data, entity msbd_datactrlscheme). A scheme allows the values of
// "datafield" in the rows of entity "modelentity" that match its parameters; its entry rows name
// each parameter ("param", a field of the model entity) and the bill field that feeds it by
// default ("billfield").
package kd.mpscmm.msbd.datacontrol.business.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CtrlSchemeInfo {
	private final String number;
	private final String modelEntity;
	private final String dataField;
	private final List<String> inputConditionList = new ArrayList<>();
	private final Map<String, String> billFields = new LinkedHashMap<>();
	private final ModelMapping meMapping = new ModelMapping();

	public CtrlSchemeInfo(DynamicObject scheme) {
		number = scheme.getString("number");
		modelEntity = scheme.getString("modelentity");
		dataField = scheme.getString("datafield");
		for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
			String param = row.getString("param");
			inputConditionList.add("," + param + ",");
			billFields.put(param, row.getString("billfield"));
			meMapping.getModelMapping().put(param, param);
		}
	}

	public String getNumber() {
		return number;
	}

	public String getModelEntity() {
		return modelEntity;
	}

	public String getDataField() {
		return dataField;
	}

	/** One ",param," text per parameter. */
	public List<String> getInputConditionList() {
		return inputConditionList;
	}

	/** Parameter to the bill field that feeds it. */
	public Map<String, String> getBillFields() {
		return billFields;
	}

	/** Model field to scheme parameter. */
	public ModelMapping getMEMapping() {
		return meMapping;
	}
}
