// Stand-in for the host platform's TableDefine: the main table of an entity, by id.
package kd.bos.entity.botp.runtime;

public class TableDefine {
	private final Long tableId;
	private final String entityNumber;

	public TableDefine(Long tableId, String entityNumber) {
		this.tableId = tableId;
		this.entityNumber = entityNumber;
	}

	public Long getTableId() {
		return tableId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}
}
