// Stand-in for the host platform's kd.bos.algo.GroupbyDataSet: groups a DataSet's rows by fields
// and adds aggregates (each call adds one and returns this); finish() builds the result: the group
// fields, then one field per aggregate named after its field.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields == null ? new String[0] : groupFields;
    }

    private GroupbyDataSet add(String kind, String field, String projected) {
        aggs.add(new String[] {kind, field, projected == null ? field : projected});
        return this;
    }

    public GroupbyDataSet sum(String field) { return add("sum", field, null); }
    public GroupbyDataSet max(String field) { return add("max", field, null); }

    /** The value of projectedField in the group's row with the largest field, named projectedField. */
    public GroupbyDataSet maxP(String field, String projectedField) { return add("max", field, projectedField); }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<Object[]> rows = ListDataSet.drain(source);
        int[] groupIdx = new int[groupFields.length];
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < groupFields.length; i++) {
            groupIdx[i] = meta.getFieldIndex(groupFields[i]);
            fields.add(new Field(meta.getField(groupIdx[i]).getName(), meta.getField(groupIdx[i]).getDataType()));
        }
        int[][] idx = new int[aggs.size()][];
        DataType[] types = new DataType[aggs.size()];
        for (int a = 0; a < aggs.size(); a++) {
            String[] agg = aggs.get(a);
            idx[a] = new int[] {meta.getFieldIndex(agg[1]), meta.getFieldIndex(agg[2])};
            types[a] = resultType(agg[0], idx[a], meta, rows);
            fields.add(new Field(meta.getField(idx[a][1]).getName(), types[a]));
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = ListDataSet.key(row, groupIdx);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<Object[]>());
            }
            groups.get(key).add(row);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < groupIdx.length; i++) {
                values[i] = group.get(0)[groupIdx[i]];
            }
            for (int a = 0; a < aggs.size(); a++) {
                values[groupIdx.length + a] = aggregate(aggs.get(a)[0], idx[a][0], idx[a][1], types[a], group);
            }
            out.add(values);
        }
        return new ListDataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    /** Sums are Long for integer fields, else BigDecimal (Double for DoubleType). */
    private static DataType resultType(String kind, int[] idx, RowMeta meta, List<Object[]> rows) {
        DataType type = meta.getField(idx[1]).getDataType();
        if (!"sum".equals(kind) || type == DataType.BigDecimalType || type == DataType.DoubleType) {
            return type;
        } else if (type == DataType.IntegerType || type == DataType.LongType) {
            return DataType.LongType;
        }
        for (Object[] row : rows) {
            if (row[idx[0]] != null && !Vals.isIntegral(row[idx[0]])) {
                return DataType.BigDecimalType;
            }
        }
        return DataType.LongType;
    }

    private static Object aggregate(String kind, int idx, int projIdx, DataType type, List<Object[]> group) {
        BigDecimal sum = null;
        Object[] best = null;
        for (Object[] row : group) {
            Object v = row[idx];
            if (v != null && "sum".equals(kind)) {
                sum = sum == null ? Vals.toBigDecimal(v) : sum.add(Vals.toBigDecimal(v));
            } else if (v != null && (best == null || Vals.compare(v, best[idx]) > 0)) {
                best = row;
            }
        }
        if ("sum".equals(kind)) {
            return sum == null ? null : type == DataType.LongType ? (Object) sum.longValue()
                    : type == DataType.DoubleType ? (Object) sum.doubleValue() : sum;
        }
        return best == null ? null : best[projIdx];
    }
}
