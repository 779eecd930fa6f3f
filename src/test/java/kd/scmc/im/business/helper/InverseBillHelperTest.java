/*
 * Checks how InverseBillHelper treats bills whose inventory scheme marks them as negative. setUp
 * builds an in-memory bill type with a scheme reference, a charge-off flag and an entry holding
 * qty and amount, then wraps it in a BillModel and a FormView. The negative direction is read from
 * the scheme's transceiver type. Column colour depends on that direction and on the charge-off
 * flag, and the columns to invert come from a saved bill field setting.
 */
package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Negative bills (direction of the scheme, charge-off) shown in red, values made positive. */
class InverseBillHelperTest {
	private FormView view;
	private BillModel model;

	@BeforeEach
	void setUp() {
		// Clearing the store first keeps schemes saved by an earlier test out of this test's
		// lookups.
		MemoryStore.clear();
		MainEntityType type = new MainEntityType("im_inversebill");
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new DecimalProp("qty"));
		entry.registerProperty(new DecimalProp("amount"));
		type.registerProperty(new BasedataProp("invscheme", "im_invscheme"));
		type.registerProperty(new DynamicProperty("ischargeoff", Boolean.class));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		model = new BillModel(type);
		model.getDataEntity().set("invscheme", scheme("1"));
		model.getDataEntity().set("ischargeoff", false);
		// Row 0 carries only a negative qty and row 1 only a negative amount, so each inverted
		// column also has one unset cell to check.
		model.getEntryEntity("billentry").addNew().set("qty", new BigDecimal("-5"));
		model.getEntryEntity("billentry").addNew().set("amount", new BigDecimal("-20.5"));
		view = new FormView(new FormShowParameter(), model);
	}

	/**
	 * Saves an inventory scheme; with a null direction no transceiver type is attached at all,
	 * which is the case isNegativeBill rejects when given the bare scheme.
	 */
	private static DynamicObject scheme(String bizDirection) {
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("im_invscheme");
		if (bizDirection != null) {
			DynamicObject transceiverType = BusinessDataServiceHelper.newDynamicObject("bd_transceivertype");
			transceiverType.set("bizdirection", bizDirection);
			scheme.set("transceivertype", transceiverType);
		}
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		return scheme;
	}

	@Test
	void negativeBillIsShownRedAndMadePositive() {
		String[] columns = { "qty", "amount" };
		// Direction "1" with charge-off false gives red columns.
		InverseBillHelper.setNegativeColumnColor(view, columns);
		EntryGrid grid = view.getControl("billentry");
		assertEquals("#ff0000", grid.getColumnProperty("qty", "fc"));
		assertEquals("#ff0000", grid.getColumnProperty("amount", "fc"));

		// Turning charge-off on turns the same negative bill back to black, so the flag overrides
		// the scheme direction.
		model.getDataEntity().set("ischargeoff", true);
		InverseBillHelper.setNegativeColumnColor(view, columns);
		assertEquals("#000000", grid.getColumnProperty("qty", "fc"));

		// Negatives become their absolute values, -5 to 5 and -20.5 to 20.5, while the never-set
		// amount of row 0 reads as zero.
		InverseBillHelper.setInverseValues(model, columns);
		assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) model.getValue("qty", 0)));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("amount", 0)));
		assertEquals(0, new BigDecimal("20.5").compareTo((BigDecimal) model.getValue("amount", 1)));
		// The inversion must not mark the model as changed.
		assertFalse(model.getDataChanged());
	}

	@Test
	void directionComesFromTheTransceiverType() {
		assertFalse(InverseBillHelper.isNegativeBill(scheme("0")));
		DynamicObject unset = scheme(null);
		// Called on the scheme itself, a missing transceiver type raises KDBizException, but the
		// model overload below returns false for the same scheme.
		assertThrows(KDBizException.class, () -> InverseBillHelper.isNegativeBill(unset));
		model.getDataEntity().set("invscheme", unset);
		assertFalse(InverseBillHelper.isNegativeBill(model));
		// An empty direction also counts as not negative; only "1" yields true.
		model.getDataEntity().set("invscheme", scheme(""));
		assertFalse(InverseBillHelper.isNegativeBill(model));
		model.getDataEntity().set("invscheme", scheme("1"));
		assertTrue(InverseBillHelper.isNegativeBill(model));
	}

	@Test
	void inverseColumnsAreTheFieldsFlaggedInTheSetting() {
		// A setting for this bill with two fields: qty flagged for inversion and price not.
		DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("im_billfieldsetting");
		setting.set("bill", "im_inversebill");
		setting.getDynamicObjectCollection("entry").addNew().set("field", "qty");
		setting.getDynamicObjectCollection("entry").get(0).set("isinverse", true);
		setting.getDynamicObjectCollection("entry").addNew().set("field", "price");
		setting.getDynamicObjectCollection("entry").get(1).set("isinverse", false);
		SaveServiceHelper.save(new DynamicObject[] { setting });

		// Only the flagged field is returned.
		assertArrayEquals(new String[] { "qty" }, InverseBillHelper.getNeedInverseColumns("im_inversebill"));
	}
}
