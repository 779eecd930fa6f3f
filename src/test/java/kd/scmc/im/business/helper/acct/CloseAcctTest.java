/*
 * Sets up close rows for warehouses 11 and 12 of org 1, each with a setup started at the epoch and
 * a real-balance row. It adds an audited other-in bill on 11 and a saved, status "A", bill on 12,
 * then runs CloseAcctHelper through locking, date checks, the unaudited-bill check, writing close
 * records, balance dates and the reopen check. rows stands for the grid, addressed by index
 * arrays, and the lists one call fills are passed to the next. Locks taken by isAllowOp are
 * released only after the close records are saved.
 */
package kd.scmc.im.business.helper.acct;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.utils.DateUtils;

/** Closing the accounts of two warehouses, one held up by a saved bill, then re-opening. */
class CloseAcctTest {
	private DynamicObjectCollection rows;
	private Date closeDate;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		// One millisecond before the first day of this month lands on the last day of the previous
		// month, the latest close date checkCloseDateMonth accepts.
		closeDate = DateUtils.getDate(new Date(DateUtils.getFirstDayOfMonthByDate(new Date()).getTime() - 1));
		DynamicObject org = save("bos_org", "id", 1L, "name", "Org1");
		rows = new DynamicObjectCollection();
		for (long wh : new long[] { 11, 12 }) {
			DynamicObject warehouse = save("bd_warehouse", "id", wh, "name", "WH" + wh);
			save("im_warehousesetup", "org", org, "warehouse", warehouse, "startdate", new Date(0L));
			DynamicObject row = rows.addNew();
			row.set("org", org);
			row.set("warehouse", warehouse);
			row.set("closedate", closeDate);
			save("im_inv_realbalance", "org", org, "warehouse", warehouse);
		}
		// The entity row and its display name supply the bill name used in the unaudited-bill
		// message key.
		save("bos_entityobject", "number", "im_otherinbill");
		EntityMetadataCache.getDataEntityType("im_otherinbill").setDisplayName(new LocaleString("其他入库单"));
		bill("QTRK-1", 11L, "C");
		bill("QTRK-2", 12L, "A");
	}

	/**
	 * The bill is saved once with its header, then again after its single entry row gets the
	 * warehouse.
	 */
	private void bill(String billNo, long warehouse, String status) {
		DynamicObject bill = save("im_otherinbill", "billno", billNo, "org", rows.get(0).get("org"), "billstatus",
				status, "bookdate", closeDate);
		bill.getDynamicObjectCollection("billentry").addNew().set("warehouse",
				BusinessDataServiceHelper.loadSingle(warehouse, "bd_warehouse"));
		SaveServiceHelper.save(new DynamicObject[] { bill });
	}

	@Test
	void closeWarehousesWithoutUnauditedBillsThenReopen() {
		int[] selected = { 0, 1 };
		List<DLock> locks = new ArrayList<>();
		// The first call fills locks for both rows. A second call with a fresh list then finds
		// both warehouses busy and returns one message for each under false.
		assertTrue(CloseAcctHelper.isAllowOp(rows, selected, locks).containsKey(true));
		Map<Boolean, String> busy = CloseAcctHelper.isAllowOp(rows, selected, new ArrayList<>());
		assertEquals("库存组织“Org1”仓库“WH11”正在关账或反关账，请稍后再试。库存组织“Org1”仓库“WH12”正在关账或反关账，请稍后再试。",
				busy.get(false));

		List<Integer> success = new ArrayList<>();
		List<Integer> sameDate = new ArrayList<>();
		List<Integer> fail = new ArrayList<>();
		// Both close dates are valid, so both indexes go to success.
		assertTrue(CloseAcctHelper.checkCloseDate(rows, selected, success, sameDate, fail).isEmpty());
		assertEquals(Arrays.asList(0, 1), success);
		Map<String, Boolean> checks = new HashMap<>();
		checks.put("checkboxsave", true);
		checks.put("checkboxsubmit", true);
		// The checkboxes ask for saved and submitted bills to be checked. Only warehouse 12, keyed
		// "1,12", has one, under a key of message text and entity number joined by "#", with the
		// bill number as value.
		Map<String, Map<String, String>> unaudited = CloseAcctHelper.checkUnAuditBill(rows, success, checks);
		assertEquals(Collections.singleton("1,12"), unaudited.keySet());
		assertEquals("QTRK-2", unaudited.get("1,12").get("存在暂存的其他入库单#im_otherinbill"));

		List<DynamicObject> records = new ArrayList<>();
		// With index 1 given in the last list, only warehouse 11 is expected to get a close record
		// below.
		CloseAcctHelper.updateCloseRecord(rows, success, records, sameDate, Collections.singletonList(1));
		SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
		// The balance date is expected on warehouse 11's balance only; 12 stays null.
		CloseAcctHelper.updateBalEndate(records);
		locks.forEach(DLock::unlock);

		Map<Long, java.util.Set<Long>> orgWarehouses = new HashMap<>();
		orgWarehouses.put(1L, new HashSet<>(Arrays.asList(11L, 12L)));
		// Latest close records come back keyed "org,warehouse".
		Map<String, DynamicObject> latest = CloseAcctHelper.getAllCloseDateMap(orgWarehouses);
		assertEquals(Collections.singleton("1,11"), latest.keySet());
		assertEquals(closeDate, latest.get("1,11").getDate("closedate"));
		Map<Long, Date> balDates = new HashMap<>();
		for (DynamicObject r : QueryServiceHelper.query("im_inv_realbalance", "warehouse, baldate", null)) {
			balDates.put(r.getLong("warehouse"), r.getDate("baldate"));
		}
		assertEquals(closeDate, balDates.get(11L));
		assertNull(balDates.get(12L));

		List<Integer> reopen = new ArrayList<>();
		List<Object> deleteIds = new ArrayList<>();
		// Row 1 has no close record and gets a message, while the id of 11's record is collected
		// for deletion.
		Map<Integer, String> notClosed = CloseAcctHelper.checkLastCloseDate(rows, selected, reopen, deleteIds);
		assertEquals("没有可反关账的关账记录。", notClosed.get(1));
		assertEquals(Collections.singletonList(latest.get("1,11").getPkValue()), deleteIds);
	}

	@Test
	void closeDatesInTheCurrentMonthOrMissingAreRefused() {
		// An empty string means every selected close date is acceptable.
		assertEquals("", CloseAcctHelper.checkCloseDateMonth(rows, new int[] { 0, 1 }));
		// Today's date lies in the current month, so WH12 is refused.
		rows.get(1).set("closedate", new Date());
		assertEquals("库存组织“Org1”仓库“WH12”的关账日期不能晚于上月月末。",
				CloseAcctHelper.checkCloseDateMonth(rows, new int[] { 0, 1 }));

		// A missing date gives a message under its index and puts that index in fail.
		rows.get(0).set("closedate", null);
		List<Integer> fail = new ArrayList<>();
		Map<Integer, String> msgs = CloseAcctHelper.checkCloseDate(rows, new int[] { 0 }, new ArrayList<>(),
				new ArrayList<>(), fail);
		assertEquals("请设置关账日期。", msgs.get(0));
		assertEquals(Collections.singletonList(0), fail);

		// a row with no warehouse yet is left out of the check
		rows.get(1).set("warehouse", null);
		List<Integer> success = new ArrayList<>();
		assertTrue(CloseAcctHelper.checkCloseDate(rows, new int[] { 1 }, success, new ArrayList<>(), new ArrayList<>())
				.isEmpty());
		assertTrue(success.isEmpty());
	}
}
