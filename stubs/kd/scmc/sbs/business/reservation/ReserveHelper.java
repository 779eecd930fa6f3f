// Stand-in for the supply-chain reservation service's ReserveHelper: the available and reserved
// quantities of inventory balance rows. A balance row's reserved quantity is its lock quantity
// plus the reservation balances held on it in the store ("msmod_reserve_bal": invid, baseqty,
// qty, qty2nd); available is the balance quantity less what is reserved.
package kd.scmc.sbs.business.reservation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReserveHelper {
	private static final String[][] QTYS = { { "baseqty", "lockbaseqty", "baseqty", "reservebaseqty", "avbbaseqty" },
			{ "qty", "lockqty", "qty", "reserveqty", "avbbqty" },
			{ "qty2nd", "lockqty2nd", "qty2nd", "reserveunit2ndqty", "avbbtndqty" } };

	/**
	 * The balance rows (with id, baseqty, qty, qty2nd and their lock quantities) plus
	 * reservebaseqty, reserveqty, reserveunit2ndqty, avbbaseqty, avbbqty and avbbtndqty.
	 */
	public static DataSet getAvbbaseqty(DataSet balance) {
		Map<Long, DynamicObject> reserved = new HashMap<>();
		for (DynamicObject bal : QueryServiceHelper.query("msmod_reserve_bal", "invid,baseqty,qty,qty2nd", null)) {
			DynamicObject sum = reserved.computeIfAbsent(bal.getLong("invid"), k -> bal);
			for (String[] q : QTYS) {
				if (sum != bal) {
					sum.set(q[2], sum.getBigDecimal(q[2]).add(bal.getBigDecimal(q[2])));
				}
			}
		}
		RowMeta meta = balance.getRowMeta();
		Field[] fields = new Field[meta.getFieldCount() + 6];
		System.arraycopy(meta.getFields(), 0, fields, 0, meta.getFieldCount());
		for (int i = 0; i < 6; i++) {
			fields[meta.getFieldCount() + i] = new Field(QTYS[i % 3][3 + i / 3], DataType.BigDecimalType);
		}
		DataSetBuilder builder = new DataSetBuilder(new RowMeta(fields));
		for (Row row : balance) {
			Object[] values = new Object[fields.length];
			for (int i = 0; i < meta.getFieldCount(); i++) {
				values[i] = row.get(i);
			}
			DynamicObject res = reserved.get(row.getLong("id"));
			for (int i = 0; i < 3; i++) {
				BigDecimal reserve = nvl(row.getBigDecimal(QTYS[i][1]))
						.add(res == null ? BigDecimal.ZERO : res.getBigDecimal(QTYS[i][2]));
				values[meta.getFieldCount() + i] = reserve;
				values[meta.getFieldCount() + 3 + i] = nvl(row.getBigDecimal(QTYS[i][0])).subtract(reserve);
			}
			builder.append(values);
		}
		return builder.build();
	}

	private static BigDecimal nvl(BigDecimal v) {
		return v == null ? BigDecimal.ZERO : v;
	}
}
