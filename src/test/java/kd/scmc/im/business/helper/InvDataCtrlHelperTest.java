/*
 * Tests InvDataCtrlHelper, which answers which warehouses and materials may be used under
 * data-control strategies. setUp registers a bill type im_ctrlbill with org, warehouse and
 * material fields, and builds two schemes: invop_wh_ctrl draws warehouses from im_ctrl_opwh
 * records filtered by org and operator, and wh_mat_ctrl draws materials from im_ctrl_whmat records
 * filtered by org and warehouse. Two enabled strategies bind those schemes to the bill's warehouse
 * and material fields. A system parameter sets the material scope for org O1, and the current user
 * is set to 7.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

/** Warehouses and materials a user or a bill may pick, by the data-control strategies. */
class InvDataCtrlHelperTest {
	private DynamicObject org;
	private DynamicObject w1;
	private DynamicObject m1;
	private DynamicObject m3;

	private static void scheme(String number, String modelEntity, String dataField, String... params) {
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("msbd_datactrlscheme");
		for (String param : params) {
			// Each param becomes one scheme entry whose param and billfield share the name, so the
			// scheme reads its value from the bill field of that name.
			DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
			row.set("param", param);
			row.set("billfield", param);
		}
		scheme.set("number", number);
		scheme.set("modelentity", modelEntity);
		scheme.set("datafield", dataField);
		SaveServiceHelper.save(new DynamicObject[] { scheme });
	}

	private static void strategy(String ctrlField, String schemeNumber) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		bill.set("id", "im_ctrlbill");
		bill.set("number", "im_ctrlbill");
		DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("msbd_datactrlstrategy");
		DynamicObject row = strategy.getDynamicObjectCollection("entryentity").addNew();
		// The single entry has blank brackets and logic, so the strategy consists of that one
		// scheme.
		row.set("leftbracket", "");
		row.set("rightbracket", "");
		row.set("logic", "");
		row.set("datactrlscheme", BusinessDataServiceHelper.loadSingle("msbd_datactrlscheme",
				new QFilter("number", "=", schemeNumber).toArray()));
		strategy.set("bizbill", bill);
		strategy.set("ctrlfield", ctrlField);
		strategy.set("enable", true);
		SaveServiceHelper.save(new DynamicObject[] { strategy });
	}

	private void params(String materialScope) {
		// Any earlier parameter record is removed, so only one exists after each call.
		MemoryStore.delete("bos_sysparameter", null);
		// fmeterialscope is the value the tests switch: 2 in setUp, and 1 where control should be
		// off.
		save("bos_sysparameter", "appid", "=9Q86DR2P+Q", "viewtype", "05", "orgid", org.getPkValue(), "fdata",
				"{\"fpeoplescop\":\"2\",\"fmeterialscope\":\"" + materialScope + "\"}");
	}

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		MainEntityType type = new MainEntityType("im_ctrlbill");
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new BasedataProp("warehouse", "bd_warehouse"));
		entry.registerProperty(new BasedataProp("material", "bd_material"));
		type.registerProperty(new BasedataProp("org", "bos_org"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		EntityMetadataCache.putDataEntityType(type);

		org = save("bos_org", "number", "O1");
		DynamicObject otherOrg = save("bos_org", "number", "O2");
		w1 = save("bd_warehouse", "number", "W1");
		m1 = save("bd_material", "number", "M1");
		DynamicObject m2 = save("bd_material", "number", "M2");
		m3 = save("bd_material", "number", "M3");
		DynamicObject mine = save("bd_operator", "operatorid", 7L, "opergrptype", "KCZ");
		DynamicObject other = save("bd_operator", "operatorid", 8L, "opergrptype", "KCZ");
		// Operator 7 is linked in O1 to W1 and W2 and in O2 to W4; operator 8 is linked in O1 to
		// W3.
		Object[][] operatorWarehouses = { { org, mine, w1 }, { org, mine, save("bd_warehouse", "number", "W2") },
				{ org, other, save("bd_warehouse", "number", "W3") },
				{ otherOrg, mine, save("bd_warehouse", "number", "W4") } };
		for (Object[] r : operatorWarehouses) {
			save("im_ctrl_opwh", "org", r[0], "operator", r[1], "warehouse", r[2]);
		}
		// In O1, warehouse W1 allows M1 and M2; M3 has no record.
		for (DynamicObject m : new DynamicObject[] { m1, m2 }) {
			save("im_ctrl_whmat", "org", org, "warehouse", w1, "material", m);
		}
		scheme("invop_wh_ctrl", "im_ctrl_opwh", "warehouse", "org", "operator");
		scheme("wh_mat_ctrl", "im_ctrl_whmat", "material", "org", "warehouse");
		strategy("billentry.warehouse", "invop_wh_ctrl");
		strategy("billentry.material", "wh_mat_ctrl");
		params("2");
		// User id 7 matches the operatorid of the operator mine, whose warehouses the user may
		// pick.
		RequestContext.get().setCurrUserId(7L);
	}

	private DynamicObjectCollection rows(DynamicObject... materials) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_ctrlbill");
		bill.set("org", org);
		for (DynamicObject material : materials) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			// Every row uses warehouse W1 and takes org O1 from its parent bill, which supplies
			// both values the material scheme's params need.
			row.set("warehouse", w1);
			row.set("material", material);
		}
		return bill.getDynamicObjectCollection("billentry");
	}

	private static Set<String> numbers(String entity, Set<Long> ids) {
		Set<String> numbers = new HashSet<>();
		for (DynamicObject obj : QueryServiceHelper.query(entity, "number", new QFilter("id", "in", ids).toArray())) {
			numbers.add(obj.getString("number"));
		}
		return numbers;
	}

	@Test
	void strategiesDecideWhatMayBePicked() {
		// For user 7 in O1, W3 (another operator) and W4 (another org) are left out.
		assertEquals(new HashSet<>(Arrays.asList("W1", "W2")), numbers("bd_warehouse", new InvDataCtrlHelper()
				.getDataByUser(Collections.singletonList((Long) org.getPkValue()), "im_ctrlbill", "warehouse")));

		DynamicObjectCollection rows = rows(m1, m3);
		DynamicObjectCollection offered = QueryServiceHelper.query("bd_material", "number",
				new InvDataCtrlHelper().getF7QFilterByStrategy(rows.get(0), "im_ctrlbill", "material").toArray());
		// The F7 filter for row 0 (O1, W1) offers the two materials recorded for W1, M1 and M2.
		assertEquals(2, offered.size());

		// The result maps each row (keys 0 and 1, in row order) to its material id and whether
		// that material is allowed: M1 is, and M3 is not.
		Map<Long, Map<Long, Boolean>> checked = new InvDataCtrlHelper().checkData(rows, "im_ctrlbill",
				"billentry.material", null);
		Map<Long, Map<Long, Boolean>> expected = new HashMap<>();
		expected.put(0L, Collections.singletonMap((Long) m1.getPkValue(), true));
		expected.put(1L, Collections.singletonMap((Long) m3.getPkValue(), false));
		assertEquals(expected, checked);

		// a row giving the scheme no values (no org, no warehouse) is not controlled
		assertTrue(new InvDataCtrlHelper().enableCtrl(rows.get(0), "im_ctrlbill", "billentry.material"));
		((DynamicObject) rows.get(0).getParent()).set("org", null);
		rows.get(0).set("warehouse", null);
		assertFalse(new InvDataCtrlHelper().enableCtrl(rows.get(0), "im_ctrlbill", "billentry.material"));
	}

	@Test
	void schemeWhoseScopeParameterIsOffDoesNotControl() {
		// Material scope 1 turns the material scheme off for O1.
		params("1");
		DynamicObjectCollection rows = rows(m3);

		// With control off, no filter is returned (null, not an empty filter), and checkData
		// reports no rows.
		assertNull(new InvDataCtrlHelper().getF7QFilterByStrategy(rows.get(0), "im_ctrlbill", "material"));
		assertEquals(Collections.emptyMap(), new InvDataCtrlHelper().checkData(rows, "im_ctrlbill",
				"billentry.material", null));
	}
}
