/*
 * Saves transfer-in bills with numbered entry rows and a chain of conversion links, then checks
 * that BOTPLinkHelper.getDemandBOTPLinkBillEntryIds maps each given entry of bill 940 to its
 * nearest upstream transfer-in row. The transfer-out bills in the chain are skipped over. Bills
 * 910, 930 and the purchase order exist only as link ends.
 */
package kd.scmc.im.business.helper.botp;

import static kd.scmc.im.business.HostData.link;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The nearest upstream bill row of the same kind, found through the conversion links. */
class BOTPLinkTest {

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
	}

	/**
	 * Sets the bill id and numbers the entry rows from 1 in argument order, so entry 922 has seq
	 * 2.
	 */
	private static DynamicObject bill(String entity, long id, long... entryIds) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.set("id", id);
		int seq = 1;
		for (long entryId : entryIds) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("id", entryId);
			row.set("seq", seq++);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	@Test
	void eachEntryGetsItsNearestUpstreamRowOfTheSameBill() {
		// transfer-in 880 -> transfer-out 910 -> transfer-in 920 -> transfer-out 930 -> transfer-in 940
		bill("im_transinbill", 880L, 881L);
		bill("im_transinbill", 920L, 921L, 922L);
		bill("im_transinbill", 940L, 941L, 942L);
		link("im_transinbill", 880L, 881L, "im_transoutbill", 910L, 911L);
		link("im_transoutbill", 910L, 911L, "im_transinbill", 920L, 922L);
		link("im_transinbill", 920L, 922L, "im_transoutbill", 930L, 931L);
		link("im_transoutbill", 930L, 931L, "im_transinbill", 940L, 942L);
		// Entry 941 is fed only by a purchase order, so it has no transfer-in upstream and is left
		// out of the result.
		link("pm_purorderbill", 900L, 901L, "im_transinbill", 940L, 941L);

		Map<Long, Map<String, Object>> result = BOTPLinkHelper.getDemandBOTPLinkBillEntryIds("im_transinbill",
				"billentry", new Long[] { 940L }, new Long[] { 941L, 942L });

		// Entry 942 walks back through 931 to 922 of bill 920 and stops there, never reaching 881
		// further up.
		assertEquals(1, result.size());
		assertFalse(result.containsKey(941L));
		assertEquals(920L, result.get(942L).get("id"));
		assertEquals(922L, result.get(942L).get("entryid"));
		assertEquals(2, result.get(942L).get("seq"));
	}
}
