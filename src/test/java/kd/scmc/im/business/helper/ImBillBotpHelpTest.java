/*
 * Checks the defaults and recalculation that ImBillBotpHelp applies to a purchase receipt built as
 * if by conversion. The receipt is given only its bill type, org, supplier, currencies, rate
 * table, rate date and, per row, material, base unit, qty and price; afterConcerts and
 * afterConvert fill in the rest. setUp saves a linked set of records: a bill type, a biz type
 * whose billentity row pairs "im_purinbill" with that bill type, and an inventory scheme for that
 * form and biz type. It also saves two units with a 12-to-1 conversion for the boxed material, two
 * currencies and a USD-to-CNY rate of 7. The second test shows that a biz type absent from the
 * scheme raises KDBizException.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Defaults and recalculation a purchase receipt gets after it is made by conversion. */
class ImBillBotpHelpTest {

	private DynamicObject billType;
	private DynamicObject bizType;
	private DynamicObject org;
	private DynamicObject supplier;
	private DynamicObject invStatus;
	private DynamicObject invType;
	private DynamicObject pcs;
	private DynamicObject box;
	private DynamicObject boxed;
	private DynamicObject loose;
	private DynamicObject cny;
	private DynamicObject usd;
	private DynamicObject rateTable;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		// Ties the bill type to the purchase receipt form through billformid.
		billType = save("bos_billtype", "billformid", "im_purinbill", "number", "STD");
		bizType = save("bd_biztype", "name", "Normal purchase");
		// The billentity row is added after the first save and stored by saving again; the receipt
		// carries only the bill type, yet the first test expects this biz type on it.
		DynamicObject use = bizType.getDynamicObjectCollection("billentity").addNew();
		use.set("billform", "im_purinbill");
		use.set("billtype", billType);
		SaveServiceHelper.save(new DynamicObject[] { bizType });
		invStatus = save("bd_invstatus", "number", "Available");
		invType = save("bd_invtype", "number", "Normal");
		// An enabled scheme for the receipt form that supplies the status, type, owner type and
		// keeper type each row expects.
		DynamicObject scheme = save("im_invscheme", "billform", "im_purinbill", "enable", true, "isinupdate", true,
				"invstatus", invStatus, "invtype", invType, "ownertype", "bd_supplier", "keepertype", "bos_org");
		// Links the scheme to the biz type; a biz type missing from this list makes the conversion
		// throw.
		scheme.getDynamicObjectCollection("bitypeentry").addNew().set("biztype", bizType);
		DynamicObject typeRow = scheme.getDynamicObjectCollection("entryentity").addNew();
		typeRow.set("invtype", invType);
		typeRow.set("ownertype", "bd_supplier");
		typeRow.set("keepertype", "bos_org");
		SaveServiceHelper.save(new DynamicObject[] { scheme });

		org = save("bos_org", "name", "Org");
		supplier = save("bd_supplier", "name", "Supplier");
		// pcs has 0 decimals and box has 2, so the second-unit quantity can carry decimals.
		pcs = save("bd_measureunits", "name", "pcs", "precision", 0, "precisionaccount", "1");
		box = save("bd_measureunits", "name", "box", "precision", 2, "precisionaccount", "1");
		DynamicObject boxedMaster = save("bd_material", "name", "Boxed", "auxptyunit", box);
		// One box is 12 pcs (numerator 12, denominator 1); box is also the boxed master's
		// auxptyunit.
		save("bd_measureunitconv", "material", boxedMaster, "srcunit", box, "desunit", pcs, "numerator", 12,
				"denominator", 1);
		boxed = save("bd_materialinventoryinfo", "masterid", boxedMaster);
		// No auxptyunit, so this material gets no second unit.
		loose = save("bd_materialinventoryinfo", "masterid", save("bd_material", "name", "Loose"));
		cny = save("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 4);
		usd = save("bd_currency", "number", "USD", "amtprecision", 2, "priceprecision", 4);
		rateTable = save("bd_exratetable", "number", "ERT");
		// Effective from the epoch, so any current rate date finds this USD-to-CNY rate of 7.
		save("bd_exrate", "exratetable", rateTable, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7"),
				"quotetype", false, "effectdate", new Date(0L));
	}

	private DynamicObject convertedReceipt() {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
		bill.set("billtype", billType);
		bill.set("org", org);
		bill.set("supplier", supplier);
		bill.set("currency", cny);
		bill.set("settlecurrency", usd);
		bill.set("exratetable", rateTable);
		bill.set("exratedate", new Date());
		// Rows: boxed with 24 pcs at 10, and loose with 5 pcs at 2; qty equals baseqty because
		// both are in pcs.
		Object[][] rows = { { boxed, "24", "10" }, { loose, "5", "2" } };
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		for (Object[] row : rows) {
			DynamicObject entry = entries.addNew();
			entry.set("material", row[0]);
			entry.set("baseunit", pcs);
			entry.set("qty", new BigDecimal((String) row[1]));
			entry.set("baseqty", new BigDecimal((String) row[1]));
			entry.set("price", new BigDecimal((String) row[2]));
		}
		return bill;
	}

	@Test
	void aConvertedReceiptGetsTypesSchemeRateAmountsAndSecondUnits() {
		List<DynamicObject> bills = ImBillBotpHelp.afterConcerts("im_purinbill",
				Collections.singletonList(convertedReceipt()));
		DynamicObject bill = bills.get(0);
		assertEquals(bizType.getPkValue(), bill.getDynamicObject("biztype").getPkValue());
		assertEquals(0, new BigDecimal("7").compareTo(bill.getBigDecimal("exchangerate")));
		// quotation comes back as the string "0".
		assertEquals("0", bill.get("quotation"));

		DynamicObject first = bill.getDynamicObjectCollection("billentry").get(0);
		DynamicObject second = bill.getDynamicObjectCollection("billentry").get(1);
		// Worked: 24 × 10 = 240 amount and 240 × 7 = 1680 curamount; the loose row gives 5 × 2 =
		// 10, then × 7 = 70.
		assertEquals(0, new BigDecimal("240").compareTo(first.getBigDecimal("amount")));
		assertEquals(0, new BigDecimal("1680").compareTo(first.getBigDecimal("curamount")));
		assertEquals(0, new BigDecimal("70").compareTo(second.getBigDecimal("curamount")));
		for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
			assertEquals(invStatus.getPkValue(), entry.getDynamicObject("invstatus").getPkValue());
			assertEquals(invType.getPkValue(), entry.getDynamicObject("invtype").getPkValue());
			assertEquals("bd_supplier", entry.get("ownertype"));
			// Owner and keeper are set as raw ids: the supplier and the org of the head.
			assertEquals(supplier.getPkValue(), entry.get("owner_id"));
			assertEquals(org.getPkValue(), entry.get("keeper_id"));
		}
		// The boxed row gets box as its second unit and 24 pcs ÷ 12 = 2 boxes; the loose row gets
		// no unit and zero.
		assertEquals(box.getPkValue(), first.getDynamicObject("unit2nd").getPkValue());
		assertEquals(0, new BigDecimal("2").compareTo(first.getBigDecimal("qtyunit2nd")));
		assertNull(second.getDynamicObject("unit2nd"));
		assertEquals(0, BigDecimal.ZERO.compareTo(second.getBigDecimal("qtyunit2nd")));
	}

	@Test
	void aBizTypeWithoutInventorySchemeStopsTheConversion() {
		// Saved but never added to the scheme's biz type list; the error message must name it.
		DynamicObject other = save("bd_biztype", "name", "Consignment");
		DynamicObject bill = convertedReceipt();
		bill.set("biztype", other);
		KDBizException e = assertThrows(KDBizException.class, () -> ImBillBotpHelp.afterConvert("im_purinbill", bill));
		assertTrue(e.getMessage().contains("Consignment"));
	}
}
