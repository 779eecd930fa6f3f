// Stand-in for the host platform's kd.bos.algo.input.OrmInput: the rows of an entity query (select
// fields with aliases, filters) as an input of Algo.createDataSet. The query runs on the stand-in
// store when the input is made; a column with no value has the type UnknownType.
package kd.bos.algo.input;

import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements Input {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        List<String[]> fields = MemoryStore.parseFields(selectFields);
        rows = MemoryStore.query(entityName, fields, filters, null, -1);
        Field[] metaFields = new Field[fields.size()];
        for (int i = 0; i < metaFields.length; i++) {
            boolean hasValue = false;
            for (Object[] row : rows) {
                hasValue |= row[i] != null;
            }
            metaFields[i] = new Field(fields.get(i)[1],
                    hasValue ? QueryServiceHelper.typeOf(rows, i) : DataType.UnknownType);
        }
        rowMeta = new RowMeta(metaFields);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> getRows() {
        return rows;
    }
}
