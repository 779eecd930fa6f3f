/*
 * Row mapper that copies each row and fills dimensionField with a key built from matchFields in
 * list order. Demand and supply rows given paired field lists, as MatchDimension builds them,
 * therefore yield comparable keys.
 */
package kd.scmc.im.business.balanceinv.func;

import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 生成匹配维度值：各匹配字段的值依次以"$"连接后写入维度字段，如物料1、仓库5得到"1$5$"
 */
public class MatchDimensionTransFunc extends MapFunction {
	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	private List<String> matchFields;
	private String dimensionField;

	public MatchDimensionTransFunc(RowMeta rowMeta, List<String> matchFields, String dimensionField) {
		this.rowMeta = rowMeta;
		this.matchFields = matchFields;
		this.dimensionField = dimensionField;
	}

	@Override
	public Object[] map(Row row) {
		Object[] values = new Object[rowMeta.getFieldCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = row.get(i);
		}
		StringBuilder dimensionValue = new StringBuilder();
		for (String matchField : matchFields) {
			int index = rowMeta.getFieldIndex(matchField, false);
			// A field absent from the row meta contributes the text "null", giving for example
			// "1$null$".
			dimensionValue.append(index < 0 ? null : row.get(index)).append("$");
		}
		// dimensionField must already exist in the row meta, since the output keeps the input
		// meta.
		values[rowMeta.getFieldIndex(dimensionField)] = dimensionValue.toString();
		return values;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
