/*
 * Seeds two orgs, where org 1's inventory system parameter switches warehouse isolation on and org
 * 2's switches it off. It also seeds three warehouse setups and an operator that ties current user
 * 9 to operator 501. The tests then check the filters WareHouseIsolateHelper builds for bill
 * lists, warehouse-entry queries and warehouse F7 lists. Every check runs against BILL, whose form
 * metadata is registered under app number im.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Bills and warehouse F7 of orgs isolating warehouses limited to the user's warehouses. */
class WareHouseIsolateHelperTest {
	private static final String BILL = "im_isolatebill";
	/**
	 * Used both as the bizapp id and as the appid of the parameter rows, so those values must stay
	 * equal.
	 */
	private static final String APP = "=9Q86DR2P+Q";
	private DynamicObject org1;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		RequestContext.get().setCurrUserId(9L);
		org1 = save("bos_org", "id", 1L);
		save("bos_org", "id", 2L);
		save("bos_formmeta", "number", BILL, "appid", "im");
		save("bos_devportal_bizapp", "id", APP, "number", "im", "orgfunc", "05");
		// viewtype "05" matches the app's orgfunc. The fwarehouseisolate value inside fdata
		// decides isolation for each org.
		save("bos_sysparameter", "appid", APP, "viewtype", "05", "orgid", 1L, "fdata", "{\"fwarehouseisolate\":true}");
		save("bos_sysparameter", "appid", APP, "viewtype", "05", "orgid", 2L, "fdata", "{\"fwarehouseisolate\":false}");
		// Only operator 501 belongs to user 9, so setups listing operator 502 or 0 are not the
		// user's.
		save("bd_operator", "id", 501L, "operatorid", 9L, "opergrptype", "KCZ");
		// User 9 therefore operates warehouse 11 of org 1 only. Warehouse 12 belongs to another
		// operator, and 21 sits in the non-isolating org 2.
		setup(1L, 11L, 501L);
		setup(1L, 12L, 502L);
		setup(2L, 21L, 0L);
	}

	/**
	 * Saves a started, initialised and enabled setup for one warehouse of an org, with one
	 * operator row.
	 */
	private static void setup(long org, long wh, long operator) {
		DynamicObject setup = BusinessDataServiceHelper.newDynamicObject("im_warehousesetup");
		setup.set("org", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
		setup.set("warehouse", save("bd_warehouse", "id", wh));
		setup.set("startstatus", "B");
		setup.set("initstatus", "B");
		setup.set("enable", "1");
		setup.getDynamicObjectCollection("operatorentity").addNew().set("operatoruser", operator);
		SaveServiceHelper.save(new DynamicObject[] { setup });
	}

	/**
	 * Adds one billentry row per warehouse id, so a call with no ids (B4) saves a bill without
	 * rows.
	 */
	private static void bill(String billno, long org, long... warehouses) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
		bill.set("billno", billno);
		bill.set("org", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
		for (long wh : warehouses) {
			bill.getDynamicObjectCollection("billentry").addNew().set("warehouse", wh);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
	}

	private static Set<String> billnos(QFilter... filters) {
		Set<String> numbers = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(BILL, "billno", filters)) {
			numbers.add(row.getString("billno"));
		}
		return numbers;
	}

	private static Set<Long> ids(String entity, QFilter filter) {
		Set<Long> ids = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter.toArray())) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}

	@Test
	void billListsOfIsolatingOrgsShowTheUsersWarehouses() {
		bill("B1", 1L, 11L);
		bill("B2", 1L, 12L);
		bill("B3", 2L, 21L);
		bill("B4", 1L);
		bill("B5", 1L, 0L);
		SetFilterEvent e = new SetFilterEvent(this, new QFilter("org", "in", Arrays.asList(1L, 2L)));
		WareHouseIsolateHelper.setWareHoseFilter("im", e, Arrays.asList(1L, 2L), BILL);
		// B2 is dropped because warehouse 12 is not the user's. B3 passes because org 2 does not
		// isolate, and B4 (no rows) and B5 (warehouse 0) also pass the list filter.
		assertEquals(new HashSet<>(Arrays.asList("B1", "B3", "B4", "B5")),
				billnos(e.getQFilters().toArray(new QFilter[0])));

		QFilter byWarehouse = WareHouseIsolateHelper.getCAWHIsolateQFilter("im", Arrays.asList(1L, 2L), BILL,
				"billentry.warehouse");
		// The entry-level warehouse filter is stricter and keeps only B1 and B3.
		assertEquals(new HashSet<>(Arrays.asList("B1", "B3")), billnos(byWarehouse));
		// null is expected when the only org given does not isolate.
		assertNull(WareHouseIsolateHelper.getWareHoseFilter("im", Collections.singletonList(2L), BILL));

		Map<Long, Set<Long>> byOrg = WareHouseIsolateHelper.getWarehouseByUserIdAndOrgIds(9L, Arrays.asList(1L, 2L));
		// For org 2, which does not isolate, the expected set is its warehouse 21 even though that
		// setup lists operator 0.
		assertEquals(Collections.singleton(11L), byOrg.get(1L));
		assertEquals(Collections.singleton(21L), byOrg.get(2L));
	}

	@Test
	void warehouseF7OfAnIsolatingOrgOffersTheUsersWarehouses() {
		ListShowParameter list = new ListShowParameter();
		// TRUE for isolating org 1, with the list filter narrowed to warehouse 11. FALSE for org
		// 2.
		assertEquals(Boolean.TRUE, WareHouseIsolateHelper.setWareHouseIsolateF7Filter(BILL, org1, list));
		assertEquals(Collections.singleton(11L), ids("bd_warehouse", list.getListFilterParameter().getFilter()));
		assertEquals(Boolean.FALSE, WareHouseIsolateHelper.setWareHouseIsolateF7Filter(BILL,
				BusinessDataServiceHelper.loadSingle(2L, "bos_org"), new ListShowParameter()));

		QFilter both = WareHouseIsolateHelper.getCustomWarehouseF7Filter(BILL, Arrays.asList(1L, 2L));
		// The combined filter spans both orgs: the user's 11 in org 1 and 21 in org 2.
		assertEquals(new HashSet<>(Arrays.asList(11L, 21L)), ids("bd_warehouse", both));
		assertEquals(Arrays.asList(11L), WareHouseIsolateHelper.getWarehouseIds(org1, BILL, true));
	}
}
