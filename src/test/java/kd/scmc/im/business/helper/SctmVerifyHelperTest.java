/*
 * Checks that SctmVerifyHelper writes verified quantity and amount into the payable fields of
 * subcontract order entries. setUp saves an sctm_scpo order with entry 9001 (settlement org 100)
 * and entry 9002 (org 200), both at zero. It also saves an im_ospurinbill whose three entries
 * point at 9001 and 9002 of sctm_scpo and at 9001 of pm_purorder. dispose builds one verify record
 * for a bill entry, and payable reads an order entry's two payable fields back as plain strings.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.obj;
import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Payable quantity and amount of subcontract order entries written back on (un)verify. */
class SctmVerifyHelperTest {
	/**
	 * Maps e1, e2 and e3 to the bill's entry ids, which exist only after the bill is saved.
	 */
	private final Map<String, Long> entryIds = new HashMap<>();

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
		for (long[] row : new long[][] { { 9001L, 100L }, { 9002L, 200L } }) {
			DynamicObject entry = order.getDynamicObjectCollection("billentry").addNew();
			entry.set("id", row[0]);
			entry.set("entrysettleorg", obj("bos_org", "id", row[1]));
			entry.set("payablepriceqty", BigDecimal.ZERO);
			entry.set("payableamount", BigDecimal.ZERO);
		}
		SaveServiceHelper.save(new DynamicObject[] { order });
		DynamicObject unit = save("bd_measureunits", "precision", 2, "precisionaccount", 1);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_ospurinbill");
		for (Object[] row : new Object[][] { { "sctm_scpo", 9001L }, { "sctm_scpo", 9002L }, { "pm_purorder", 9001L } }) {
			DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
			entry.set("mainbillentity", row[0]);
			entry.set("mainbillentryid", row[1]);
			entry.set("unit", unit);
			entry.set("remainjoinpriceqty", BigDecimal.TEN);
			entry.set("remainjoinpricebaseqty", BigDecimal.TEN);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		for (int i = 0; i < 3; i++) {
			// Entry order follows the insertion order above, so e3 is the entry pointing at
			// pm_purorder.
			entryIds.put("e" + (i + 1), bill.getDynamicObjectCollection("billentry").get(i).getLong("id"));
		}
	}

	private Map<String, Object> dispose(String entry, long orgId, int qty, int amt) {
		Map<String, Object> dispose = new HashMap<>();
		dispose.put("entity", "im_ospurinbill");
		dispose.put("entrypk", entryIds.get(entry));
		dispose.put("orgid", orgId);
		dispose.put("verifyqty", new BigDecimal(qty));
		// The same number serves as both verified quantity and verified base quantity.
		dispose.put("verifybaseqty", new BigDecimal(qty));
		dispose.put("verifyamt", new BigDecimal(amt));
		return dispose;
	}

	private static List<String> payable(long entryId) {
		DynamicObject row = QueryServiceHelper.queryOne("sctm_scpo",
				"billentry.payablepriceqty qty, billentry.payableamount amount",
				new QFilter("billentry.id", "=", entryId).toArray());
		// stripTrailingZeros and toPlainString make a stored 5.00 compare equal to "5", whatever
		// scale the stored value has.
		return Arrays.asList(row.getBigDecimal("qty").stripTrailingZeros().toPlainString(),
				row.getBigDecimal("amount").stripTrailingZeros().toPlainString());
	}

	@Test
	void verifyAddsAndUnverifySubtractsOnOrdersOfTheSettlementOrg() {
		List<Map<String, Object>> verified = new ArrayList<>(Arrays.asList(dispose("e1", 100L, 3, 30),
				dispose("e1", 100L, 2, 20), dispose("e2", 100L, 5, 50), dispose("e3", 100L, 1, 10)));
		SctmVerifyHelper.processSctmVerifyResult(verified);
		// The two e1 records add 3+2 and 30+20 on 9001. The e2 record, with org 100, leaves 9002
		// (org 200) at zero. The e3 record points at pm_purorder, so 9001 stays at 5 rather than
		// 6.
		assertEquals(Arrays.asList("5", "50"), payable(9001L));
		assertEquals(Arrays.asList("0", "0"), payable(9002L));

		SctmVerifyHelper.processSctmUnVerifyResult(Arrays.asList(dispose("e1", 100L, 1, 10), dispose("e2", 200L, 2, 20)));
		assertEquals(Arrays.asList("4", "40"), payable(9001L));
		// Unverify on e1 takes 1/10 from 5/50, giving 4/40. The e2 record now carries org 200,
		// which matches 9002, and subtracts 2/20 from zero, so the payable values go negative.
		assertEquals(Arrays.asList("-2", "-20"), payable(9002L));
	}
}
