// Stand-in for the host platform's kd.bos.algo.JoinDataSet: a join of two DataSets on pairs of
// equal fields (on() adds one pair and returns this; null keys never match). The selected items
// may be fields or expressions with aliases; left items resolve names on the left DataSet first,
// right items on the right one first.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields == null ? new String[0] : leftFields;
        this.rightFields = rightFields == null ? new String[0] : rightFields;
        return this;
    }

    /** Items from either side, resolved on the left DataSet first. */
    public JoinDataSet select(String[] fields) { return select(fields, new String[0]); }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int ln = lm.getFieldCount();
        int rn = rm.getFieldCount();
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            lk[i] = lm.getFieldIndex(on.get(i)[0]);
            rk[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        List<Object[]> lrows = ListDataSet.drain(left);
        List<Object[]> rrows = ListDataSet.drain(right);
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int r = 0; r < rrows.size(); r++) {
            List<Object> key = ListDataSet.key(rrows.get(r), rk);
            if (!key.contains(null)) {
                if (!index.containsKey(key)) {
                    index.put(key, new ArrayList<Integer>());
                }
                index.get(key).add(r);
            }
        }
        boolean keepLeft = type == JoinType.LEFT || type == JoinType.FULL;
        boolean keepRight = type == JoinType.RIGHT || type == JoinType.FULL;
        Set<Integer> matched = new HashSet<>();
        List<Object[]> joined = new ArrayList<>();
        for (Object[] l : lrows) {
            List<Object> key = ListDataSet.key(l, lk);
            List<Integer> hits = key.contains(null) ? null : index.get(key);
            if (hits != null) {
                for (int r : hits) {
                    joined.add(concat(l, ln, rrows.get(r), rn));
                    matched.add(r);
                }
            } else if (keepLeft) {
                joined.add(concat(l, ln, null, rn));
            }
        }
        for (int r = 0; keepRight && r < rrows.size(); r++) {
            if (!matched.contains(r)) {
                joined.add(concat(null, ln, rrows.get(r), rn));
            }
        }
        Field[] fields = new Field[ln + rn];
        Map<String, Integer> leftFirst = new HashMap<>();
        Map<String, Integer> rightFirst = new HashMap<>();
        for (int i = 0; i < ln + rn; i++) {
            fields[i] = i < ln ? lm.getField(i) : rm.getField(i - ln);
            leftFirst.putIfAbsent(RowMeta.key(fields[i].getName()), i);
        }
        for (int i = 0; i < ln + rn; i++) {
            int j = (i + ln) % (ln + rn);
            rightFirst.putIfAbsent(RowMeta.key(fields[j].getName()), j);
        }
        return ListDataSet.project(fields, joined, items(lm, rm, leftFirst, rightFirst), null, null, null);
    }

    private List<Exprs.Item> items(RowMeta lm, RowMeta rm, Map<String, Integer> leftFirst,
                                   Map<String, Integer> rightFirst) {
        if (leftFields != null) {
            List<Exprs.Item> items = Exprs.parseItems(leftFields, leftFirst);
            items.addAll(Exprs.parseItems(rightFields, rightFirst));
            return items;
        }
        List<Exprs.Item> items = ListDataSet.allFields(lm);
        for (int i = 0; i < rm.getFieldCount(); i++) {
            if (lm.getFieldIndex(rm.getField(i).getName(), false) < 0) {
                items.add(Exprs.Item.field(lm.getFieldCount() + i, rm.getField(i).getName()));
            }
        }
        return items;
    }

    private static Object[] concat(Object[] l, int ln, Object[] r, int rn) {
        Object[] row = new Object[ln + rn];
        if (l != null) {
            System.arraycopy(l, 0, row, 0, Math.min(ln, l.length));
        }
        if (r != null) {
            System.arraycopy(r, 0, row, ln, Math.min(rn, r.length));
        }
        return row;
    }
}
