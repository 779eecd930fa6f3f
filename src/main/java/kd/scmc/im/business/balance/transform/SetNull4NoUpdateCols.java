/*
 * A balance-update data transform that, for each source row, reads a comma-separated list of
 * balance-table fields and maps each one through srcColMap to its source column. It sets those
 * columns to null and leaves the row shape and all other values unchanged.
 */
package kd.scmc.im.business.balance.transform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.model.IDataTransform;

/**
 * 不参与库存计算的字段置空：行上的不更新字段（逗号分隔的余额表字段）对应的源列置为null
 */
public class SetNull4NoUpdateCols implements IDataTransform {
	private final String noUpdateCol;
	private final Map<String, String> srcColMap;

	public SetNull4NoUpdateCols(String noUpdateCol, Map<String, String> srcColMap) {
		this.noUpdateCol = noUpdateCol;
		this.srcColMap = srcColMap;
	}

	@Override
	public DataSet doTransform(DataSet src) {
		final RowMeta meta = src.getRowMeta();
		// The list column itself is looked up by its mapped source name, falling back to the name
		// as given.
		final String listCol = srcColMap.getOrDefault(noUpdateCol, noUpdateCol);
		return src.map(new MapFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object[] map(Row row) {
				String[] fieldNames = meta.getFieldNames();
				Object[] values = new Object[fieldNames.length];
				String cols = row.getString(listCol);
				Set<String> noUpdate = new HashSet<>();
				// A null list copies the row unchanged.
				if (cols != null) {
					// For example, "qty, baseqty" with qty mapped to entry.qty nulls entry.qty
					// and, if present, a column named baseqty.
					for (String col : Arrays.asList(cols.split(","))) {
						noUpdate.add(srcColMap.getOrDefault(col.trim(), col.trim()));
					}
				}
				for (int i = 0; i < fieldNames.length; i++) {
					values[i] = noUpdate.contains(fieldNames[i]) ? null : row.get(i);
				}
				return values;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return meta;
			}
		});
	}
}
