/*
 * Exercises InvoiceBizHelper on purchase-in bills against three saved invoice business types. The
 * first, SPECIAL, is enabled, in the SCMC cloud and has no invoice category; the second, plain, is
 * enabled, in FI and has category 77; the third is a disabled SCMC type. The tests fill an empty
 * invoicebiztype from the supplier's invoice category or fall back to SPECIAL. They limit the
 * selection list to enabled types of the app's cloud, and derive the deductible rate and amounts
 * from each entry row's taxpayer type.
 */
package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The invoice business type of a purchase-in bill and the deductible rate and amounts. */
class InvoiceBizHelperTest {
	/**
	 * Id the tests expect whenever the helper falls back to a default business type.
	 */
	private static final long SPECIAL = 1533341968170710016L;
	private DynamicObject special;
	private DynamicObject plain;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		special = invoiceBizType(SPECIAL, "1", "SCMC", null);
		DynamicObject category = BusinessDataServiceHelper.newDynamicObject("bd_invoicecategory");
		category.set("id", 77L);
		plain = invoiceBizType(0L, "1", "FI", category);
		// This disabled SCMC type is kept in no field; it gives the selection filter an enabled
		// flag to exclude.
		invoiceBizType(0L, "0", "SCMC", null);
	}

	/**
	 * Saves a bd_invoicebiztype with the given id, enable flag and category, and lists one
	 * business cloud in its mulbiz collection, whose number the selection test compares with the
	 * app's cloud.
	 */
	private static DynamicObject invoiceBizType(long id, String enable, String cloud, DynamicObject category) {
		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_invoicebiztype");
		type.set("id", id);
		type.set("enable", enable);
		type.set("invoicecategory", category);
		DynamicObject cloudObj = new DynamicObject(new DynamicObjectType("bos_devportal_bizcloud"));
		cloudObj.set("number", cloud);
		type.getDynamicObjectCollection("mulbiz").addNew().set("fbasedataid", cloudObj);
		SaveServiceHelper.save(new DynamicObject[] { type });
		return type;
	}

	/**
	 * Builds an unsaved bill that carries only a bill type number.
	 */
	private static DynamicObject purInBill(String billTypeNumber) {
		DynamicObject bill = new DynamicObject(new DynamicObjectType("im_purinbill"));
		DynamicObject billType = new DynamicObject(new DynamicObjectType("bos_billtype"));
		billType.set("number", billTypeNumber);
		bill.set("billtype", billType);
		return bill;
	}

	@Test
	void missingBizTypeComesFromTheSupplierOrTheDefault() {
		List<DynamicObject> bills = new ArrayList<>();
		// Three bills: one with no supplier, one whose supplier category 77 matches plain, and one
		// whose category 88 matches no type.
		for (Long categoryId : new Long[] { null, 77L, 88L }) {
			DynamicObject bill = purInBill("im_PurInBill_STD_BT_S");
			if (categoryId != null) {
				DynamicObject supplier = new DynamicObject(new DynamicObjectType("bd_supplier"));
				DynamicObject category = new DynamicObject(new DynamicObjectType("bd_invoicecategory"));
				category.set("id", categoryId);
				supplier.set("invoicecategory", category);
				bill.set("supplier", supplier);
			}
			InvoiceBizHelper.handleInvoiceBizNull(bill, "im");
			bills.add(bill);
		}
		DynamicObject kept = purInBill("im_PurInBill_STD_BT_S");
		kept.set("invoicebiztype", plain);
		InvoiceBizHelper.handleInvoiceBizNull(kept, "im");

		// No supplier and an unmatched category both fall back to SPECIAL, the matching category
		// picks plain, and an already set type is left as it was.
		assertEquals(SPECIAL, bills.get(0).getDynamicObject("invoicebiztype").getLong("id"));
		assertEquals(plain.getPkValue(), bills.get(1).getDynamicObject("invoicebiztype").getPkValue());
		assertEquals(SPECIAL, bills.get(2).getDynamicObject("invoicebiztype").getLong("id"));
		assertEquals(plain.getPkValue(), kept.getDynamicObject("invoicebiztype").getPkValue());
	}

	@Test
	void selectionListsEnabledTypesOfTheAppsCloud() {
		DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_app");
		app.set("id", "im");
		DynamicObject cloud = new DynamicObject(new DynamicObjectType("bos_devportal_bizcloud"));
		cloud.set("number", "SCMC");
		app.set("cloud", cloud);
		// The app "im" is saved with cloud SCMC, and the form is opened under that app id.
		SaveServiceHelper.save(new DynamicObject[] { app });
		FormShowParameter formParameter = new FormShowParameter();
		formParameter.setAppId("im");
		ListShowParameter listParameter = new ListShowParameter();

		InvoiceBizHelper.invoiceBizSelect(new FormView(formParameter, new BillModel(new MainEntityType("im_invoicebill"))),
				listParameter);

		// The filter written into listParameter is run against the store; only SPECIAL passes,
		// since plain is in another cloud and the other SCMC type is disabled.
		DynamicObjectCollection offered = QueryServiceHelper.query("bd_invoicebiztype", "id",
				listParameter.getListFilterParameter().getFilter().toArray());
		assertEquals(1, offered.size());
		assertEquals(SPECIAL, offered.get(0).getLong("id"));
	}

	@Test
	void deductibleRateFollowsTaxpayerAndBizType() {
		MainEntityType type = new MainEntityType("im_purinbill");
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new TextProp("taxpayertype"));
		entry.registerProperty(new DecimalProp("taxrate"));
		entry.registerProperty(new DecimalProp("deductiblerate"));
		type.registerProperty(new BasedataProp("billtype", "bos_billtype"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		BillModel model = new BillModel(type);
		// Reuses the bill type of a standard purchase-in bill for the model header.
		model.getDataEntity().set("billtype", purInBill("im_PurInBill_STD_BT_S").get("billtype"));
		for (String taxpayer : new String[] { "1", "2" }) {
			DynamicObject row = model.getEntryEntity("billentry").addNew();
			row.set("taxpayertype", taxpayer);
			row.set("taxrate", new BigDecimal("13"));
		}

		// With SPECIAL, taxpayer type "1" takes the tax rate 13 as deductible rate and type "2"
		// gets zero; switching to plain sets row 0 back to zero.
		InvoiceBizHelper.invoiceBizChange(model, special);
		assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) model.getValue("deductiblerate", 0)));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("deductiblerate", 1)));
		InvoiceBizHelper.invoiceBizChange(model, plain);
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("deductiblerate", 0)));
	}

	@Test
	void submitComputesDeductibleAndNonDeductibleAmounts() {
		DynamicObject bill = purInBill("im_PurInBill_STD_BT_S");
		DynamicObject currency = new DynamicObject(new DynamicObjectType("bd_currency"));
		currency.set("amtprecision", 2);
		bill.set("currency", currency);
		bill.set("settlecurrency", currency);
		// Tax-inclusive pricing at exchange rate 1 in a currency of two decimals, so local and
		// settlement amounts coincide and results carry scale 2.
		bill.set("istax", true);
		bill.set("exchangerate", BigDecimal.ONE);
		bill.set("quotation", "0");
		bill.set("invoicebiztype", special);
		// One row per taxpayer case, each 1130 with tax and 1000 without at a 13 rate.
		for (String taxpayer : new String[] { "1", "2", null }) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("taxpayertype", taxpayer);
			row.set("taxrate", new BigDecimal("13.00"));
			row.set("amountandtax", new BigDecimal("1130"));
			row.set("curamountandtax", new BigDecimal("1130"));
			row.set("amount", new BigDecimal("1000"));
		}

		InvoiceBizHelper.handleAlgorithmSubmit(bill);

		DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
		// Taxpayer "1": deductible 1130 - 1000 = 130.00 and the cost keeps the net 1000.00;
		// taxpayer "2": nothing is deductible, so the whole 1130.00 goes to intercostamt.
		assertEquals(new BigDecimal("130.00"), rows.get(0).getBigDecimal("curdeductibleamt"));
		assertEquals(new BigDecimal("1000.00"), rows.get(0).getBigDecimal("intercostamt"));
		assertEquals(new BigDecimal("0.00"), rows.get(1).getBigDecimal("curdeductibleamt"));
		assertEquals(new BigDecimal("1130.00"), rows.get(1).getBigDecimal("intercostamt"));
		// With no taxpayer type the row holds ZERO of scale 0; assertEquals uses
		// BigDecimal.equals, so a written 0.00 would fail here.
		assertEquals(BigDecimal.ZERO, rows.get(2).getBigDecimal("intercostamt"));
		// A farm bill type number is not treated as a purchase-in type.
		assertFalse(InvoiceBizHelper.isPurInBillType(purInBill("im_PurInBill_FARM_BT_S")));
	}
}
