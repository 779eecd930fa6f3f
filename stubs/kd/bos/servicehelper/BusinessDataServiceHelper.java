// Stand-in for the host platform's BusinessDataServiceHelper: loads whole objects from the
// in-memory store (MemoryStore). Loads return copies; load and loadSingle hold the selected
// properties only (see MemoryStore.select), and saving such a copy changes just those. Loads from
// the cache return whole objects.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return MemoryStore.loadById(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return MemoryStore.select(MemoryStore.loadById(entityName, pk), selectProperties);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		// Only the type's name is used, so the whole stored object comes back, where the platform
		// loads just the properties the given type holds.
		return MemoryStore.loadById(type.getName(), pk);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> objs = MemoryStore.load(entityName, filters, null);
		return objs.isEmpty() ? null : MemoryStore.select(objs.get(0), selectProperties);
	}

	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		// selectProperties is ignored and the whole object comes back, where the platform loads
		// only the named properties.
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		// selectProperties is dropped here too, so the object is whole rather than limited to
		// those properties.
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
			String orderBy) {
		List<DynamicObject> objs = MemoryStore.load(entityName, filters, orderBy);
		objs.replaceAll(obj -> MemoryStore.select(obj, selectProperties));
		return objs.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return load(type.getName(), null, new QFilter[] { new QFilter("id", "in", pks) });
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		return loadFromCache(entityName, new QFilter[] { new QFilter("id", "in", pks) });
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return loadFromCache(entityName, null, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
			QFilter[] filters) {
		// selectProperties goes unused, so each map value is a whole object.
		return loadFromCache(entityName, filters);
	}

	/** As above, in the given order (e.g. "biztime desc, createtime desc"). */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
			QFilter[] filters, String orderBy) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : MemoryStore.load(entityName, filters, orderBy)) {
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}

	/**
	 * Puts the stored object in place of each basedata value (often one holding only an id) of the
	 * objects and of their entry rows; a value not in the store is left as it is.
	 */
	public static Object[] loadRefence(Object[] dataEntities, IDataEntityType type) {
		// The type argument is not read; each object's own type drives the walk, entry rows
		// included.
		for (Object o : dataEntities) {
			DynamicObject obj = (DynamicObject) o;
			for (IDataEntityProperty p : new ArrayList<>(obj.getDataEntityType().getProperties())) {
				Object v = obj.get(p.getName());
				if (p instanceof DynamicComplexProperty && v instanceof DynamicObject) {
					DynamicObject ref = (DynamicObject) v;
					DynamicObject stored = MemoryStore.loadById(ref.getDataEntityType().getName(), ref.getPkValue());
					if (stored != null) {
						obj.set(p.getName(), stored);
					}
				} else if (v instanceof DynamicObjectCollection) {
					DynamicObjectCollection rows = (DynamicObjectCollection) v;
					loadRefence(rows.toArray(), rows.getDynamicObjectType());
				}
			}
		}
		return dataEntities;
	}
}
