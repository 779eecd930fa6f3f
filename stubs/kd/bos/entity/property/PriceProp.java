// Stand-in for the host platform's PriceProp: a unit-price field whose precision follows the
// currency field named by getControlPropName (null: none).
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
	private String controlPropName;

	public PriceProp(String name, String controlPropName) {
		super(name);
		this.controlPropName = controlPropName;
	}

	public String getControlPropName() {
		return controlPropName;
	}
}
