/*
 * Checks CloseDateHelper: a bill's stock close date, taken from close records per org and
 * warehouse, its cost close, taken from records per owner, and the book date derived from them.
 * setUp saves close records for two warehouses and two orgs and declares the im_closedatebill
 * entity. bill builds a bill whose entry rows alternate the two warehouses and carry the given
 * owners. Stored switches decide which close counts: an enabled KC0001 record brings in the cost
 * close, an enabled INV0004 record makes the book date the business date, and a scheme marked
 * isnotupdate drops the stock close.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.servicehelper.MemoryStore;

/** The close date a bill must respect, and the book date it gets from it. */
class CloseDateHelperTest {

	private DynamicObject org;
	private DynamicObject w1;
	private DynamicObject w2;

	@BeforeEach
	void setUp() throws ParseException {
		MemoryStore.clear();
		org = save("bos_org", "name", "Org");
		DynamicObject otherOrg = save("bos_org", "name", "Other");
		w1 = save("bd_warehouse", "name", "W1");
		w2 = save("bd_warehouse", "name", "W2");
		// Of the org's active records W2's is the later; the still later W2 record is marked
		// deleted and the last record belongs to another org, so neither may be chosen.
		save("im_closeaccountrecord", "org", org, "warehouse", w1, "closedate", day("2024-03-10"));
		save("im_closeaccountrecord", "org", org, "warehouse", w2, "closedate", day("2024-03-20"));
		save("im_closeaccountrecord", "org", org, "warehouse", w2, "closedate", day("2024-03-28"), "isdelete", true);
		save("im_closeaccountrecord", "org", otherOrg, "warehouse", w1, "closedate", day("2024-04-01"));

		BillEntityType type = new BillEntityType("im_closedatebill");
		type.registerProperty(new BasedataProp("org", "bos_org"));
		// Declared for the bill's inventory scheme, whose isnotupdate flag the helper reads.
		type.registerProperty(new BasedataProp("invscheme", "im_invscheme"));
		type.registerProperty(new DateTimeProp("biztime"));
		type.registerProperty(new DateTimeProp("bookdate"));
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new BasedataProp("warehouse", "bd_warehouse"));
		entry.registerProperty(new BasedataProp("owner", "bos_org"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		EntityMetadataCache.putDataEntityType(type);
	}

	private static Date day(String text) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd").parse(text);
	}

	/**
	 * Row i uses warehouse i mod 2 and owner i, so two owners give one row per warehouse.
	 */
	private DynamicObject bill(Date bizTime, DynamicObject... owners) {
		DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("im_closedatebill"));
		bill.set("org", org);
		// Each bill gets a new scheme that updates stock; a test can replace it afterwards.
		bill.set("invscheme", save("im_invscheme", "isnotupdate", false));
		bill.set("biztime", bizTime);
		DynamicObject[] warehouses = { w1, w2 };
		for (int i = 0; i < owners.length; i++) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("warehouse", warehouses[i % 2]);
			row.set("owner", owners[i]);
		}
		return bill;
	}

	@Test
	void theLaterOfStockAndCostCloseGivesTheBookDate() throws ParseException {
		DynamicObject o1 = save("bos_org", "name", "O1");
		DynamicObject o2 = save("bos_org", "name", "O2");
		DynamicObject bill = bill(day("2024-03-12"), o1, o2);
		// Rows in W1 and W2 give the later of the org's two active records, W2's.
		assertEquals(day("2024-03-20"), CloseDateHelper.getInvCloseDate("im_closedatebill", bill));

		// without KC0001 the cost close is not asked for
		assertEquals("inv", CloseDateHelper.getCloseDateMap("im_closedatebill", bill).get("key"));
		save("sbs_intersystemcallconf", "number", "KC0001", "enable", true);
		// Cost close per owner: o2's is later than o1's and also later than the stock close.
		save("cal_closeaccount", "owner", o1, "closedate", day("2024-03-15"));
		save("cal_closeaccount", "owner", o2, "closedate", day("2024-03-25"));
		Map<String, Object> close = CloseDateHelper.getCloseDateMap("im_closedatebill", bill);
		// The later of stock and cost close is returned, and key names where it came from.
		assertEquals(day("2024-03-25"), close.get("closeDate"));
		assertEquals("cal", close.get("key"));

		CloseDateHelper.initBookDate("im_closedatebill", bill);
		// The business date lies before the close, so the book date moves to the day after the
		// close.
		assertEquals(day("2024-03-26"), bill.getDate("bookdate"));
		DynamicObject lateBill = bill(day("2024-04-02"), o1, o2);
		CloseDateHelper.initBookDate("im_closedatebill", lateBill);
		// A business date after the close is kept as the book date.
		assertEquals(day("2024-04-02"), lateBill.getDate("bookdate"));

		// INV0004: the book date is the business date
		save("sbs_scmcapplevelparam", "number", "INV0004", "enable", true);
		DynamicObject earlyBill = bill(day("2024-03-01"), o1, o2);
		CloseDateHelper.initBookDate("im_closedatebill", earlyBill);
		// The business date is kept even though it lies before the close.
		assertEquals(day("2024-03-01"), earlyBill.getDate("bookdate"));
	}

	@Test
	void aSchemeThatDoesNotUpdateStockHasNoStockClose() throws ParseException {
		DynamicObject bill = bill(day("2024-03-12"), org, org);
		bill.set("invscheme", save("im_invscheme", "isnotupdate", true));
		// Both the stock close and the whole map are null, although the org has close records.
		assertNull(CloseDateHelper.getInvCloseDate("im_closedatebill", bill));
		assertNull(CloseDateHelper.getCloseDateMap("im_closedatebill", bill));
	}
}
