/*
 * Builds audited transfer-in bills whose rows point at an upstream transfer application or
 * transfer-out bill, runs TransInIsOverHelper.updateTransOver4InBills for the audit operation,
 * then checks the isovertrans flags and the completed rows written for cost grouping. The flags
 * are checked twice: on the passed in-memory bill and on the copy reloaded from the store. Source
 * rows are tied to transfer-in rows by botp_link records, which are saved after both bills so
 * their primary keys exist. The second test switches on the bizgroupmodel parameter, and tearDown
 * deletes it again so later tests run without it.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The transfer-complete flag of transfer-in entries and its report to cost grouping. */
class TransInIsOverHelperTest {
	private DynamicObject scheme;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		// The scheme with direction "0" is the one every bill below uses. A second scheme for the
		// same bill form, with direction "1", is also saved but is never attached to a bill.
		DynamicObject transceiver = save("bd_transceivertype", "bizdirection", "0");
		scheme = save("im_invscheme", "billform", "im_transinbill", "transceivertype", transceiver);
		save("im_invscheme", "billform", "im_transinbill", "transceivertype", save("bd_transceivertype", "bizdirection", "1"));
	}

	@AfterEach
	void tearDown() {
		// The parameter row is written through DB.update rather than saved as a business object,
		// so it is removed here explicitly after each test.
		DB.update(DBRoute.of("im"), "delete from T_IM_INVDBPARAM where fkey = ?", new Object[] { "bizgroupmodel" });
	}

	/**
	 * Appends a billentry row with the given id and reads kv as name, value pairs. An odd-length
	 * kv fails with an index error on its last key.
	 */
	private static DynamicObject entry(DynamicObject bill, long id, Object... kv) {
		DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
		row.set("id", id);
		for (int i = 0; i < kv.length; i += 2) {
			row.set((String) kv[i], kv[i + 1]);
		}
		return row;
	}

	/**
	 * entries are read in groups of four: row id, source entity, source entry id and base
	 * quantity, and every row starts with isovertrans false. auditTime orders the bills, for
	 * example 1000 for in1 and 2000 for in2.
	 */
	private DynamicObject transIn(long auditTime, Object... entries) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_transinbill");
		bill.set("invscheme", scheme);
		bill.set("billstatus", "C");
		bill.set("ischargeoff", false);
		bill.set("auditdate", new Date(auditTime));
		for (int i = 0; i < entries.length; i += 4) {
			entry(bill, (Long) entries[i], "mainbillentity", entries[i + 1], "mainbillentryid", entries[i + 2], "baseqty",
					entries[i + 3], "isovertrans", false);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	/**
	 * Saves one link from a source entry to a transfer-in entry, so the helper can find every
	 * transfer-in row fed by the same source row.
	 */
	private static void link(String sEntity, DynamicObject sBill, long sEntry, DynamicObject tBill, long tEntry) {
		save("botp_link", "sentity", sEntity, "sbillid", sBill.getPkValue(), "sentryid", sEntry, "tentity",
				"im_transinbill", "tbillid", tBill.getPkValue(), "tentryid", tEntry);
	}

	/**
	 * Maps entryid to completed over all rows of the entity; if an entryid repeats, the last row
	 * read wins.
	 */
	private static Map<Long, Boolean> completed(String entity) {
		Map<Long, Boolean> result = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query(entity, "entryid,completed", null)) {
			result.put(row.getLong("entryid"), row.getBoolean("completed"));
		}
		return result;
	}

	/**
	 * Reloads the bill so the assertion sees the stored flag, not the in-memory one.
	 */
	private static boolean storedFlag(DynamicObject bill, int row) {
		return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "im_transinbill")
				.getDynamicObjectCollection("billentry").get(row).getBoolean("isovertrans");
	}

	@Test
	void applicationRowsWithinToleranceMarkTheLatestTransferIn() {
		DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("im_transapply");
		// Row 11 has 95 of 100 transferred and row 12 has 20 of 50, both with down and up rates of
		// 10. The test expects only the latest transfer-in row of row 11 (121, audited at 2000) to
		// be flagged.
		entry(apply, 11L, "baseqty", new BigDecimal(100), "transinbaseqty", new BigDecimal(95), "transratedown",
				BigDecimal.TEN, "transrateup", BigDecimal.TEN);
		entry(apply, 12L, "baseqty", new BigDecimal(50), "transinbaseqty", new BigDecimal(20), "transratedown",
				BigDecimal.TEN, "transrateup", BigDecimal.TEN);
		SaveServiceHelper.save(new DynamicObject[] { apply });
		DynamicObject in1 = transIn(1000L, 111L, "im_transapply", 11L, new BigDecimal(60), 112L, "im_transapply", 12L,
				new BigDecimal(20));
		DynamicObject in2 = transIn(2000L, 121L, "im_transapply", 11L, new BigDecimal(35));
		link("im_transapply", apply, 11L, in1, 111L);
		link("im_transapply", apply, 12L, in1, 112L);
		link("im_transapply", apply, 11L, in2, 121L);
		// mainbillid is set only on in2's in-memory row after saving, so the stored copy never
		// holds it.
		in2.getDynamicObjectCollection("billentry").get(0).set("mainbillid", apply.getPkValue());

		TransInIsOverHelper.updateTransOver4InBills(new DynamicObject[] { in2 }, "audit");
		assertTrue(in2.getDynamicObjectCollection("billentry").get(0).getBoolean("isovertrans"));
		// The earlier rows of in1 stay unflagged in the store. Row 111 is not reported to
		// cal_groupcompleted at all, while 112 (20 of 50) is reported as not completed.
		assertFalse(storedFlag(in1, 0));
		assertFalse(storedFlag(in1, 1));
		assertTrue(storedFlag(in2, 0));
		Map<Long, Boolean> calRows = completed("cal_groupcompleted");
		assertEquals(Boolean.TRUE, calRows.get(121L));
		assertEquals(Boolean.FALSE, calRows.get(112L));
		assertFalse(calRows.containsKey(111L));
	}

	@Test
	void transferOutRowsCloseWhenAuditedInboundQtyReachesThem() {
		// With bizgroupmodel true, the test expects results in im_bizgrouprecord and none in
		// cal_groupcompleted.
		DB.update(DBRoute.of("im"), "insert into T_IM_INVDBPARAM(fid, fkey, fvalue) values (?, ?, ?)",
				new Object[] { DB.genGlobalLongId(), "bizgroupmodel", "true" });
		DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_transoutbill");
		entry(out, 21L, "baseqty", BigDecimal.TEN);
		entry(out, 22L, "baseqty", new BigDecimal(8));
		SaveServiceHelper.save(new DynamicObject[] { out });
		// mainbillentryid is 0 here, so the rows are tied to the transfer-out rows only by the
		// botp_link records below.
		DynamicObject in = transIn(1000L, 211L, "im_transoutbill", 0L, BigDecimal.TEN, 212L, "im_transoutbill", 0L,
				new BigDecimal(5));
		link("im_transoutbill", out, 21L, in, 211L);
		link("im_transoutbill", out, 22L, in, 212L);

		TransInIsOverHelper.updateTransOver4InBills(new DynamicObject[] { in }, "audit");
		// Row 211 brings in 10 against out row 21's 10 and is flagged. Row 212 brings in 5 against
		// out row 22's 8 and is not.
		assertTrue(in.getDynamicObjectCollection("billentry").get(0).getBoolean("isovertrans"));
		assertFalse(in.getDynamicObjectCollection("billentry").get(1).getBoolean("isovertrans"));
		assertTrue(storedFlag(in, 0));
		Map<Long, Boolean> records = completed("im_bizgrouprecord");
		assertEquals(Boolean.TRUE, records.get(211L));
		assertEquals(Boolean.FALSE, records.get(212L));
		assertTrue(completed("cal_groupcompleted").isEmpty());
	}
}
