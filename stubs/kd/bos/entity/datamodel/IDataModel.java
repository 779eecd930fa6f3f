// Stand-in for the host platform's IDataModel: the data of a form, one bill DynamicObject with its
// entry rows. A field of an entry is read and set on a row (without a row: the entry's current row).
// The plain implementation is kd.bos.mvc.bill.BillModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	/** The field or entry of that key, or null when the form has none. */
	IDataEntityProperty getProperty(String key);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

	int getEntryRowCount(String entryKey);

	int createNewEntryRow(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int rowCount);

	int insertEntryRow(String entryKey, int rowIndex);

	void deleteEntryRows(String entryKey, int[] rowIndexs);

	void deleteEntryData(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int rowIndex);

	/** Between beginInit and endInit values change without change events. */
	void beginInit();

	void endInit();

	void setDataChanged(boolean dataChanged);

	boolean getDataChanged();
}
