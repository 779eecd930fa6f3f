// Stand-in for the host platform's EntityMetadataCache. Entity metadata is host data: a caller may
// put a declared type in; an entity never declared gets a schemaless type built from what is set.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	/** The table of the entity's rows in conversion links (see BFTrackerServiceHelper). */
	public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entityNumber, String entryKey) {
		return new kd.bos.botp.ConvertDataService().loadTableDefine(entityNumber, entryKey);
	}

	/** The table of that id in conversion links (botp_tabledefine); null when there is none. */
	public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(Long tableId) {
		kd.bos.dataentity.entity.DynamicObject table = kd.bos.servicehelper.MemoryStore.loadById("botp_tabledefine", tableId);
		return table == null ? null : new kd.bos.entity.botp.runtime.TableDefine(tableId, table.getString("entitynumber"));
	}

	public static MainEntityType getDataEntityType(String entityName) {
		return TYPES.computeIfAbsent(entityName, MainEntityType::new);
	}

	/** In the stand-in an entity's id is its name. */
	public static MainEntityType getDataEntityTypeById(String entityId) {
		return getDataEntityType(entityId);
	}

	private static final Map<String, java.util.List<Map<String, Object>>> OPERATES = new ConcurrentHashMap<>();

	/** The operations of an entity, each with "key" and "name" (text by language); none unless put in. */
	public static java.util.List<Map<String, Object>> getDataEntityOperate(String entityName) {
		return OPERATES.getOrDefault(entityName, java.util.Collections.emptyList());
	}

	/** Host data: declares the operations of an entity. */
	public static void putDataEntityOperate(String entityName, java.util.List<Map<String, Object>> operations) {
		OPERATES.put(entityName, operations);
	}

	/** Host data: declares the metadata of an entity. */
	public static void putDataEntityType(MainEntityType type) {
		TYPES.put(type.getName(), type);
	}
}
