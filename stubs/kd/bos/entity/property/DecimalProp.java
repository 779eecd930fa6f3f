// Stand-in for the host platform's DecimalProp: a decimal field of a given precision (all digits)
// and scale (decimal places), by default 23 and 10.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
	private int precision = 23;
	private int scale = 10;

	public DecimalProp(String name) {
		super(name, BigDecimal.class);
	}

	public DecimalProp(String name, int precision, int scale) {
		this(name);
		this.precision = precision;
		this.scale = scale;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	/** A decimal field (quantity, amount, price) never set reads 0. */
	@Override
	public Object getDefaultValue() {
		return BigDecimal.ZERO;
	}
}
