// Stand-in for the host platform's BizDataType: the kinds of columns of a balance table.
package kd.bos.entity.balance;

public enum BizDataType {
	OCC, INIT, IN, OUT, BAL, YEAR_IN, YEAR_OUT
}
