// Stand-in for the host platform's PermissionControlType: how an entity's data permission is
// controlled (dimension type and the fields holding the dimension org).
package kd.bos.entity;

import java.io.Serializable;

public class PermissionControlType implements Serializable {
	private static final long serialVersionUID = 1L;
	private String dimension;
	private String dataDimensionField;
	private String dataAssistDimensionField;

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getDataDimensionField() {
		return dataDimensionField;
	}

	public void setDataDimensionField(String dataDimensionField) {
		this.dataDimensionField = dataDimensionField;
	}

	public String getDataAssistDimensionField() {
		return dataAssistDimensionField;
	}

	public void setDataAssistDimensionField(String dataAssistDimensionField) {
		this.dataAssistDimensionField = dataAssistDimensionField;
	}
}
