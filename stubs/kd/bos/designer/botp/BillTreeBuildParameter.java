// Stand-in for the host platform's BillTreeBuildParameter: what a field tree of an entity is built
// from (the entity and whether only physical fields are shown; the stand-in's fields are all
// physical, so the tree has every field either way).
package kd.bos.designer.botp;

import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
	private final MainEntityType entityType;

	public BillTreeBuildParameter(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public void setOnlyPhysicsField(boolean onlyPhysicsField) {
	}
}
