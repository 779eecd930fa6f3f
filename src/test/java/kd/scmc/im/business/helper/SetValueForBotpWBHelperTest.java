/*
 * Checks how SetValueForBotpWBHelper resets the remaining, unverified and settle quantities of
 * purchase-in and sales-out rows on import, on a quantity or business-type change, and after copy.
 * setUp declares im_wbresetbill with biztype and billcretype headers and the QTY_FIELDS entry
 * fields. bill() builds an unsaved bill with a business type and one row per source-system value.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static kd.scmc.im.business.helper.BillHostData.declareBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.consts.BizTypeConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

/** Executed quantities reset on new, imported and edited purchase-in and sales-out rows. */
class SetValueForBotpWBHelperTest {
	private static final String[] QTY_FIELDS = { "qty#", "baseqty#", "returnqty#", "returnbaseqty#", "remainreturnqty#",
			"remainreturnbaseqty#", "joinpriceqty#", "remainjoinpriceqty#", "joinpricebaseqty#", "remainjoinpricebaseqty#",
			"verifyqty#", "unverifyqty#", "verifybaseqty#", "unverifybaseqty#", "vmisettleqty#", "vmiremainsettleqty#",
			"vmisettlebaseqty#", "vmiremainsettlebaseqty#", "joincfmqty#", "joincfmbaseqty#", "remaincfmqty#",
			"remaincfmbaseqty#", "entrustverifyqty#", "entrustunverifyqty#", "entrustverifybaseqty#",
			"entrustunverifybaseqty#", "srcsystem", "taxrateid>bd_taxrate", "taxrate#" };

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		declareBill("im_wbresetbill", new String[] { "biztype>bd_biztype", "billcretype" }, QTY_FIELDS);
	}

	private static DynamicObject bill(Long bizType, String... srcSystems) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_wbresetbill");
		bill.set("biztype", save("bd_biztype", "id", bizType));
		for (int i = 0; i < srcSystems.length; i++) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			// Row i gets qty i+2 and baseqty 10i+20, so rows 0, 1 and 2 hold 2/20, 3/30 and 4/40,
			// the numbers the assertions look for.
			row.set("qty", new BigDecimal(i + 2));
			row.set("baseqty", new BigDecimal(i * 10 + 20));
			row.set("verifyqty", BigDecimal.ONE);
			row.set("srcsystem", srcSystems[i]);
		}
		return bill;
	}

	@Test
	void importSkipsOnlyIntegrationRows() {
		// VMI purchase-in with source systems "", "EAS", "": only the middle row comes from an
		// integration system.
		DynamicObject purIn = bill(BizTypeConsts.BIZTYPE_PURIN_VMI, "", "EAS", "");
		SetValueForBotpWBHelper.purInSetValueByImport(purIn);
		DynamicObjectCollection rows = purIn.getDynamicObjectCollection("billentry");
		assertEquals(new BigDecimal(20), rows.get(0).get("vmiremainsettlebaseqty"));
		assertEquals(BigDecimal.ONE, rows.get(1).get("verifyqty"));
		// The EAS row is skipped, so its verifyqty stays 1 and unverifyqty is never set.
		assertNull(rows.get(1).get("unverifyqty"));
		assertEquals(BigDecimal.ZERO, rows.get(2).get("verifyqty"));
		// A non-integration row has verifyqty reset to 0 and unverifyqty set to its qty of 4.
		assertEquals(new BigDecimal(4), rows.get(2).get("unverifyqty"));

		// This BizTypeConsts comes from kd.scmc.im.consts, not the kd.bd.sbd class imported above.
		DynamicObject salOut = bill(kd.scmc.im.consts.BizTypeConsts.BIZTYPE_SALOUT_ENTRUST, "NC", "", "");
		SetValueForBotpWBHelper.salOutSetValueByImport(salOut);
		rows = salOut.getDynamicObjectCollection("billentry");
		// Row 0 comes from NC and is skipped; rows 1 and 2 get their entrust unverified fields
		// from qty 3 and baseqty 40.
		assertNull(rows.get(0).get("remaincfmqty"));
		assertEquals(new BigDecimal(3), rows.get(1).get("entrustunverifyqty"));
		assertEquals(new BigDecimal(40), rows.get(2).get("entrustunverifybaseqty"));
	}

	@Test
	void editAndCopyResetTheRowsOfTheModel() {
		// The model wraps a two-row VMI purchase-in-return bill, so the helpers change rows
		// through IDataModel.
		IDataModel model = new BillModel((MainEntityType) EntityMetadataCache.getDataEntityType("im_wbresetbill"),
				bill(BizTypeConsts.BIZTYPE_PURINRETURN_VMI, "", ""));
		model.setValue("qty", new BigDecimal(7), 1);
		SetValueForBotpWBHelper.purInSetValueByQtyChange(model, 1);
		assertEquals(new BigDecimal(7), model.getValue("remainjoinpriceqty", 1));
		assertEquals(new BigDecimal(30), model.getValue("vmiremainsettlebaseqty", 1));
		// Only row 1 is refreshed: remainjoinpriceqty follows the new qty of 7,
		// vmiremainsettlebaseqty follows baseqty 30, and row 0 stays unset.
		assertNull(model.getValue("remainjoinpriceqty", 0));

		SetValueForBotpWBHelper.purInAfterCopyData(model);
		// After copy every row is reset, so row 0 now gets vmiremainsettleqty 2 from its qty.
		assertEquals(new BigDecimal(2), model.getValue("vmiremainsettleqty", 0));

		// Switching the business type to entrust sales-out return lets the sales-out helpers fill
		// the entrust fields from the same rows.
		model.setValue("biztype", save("bd_biztype", "id", kd.scmc.im.consts.BizTypeConsts.BIZTYPE_SALOUTRETURN_ENTRUST));
		SetValueForBotpWBHelper.salOutSetValueByPropChange(model, 0);
		assertEquals(new BigDecimal(2), model.getValue("entrustunverifyqty", 0));
		assertEquals(new BigDecimal(20), model.getValue("remaincfmbaseqty", 0));
		SetValueForBotpWBHelper.salOutAfterCopyData(model);
		// Sales-out after copy also covers row 1, setting entrustunverifybaseqty from its baseqty
		// 30.
		assertEquals(new BigDecimal(30), model.getValue("entrustunverifybaseqty", 1));
	}
}
