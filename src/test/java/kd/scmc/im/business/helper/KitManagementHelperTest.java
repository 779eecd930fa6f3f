/*
 * Tests KitManagementHelper on a sales-out bill whose rows point back to kit lines of a saved
 * sales order. setUp saves order 5000 with parent entry 5001 (kitqty 1) and children 5002 (kitqty
 * 2) and 5003 (kitqty 3). It also saves two units with a conversion for the material, and fills
 * the bill with a parent row, three child rows (5002 twice) and a standard row. The tests drive
 * quantity linkage, price enabling, and parent and child deletion with its confirm round trip.
 * They also cover outbound limits computed from saved sales-out rows.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static kd.scmc.im.business.helper.BillHostData.declareBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Kit parent and child rows of a sales-out bill: quantities, deletes and outbound limits. */
class KitManagementHelperTest {
	private static final String BILL = "im_kitsalout";
	/**
	 * An empty plugin instance, passed to deleteKitRow where the helper takes one.
	 */
	private final IFormPlugin plugin = new IFormPlugin() {
	};
	private FormView view;
	private IDataModel model;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		declareBill(BILL, new String[0], "kitproducttype", "kittransfermodel", "mainbillentity", "mainbillid",
				"mainbillentryid", "kitpid", "qty#", "baseqty#", "price#", "material>bd_material", "unit>bd_measureunits",
				"baseunit>bd_measureunits", "srcbillentity", "srcbillid");
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
		order.set("id", 5000L);
		// Each row is id, kit product type, kitqty and parent id; both children point at 5001
		// through kitpid.
		Object[][] orderRows = { { 5001L, "kitparent", 1, 0L }, { 5002L, "kitchild", 2, 5001L },
				{ 5003L, "kitchild", 3, 5001L } };
		for (Object[] r : orderRows) {
			DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
			row.set("id", r[0]);
			row.set("kitproducttype", r[1]);
			row.set("kitqty", new BigDecimal((Integer) r[2]));
			row.set("kitpid", r[3]);
		}
		SaveServiceHelper.save(new DynamicObject[] { order });
		DynamicObject material = save("bd_material", "id", 601L);
		// piece has precision 0 and pair precision 2; every bill row uses piece as base unit, but
		// rows 0 and 2 are entered in pair.
		DynamicObject piece = save("bd_measureunits", "id", 11L, "precision", 0, "precisionaccount", "1");
		DynamicObject pair = save("bd_measureunits", "id", 12L, "precision", 2, "precisionaccount", "1");
		save("bd_measureunitconv", "material", 601L, "srcunit", 11L, "desunit", 12L, "numerator", 1, "denominator", 2);

		view = BillHostData.newBillView(BILL);
		model = view.getModel();
		// Rows: 0 parent 5001, 1 child 5002, 2 child 5003, 3 a second child 5002, 4 a standard row
		// with no kit transfer model and kitpid 0.
		Object[][] rows = { { "kitparent", 5001L, pair }, { "kitchild", 5002L, piece }, { "kitchild", 5003L, pair },
				{ "kitchild", 5002L, piece }, { "standard", 0L, piece } };
		for (int i = 0; i < rows.length; i++) {
			boolean kit = !"standard".equals(rows[i][0]);
			model.createNewEntryRow("billentry");
			model.setValue("kitproducttype", rows[i][0], i);
			model.setValue("kittransfermodel", kit ? "kit" : null, i);
			model.setValue("mainbillentity", "sm_salorder", i);
			model.setValue("mainbillid", 5000L, i);
			model.setValue("mainbillentryid", rows[i][1], i);
			model.setValue("kitpid", kit ? 5001L : 0L, i);
			model.setValue("material", material, i);
			model.setValue("baseunit", piece, i);
			model.setValue("unit", rows[i][2], i);
			model.setValue("srcbillentity", "sm_delivernotice", i);
			model.setValue("srcbillid", 6000L, i);
		}
	}

	@Test
	void parentQtyChangeRecalculatesKitChildren() {
		// With the parent's base qty at 4, the 5002 row expects 4 × 2 = 8 pieces and the 5003 row
		// 4 × 3 = 12 in the base unit, expected as 6 in its pair unit; the repeated 5002 row at
		// index 3 is expected to stay zero.
		model.setValue("baseqty", new BigDecimal(4), 0);
		KitManagementHelper.reCalKitChildQty(view, 0, "qty");
		assertEquals(0, new BigDecimal(8).compareTo((BigDecimal) model.getValue("qty", 1)));
		assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) model.getValue("qty", 2)));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("qty", 3)));
		// The tip tells the user that in kit delivery a change to the parent quantity updates
		// every child.
		assertEquals("成套发货时，修改父项数量将联动所有子项数量。", view.getTips().get(0));

		// Price is disabled on a kit child row but stays editable on the standard row.
		KitManagementHelper.setPriceAmtEnable(view, 2);
		KitManagementHelper.setPriceAmtEnable(view, 4);
		assertFalse(view.isEnable("price", 2));
		assertTrue(view.isEnable("price", 4));
	}

	@Test
	void deletingAParentDeletesItsChildrenAfterConfirm() {
		BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs("billentry", new int[] { 0 });
		// Deleting the parent row is cancelled at first and turned into a confirm whose custom
		// value is handed back in the callback.
		KitManagementHelper.deleteKitRow(plugin, view, e);
		assertTrue(e.isCancel());
		FormView.Confirm confirm = view.getConfirms().get(0);
		assertEquals("删除父项物料同时将删除所有子项物料，是否删除？", confirm.msg);

		// Answering Yes deletes the parent with all its kit children, leaving only the standard
		// row, and records completeDeleteKitRows as "true" in the page cache.
		KitManagementHelper.confirmCallBack(new MessageBoxClosedEvent(view, "deleteKitRow", MessageBoxResult.Yes,
				confirm.customValue), view.getPageCache(), view);
		assertEquals(1, model.getEntryRowCount("billentry"));
		assertEquals("standard", model.getValue("kitproducttype", 0));
		assertEquals("true", view.getPageCache().get("completeDeleteKitRows"));
	}

	@Test
	void allRowsOfAKitChildAreDeletedOnlyWhenInspected() {
		// Both rows of child 5002 are chosen; with no inspection record on the source notice the
		// helper only tips that kit children cannot be deleted alone and asks nothing.
		KitManagementHelper.deleteKitRow(plugin, view, new BeforeDeleteRowEventArgs("billentry", new int[] { 1, 3 }));
		assertEquals("成套发货的套件子项不允许单独删除，请直接删除父项。", view.getTips().get(0));
		assertTrue(view.getConfirms().isEmpty());

		DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("sm_delivernotice");
		notice.set("id", 6000L);
		DynamicObject row = notice.getDynamicObjectCollection("billentry").addNew();
		row.set("mainbillentryid", 5002L);
		row.set("isinspect", "1");
		SaveServiceHelper.save(new DynamicObject[] { notice });
		// The same delete now asks whether to go on deleting the kit child rows.
		KitManagementHelper.deleteKitRow(plugin, view, new BeforeDeleteRowEventArgs("billentry", new int[] { 1, 3 }));
		assertEquals("将要删除套件子项物料，是否继续?", view.getConfirms().get(0).msg);
	}

	@Test
	void outboundLimitsOfKitParentsFromAuditedChildren() {
		DynamicObject unit = BusinessDataServiceHelper.loadSingle(11L, "bd_measureunits");
		DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
		// Bill status "C"; the test name treats these rows as audited.
		out.set("billstatus", "C");
		// Each row is kitpid, order entry id, baseqty and unverifybaseqty; kit 7001 has no row for
		// its child 7003.
		Object[][] rows = { { 5001L, 5001L, 3, 3 }, { 5001L, 5002L, 7, 7 }, { 5001L, 5003L, 9, 6 }, { 7001L, 7001L, 1, 1 },
				{ 7001L, 7002L, 4, 4 } };
		for (Object[] r : rows) {
			DynamicObject row = out.getDynamicObjectCollection("billentry").addNew();
			row.set("kitpid", r[0]);
			row.set("mainbillentryid", r[1]);
			row.set("baseqty", new BigDecimal((Integer) r[2]));
			row.set("unverifybaseqty", new BigDecimal((Integer) r[3]));
			row.set("baseunit", unit);
		}
		SaveServiceHelper.save(new DynamicObject[] { out });
		Map<Long, Map<String, Object>> kitResult = new HashMap<>();
		// Per-kit results keyed by parent entry id, each listing its children by entry id with
		// their kitQty.
		kitResult.put(5001L, kit("5002", 2, "5003", 3));
		kitResult.put(7001L, kit("7002", 1, "7003", 1));

		// For 5001 the expected values match the smallest quotient of child qty by kitQty: out
		// min(7/2, 9/3) = 3 and unverified min(7/2, 6/3) = 2; for 7001 the absent 7003 gives 0.
		Map<Long, Map<String, BigDecimal>> max = KitManagementHelper.calMaxBaseQty(kitResult, Arrays.asList(5001L, 7001L),
				Collections.emptyList());
		assertEquals(0, new BigDecimal(3).compareTo(max.get(5001L).get("maxOutBaseQty")));
		assertEquals(0, new BigDecimal(2).compareTo(max.get(5001L).get("maxUnVerifyBaseQty")));
		assertEquals(0, BigDecimal.ZERO.compareTo(max.get(7001L).get("maxOutBaseQty")));
	}

	/**
	 * Builds a successful kit result with two children keyed by entry id as text.
	 */
	private static Map<String, Object> kit(String child1, int kitQty1, String child2, int kitQty2) {
		Map<String, Object> children = new HashMap<>();
		children.put(child1, child(kitQty1));
		children.put(child2, child(kitQty2));
		Map<String, Object> kit = new HashMap<>();
		kit.put("status", "SUCCESS");
		kit.put("child", children);
		return kit;
	}

	/**
	 * Each child gets parentQty 1 and storageOut true.
	 */
	private static Map<String, Object> child(int kitQty) {
		Map<String, Object> child = new HashMap<>();
		child.put("kitQty", new BigDecimal(kitQty));
		child.put("parentQty", BigDecimal.ONE);
		child.put("storageOut", Boolean.TRUE);
		return child;
	}
}
