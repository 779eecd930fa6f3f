// Stand-in for the host platform's kd.bos.algo.DataSetBuilder: collects rows for a RowMeta and
// builds a DataSet of them.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /** Adds a row whose values are in the order of the RowMeta's fields. */
    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        return new ListDataSet(rowMeta, rows);
    }
}
