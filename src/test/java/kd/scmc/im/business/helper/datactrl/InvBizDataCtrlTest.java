/*
 * Tests InvBizDataCtrlHelper against a memory store. Setup declares a bill type with an org field
 * and an entry warehouse field. It saves a data-control strategy on billentry.warehouse with two
 * schemes, the model rows each scheme reads, an operator group, an operator, and an org system
 * parameter. It then makes user 9 the current user. The test checks that the F7 filter and the row
 * validator allow only warehouses that every scheme permits.
 */
package kd.scmc.im.business.helper.datactrl;

import static kd.scmc.im.business.HostData.obj;
import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Warehouses a bill may use by the data-control strategy of its warehouse field and the handles. */
class InvBizDataCtrlTest {

	@BeforeEach
	void setUp() {
		// save writes to the shared MemoryStore, so clearing it first keeps rows from other tests
		// out.
		MemoryStore.clear();
		MainEntityType type = new MainEntityType("im_bizctrlbill");
		type.registerProperty(new BasedataProp("org", "bos_org"));
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new BasedataProp("warehouse", "bd_warehouse"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		EntityMetadataCache.putDataEntityType(type);

		// The strategy points at the bill through a bos_entityobject whose id and number are the
		// entity name.
		DynamicObject strategy = save("msbd_datactrlstrategy", "bizbill", ref("bos_entityobject", "im_bizctrlbill"),
				"ctrlfield", "billentry.warehouse", "enable", true);
		// warehouses of the org, and the warehouses each inventory operator registers for
		scheme(strategy, "bizctrl_org_wh", "bizctrl_orgwh", "org");
		scheme(strategy, "invop_wh_ctrl", "bizctrl_opwh", "org", "operator");
		// scheme() only adds the strategy's entry rows in memory, so the strategy is saved once
		// after both are added.
		SaveServiceHelper.save(new DynamicObject[] { strategy });
		for (long wh : new long[] { 11, 12 }) {
			save("bizctrl_orgwh", "org", 1L, "warehouse", wh);
		}
		// The rows give operator 501 warehouses 12 and 14 and operator 502 warehouse 11, all in
		// org 1.
		for (long[] r : new long[][] { { 501, 12 }, { 502, 11 }, { 501, 14 } }) {
			save("bizctrl_opwh", "org", 1L, "operator", r[0], "warehouse", r[1]);
		}
		save("bd_operatorgroup", "createorg", 1L, "operatorgrouptype", "KCZ", "enable", "1", "id", 70L);
		// Operator 501 has operatorid 9, the user set current below. The operator is tied to group
		// 70 of org 1 with the same group type.
		save("bd_operator", "operatorid", 9L, "opergrptype", "KCZ", "operatorgrpid", 70L, "id", 501L);
		// This stores the org 1 parameter whose fdata sets fwarehouseisolate and fpeoplescop.
		save("bos_sysparameter", "appid", "=9Q86DR2P+Q", "viewtype", "05", "orgid", 1L, "fdata",
				"{\"fwarehouseisolate\":true,\"fpeoplescop\":\"1\"}");
		RequestContext.get().setCurrUserId(9L);
	}

	private static DynamicObject ref(String entity, Object id) {
		return obj(entity, "id", id, "number", id);
	}

	/**
	 * Saves a scheme on the model entity with datafield warehouse and one entry row per param.
	 * Only "org" is mapped to the bill field org; any other param gets a null billfield. The saved
	 * scheme is then appended to the strategy's entries, which the caller still has to save.
	 */
	private static void scheme(DynamicObject strategy, String number, String model, String... params) {
		DynamicObject scheme = save("msbd_datactrlscheme", "number", number, "modelentity", model, "datafield",
				"warehouse");
		for (String p : params) {
			DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
			row.set("param", p);
			row.set("billfield", "org".equals(p) ? "org" : null);
		}
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		strategy.getDynamicObjectCollection("entryentity").addNew().set("datactrlscheme", scheme);
	}

	/**
	 * The bill is built in memory and not saved. Its entry rows follow the order of the warehouses
	 * given, each referring to a warehouse with that id.
	 */
	private static DynamicObject bill(long org, long... warehouses) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_bizctrlbill");
		bill.set("org", ref("bos_org", org));
		for (long wh : warehouses) {
			bill.getDynamicObjectCollection("billentry").addNew().set("warehouse", ref("bd_warehouse", wh));
		}
		return bill;
	}

	@Test
	void warehousesAreLimitedByEverySchemeOfTheStrategy() {
		DynamicObject bill = bill(1L, 11L, 12L);
		// The org scheme allows 11 and 12, and the operator scheme for 501 allows 12 and 14. Only
		// 12 is in both, so the filter's value list is {12}.
		QFilter f7 = InvBizDataCtrlHelper.buildF7Helper().getF7QFilterByStrategy(bill, "im_bizctrlbill", "warehouse");
		assertEquals(new HashSet<>(Arrays.asList(12L)), new HashSet<>(QFilter.valueList(f7.getValue())));

		// The outer keys 0 and 1 match the first and second rows, and each inner map is keyed by
		// the row's warehouse id. Warehouse 11 is refused and warehouse 12 is allowed.
		Map<Long, Map<Long, Boolean>> check = InvBizDataCtrlHelper.buildValidatorHelper()
				.checkData(bill.getDynamicObjectCollection("billentry"), "im_bizctrlbill", "billentry.warehouse");
		assertEquals(Boolean.FALSE, check.get(0L).get(11L));
		assertEquals(Boolean.TRUE, check.get(1L).get(12L));

		// an org without warehouses may use none
		QFilter none = InvBizDataCtrlHelper.buildF7Helper().getF7QFilterByStrategy(bill(2L), "im_bizctrlbill", "warehouse");
		// Org 2 has no bizctrl_orgwh rows, so a query run with the filter built for its bill
		// returns nothing.
		assertTrue(QueryServiceHelper.query("bizctrl_orgwh", "warehouse", none.toArray()).isEmpty());
	}
}
