/*
 * Tests decide, per row of a purchase receipt, whether quality inspection is needed and what
 * follows from that. setUp rebuilds the store for each test: a quality app record, the KC0003
 * inter-system switch enabled, one inspection org, material M1 whose own purchase-inspect flag is
 * off but which has an inspection config in the quality app, and material M2 whose flag is on but
 * which has none. receipt() builds an unsaved three-row bill over these materials, and the tests
 * pass that bill to InspectionHelper.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Which receipt rows need quality inspection, and quantities locked below inspected rows. */
class InspectionHelperTest {
	private DynamicObject inspectOrg;
	private DynamicObject m1;
	private DynamicObject m2;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		save("bos_devportal_bizapp", "number", "qcbd");
		save("sbs_intersystemcallconf", "number", "KC0003", "enable", true);
		inspectOrg = save("bos_org", "number", "Q1");
		m1 = material("M1", false);
		m2 = material("M2", true);
		// The config is keyed by the material's masterid object, so only M1, used on rows 0 and 2
		// of every receipt, is covered by the quality app.
		save("qcbd_matinspectcfg", "material", m1.getDynamicObject("masterid"), "inspectorg", inspectOrg,
				"needinspect", true);
	}

	private static DynamicObject material(String number, boolean purchaseInspect) {
		DynamicObject material = save("bd_material", "number", number, "ispurchaseinspect", purchaseInspect);
		// masterid points at a copy of the material itself, which lets the inspection config above
		// match the material placed on a receipt row.
		material.set("masterid", material.copy());
		return material;
	}

	private DynamicObject receipt() {
		DynamicObject bill = new DynamicObject(new DynamicObjectType("im_purreceivebill"));
		bill.set("supplier", save("bd_supplier", "number", "S1"));
		// Rows are M1, M2, M1 with qty 10, 11, 12 and baseqty 20, 21, 22; only row 1 starts marked
		// as inspected, the opposite of what the quality app asks for.
		DynamicObject[] materials = { m1, m2, m1 };
		boolean[] inspected = { false, true, false };
		for (int i = 0; i < materials.length; i++) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("material", materials[i]);
			row.set("insporg", inspectOrg);
			row.set("qty", BigDecimal.valueOf(10 + i));
			row.set("baseqty", BigDecimal.valueOf(20 + i));
			row.set("isinspect", inspected[i]);
			row.set("emrelease", true);
		}
		return bill;
	}

	@Test
	void needOfEachRowComesFromTheQualityApp() {
		DynamicObject bill = receipt();
		// Only the listed indices 0 and 1 are considered: row 0 (M1, configured) is returned, and
		// row 1 (M2) is not, although its material flag is on.
		assertEquals(Collections.singleton(0), InspectionHelper.getNeedInspectByIndex(bill, Arrays.asList(0, 1)));

		InspectionHelper.checkNeedInspect(new DynamicObject[] { bill });

		DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
		assertTrue(rows.get(0).getBoolean("isinspect") && rows.get(2).getBoolean("isinspect"));
		// Row 2 started with isinspect false; once it is marked, its remaining inspection
		// quantities equal its qty 12 and baseqty 22.
		assertEquals(new BigDecimal("12"), rows.get(2).getBigDecimal("leftinspqty"));
		assertEquals(new BigDecimal("22"), rows.get(2).getBigDecimal("leftinspbaseqty"));
		// Row 1 loses both its isinspect mark and its emrelease flag.
		assertFalse(rows.get(1).getBoolean("isinspect") || rows.get(1).getBoolean("emrelease"));
		// compareTo is used instead of equals, so any scale of zero passes.
		assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(1).getBigDecimal("leftinspqty")));
	}

	@Test
	void withoutTheQualitySwitchTheMaterialFlagDecides() {
		// Replacing the switch record with a disabled one turns off the quality app check.
		MemoryStore.delete("sbs_intersystemcallconf", null);
		save("sbs_intersystemcallconf", "number", "KC0003", "enable", false);
		DynamicObject bill = receipt();
		// With the switch off, no row index is returned, even for M1 rows that have a config.
		assertTrue(InspectionHelper.getNeedInspectByIndex(bill, Arrays.asList(0, 1, 2)).isEmpty());

		InspectionHelper.checkNeedInspect(new DynamicObject[] { bill });

		DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
		// Each row's isinspect now equals its material's ispurchaseinspect flag: false for M1 and
		// true for M2.
		assertEquals(Arrays.asList(false, true, false), Arrays.asList(rows.get(0).getBoolean("isinspect"),
				rows.get(1).getBoolean("isinspect"), rows.get(2).getBoolean("isinspect")));
		// Unlike in the first test, row 1 keeps emrelease.
		assertTrue(rows.get(1).getBoolean("emrelease"));
	}

	@Test
	void quantityBelowInspectedReceiptRowsIsLocked() {
		DynamicObject receipt = receipt();
		SaveServiceHelper.save(new DynamicObject[] { receipt });
		MainEntityType type = new MainEntityType("im_purinbill");
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new DecimalProp("qty"));
		entry.registerProperty(new TextProp("srcsystem"));
		type.registerProperty(new TextProp("billstatus"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		BillModel model = new BillModel(type);
		model.getDataEntity().set("id", 9001L);
		model.getDataEntity().set("billstatus", "A");
		DynamicObjectCollection receiptRows = receipt.getDynamicObjectCollection("billentry");
		for (int i = 0; i < 3; i++) {
			DynamicObject row = model.getEntryEntity("billentry").addNew();
			row.set("id", 9100L + i);
			row.set("srcsystem", "unionpush");
			// Target row 0 links to receipt row 1 (the inspected one), row 1 to receipt row 2, and
			// row 2 to receipt row 0, so the locked row is not simply the one with the matching
			// index.
			Object sourceEntryId = receiptRows.get(i == 2 ? 0 : i + 1).getPkValue();
			row.getDynamicObjectCollection("billentry_lk").addNew().set("billentry_lk_sid", sourceEntryId);
			// Each link is written twice: once in the row's billentry_lk entry and once as a
			// botp_link record naming the source and target bill and entry ids.
			save("botp_link", "sentity", "im_purreceivebill", "sbillid", receipt.getPkValue(), "sentryid",
					sourceEntryId, "tentity", "im_purinbill", "tbillid", 9001L, "tentryid", 9100L + i);
		}
		FormView view = new FormView(new FormShowParameter(), model);

		InspectionHelper.handleQtyEnable(model, view, 9001L);

		// Only row 0, whose source row is marked inspected, has its qty disabled.
		assertFalse(view.isEnable("qty", 0));
		assertTrue(view.isEnable("qty", 1) && view.isEnable("qty", 2));
	}
}
