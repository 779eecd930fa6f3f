// Stand-in for the host platform's AmountProp: an amount field (a decimal rounded to the amount
// precision of its currency).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
	public AmountProp(String name) {
		super(name);
	}
}
