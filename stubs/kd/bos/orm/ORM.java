// Stand-in for the host platform's ORM: new ids and objects of an entity, and plain objects made
// from DataSet rows (one property per field, named as the field, dotted names included).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public long genLongId(String entityName) {
		return DB.genGlobalLongId();
	}

	public long genLongId(kd.bos.dataentity.metadata.IDataEntityType type) {
		return DB.genGlobalLongId();
	}

	public MainEntityType getDataEntityType(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName);
	}

	public DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}

	/** An object of the entity holding only its primary key, as a reference to that object. */
	public DynamicObject newDynamicObject(String entityName, Object pk) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName), pk);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
	}

	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
		List<Row> rows = new ArrayList<>();
		for (Row row : dataSet) {
			rows.add(row);
		}
		return toPlainDynamicObjectCollection(rows, dataSet.getRowMeta(), 0, rows.size());
	}

	public DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> rows, RowMeta rowMeta, int start,
			int end) {
		DynamicObjectType type = new DynamicObjectType("plain");
		for (String field : rowMeta.getFieldNames()) {
			type.registerProperty(new DynamicProperty(field, Object.class));
		}
		DynamicObjectCollection col = new DynamicObjectCollection(type, null);
		for (int r = start; r < end; r++) {
			DynamicObject obj = new DynamicObject(type);
			for (int i = 0; i < rowMeta.getFieldCount(); i++) {
				obj.set(rowMeta.getField(i).getName(), rows.get(r).get(i));
			}
			col.add(obj);
		}
		return col;
	}
}
