// Stand-in for the host platform's ConvertMetaServiceHelper: the main table of an entity by table
// id. Table ids are host data kept in the store (entity botp_tabledefine: id, entitynumber).
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.MemoryStore;

public class ConvertMetaServiceHelper {
	/** The table of an entity (its main table when tableNumber is the entity itself); one is added when missing. */
	public static TableDefine loadTableDefine(String entityNumber, String tableNumber) {
		return new TableDefine(BFTrackerServiceHelper.getTableId(entityNumber), entityNumber);
	}

	/** The link settings of an entity: the link sub-entries declared in its metadata (none: no items). */
	public static kd.bos.entity.LinkSetElement loadLinkSet(String entityNumber) {
		kd.bos.entity.LinkSetElement linkSet = new kd.bos.entity.LinkSetElement();
		for (kd.bos.entity.EntityType type : kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber)
				.getAllEntities().values()) {
			if (type instanceof kd.bos.entity.LinkEntryType) {
				linkSet.getItems().add((kd.bos.entity.LinkEntryType) type);
			}
		}
		return linkSet;
	}

	public static TableDefine loadTableDefine(Long tableId) {
		DynamicObject table = MemoryStore.loadById("botp_tabledefine", tableId);
		return table == null ? null : new TableDefine(tableId, table.getString("entitynumber"));
	}
}
