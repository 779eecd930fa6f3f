// Stand-in for the host platform's BillModel: the plain IDataModel over one bill DynamicObject of a
// declared MainEntityType. Setting a basedata field with an id loads the object from the store, a
// date field with a text converts it; a set outside beginInit/endInit tells the change listeners
// (the form's plug-ins).
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.MemoryStore;

public class BillModel implements IDataModel {
	private final MainEntityType type;
	private DynamicObject dataEntity;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private final List<IDataModelChangeListener> listeners = new ArrayList<>();
	private int initDepth;
	private boolean dataChanged;

	public BillModel(MainEntityType type) {
		this(type, new DynamicObject(type));
	}

	public BillModel(MainEntityType type, DynamicObject dataEntity) {
		this.type = type;
		this.dataEntity = dataEntity;
	}

	public void addDataModelChangeListener(IDataModelChangeListener listener) {
		listeners.add(listener);
	}

	/** The key of the entry holding the field, or null for a header field (or no field). */
	private String entryOf(String key) {
		for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
			if (e.getValue() != type && e.getValue().getFields().containsKey(key)) {
				return e.getKey();
			}
		}
		return null;
	}

	private DynamicObject holder(String key, int rowIndex) {
		String entry = entryOf(key);
		if (entry == null) {
			return dataEntity;
		}
		DynamicObjectCollection rows = getEntryEntity(entry);
		int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, -1);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		DynamicObject holder = holder(key, rowIndex);
		return holder == null ? null : holder.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		DynamicObject holder = holder(key, rowIndex);
		if (holder == null) {
			return;
		}
		IDataEntityProperty p = type.findProperty(key);
		if (p instanceof DynamicComplexProperty && value instanceof String && ((String) value).matches("\\d+")) {
			// a basedata id given as text, as the client sends it
			value = Long.valueOf((String) value);
		}
		if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
			value = MemoryStore.loadById(((DynamicComplexProperty) p).getComplexType().getName(), value);
		} else if (p != null && p.getPropertyType() == BigDecimal.class && !(value instanceof BigDecimal)) {
			// a decimal field holds zero for no value
			value = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
		} else if (p != null && p.getPropertyType() == Date.class && value instanceof String) {
			// a date given as text, as the client sends it
			value = TypeUtils.castToDate(value);
		}
		Object old = holder.get(key);
		holder.set(key, value);
		dataChanged = true;
		if (initDepth == 0 && !Objects.equals(old, value)) {
			int row = entryOf(key) == null ? -1 : getEntryEntity(entryOf(key)).indexOf(holder);
			PropertyChangedArgs args = new PropertyChangedArgs(p,
					new ChangeData[] { new ChangeData(row, holder, old, value) });
			for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
				l.propertyChanged(args);
			}
		}
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/**
	 * includeEntry is ignored and the same bill, entries included, comes back either way, where
	 * the platform uses it to choose whether entry rows are loaded.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		return type.findProperty(key);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	public DynamicObject getEntryCurrentRow(String entryKey) {
		return getEntryRowEntity(entryKey, getEntryCurrentRowIndex(entryKey));
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		return insertEntryRow(entryKey, getEntryRowCount(entryKey));
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
		int[] rows = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			rows[i] = createNewEntryRow(entryKey);
		}
		return rows;
	}

	@Override
	public int insertEntryRow(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
			if (p.getPropertyType() == BigDecimal.class) {
				row.set(p.getName(), BigDecimal.ZERO); // a new row holds zero in its decimal fields
			}
		}
		rows.add(rowIndex, row);
		currentRows.put(entryKey, rowIndex);
		dataChanged = true;
		return rowIndex;
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rowIndexs) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] sorted = rowIndexs.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			rows.remove(sorted[i]);
		}
		currentRows.put(entryKey, rows.isEmpty() ? -1 : 0);
		dataChanged = true;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		currentRows.put(entryKey, -1);
		dataChanged = true;
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey);
		return row != null ? row : (getEntryRowCount(entryKey) > 0 ? 0 : -1);
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		currentRows.put(entryKey, rowIndex);
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		initDepth = Math.max(0, initDepth - 1);
	}

	@Override
	public void setDataChanged(boolean dataChanged) {
		this.dataChanged = dataChanged;
	}

	@Override
	public boolean getDataChanged() {
		return dataChanged;
	}
}
