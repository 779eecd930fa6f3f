// Stand-in for the host platform's kd.bos.algo.Algo: the entry point that makes DataSets from
// inputs or a builder. The key only names the caller.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public final class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    /** The rows of all inputs one after another, with the first input's fields. */
    public DataSet createDataSet(Input... inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new AlgoException("No input for " + key);
        }
        List<DataSet> rest = new ArrayList<>();
        for (int i = 1; i < inputs.length; i++) {
            rest.add(new ListDataSet(inputs[i].getRowMeta(), inputs[i].getRows()));
        }
        DataSet first = new ListDataSet(inputs[0].getRowMeta(), inputs[0].getRows());
        return rest.isEmpty() ? first : first.union(rest.toArray(new DataSet[0]));
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
