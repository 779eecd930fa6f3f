// Stand-in for the host platform's FormMetadata: the design-time metadata of a form, its entity
// and its controls.
package kd.bos.metadata.form;

import java.util.List;

import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata {
	private final String entityId;
	private final List<ControlAp<?>> items;

	public FormMetadata(String entityId, List<ControlAp<?>> items) {
		this.entityId = entityId;
		this.items = items;
	}

	public String getEntityId() {
		return entityId;
	}

	/** Binds the entity's metadata; the stand-in reads the form's controls only. */
	public void bindEntityMetadata(EntityMetadata entityMetadata) {
	}

	public List<ControlAp<?>> getItems() {
		return items;
	}
}
