/*
 * Exercises FillBatchHelper on a generated bill view through three entry points: batchFill copies
 * the focused cell down the entry, batchSetPredicate decides which rows a host fill may touch, and
 * afterBatchFillEntry follows up a completed fill. The view helper builds the entity type and a
 * model with four rows, makes row 0 current, stores "fillbatch" under the page-cache key
 * "batchBtn", and puts the grid focus on the field under test. The field to copy is taken from
 * that focus, which is why the first test refocuses before its second fill. setUp clears
 * MemoryStore and saves two inventory-info materials that differ only in enablelot.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs.RowItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.MemoryStore;
import kd.sdk.scmc.im.extpoint.IInvBatchFillExpand;

/** Batch filling an entry column from the focused cell, row by row. */
class FillBatchHelperTest {

	/** A customer plug-in that lets the remark of the test bill be batch filled. */
	public static class RemarkFill implements IInvBatchFillExpand {
		@Override
		public List<String> getFieldKey(String entityName) {
			// Declares remark only for "im_fillbill" and null for any other entity, so this
			// plug-in adds no field anywhere else.
			return "im_fillbill".equals(entityName) ? Collections.singletonList("remark") : null;
		}
	}

	/**
	 * Lot managed (enablelot true); shelf-life management is off for both materials, so lot
	 * management is the only difference between them.
	 */
	private DynamicObject lotMaterial;
	private DynamicObject plainMaterial;

	@BeforeEach
	void setUp() {
		// Clears records saved by earlier tests so each test sees only its own data.
		MemoryStore.clear();
		lotMaterial = save("bd_materialinventoryinfo", "enablelot", true, "enableshelflifemgr", false);
		plainMaterial = save("bd_materialinventoryinfo", "enablelot", false, "enableshelflifemgr", false);
	}

	/** A bill view with four entry rows, the cell (field, row 0) focused by the fill button. */
	private FormView view(String entity, String focusField) {
		MainEntityType type = new MainEntityType(entity);
		type.registerProperty(new BasedataProp("org", "bos_org"));
		type.registerProperty(new BasedataProp("biztype", "bd_biztype"));
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new BasedataProp("material", "bd_materialinventoryinfo"));
		entry.registerProperty(new TextProp("lotnumber"));
		entry.registerProperty(new TextProp("inlotnumber"));
		entry.registerProperty(new TextProp("remark"));
		entry.registerProperty(new BasedataProp("taxrateid", "bd_taxrate"));
		entry.registerProperty(new BooleanProp("ispresent"));
		entry.registerProperty(new QtyProp("qty", "unit"));
		entry.registerProperty(new DecimalProp("actualprice"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		BillModel model = new BillModel(type);
		model.setValue("org", save("bos_org", "name", "Org"));
		model.setValue("biztype", save("bd_biztype", "number", "110"));
		// Four rows with row 0 current, matching the focused row that serves as the copy source.
		model.batchCreateNewEntryRow("billentry", 4);
		model.setEntryCurrentRowIndex("billentry", 0);
		FormView view = new FormView(new FormShowParameter(), model);
		// The same key that ImWorkbenchMapper returns from getBatchFillKey for a requisition.
		view.getPageCache().put("batchBtn", "fillbatch");
		EntryGrid grid = view.getControl("billentry");
		grid.getEntryState().setFocus(focusField, 0);
		return view;
	}

	@Test
	void pluginFieldsAreCopiedDownToEmptyRowsOnly() {
		FormView view = view("im_fillbill", "remark");
		BillModel model = (BillModel) view.getModel();
		// Row 0 is the source, row 2 is already filled, and rows 1 and 3 are empty, so only rows 1
		// and 3 receive "urgent".
		model.setValue("remark", "urgent", 0);
		model.setValue("remark", "keep", 2);
		FillBatchHelper.batchFill(view);
		assertEquals(Arrays.asList("urgent", "urgent", "keep", "urgent"), Arrays.asList(model.getValue("remark", 0),
				model.getValue("remark", 1), model.getValue("remark", 2), model.getValue("remark", 3)));

		// a field no plug-in declares is not copied
		model.setValue("lotnumber", "L1", 0);
		((EntryGrid) view.getControl("billentry")).getEntryState().setFocus("lotnumber", 0);
		FillBatchHelper.batchFill(view);
		// RemarkFill declares only remark, so row 1 keeps the empty lot number.
		assertEquals("", model.getValue("lotnumber", 1));
	}

	@Test
	void theHostFillSkipsFilledRowsGiftRowsAndQuantities() {
		FormView view = view("im_fillbill", "taxrateid");
		BillModel model = (BillModel) view.getModel();
		// Row 0 is the source, row 1 is empty, row 2 is a gift row and row 3 already holds T9, so
		// the predicate accepts row 1 only.
		model.setValue("taxrateid", save("bd_taxrate", "number", "T13"), 0);
		model.setValue("ispresent", true, 2);
		model.setValue("taxrateid", save("bd_taxrate", "number", "T9"), 3);
		// The args are built on the focused property; batchSetPredicate installs its row test on
		// them.
		BeforeBatchFillEntryArgs args = new BeforeBatchFillEntryArgs(model.getProperty("taxrateid"));
		FillBatchHelper.batchSetPredicate(view, args);
		assertTrue(args.getPredicate().test(new RowItem(model.getProperty("taxrateid"), 1)));
		assertFalse(args.getPredicate().test(new RowItem(model.getProperty("taxrateid"), 2)));
		assertFalse(args.getPredicate().test(new RowItem(model.getProperty("taxrateid"), 3)));

		((EntryGrid) view.getControl("billentry")).getEntryState().setFocus("qty", 0);
		BeforeBatchFillEntryArgs qtyArgs = new BeforeBatchFillEntryArgs(model.getProperty("qty"));
		FillBatchHelper.batchSetPredicate(view, qtyArgs);
		// Row 1 is empty, yet the test is false: quantity columns are left out of the host fill
		// altogether.
		assertFalse(qtyArgs.getPredicate().test(new RowItem(model.getProperty("qty"), 1)));
	}

	@Test
	void aCopiedLotGoesToEmptyLotManagedRowsAndToTheInLotOfADirectTransfer() {
		// Uses the direct transfer entity, under which the test expects the in-lot column to be
		// filled as well.
		FormView view = view("im_transdirbill", "lotnumber");
		BillModel model = (BillModel) view.getModel();
		// Rows 0, 1 and 3 are lot managed and row 2 is not; row 1 is the only lot-managed row
		// without a lot, so only it receives L9 in both lot columns.
		DynamicObject[] materials = { lotMaterial, lotMaterial, plainMaterial, lotMaterial };
		for (int row = 0; row < 4; row++) {
			model.setValue("material", materials[row], row);
		}
		model.setValue("lotnumber", "L9", 0);
		model.setValue("lotnumber", "K1", 3);
		// The second argument is null; in these cases the helper works from the view alone.
		FillBatchHelper.afterBatchFillEntry(view, null);

		assertEquals("L9", model.getValue("lotnumber", 1));
		assertEquals("L9", model.getValue("inlotnumber", 1));
		assertEquals("", model.getValue("lotnumber", 2));
		assertEquals("K1", model.getValue("lotnumber", 3));
		// Updated cells are recorded as "field#row".
		assertTrue(view.getUpdatedKeys().contains("lotnumber#1"));
		assertTrue(view.getUpdatedKeys().contains("inlotnumber#1"));
	}

	@Test
	void rowsLeftWithoutTheCopiedPriceAreNamedByRowNumber() {
		FormView view = view("im_fillbill", "actualprice");
		BillModel model = (BillModel) view.getModel();
		// Rows 0 and 1 hold the price and row 3 is a gift row; index 2 is named as row 3 because
		// row numbers count from 1, and each named row ends with CRLF.
		model.setValue("actualprice", new BigDecimal(5), 0);
		model.setValue("actualprice", new BigDecimal(5), 1);
		model.setValue("ispresent", true, 3);
		FillBatchHelper.afterBatchFillEntry(view, null);
		assertEquals("第3行实际单价不得高于单价。\r\n", view.getConfirms().get(0).detail);
	}
}
