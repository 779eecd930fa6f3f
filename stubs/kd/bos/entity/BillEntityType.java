// Stand-in for the host platform's BillEntityType: the type of a bill entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	private static final long serialVersionUID = 1L;

	public BillEntityType(String name) {
		super(name);
	}
}
