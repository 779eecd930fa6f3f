// Stand-in for the host platform's FormMetadata: the design-time metadata of a form, its entity
// and its controls.
package kd.bos.metadata.form;

import java.util.List;

import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata {
	private final String id;
	private final String key;
	private final String entityId;
	private final List<ControlAp<?>> items;
	private EntityMetadata entityMetadata;

	public FormMetadata(String id, String key, String entityId, List<ControlAp<?>> items) {
		this.id = id;
		this.key = key;
		this.entityId = entityId;
		this.items = items;
	}

	public String getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getEntityId() {
		return entityId;
	}

	public void bindEntityMetadata(EntityMetadata entityMetadata) {
		this.entityMetadata = entityMetadata;
	}

	public EntityMetadata getEntityMetadata() {
		return entityMetadata;
	}

	public List<ControlAp<?>> getItems() {
		return items;
	}
}
