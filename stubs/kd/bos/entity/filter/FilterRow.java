// Stand-in for one row of the host platform's filter condition: field, compare operator (as in
// QFilter), value and how it joins the rows before it ("and" or "or").
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterRow implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fieldName;
	private String compareType;
	private Object value;
	private String logic = "and";

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}
}
