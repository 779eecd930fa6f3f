/*
 * Checks BillViewHelper against a bill with an inputamount header flag and price, amount and
 * ispresent entry fields, using a two-row model under a FormView. The first test reads back which
 * keys the helper pushed to the view, as "field#row" for entry fields or the bare name for header
 * fields, and which rows it reports as selected. The others check which of price and amount
 * initPriceEnable leaves editable on each row.
 */
package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;

/** Pushing changed values of a bill to its view, and price/amount editability per row. */
class BillViewHelperTest {

	private FormView view;
	private BillModel model;

	@BeforeEach
	void setUp() {
		MainEntityType type = new MainEntityType("im_viewbill");
		type.registerProperty(new BooleanProp("inputamount"));
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new DecimalProp("price"));
		entry.registerProperty(new DecimalProp("amount"));
		entry.registerProperty(new BooleanProp("ispresent"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		model = new BillModel(type);
		model.batchCreateNewEntryRow("billentry", 2);
		view = new FormView(new FormShowParameter(), model);
	}

	@Test
	void rowsFieldsAndHeaderFieldsArePushedOnlyWhenTheyExist() {
		// A whole-row push sends each of the row's three entry fields; the field and header calls
		// send only names the entity declares.
		BillViewHelper.updateViewRow(view, 1, "billentry");
		BillViewHelper.updateViewField(view, 0, "billentry", "price", "nosuchfield");
		BillViewHelper.updateView(view, "inputamount", "nosuchfield");
		// nosuchfield appears in neither call's result, so unknown names are skipped rather than
		// pushed.
		assertEquals(new HashSet<>(Arrays.asList("price#1", "amount#1", "ispresent#1", "price#0", "inputamount")),
				new HashSet<>(view.getUpdatedKeys()));

		EntryGrid grid = view.getControl("billentry");
		// With cell updates stopped on the grid, a row push adds nothing, so the count stays at
		// the five keys above.
		grid.setStopUpdateCell(true);
		BillViewHelper.updateViewRow(view, 0, "billentry");
		assertEquals(5, view.getUpdatedKeys().size());

		// Selection is set on the client proxy's entry state, which getCurrentRowIndexs reads.
		view.getService(IClientViewProxy.class).getEntryState("billentry").setSelectedRows(0, 1);
		assertArrayEquals(new int[] { 0, 1 }, BillViewHelper.getCurrentRowIndexs(view, "billentry"));
		// A null view gives an empty array, not null.
		assertArrayEquals(new int[0], BillViewHelper.getCurrentRowIndexs(null, "billentry"));
	}

	@Test
	void giftRowsLockPriceAndAmountOtherRowsFollowAmountInput() {
		model.setValue("inputamount", true);
		// Row 0 is a gift and row 1 is not, on a bill where the amount is typed in.
		model.setValue("ispresent", true, 0);
		model.setValue("ispresent", false, 1);
		for (int row = 0; row < 2; row++) {
			BillViewHelper.initPriceEnable(new RowDataEntity(row, model.getEntryRowEntity("billentry", row)), view);
		}
		// A gift row locks both fields; a normal row opens amount and locks price because
		// inputamount is on.
		assertFalse(view.isEnable("price", 0) || view.isEnable("amount", 0));
		assertFalse(view.isEnable("price", 1));
		assertTrue(view.isEnable("amount", 1));
	}

	@Test
	void aNewBillOpensThePriceAndLocksTheAmount() {
		// inputamount and ispresent are left unset on the new bill, so the price is typed and the
		// amount is locked.
		BillViewHelper.initPriceEnable(new RowDataEntity(0, model.getEntryRowEntity("billentry", 0)), view);
		assertTrue(view.isEnable("price", 0));
		assertFalse(view.isEnable("amount", 0));
	}
}
