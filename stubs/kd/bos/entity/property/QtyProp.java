// Stand-in for the host platform's QtyProp: a quantity field measured in the unit field named by
// getRelatedUnit.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
	private final String relatedUnit;

	public QtyProp(String name, String relatedUnit) {
		super(name);
		this.relatedUnit = relatedUnit;
	}

	public String getRelatedUnit() {
		return relatedUnit;
	}
}
