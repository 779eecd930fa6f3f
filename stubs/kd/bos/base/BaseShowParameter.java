// Stand-in for the host platform's BaseShowParameter: the parameter to open a basedata form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
	private static final long serialVersionUID = 1L;
}
