/*
 * Tests three checks InvBillStatusHelper runs over an owner and a date range: bills not yet
 * audited, bills in a given status whose dates may be pushed past the range, and audited bills
 * whose inter-org settlement is missing or failed. setUp registers a balance update rule for
 * purchase inbound and for sales outbound bills. bill() saves a one-row bill for a given owner,
 * with bookdate and biztime on the same day. query() builds the parameter map that the last two
 * checks read.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

/** The bills that stop a period close: unaudited, submitted (book date moved) and unsettled. */
class InvBillStatusHelperTest {
	private DynamicObject owner;
	private DynamicObject otherOwner;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		UpdateRuleCache.clear();
		owner = save("bos_org", "number", "O1");
		otherOwner = save("bos_org", "number", "O2");
		for (String bill : new String[] { "im_purinbill", "im_saloutbill" }) {
			// Each rule maps the balance table's owner column to the owner on the bill entry, the
			// field that bill() fills.
			UpdateRule rule = new UpdateRule("status-" + bill, bill, "im_inv_realbalance");
			rule.getTargetSrcColMap().put("owner", "owner");
			rule.getSrcColFullNameMap().put("owner", "billentry.owner");
			UpdateRuleCache.register(rule);
		}
	}

	private static Date date(String day) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd").parse(day);
	}

	private long bill(String entity, String billNo, String status, String day, DynamicObject billOwner,
			boolean initBill) throws ParseException {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.getDynamicObjectCollection("billentry").addNew().set("owner", billOwner);
		// bookdate and biztime get the same date, so the moved-date test can check both against
		// one value.
		return (Long) save(bill, "billno", billNo, "billstatus", status, "bookdate", date(day), "biztime", date(day),
				"isinitbill", initBill, "isvirtualbill", false).getPkValue();
	}

	private Map<String, Object> query(String key, String value) throws ParseException {
		Map<String, Object> info = new HashMap<>();
		info.put("ownerId", owner.getPkValue());
		// The range runs from 2024-02-29 to 2024-03-31, so every test bill dated in March falls
		// inside it and the April one falls outside.
		info.put("beginDate", date("2024-02-29"));
		info.put("endDate", date("2024-03-31"));
		info.put(key, value);
		return info;
	}

	@Test
	void unauditedBillsAreListedByBillName() throws ParseException {
		DynamicObject source = BusinessDataServiceHelper.newDynamicObject("im_dymaccds");
		DynamicObject mapping = source.getDynamicObjectCollection("mappingentity").addNew();
		mapping.set("targetfield", "owner");
		mapping.set("sourcefield", "billentry.owner");
		// The source record names the bill kind im_statusbill, with its display name, and uses the
		// same owner mapping as the update rules.
		save(source, "acc", 544603717274490880L, "srcbill",
				save("bos_entityobject", "number", "im_statusbill", "name", "F17 bill"));
		// B1 (status A) and B3 (status B, on the last day) are expected; B2 is audited, B4 belongs
		// to the other owner, and B5 is dated after the range.
		bill("im_statusbill", "B1", "A", "2024-03-05", owner, false);
		bill("im_statusbill", "B2", "C", "2024-03-05", owner, false);
		bill("im_statusbill", "B3", "B", "2024-03-31", owner, false);
		bill("im_statusbill", "B4", "B", "2024-03-06", otherOwner, false);
		bill("im_statusbill", "B5", "A", "2024-04-01", owner, false);

		Map<String, String> unaudited = InvBillStatusHelper.getUnAuditBill((Long) owner.getPkValue(),
				date("2024-03-01"), date("2024-03-31"));

		// Results are keyed by the bill kind's name and hold the bill numbers joined by commas;
		// their order is not checked.
		assertEquals(Collections.singleton("F17 bill"), unaudited.keySet());
		assertEquals(new HashSet<>(Arrays.asList("B1", "B3")),
				new HashSet<>(Arrays.asList(unaudited.get("F17 bill").split(","))));
	}

	@Test
	void submittedBillsAreFoundAndTheirBookDateMoved() throws ParseException {
		save("sbs_scmcapplevelparam", "number", "INV0004", "enable", true);
		long p1 = bill("im_purinbill", "P1", "B", "2024-03-10", owner, false);
		long p2 = bill("im_purinbill", "P2", "B", "2024-03-11", owner, true);
		bill("im_purinbill", "P3", "A", "2024-03-12", owner, false);
		bill("im_purinbill", "P4", "B", "2024-03-12", otherOwner, false);
		long s1 = bill("im_saloutbill", "S1", "B", "2024-03-31", owner, false);
		Map<String, Object> info = query("billStatus", "B");
		// isUpdate 1 asks for the bills' dates to be moved as well as reported.
		info.put("isUpdate", "1");

		Map<String, Set<Long>> submitted = InvBillStatusHelper.checkBizBillStatus(info);

		// P1 and P2 match, while P3 has status A and P4 has the other owner; S1, on the last day
		// of the range, is still found.
		assertEquals(new HashSet<>(Arrays.asList(p1, p2)), submitted.get("im_purinbill"));
		assertEquals(Collections.singleton(s1), submitted.get("im_saloutbill"));
		Map<Long, Date[]> dates = new HashMap<>();
		for (DynamicObject bill : BusinessDataServiceHelper.load("im_purinbill", "bookdate,biztime", null)) {
			dates.put((Long) bill.getPkValue(), new Date[] { bill.getDate("bookdate"), bill.getDate("biztime") });
		}
		// P1's bookdate and biztime are both moved to 2024-04-01, the day after endDate
		// 2024-03-31.
		assertEquals(Arrays.asList(date("2024-04-01"), date("2024-04-01")), Arrays.asList(dates.get(p1)));
		// P2, an initial bill, is reported but keeps its own dates.
		assertEquals(Arrays.asList(date("2024-03-11"), date("2024-03-11")), Arrays.asList(dates.get(p2)));
	}

	@Test
	void auditedBillsNotSettledOrFailedAreReported() throws ParseException {
		// Only purchase inbound bills are set up for inter-org settlement, and the audited sales
		// bill S2 is not reported by either call.
		save("ism_interorgsettlecfg", "bill", save("bos_entityobject", "id", "im_purinbill", "number", "im_purinbill"));
		long settled = bill("im_purinbill", "P5", "C", "2024-03-10", owner, false);
		long open = bill("im_purinbill", "P6", "C", "2024-03-11", owner, false);
		long failed = bill("im_purinbill", "P7", "C", "2024-03-12", owner, false);
		bill("im_saloutbill", "S2", "C", "2024-03-12", owner, false);
		save("ism_settlerecord", "billentity", "im_purinbill", "billid", settled, "status", "success");
		save("ism_settlerecord", "billentity", "im_purinbill", "billid", failed, "status", "fail");

		// settleStatus A returns the audited bill with no settle record (P6), and B returns the
		// one whose record failed (P7); P5, settled with success, appears in neither.
		assertEquals(Collections.singletonMap("im_purinbill", Collections.singleton(open)),
				InvBillStatusHelper.checkBillSettleStatus(query("settleStatus", "A")));
		assertEquals(Collections.singletonMap("im_purinbill", Collections.singleton(failed)),
				InvBillStatusHelper.checkBillSettleStatus(query("settleStatus", "B")));
	}
}
