/*
 * Tests the live tax and price calculation of a tax-inclusive purchase-in bill. It builds a
 * minimal bill model in memory, attaches a plug-in that forwards every property change to
 * TaxAlgorithmForForm, and then sets values the way a user would. The assertions check derived
 * prices and amounts row by row, conversion into the local currency by exchange rate, and how an
 * amount overflow is reported and kept to its own row. Currencies and tax rates are saved through
 * HostData before use.
 */
package kd.scmc.im.business.algorithm;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;

/** Live tax and price calculation, through a purchase-in bill plug-in on the form's model. */
class TaxAlgorithmTest {

	/** The bill plug-in: one calculator for the form, told of every change. */
	static class PurInBillPlugin implements IFormPlugin, IDataModelChangeListener {
		/**
		 * Holds the calculator created from the view; each change event reaches it whole.
		 */
		private final TaxAlgorithmForForm algorithm;

		PurInBillPlugin(IFormView view) {
			algorithm = new TaxAlgorithmForForm(view);
		}

		@Override
		public void propertyChanged(PropertyChangedArgs e) {
			// Passes the whole event, so a change covering several rows reaches the calculator at
			// once, which the last test relies on.
			algorithm.calByChange(e);
		}
	}

	private static FormView openBill() {
		// Registers the header tax flag, both currencies, exchange rate and quotation. The entry
		// gets quantity, tax rate, discount type and rate, four price fields and seven amount
		// fields.
		MainEntityType type = new MainEntityType("im_taxpurinbill");
		type.registerProperty(new DynamicProperty("istax", Boolean.class));
		type.registerProperty(new BasedataProp("settlecurrency", "bd_currency"));
		type.registerProperty(new BasedataProp("currency", "bd_currency"));
		type.registerProperty(new DecimalProp("exchangerate"));
		type.registerProperty(new TextProp("quotation"));
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new QtyProp("qty", "unit"));
		entry.registerProperty(new BasedataProp("taxrateid", "bd_taxrate"));
		entry.registerProperty(new TextProp("discounttype"));
		for (String key : new String[] { "taxrate", "discountrate" }) {
			entry.registerProperty(new DecimalProp(key));
		}
		for (String key : new String[] { "price", "priceandtax", "actualprice", "actualtaxprice" }) {
			// Prices refer to the settlement currency, whose price precision is set to 4 below,
			// matching four-decimal expectations such as 10.0000.
			entry.registerProperty(new PriceProp(key, "settlecurrency"));
		}
		for (String key : new String[] { "discountamount", "amount", "taxamount", "amountandtax", "curamount",
				"curtaxamount", "curamountandtax" }) {
			entry.registerProperty(new AmountProp(key));
		}
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));

		DynamicObject bill = new DynamicObject(type);
		bill.set("istax", true);
		// The settlement currency gets price precision 4 and amount precision 2. amtprecision is
		// set on the saved object in memory, and the bill refers to that same object.
		DynamicObject settleCurrency = save("bd_currency", "priceprecision", 4L);
		settleCurrency.set("amtprecision", 2L);
		bill.set("settlecurrency", settleCurrency);
		bill.set("currency", save("bd_currency", "amtprecision", 2L));
		// Creates two empty entry rows, indexes 0 and 1, before any plug-in is attached.
		bill.getDynamicObjectCollection("billentry").addNew();
		bill.getDynamicObjectCollection("billentry").addNew();
		FormView view = new FormView(new FormShowParameter(), new BillModel(type, bill));
		// Attached last, so building the bill above reaches no plug-in.
		view.addPlugin(new PurInBillPlugin(view));
		return view;
	}

	private static void assertDecimal(String expected, Object actual) {
		// compareTo ignores scale, so '22.60' equals 22.6 at any scale. A null or non-BigDecimal
		// actual fails with an exception rather than an assertion message.
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
	}

	@Test
	void qtyPriceWithTaxAndDiscountGiveAmountsOnTwoRows() {
		FormView view = openBill();
		IDataModel model = view.getModel();
		// Puts a 13 percent rate on both rows; the expected values match dividing tax-inclusive
		// figures by 1.13.
		DynamicObject taxRate = save("bd_taxrate", "taxrate", new BigDecimal("13"));
		for (int row = 0; row < 2; row++) {
			model.setValue("taxrateid", taxRate, row);
		}
		// Row 0: 2 × 11.3 gives amountandtax 22.60, and 11.3 / 1.13 gives price 10.0000. 22.60 /
		// 1.13 gives amount 20.00, leaving tax 2.60.
		model.setValue("qty", new BigDecimal("2"), 0);
		model.setValue("priceandtax", new BigDecimal("11.3"), 0);
		// Row 1 sets a rate discount (type A, 10 percent) before quantity and price. 3 × 22.6 =
		// 67.80 gross, minus the 6.78 discount leaves 61.02 with tax, 54.00 without and 7.02 tax.
		// 61.02 / 3 = 20.34 actual tax price.
		model.setValue("discounttype", "A", 1);
		model.setValue("discountrate", new BigDecimal("10"), 1);
		model.setValue("qty", new BigDecimal("3"), 1);
		model.setValue("priceandtax", new BigDecimal("22.6"), 1);
		// Exchange rate 7 converts into the local currency: 20.00 × 7 = 140.00 on row 0 and 61.02
		// × 7 = 427.14 on row 1.
		model.setValue("exchangerate", new BigDecimal("7"));

		assertDecimal("10.0000", model.getValue("price", 0));
		assertDecimal("22.60", model.getValue("amountandtax", 0));
		assertDecimal("2.60", model.getValue("taxamount", 0));
		assertDecimal("20.00", model.getValue("amount", 0));
		assertDecimal("140.00", model.getValue("curamount", 0));
		assertDecimal("6.78", model.getValue("discountamount", 1));
		assertDecimal("61.02", model.getValue("amountandtax", 1));
		assertDecimal("7.02", model.getValue("taxamount", 1));
		assertDecimal("54.00", model.getValue("amount", 1));
		assertDecimal("20.3400", model.getValue("actualtaxprice", 1));
		assertDecimal("427.14", model.getValue("curamountandtax", 1));
		// Updated keys take the form field#row.
		assertTrue(view.getUpdatedKeys().contains("amount#1"));
		assertTrue(view.getErrors().isEmpty());
	}

	@Test
	void overflowClearsOnlyTheChangeThatOverflowed() {
		FormView view = openBill();
		IDataModel model = view.getModel();
		// Row 0: 10000 × 10000000000 = 100000000000000, with 15 integer digits. The test expects
		// exactly one view error and amountandtax left at 0.
		model.setValue("priceandtax", new BigDecimal("10000"), 0);
		model.setValue("qty", new BigDecimal("10000000000"), 0);
		assertEquals(1, view.getErrors().size());
		assertDecimal("0", model.getValue("amountandtax", 0));

		// A later valid change on row 1 still calculates 5 × 2 = 10.00 and adds no error, so the
		// earlier overflow does not block the rest of the form.
		model.setValue("priceandtax", new BigDecimal("5"), 1);
		model.setValue("qty", new BigDecimal("2"), 1);
		assertDecimal("10.00", model.getValue("amountandtax", 1));
		assertEquals(1, view.getErrors().size());
	}

	@Test
	void anOverflowOnOneRowOfAChangeLeavesItsOtherRowsCalculated() {
		FormView view = openBill();
		IDataModel model = view.getModel();
		// The test expects values set between beginInit and endInit not to fire the plug-in, so no
		// calculation or error happens yet.
		model.beginInit();
		model.setValue("priceandtax", new BigDecimal("10000"), 0);
		model.setValue("qty", new BigDecimal("10000000000"), 0);
		model.setValue("priceandtax", new BigDecimal("5"), 1);
		model.setValue("qty", new BigDecimal("2"), 1);
		model.endInit();
		DynamicObjectCollection rows = model.getEntryEntity("billentry");
		// A second plug-in on the same view fires one qty change covering both rows, each with a
		// null old value and the current quantity as the new value.
		new PurInBillPlugin(view).propertyChanged(new PropertyChangedArgs(model.getProperty("qty"),
				new ChangeData[] { new ChangeData(0, rows.get(0), null, rows.get(0).get("qty")),
						new ChangeData(1, rows.get(1), null, rows.get(1).get("qty")) }));

		// Only row 0 overflows, so the test expects one error, row 0's amount left at 0 and row 1
		// calculated to 10.00.
		assertEquals(1, view.getErrors().size());
		assertDecimal("0", model.getValue("amountandtax", 0));
		assertDecimal("10.00", model.getValue("amountandtax", 1));
	}
}
