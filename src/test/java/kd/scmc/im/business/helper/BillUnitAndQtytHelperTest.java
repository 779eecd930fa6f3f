/*
 * Checks that BillUnitAndQtytHelper keeps an entry row's base quantity equal to its quantity
 * converted from the row's unit to its base unit. setUp saves three units, a material whose master
 * has a box-to-pcs conversion, and a general pcs-to-pack conversion. The model method builds a
 * two-row bill with pcs as base unit, box on row 0 and pcs on row 1. Under im_adjustbill a
 * negative quantity is clamped, and under im_unitqtybill an oversized base quantity raises an
 * error.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.MemoryStore;

/** Quantity and unit changes keep the base quantity in step, by the material's unit conversions. */
class BillUnitAndQtytHelperTest {

	private DynamicObject pcs;
	private DynamicObject box;
	private DynamicObject pack;
	private DynamicObject material;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		pcs = save("bd_measureunits", "name", "pcs", "precision", 0, "precisionaccount", "1");
		// Box allows two decimals, so a quantity of 2.5 boxes fits its unit.
		box = save("bd_measureunits", "name", "box", "precision", 2, "precisionaccount", "1");
		pack = save("bd_measureunits", "name", "pack", "precision", 0, "precisionaccount", "3");
		DynamicObject master = save("bd_material", "name", "Screw");
		// Bill rows point at the inventory info, while conversions are saved against its master,
		// so the helper must go through masterid to find a conversion.
		material = save("bd_materialinventoryinfo", "masterid", master);
		// Material-specific rate: 1 box = 12/1 pcs.
		save("bd_measureunitconv", "material", master, "srcunit", box, "desunit", pcs, "numerator", 12,
				"denominator", 1);
		// a general conversion (no material): 1 pcs = 1/6 pack
		save("bd_measureunitconv", "srcunit", pcs, "desunit", pack, "numerator", 1, "denominator", 6);
	}

	private BillModel model(String entity) {
		MainEntityType type = new MainEntityType(entity);
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new BasedataProp("material", "bd_materialinventoryinfo"));
		entry.registerProperty(new BasedataProp("unit", "bd_measureunits"));
		entry.registerProperty(new BasedataProp("baseunit", "bd_measureunits"));
		entry.registerProperty(new QtyProp("qty", "unit"));
		entry.registerProperty(new QtyProp("baseqty", "baseunit"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		BillModel model = new BillModel(type);
		// Both rows get the same material and base unit, so they differ only in their business
		// unit.
		model.batchCreateNewEntryRow("billentry", 2);
		for (int row = 0; row < 2; row++) {
			model.setValue("material", material, row);
			model.setValue("baseunit", pcs, row);
		}
		model.setValue("unit", box, 0);
		model.setValue("unit", pcs, 1);
		return model;
	}

	private static BigDecimal dec(String value) {
		return new BigDecimal(value);
	}

	@Test
	void qtyAndUnitChangesRecomputeTheBaseQuantity() {
		BillModel model = model("im_unitqtybill");
		// Row 0: 2.5 box × 12 = 30 pcs; row 1 is already in the base unit, so 7 stays 7.
		BillUnitAndQtytHelper.setBizQtyAndUnit(model, 0, "qty", dec("2.5"));
		BillUnitAndQtytHelper.setBizQtyAndUnit(model, 1, "qty", dec("7"));
		// compareTo ignores scale, so 30 and 30.00 both pass.
		assertEquals(0, dec("30").compareTo((BigDecimal) model.getValue("baseqty", 0)));
		assertEquals(0, dec("7").compareTo((BigDecimal) model.getValue("baseqty", 1)));

		// row 1 switches to pack: 7 packs of 6 pcs (the pcs/pack conversion read backwards)
		model.setValue("qty", dec("7"), 1);
		model.setValue("unit", pack, 1);
		// The unit change is reported with the new unit as its value, and the recomputation uses
		// the quantity already on the row.
		BillUnitAndQtytHelper.setBizQtyAndUnit(model, 1, "unit", pack);
		assertEquals(0, dec("42").compareTo((BigDecimal) model.getValue("baseqty", 1)));

		// The cache starts empty; one lookup of the box-to-pcs rate adds exactly one entry.
		Map<String, String> cache = new HashMap<>();
		assertEquals(0, dec("12").compareTo(BillUnitAndQtytHelper.getUnitRateConv(
				(Long) material.getDynamicObject("masterid").getPkValue(), (Long) box.getPkValue(),
				(Long) pcs.getPkValue(), cache)));
		assertEquals(1, cache.size());
	}

	@Test
	void transformBillsClampNegativeQuantitiesAndOversizedBaseQuantitiesAreRefused() {
		BillModel adjust = model("im_adjustbill");
		// -3 is set to zero before conversion, so the base quantity is zero too.
		BillUnitAndQtytHelper.setBizQtyAndUnit(adjust, 0, "qty", dec("-3"));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) adjust.getValue("qty", 0)));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) adjust.getValue("baseqty", 0)));

		BillModel bill = model("im_unitqtybill");
		// 10^12 boxes convert to 1.2 × 10^13 pcs, which the helper refuses with a business
		// exception.
		assertThrows(KDBizException.class,
				() -> BillUnitAndQtytHelper.setBizQtyAndUnit(bill, 0, "qty", dec("1000000000000")));
	}
}
