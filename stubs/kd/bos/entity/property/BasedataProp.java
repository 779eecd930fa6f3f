// Stand-in for the host platform's BasedataProp: a field holding a basedata object of another
// entity (getBaseEntityId); its row type is that entity's type. "key_id" reads or sets its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
	private String baseEntityId;

	public BasedataProp() {
	}

	public BasedataProp(String name, String baseEntityId) {
		super(name, EntityMetadataCache.getDataEntityType(baseEntityId));
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	/** The property of the id kept for this field, a LongProp. */
	public IDataEntityProperty getRefIdProp() {
		return new LongProp(getName() + "_id");
	}
}
