// Stand-in for the host platform's QueryEntityType: the type of a query entity.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
	private static final long serialVersionUID = 1L;

	public QueryEntityType(String name) {
		super(name);
	}
}
