/*
 * Exercises OperatorGroupHelper's list filters for bills on orgs that isolate operator groups.
 * setUp makes user 9 current and stores system parameters that turn isolation on for org 1 and off
 * for org 2. It also saves three stock operator groups (type KCZ) created by org 1: group 70 is
 * shared, group 71 has a row for user 9 and one for user 8, and group 72 has user 9's row marked
 * invalid. Each test saves bills, lets the helper add to a SetFilterEvent's filters, and reads
 * back which bill numbers the combined filters still match.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Bill lists of orgs isolating operator groups show only the user's groups and own rows. */
class OperatorGroupHelperTest {
	private static final String BILL = "im_opgroupbill";

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		RequestContext.get().setCurrUserId(9L);
		save("bos_user", "id", 9L);
		save("bos_user", "id", 8L);
		save("bos_sysparameter", "appid", "=9Q86DR2P+Q", "viewtype", "05", "orgid", 1L, "fdata",
				"{\"foperatorgroupisolate\":\"true\"}");
		save("bos_sysparameter", "appid", "=9Q86DR2P+Q", "viewtype", "05", "orgid", 2L, "fdata",
				"{\"foperatorgroupisolate\":\"false\"}");
		// Each triple is entry id, operator user id and invalid flag (0 valid, 1 invalid).
		group(70L, true, new long[] { 701L, 9L, 0L });
		group(71L, false, new long[] { 711L, 9L, 0L }, new long[] { 712L, 8L, 0L });
		group(72L, false, new long[] { 721L, 9L, 1L });
	}

	private static void group(long id, boolean share, long[]... operators) {
		DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bd_operatorgroup");
		group.set("id", id);
		group.set("createorg", 1L);
		group.set("operatorgrouptype", "KCZ");
		group.set("enable", "1");
		group.set("groupdatashare", share);
		for (long[] op : operators) {
			DynamicObject row = group.getDynamicObjectCollection("entryentity").addNew();
			row.set("id", op[0]);
			row.set("operator", BusinessDataServiceHelper.loadSingle(op[1], "bos_user"));
			row.set("invalid", String.valueOf(op[2]));
			row.set("charge", false);
		}
		SaveServiceHelper.save(new DynamicObject[] { group });
	}

	/**
	 * Runs the event's filters, as the helper left them, as one query on BILL, so the result shows
	 * exactly which bills the list would keep.
	 */
	private static Set<String> bills(SetFilterEvent e) {
		Set<String> numbers = new HashSet<>();
		for (DynamicObject bill : QueryServiceHelper.query(BILL, "billno", e.getQFilters().toArray(new QFilter[0]))) {
			numbers.add(bill.getString("billno"));
		}
		return numbers;
	}

	@Test
	void isolatedOrgsShowTheUsersGroupsAndOwnRows() {
		save(BILL, "billno", "B1", "org", 1L, "operatorgroup", 70L, "operator", 0L);
		save(BILL, "billno", "B2", "org", 1L, "operatorgroup", 71L, "operator", 711L);
		save(BILL, "billno", "B3", "org", 1L, "operatorgroup", 71L, "operator", 712L);
		save(BILL, "billno", "B4", "org", 2L, "operatorgroup", 71L, "operator", 712L);
		save(BILL, "billno", "B5", "org", 1L, "operatorgroup", 0L, "operator", 0L);
		save(BILL, "billno", "B6", "org", 1L, "operatorgroup", 72L, "operator", 721L);

		SetFilterEvent e = new SetFilterEvent(this, new QFilter("org", "in", Arrays.asList(1L, 2L)));
		OperatorGroupHelper.setOperatorGroupFilter("im", e, Arrays.asList(1L, 2L), BILL);
		// B1 passes through shared group 70, B2 through user 9's own row 711 in group 71, B4
		// because org 2 does not isolate, and B5 because it has no group. B3 (user 8's row 712 on
		// org 1) and B6 (user 9's invalid row in group 72) drop out.
		assertEquals(new HashSet<>(Arrays.asList("B1", "B2", "B4", "B5")), bills(e));

		SetFilterEvent open = new SetFilterEvent(this, new QFilter("org", "=", 2L));
		OperatorGroupHelper.setOperatorGroupFilter("im", open, Arrays.asList(2L), BILL);
		// For an org with isolation off, the helper leaves the event with no filters at all, so
		// even the org filter passed in is gone.
		assertTrue(open.getQFilters().isEmpty());

		// The filter is built before the bd_operator rows below exist, yet it matches two of the
		// three of them, so it is applied only when the query runs.
		QFilter operators = OperatorGroupHelper.getOperatorGroupByUserForAll(9L, save("bos_org", "id", 1L));
		save("bd_operator", "id", 711L, "operatorgrpid", 71L);
		save("bd_operator", "id", 712L, "operatorgrpid", 71L);
		save("bd_operator", "id", 701L, "operatorgrpid", 70L);
		assertEquals(2, QueryServiceHelper.query("bd_operator", "id", operators.toArray()).size());
	}

	@Test
	void theOlderFilterTakesTheGroupsAnIsolatedOrgUsesByTheirUseRange() {
		group(73L, false, new long[] { 731L, 9L, 0L });
		// The use-range table is reached through DB directly, so it is emptied here before this
		// test's own use rows go in.
		DB.update(DBRoute.of("scm"), "delete from t_bd_operatorgroup_u", null);
		// Each triple is group id, using org and invalid flag: group 73 is used only by org 3, and
		// user 9's operator row in group 72 is invalid.
		for (long[] use : new long[][] { { 70L, 1L, 0L }, { 71L, 1L, 0L }, { 72L, 1L, 1L }, { 73L, 3L, 0L } }) {
			DB.update(DBRoute.of("scm"), "insert into t_bd_operatorgroup_u (fdataid, fuseorgid) values (?, ?)",
					new Object[] { use[0], use[1] });
			// A bd_operator row per group links user 9 to that group with the triple's invalid
			// flag.
			save("bd_operator", "operatorid", 9L, "opergrptype", "KCZ", "invalid", String.valueOf(use[2]),
					"operatorgrpid", use[0]);
		}
		save(BILL, "billno", "B1", "org", 1L, "operatorgroup", 70L);
		save(BILL, "billno", "B2", "org", 1L, "operatorgroup", 73L);
		save(BILL, "billno", "B3", "org", 1L, "operatorgroup", 72L);
		save(BILL, "billno", "B4", "org", 2L, "operatorgroup", 73L);
		save(BILL, "billno", "B5", "org", 1L, "operatorgroup", 0L);

		SetFilterEvent e = new SetFilterEvent(this, new QFilter("org", "in", Arrays.asList(1L, 2L)));
		// This overload takes no app id and decides by the groups' use ranges and user 9's
		// operator rows.
		OperatorGroupHelper.setOperatorGroupFilter(e, Arrays.asList(1L, 2L), BILL);
		// B1 stays (group 70, used by org 1), as do B4 (org 2 does not isolate) and B5 (no group).
		// B2 drops because group 73 is used only by org 3, and B3 drops because user 9's row in
		// group 72 is invalid.
		assertEquals(new HashSet<>(Arrays.asList("B1", "B4", "B5")), bills(e));
	}
}
