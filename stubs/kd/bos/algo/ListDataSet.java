// Stand-in for the host platform's DataSet implementation (kd.bos.algo): a DataSet over a list
// of rows, each an Object[] in the order of the RowMeta's fields. Other stand-ins build their
// query results with it. Expressions are evaluated by Exprs (H2); the rest is done in Java.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListDataSet implements DataSet {
    private static final Pattern ORDER_ITEM = Pattern.compile("(?is)^(.*?)\\s+(asc|desc)$");
    private final RowMeta meta;
    private List<Object[]> rows;
    private int pos;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows == null ? new ArrayList<Object[]>() : new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() { return meta; }
    public boolean hasNext() { return pos < rows.size(); }
    public boolean isEmpty() { return !hasNext(); }
    public Iterator<Row> iterator() { return this; }
    public DataSet copy() { return new ListDataSet(meta, rows.subList(pos, rows.size())); }
    public DataSet select(String fields) { return select(new String[] {fields}); }
    public DataSet filter(String expression) { return filter(expression, null); }
    public GroupbyDataSet groupBy(String[] fields) { return new GroupbyDataSet(this, fields); }
    public JoinDataSet join(DataSet other) { return join(other, JoinType.INNER); }
    public JoinDataSet join(DataSet other, JoinType type) { return new JoinDataSet(this, other, type); }
    public JoinDataSet leftJoin(DataSet other) { return join(other, JoinType.LEFT); }
    public DataSet union(DataSet other) { return union(new DataSet[] {other}); }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(pos++));
    }

    public void close() {
        rows = new ArrayList<>();
        pos = 0;
    }

    /** The rows not yet read, after which this DataSet counts as read. */
    private List<Object[]> take() {
        List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }

    /** Reads all rows left in a DataSet (every DataSet of the stand-in is a ListDataSet). */
    static List<Object[]> drain(DataSet ds) {
        return ((ListDataSet) ds).take();
    }

    public DataSet select(String[] fields) {
        return project(meta.getFields(), take(), Exprs.parseItems(fields, meta.nameIndex()), null, null, null);
    }

    public DataSet filter(String expression, Map<String, Object> params) {
        return project(meta.getFields(), take(), allFields(meta), expression, meta.nameIndex(), params);
    }

    public DataSet addField(String expression, String alias) {
        List<Exprs.Item> items = allFields(meta);
        items.add(new Exprs.Item(expression, alias, meta.nameIndex()));
        return project(meta.getFields(), take(), items, null, null, null);
    }

    public DataSet removeFields(String... fields) {
        Set<String> removed = new HashSet<>();
        for (String f : fields) {
            removed.add(RowMeta.key(f));
        }
        List<Exprs.Item> items = allFields(meta);
        for (Iterator<Exprs.Item> it = items.iterator(); it.hasNext(); ) {
            if (removed.contains(RowMeta.key(it.next().expr))) {
                it.remove();
            }
        }
        return project(meta.getFields(), take(), items, null, null, null);
    }

    public DataSet union(DataSet[] others) {
        Field[] fields = meta.getFields();
        List<Object[]> all = take();
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(fields[i].getName(), fields[i].getDataType());
        }
        for (DataSet other : others) {
            if (other == null) {
                throw new AlgoException("Cannot union " + meta + " with null");
            }
            RowMeta om = other.getRowMeta();
            if (om.getFieldCount() != fields.length) {
                throw new AlgoException("Cannot union " + meta + " with " + om + ": field counts differ");
            }
            for (int i = 0; i < fields.length; i++) {
                fields[i].setDataType(Vals.merge(fields[i].getDataType(), om.getField(i).getDataType()));
            }
            all.addAll(drain(other));
        }
        return new ListDataSet(new RowMeta(fields), all);
    }

    public DataSet orderBy(String[] fields) {
        final List<int[]> keys = new ArrayList<>();
        for (String spec : fields) {
            for (String part : Exprs.splitTopLevel(spec)) {
                Matcher m = ORDER_ITEM.matcher(part);
                boolean named = m.matches();
                keys.add(new int[] {meta.getFieldIndex(named ? m.group(1) : part),
                    named && "desc".equalsIgnoreCase(m.group(2)) ? -1 : 1});
            }
        }
        List<Object[]> sorted = take();
        Collections.sort(sorted, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                for (int[] k : keys) {
                    int c = Vals.compare(a[k[0]], b[k[0]]);
                    if (c != 0) {
                        return c * k[1];
                    }
                }
                return 0;
            }
        });
        return new ListDataSet(meta, sorted);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            if (seen.add(key(row, null))) {
                out.add(row);
            }
        }
        return new ListDataSet(meta, out);
    }

    public DataSet top(int n) {
        List<Object[]> rest = take();
        return new ListDataSet(meta, rest.subList(0, Math.max(0, Math.min(n, rest.size()))));
    }

    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            out.add(function.map(new ArrayRow(meta, row)));
        }
        return new ListDataSet(function.getResultRowMeta(), out);
    }

    public int count(String field, boolean distinct) {
        int index = meta.getFieldIndex(field);
        Set<Object> values = new HashSet<>();
        int n = 0;
        for (Object[] row : take()) {
            if (row[index] != null && (!distinct || values.add(Vals.key(row[index])))) {
                n++;
            }
        }
        return n;
    }

    /** Hash key of a row's values at indexes (all values when indexes is null). */
    static List<Object> key(Object[] row, int[] indexes) {
        int n = indexes == null ? row.length : indexes.length;
        List<Object> key = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            key.add(Vals.key(row[indexes == null ? i : indexes[i]]));
        }
        return key;
    }

    static List<Exprs.Item> allFields(RowMeta meta) {
        List<Exprs.Item> items = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            items.add(Exprs.Item.field(i, meta.getField(i).getName()));
        }
        return items;
    }

    /**
     * Builds the DataSet of items over rows, keeping only the rows where the where expression
     * (names resolved by whereNames, other names by params) holds. Plain fields are copied; the
     * other items and the condition are evaluated by Exprs.
     */
    static ListDataSet project(Field[] fields, List<Object[]> rows, List<Exprs.Item> items, String where,
                               Map<String, Integer> whereNames, Map<String, Object> params) {
        Set<Integer> used = new TreeSet<>();
        List<Object> args = new ArrayList<>();
        List<String> sqls = new ArrayList<>();
        for (Exprs.Item item : items) {
            Integer index = item.names == null ? null : item.names.get(RowMeta.key(item.expr));
            if (item.plain < 0 && index != null) {
                item.plain = index;
            } else if (item.plain < 0) {
                item.sql = sqls.size();
                sqls.add(Exprs.rewrite(item.expr, item.names, params, used, args));
            }
        }
        boolean hasWhere = where != null && !where.trim().isEmpty();
        String sqlWhere = hasWhere ? Exprs.rewrite(where, whereNames, params, used, args) : null;
        DataType[] types = new DataType[sqls.size()];
        List<Object[]> result = sqls.isEmpty() && !hasWhere ? null
                : Exprs.query(rows, fields, used, sqls, sqlWhere, args, types);
        Field[] out = new Field[items.size()];
        for (int k = 0; k < out.length; k++) {
            Exprs.Item item = items.get(k);
            String name = item.alias != null ? item.alias : item.plain >= 0 ? fields[item.plain].getName() : item.expr;
            out[k] = new Field(name, item.plain >= 0 ? fields[item.plain].getDataType() : types[item.sql]);
        }
        List<Object[]> outRows = new ArrayList<>();
        for (int r = 0; r < (result == null ? rows.size() : result.size()); r++) {
            Object[] src = rows.get(result == null ? r : (Integer) result.get(r)[0]);
            Object[] values = new Object[items.size()];
            for (int k = 0; k < values.length; k++) {
                Exprs.Item item = items.get(k);
                values[k] = item.plain < 0 ? result.get(r)[1 + item.sql] : item.plain < src.length ? src[item.plain] : null;
            }
            outRows.add(values);
        }
        return new ListDataSet(new RowMeta(out), outRows);
    }
}
