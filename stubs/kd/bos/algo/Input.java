// Stand-in for the host platform's kd.bos.algo.Input: a source of rows for Algo.createDataSet.
package kd.bos.algo;

import java.util.List;

public interface Input {
    RowMeta getRowMeta();

    /** The rows of this input, each in the order of getRowMeta()'s fields (stand-in hook). */
    List<Object[]> getRows();
}
