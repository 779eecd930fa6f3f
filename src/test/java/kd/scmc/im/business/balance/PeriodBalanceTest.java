/*
 * Covers ImPeriodBalanceUpdate's per-row transform and its negative-stock check after an update,
 * and BalanceUpdateHandle's period engine flag and snapshot clearing. Each test builds its own
 * rule, entity or table. The flag test relies on the order of calls: periodChangeEngine writes the
 * flag, isNewPeriodBal returns the value it has cached, and reLoadPeriodBalFlag reads the
 * parameter table again.
 */
package kd.scmc.im.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The period-balance plug-in, the period engine flag and snapshot clearing. */
class PeriodBalanceTest {

	@Test
	void transformNullsTheColumnsEachRowLists() {
		// Without a noupdateinvfields logic column, addTransform adds nothing.
		UpdateRule rule = new UpdateRule("r-transform", "im_transformbill", "im_inv_periodbalance");
		List<IDataTransform> transforms = new ArrayList<>();
		new ImPeriodBalanceUpdate().addTransform(transforms, rule);
		assertTrue(transforms.isEmpty());

		// The logic column maps to source column noupd, and each row's noupd value names the
		// target fields whose source columns the transform clears.
		rule.getLogicColMap().put("noupdateinvfields", "noupd");
		rule.getTargetSrcColMap().put("noupdateinvfields", "noupd");
		rule.getTargetSrcColMap().put("qty", "billqty");
		rule.getTargetSrcColMap().put("baseqty", "billbaseqty");
		new ImPeriodBalanceUpdate().addTransform(transforms, rule);
		assertEquals(1, transforms.size());

		RowMeta meta = new RowMeta(new Field[] { new Field("noupd", DataType.StringType),
				new Field("billqty", DataType.BigDecimalType), new Field("billbaseqty", DataType.BigDecimalType) });
		// Row 0 lists "qty", so its mapped column billqty should become null while billbaseqty
		// stays; row 1 lists nothing and keeps both values.
		DataSet rows = new ListDataSet(meta, Arrays.asList(new Object[] { "qty", BigDecimal.ONE, BigDecimal.TEN },
				new Object[] { null, BigDecimal.ONE, BigDecimal.TEN }));
		List<Row> out = new ArrayList<>();
		for (Row row : transforms.get(0).doTransform(rows)) {
			out.add(row);
		}
		assertNull(out.get(0).get("billqty"));
		// compareTo ignores scale, so 10 and 10.00 both pass.
		assertEquals(0, BigDecimal.TEN.compareTo(out.get(0).getBigDecimal("billbaseqty")));
		assertEquals(0, BigDecimal.ONE.compareTo(out.get(1).getBigDecimal("billqty")));
	}

	@Test
	void negativeStockIsCheckedOnlyWithInv0010() {
		// An OCC column holding -2 gives a negative stock row to check.
		BalanceTB tb = new BalanceTB("im_negcheckbal", "t_im_negcheckbal");
		tb.addCol("baseqty", "fbaseqty", BizDataType.OCC, "");
		DynamicObject bal = BusinessDataServiceHelper.newDynamicObject("im_negcheckbal");
		bal.set("baseqty", new BigDecimal("-2"));
		SaveServiceHelper.save(new DynamicObject[] { bal });
		BalanceUpdateArgs args = new BalanceUpdateArgs(tb, "audit", Collections.singleton(1L));

		// With no INV0010 parameter saved, afterUpdate accepts the negative quantity.
		new ImPeriodBalanceUpdate().afterUpdate(args);

		DynamicObject param = BusinessDataServiceHelper.newDynamicObject("sbs_scmcapplevelparam");
		param.set("number", "INV0010");
		param.set("enable", true);
		SaveServiceHelper.save(new DynamicObject[] { param });
		// After INV0010 is saved as enabled, the same arguments make afterUpdate throw.
		assertThrows(KDBizException.class, () -> new ImPeriodBalanceUpdate().afterUpdate(args));
	}

	@Test
	void periodEngineFlagIsReadFromTheParamTableAndCached() {
		BalanceUpdateHandle.periodChangeEngine(false);
		assertFalse(BalanceUpdateHandle.isNewPeriodBal());
		BalanceUpdateHandle.periodChangeEngine(true);
		assertTrue(BalanceUpdateHandle.isNewPeriodBal());

		// The row is deleted straight from the table, behind the cache.
		DB.execute(DBRoute.of("scm"), "delete from T_IM_INVDBPARAM where fkey = 'period_updated'");
		// The cached value still reads true, while the reload reads the emptied table and returns
		// false.
		assertTrue(BalanceUpdateHandle.isNewPeriodBal());
		assertFalse(BalanceUpdateHandle.reLoadPeriodBalFlag());
	}

	@Test
	void clearSnapDataDeletesOnlyFinishedSnapshotRows() {
		// Three snapshot rows: fid 1 of org 1 with status A, fid 2 of org 1 with status B, and fid
		// 3 of org 2 with status B.
		DB.execute(DBRoute.of("scm"), "create table t_im_snapshot (fid bigint, forgid bigint, fstatus char(1))");
		DB.execute(DBRoute.of("scm"), "insert into t_im_snapshot values (1, 1, 'A'), (2, 1, 'B'), (3, 2, 'B')");
		BalanceTB tb = new BalanceTB("im_snapbal", "t_im_snapbal");
		tb.setSnapshotTb("t_im_snapshot");

		// The extra condition is passed as SQL text that starts with AND; only fid 2 matches both
		// it and status B, so fids 1 and 3 remain.
		BalanceUpdateHandle.clearSnapData(tb, new StringBuilder(" AND forgid = 1"));

		List<Long> left = new ArrayList<>();
		for (Row row : DB.queryDataSet("snapshot", DBRoute.of("scm"), "select fid from t_im_snapshot order by fid")) {
			left.add(row.getLong("fid"));
		}
		assertEquals(Arrays.asList(1L, 3L), left);
	}
}
