// Stand-in for the host platform's MainEntityType: the type of a bill or basedata entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
	private static final long serialVersionUID = 1L;

	public MainEntityType(String name) {
		super(name);
	}

	/** The entity's table: as declared, else as the store's table map names it (EntityTables). */
	@Override
	public String getAlias() {
		return super.getAlias() != null ? super.getAlias() : kd.bos.servicehelper.EntityTables.tableOf(getName());
	}

	private String appId;
	private String mainOrg;
	private PermissionControlType permissionControlType = new PermissionControlType();

	public PermissionControlType getPermissionControlType() {
		return permissionControlType;
	}

	/** The fields of the header and of every entry, by key. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (DynamicObjectType t : getAllEntities().values()) {
			for (IDataEntityProperty p : t.getProperties()) {
				if (!(p instanceof DynamicCollectionProperty)) {
					fields.putIfAbsent(p.getName(), p);
				}
			}
		}
		return fields;
	}

	/** The header (under the entity name) and the row type of every entry (under the entry key). */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> entities = new LinkedHashMap<>();
		entities.put(getName(), this);
		addEntries(this, entities);
		return entities;
	}

	private static void addEntries(DynamicObjectType type, Map<String, EntityType> entities) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
				if (item instanceof EntityType) {
					entities.put(p.getName(), (EntityType) item);
					addEntries(item, entities);
				}
			}
		}
	}

	/** A field or entry of the header or of any entry, or null. */
	public IDataEntityProperty findProperty(String key) {
		for (EntityType t : getAllEntities().values()) {
			IDataEntityProperty p = t.getProperty(key);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	private String inheritPath;

	/** The ids of the entities this one inherits from, comma-separated, the base first. */
	public String getInheritPath() {
		return inheritPath;
	}

	public void setInheritPath(String inheritPath) {
		this.inheritPath = inheritPath;
	}

	private String dbRouteKey;

	/** The database route of the entity's tables (host data). */
	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}
}
