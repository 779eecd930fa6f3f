// Stand-in for the host platform's kd.bos.algo.RowMeta: the ordered fields of a DataSet's rows.
// Field names are looked up case-insensitively; with duplicate names the first one wins.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            index.putIfAbsent(key(this.fields[i].getName()), i);
        }
    }

    static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /** Lower-cased field name to column index, as used for name resolution in expressions. */
    Map<String, Integer> nameIndex() { return index; }

    public Field[] getFields() { return fields.clone(); }
    public Field getField(int i) { return fields[i]; }
    public int getFieldCount() { return fields.length; }
    /** Index of the named field; throws AlgoException when there is none. */
    public int getFieldIndex(String name) { return getFieldIndex(name, true); }

    /** Index of the named field; -1 when absent and failOnMissing is false. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer i = index.get(key(name));
        if (i == null && failOnMissing) {
            throw new AlgoException("Field not found: " + name + " in " + this);
        }
        return i == null ? -1 : i;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
