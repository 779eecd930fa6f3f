// Part of the stand-in for the host platform's kd.bos.algo package: the Row handed out by
// ListDataSet, an array of values read through its RowMeta.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

class ArrayRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) { return index < values.length ? values[index] : null; }
    public Object get(String field) { return get(meta.getFieldIndex(field)); }
    public String getString(String field) { return Vals.toStr(get(field)); }
    public Long getLong(String field) { return Vals.toLong(get(field)); }
    public Integer getInteger(String field) { return Vals.toInteger(get(field)); }
    public BigDecimal getBigDecimal(String field) { return Vals.toBigDecimal(get(field)); }
    public Boolean getBoolean(String field) { return Vals.toBoolean(get(field)); }
    public Date getDate(String field) { return Vals.toDate(get(field)); }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
