// Stand-in for the host platform's kd.bos.algo.DataSet: rows with a RowMeta, read like a cursor.
// Iterating consumes the rows, and so does every operation that builds a new DataSet from this
// one; copy() gives an independent, unread copy of the rows not yet read. Select items are fields
// or expressions, optionally aliased ("a", "b as c", "qty * 2 dqty"); names are case-insensitive.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();
    /** True when no row is left to read; reads nothing. */
    boolean isEmpty();
    DataSet copy();
    void close();
    /** Select items separated by commas. */
    DataSet select(String fields);
    DataSet select(String[] fields);
    DataSet filter(String expression);
    /** Names in the expression that are not fields are taken from params. */
    DataSet filter(String expression, Map<String, Object> params);
    /** All fields plus the expression's value under alias. */
    DataSet addField(String expression, String alias);
    DataSet removeFields(String... fields);
    GroupbyDataSet groupBy(String[] fields);
    JoinDataSet join(DataSet other);
    JoinDataSet join(DataSet other, JoinType type);
    JoinDataSet leftJoin(DataSet other);
    /** The rows of this DataSet followed by those of other, fields matched by position. */
    DataSet union(DataSet other);
    DataSet union(DataSet[] others);
    /** Items such as "id", "id asc", "qty desc"; null sorts first in ascending order. */
    DataSet orderBy(String[] fields);
    DataSet distinct();
    DataSet top(int n);
    DataSet map(MapFunction function);
    /** Number of rows whose field is not null (of distinct values when distinct is true). */
    int count(String field, boolean distinct);
}
