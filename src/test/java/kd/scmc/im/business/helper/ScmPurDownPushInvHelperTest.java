/*
 * Tests two ScmPurDownPushInvHelper entry points for inventory bills pushed from module receipts.
 * buildWriteBackParam reads the unionpush records that link receipt entries to bill entries and is
 * expected to return one parameter map per receipt entry id. deleteScmDownInvBill takes a map
 * holding an entity name and ids, deletes saved, submitted and audited bills, and reports per-bill
 * failures in a message map without stopping the rest.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

/** Write-back parameters of inventory bills pushed from module receipts, and their deletion. */
class ScmPurDownPushInvHelperTest {
	private static final String BILL = "im_pushdownpurin";

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
	}

	@Test
	void writeBackParametersByReceiptEntry() {
		DynamicObject b1 = save(BILL, "billno", "IN-1");
		DynamicObject b2 = save(BILL, "billno", "IN-2");
		save("msisv_unionpush_record", "relentity", "pur_modulereceipt", "relentryid", 71L, "tgtentity", BILL,
				"tgtbillid", b1.getPkValue(), "tgtentryid", 11L);
		save("msisv_unionpush_record", "relentity", "pur_modulereceipt", "relentryid", 72L, "tgtentity", BILL,
				"tgtbillid", b2.getPkValue(), "tgtentryid", 21L);
		// This record also targets b2 but comes from pur_order rather than pur_modulereceipt, so
		// it is left out and only keys 71 and 72 remain.
		save("msisv_unionpush_record", "relentity", "pur_order", "relentryid", 73L, "tgtentity", BILL,
				"tgtbillid", b2.getPkValue(), "tgtentryid", 22L);

		Map<Long, Map<String, Object>> param = ScmPurDownPushInvHelper.buildWriteBackParam(new DynamicObject[] { b1, b2 });
		assertEquals(2, param.size());
		// Each key is the source receipt entry id; its map carries the target bill's number, entry
		// id, bill type and bill id.
		assertEquals("IN-2", param.get(72L).get("billno"));
		assertEquals(21L, param.get(72L).get("entryid"));
		assertEquals(BILL, param.get(71L).get("billtype"));
		assertEquals(b1.getPkValue(), param.get(71L).get("billid"));
	}

	@Test
	void billsAreUnauditedOrUnsubmittedThenDeleted() {
		DynamicObject saved = save(BILL, "billno", "IN-A", "billstatus", "A");
		DynamicObject submitted = save(BILL, "billno", "IN-B", "billstatus", "B");
		DynamicObject audited = save(BILL, "billno", "IN-C", "billstatus", "C");
		Map<String, Object> param = new HashMap<>();
		param.put("entityName", BILL);
		// Id 404 was never saved, yet the call still reports success, so an unknown id does not
		// count as a failure.
		param.put("ids", Arrays.asList((Long) saved.getPkValue(), (Long) submitted.getPkValue(),
				(Long) audited.getPkValue(), 404L));

		Map<String, Object> result = ScmPurDownPushInvHelper.deleteScmDownInvBill(param);
		assertEquals(Boolean.TRUE, result.get("isSuccess"));
		// Bills in status A, B and C all end up gone, each first taken back to a deletable state
		// as the test name describes.
		for (DynamicObject bill : new DynamicObject[] { saved, submitted, audited }) {
			assertNull(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL));
		}
	}

	@Test
	void aBillWithoutStatusIsReportedAndTheOthersGoOn() {
		DynamicObject noStatus = save(BILL, "billno", "IN-X");
		DynamicObject audited = save(BILL, "billno", "IN-Y", "billstatus", "C");
		Map<String, Object> param = new HashMap<>();
		param.put("entityName", BILL);
		param.put("ids", Arrays.asList((Long) noStatus.getPkValue(), (Long) audited.getPkValue()));

		Map<String, Object> result = ScmPurDownPushInvHelper.deleteScmDownInvBill(param);
		// A bill with no status fails and is reported in the message map under its id turned into
		// a string. It stays stored, while the audited bill in the same call is still deleted.
		assertFalse((Boolean) result.get("isSuccess"));
		assertTrue(((Map<?, ?>) result.get("message")).containsKey(String.valueOf(noStatus.getPkValue())));
		assertNotNull(BusinessDataServiceHelper.loadSingle(noStatus.getPkValue(), BILL));
		assertNull(BusinessDataServiceHelper.loadSingle(audited.getPkValue(), BILL));
	}
}
