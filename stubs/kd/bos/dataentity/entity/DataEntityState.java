// Stand-in for the host platform's DataEntityState: the change state of an object against its
// saved copy in the store (MemoryStore). An object (or entry row) is from the database when the
// store holds it; its dirty properties are those whose value differs from the saved copy (from the
// field's default when there is no saved copy); removed items are saved entry rows it no longer
// holds.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.MemoryStore;

public class DataEntityState {
	private final DynamicObject obj;

	public DataEntityState(DynamicObject obj) {
		this.obj = obj;
	}

	/** The saved copy of an object or entry row, or null. */
	private static DynamicObject saved(DynamicObject o) {
		if (MemoryStore.emptyPk(o.getPkValue())) {
			return null;
		}
		if (!(o.getParent() instanceof DynamicObject)) {
			return MemoryStore.loadById(o.getDataEntityType().getName(), o.getPkValue());
		}
		DynamicObject parent = (DynamicObject) o.getParent();
		DynamicObject savedParent = saved(parent);
		if (savedParent == null) {
			return null;
		}
		for (IDataEntityProperty p : parent.getDataEntityType().getProperties()) {
			Object rows = parent.get(p.getName());
			if (rows instanceof DynamicObjectCollection && ((DynamicObjectCollection) rows).contains(o)) {
				for (DynamicObject row : savedParent.getDynamicObjectCollection(p.getName())) {
					if (o.getPkValue().equals(row.getPkValue())) {
						return row;
					}
				}
			}
		}
		return null;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject) {
			a = ((DynamicObject) a).getPkValue();
		}
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}

	public boolean getFromDatabase() {
		return saved(obj) != null;
	}

	public List<IDataEntityProperty> GetDirtyProperties() {
		DynamicObject savedObj = saved(obj);
		List<IDataEntityProperty> dirty = new ArrayList<>();
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			Object v = obj.get(p.getName());
			if (v instanceof DynamicObjectCollection) {
				continue;
			}
			if (savedObj == null ? !same(v, obj.getDataEntityType().getDefaultValue(p.getName()))
					: !same(v, savedObj.get(p.getName()))) {
				dirty.add(p);
			}
		}
		return dirty;
	}

	public Iterable<IDataEntityProperty> getBizChangedProperties() {
		return GetDirtyProperties();
	}

	public boolean getDataEntityDirty() {
		return !GetDirtyProperties().isEmpty();
	}

	/** True when an entry of the saved copy has a row (by id) this object no longer holds. */
	public boolean getRemovedItems() {
		DynamicObject savedObj = saved(obj);
		if (savedObj == null) {
			return false;
		}
		for (IDataEntityProperty p : savedObj.getDataEntityType().getProperties()) {
			Object savedRows = savedObj.get(p.getName());
			if (!(savedRows instanceof DynamicObjectCollection)) {
				continue;
			}
			List<Object> ids = new ArrayList<>();
			Object rows = obj.get(p.getName());
			for (DynamicObject row : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows
					: new DynamicObjectCollection()) {
				ids.add(row.getPkValue());
			}
			for (DynamicObject row : (DynamicObjectCollection) savedRows) {
				if (!ids.contains(row.getPkValue())) {
					return true;
				}
			}
		}
		return false;
	}
}
