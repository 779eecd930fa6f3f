// Stand-in for the host platform's kd.bos.algo.MapFunction: turns each row of a DataSet into a
// row of getResultRowMeta() (see DataSet.map).
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
