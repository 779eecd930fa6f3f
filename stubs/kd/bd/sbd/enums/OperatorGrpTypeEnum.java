// Stand-in for the master-data app's OperatorGrpTypeEnum: the type of an operator group (the
// inventory group is "KCZ", the value the module itself filters bd_operator rows with).
package kd.bd.sbd.enums;

public enum OperatorGrpTypeEnum {
	INVENTORYGRP("KCZ");

	private final String value;

	OperatorGrpTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
