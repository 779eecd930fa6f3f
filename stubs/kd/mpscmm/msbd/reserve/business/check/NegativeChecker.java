// Stand-in for the negative-stock check of the maker's master-data app: after a balance update it
// reads the balance table's rows from the store and refuses when a quantity column is negative.
package kd.mpscmm.msbd.reserve.business.check;

import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NegativeChecker {
	public static void check4Update(BalanceUpdateArgs args) {
		BalanceTB tb = args.getBalanceTB();
		Set<String> cols = "period".equals(tb.getType()) ? tb.getColsByDataType(BizDataType.BAL) : tb.getOccCols();
		for (String col : cols) {
			if (QueryServiceHelper.exists(tb.getName(), new QFilter(col, "<", 0).toArray())) {
				throw new KDBizException("即时库存不足：" + tb.getName() + "." + col + " 为负数。");
			}
		}
	}
}
