// Stand-in for the host platform's EntityMetadataCache. Entity metadata is host data: a caller may
// put a declared type in; an entity never declared gets a schemaless type built from what is set.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String entityName) {
		return TYPES.computeIfAbsent(entityName, MainEntityType::new);
	}

	/** Host data: declares the metadata of an entity. */
	public static void putDataEntityType(MainEntityType type) {
		TYPES.put(type.getName(), type);
	}
}
