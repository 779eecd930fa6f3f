// Stand-in for the host platform's EntityMetadata: the design-time metadata of an entity.
package kd.bos.metadata.entity;

public class EntityMetadata {
	private final String id;
	private final String key;

	public EntityMetadata(String id, String key) {
		this.id = id;
		this.key = key;
	}

	public String getId() {
		return id;
	}

	public String getKey() {
		return key;
	}
}
