/*
 * Tests SerialNumberHelper through a bill's serial number lifecycle on the declared bill
 * im_serialbill, whose entries carry material, base quantity, base unit and a serialnumber field.
 * setUp saves one material with serial control and one without. bill() saves and reloads a bill
 * built from (material, qty, serial) triples, and serials() enters numbers for one entry through
 * quickFullInputSerialNumber. The tests check submit validation (count against base quantity,
 * unsaved bills or rows), registration on audit into bd_serialnumber and sbs_billsnrelation,
 * repeated audits, a serial reused across bills, and which form each toolbar item opens.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static kd.scmc.im.business.helper.BillHostData.declareBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Serial numbers of bill entries: entry, checks on submit, registration on audit, pages. */
class SerialNumberHelperTest {
	private static final String BILL = "im_serialbill";
	private DynamicObject serialMaterial;
	private DynamicObject plainMaterial;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		// The header fields come first, then the entry fields, where a name after '>' gives the
		// entity the field refers to.
		declareBill(BILL, new String[] { "billno", "billstatus", "org>bos_org" }, "seq", "material>bd_material",
				"baseqty#baseunit", "baseunit>bd_measureunits", "serialnumber", "warehouse>bd_warehouse",
				"location>bd_location");
		serialMaterial = save("bd_material", "enableserial", true);
		plainMaterial = save("bd_material", "enableserial", false);
		save("bd_measureunits", "id", 11L);
		save("bos_org", "id", 1L);
	}

	/**
	 * The varargs are read three at a time as material, integer base quantity and serial number
	 * (null for none), and rows are numbered from 1.
	 */
	private DynamicObject bill(String billno, String status, Object... materialQtySerial) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
		bill.set("billno", billno);
		bill.set("billstatus", status);
		bill.set("org", BusinessDataServiceHelper.loadSingle(1L, "bos_org"));
		for (int i = 0; i < materialQtySerial.length; i += 3) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("seq", i / 3 + 1);
			row.set("material", materialQtySerial[i]);
			row.set("baseqty", new BigDecimal((Integer) materialQtySerial[i + 1]));
			row.set("baseunit", BusinessDataServiceHelper.loadSingle(11L, "bd_measureunits"));
			row.set("serialnumber", materialQtySerial[i + 2]);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		// Reloading returns the stored bill, so its entries carry the ids generated on save, which
		// serials() needs.
		return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL);
	}

	/**
	 * Builds a map from one entry id to a list of single-key snnumber maps, the shape
	 * quickFullInputSerialNumber takes.
	 */
	private static void serials(DynamicObject bill, int row, String... numbers) {
		Map<Long, List<Map<String, Object>>> serials = new HashMap<>();
		Long entryId = (Long) bill.getDynamicObjectCollection("billentry").get(row).getPkValue();
		serials.put(entryId, new java.util.ArrayList<>());
		for (String number : numbers) {
			serials.get(entryId).add(Collections.singletonMap("snnumber", number));
		}
		SerialNumberHelper.quickFullInputSerialNumber(false, BILL, (Long) bill.getPkValue(), "billentry", serials, null);
	}

	@Test
	void serialsAreCheckedOnSubmitAndRegisteredOnAudit() {
		// Row 1 is serial-controlled with base quantity 2; row 2 uses the plain material and needs
		// no serials.
		DynamicObject b1 = bill("B1", "B", serialMaterial, 2, null, plainMaterial, 1, null);
		serials(b1, 0, "S1", "S2");
		// Two serials on a base quantity of 2 give an empty error map.
		assertTrue(SerialNumberHelper.validateCallSNService(Collections.singletonList(b1), "submit").isEmpty());

		// Changing the in-memory base quantity to 3, without saving, is enough for validation to
		// report row 1's count of 2 against 3 under the bill's pk.
		b1.getDynamicObjectCollection("billentry").get(0).set("baseqty", new BigDecimal(3));
		Map<Object, List<String>> errors = SerialNumberHelper.validateCallSNService(Collections.singletonList(b1), "submit");
		assertEquals(Collections.singletonList("第1行：序列号数量2与基本数量3不一致。"), errors.get(b1.getPkValue()));

		// The bill is reloaded from the store, so its base quantity is 2 again before audit
		// registers S1 and S2.
		SerialNumberHelper.operateCallSNSerivce(new DynamicObject[] { BusinessDataServiceHelper.loadSingle(b1.getPkValue(), BILL) }, "audit");
		assertEquals(2, QueryServiceHelper.query("bd_serialnumber", "number", null).size());
		DynamicObject relation = BusinessDataServiceHelper.loadSingle("sbs_billsnrelation", "entryentity",
				new QFilter("billid", "=", b1.getPkValue()).toArray());
		// The second relation entry is expected to hold handle status B after the audit.
		assertEquals("B", relation.getDynamicObjectCollection("entryentity").get(1).getString("handlestatus"));

		for (String operate : new String[] { "unaudit", "audit" }) {
			SerialNumberHelper.operateCallSNSerivce(new DynamicObject[] { BusinessDataServiceHelper.loadSingle(b1.getPkValue(), BILL) }, operate);
		}
		// Unaudit followed by a second audit still leaves two serial records, so registering again
		// creates no duplicates.
		assertEquals(2, QueryServiceHelper.query("bd_serialnumber", "number", null).size());

		DynamicObject b2 = bill("B2", "B", serialMaterial, 1, null);
		serials(b2, 0, "S1");
		KDBizException twice = assertThrows(KDBizException.class,
				() -> SerialNumberHelper.operateCallSNSerivce(new DynamicObject[] { b2 }, "audit"));
		// B2 reuses S1, so its audit throws an exception whose message names S1 as already
		// existing.
		assertEquals("序列号S1已存在。", twice.getMessage());
	}

	@Test
	void anUnsavedBillMustBeSavedBeforeSubmit() {
		DynamicObject unsaved = BusinessDataServiceHelper.newDynamicObject(BILL);
		// Id 0 marks the bill and its row as never saved, and the error is keyed under that 0L id.
		unsaved.set("id", 0L);
		DynamicObject row = unsaved.getDynamicObjectCollection("billentry").addNew();
		row.set("id", 0L);
		row.set("material", serialMaterial);
		Map<Object, List<String>> errors = SerialNumberHelper.validateCallSNService(Arrays.asList(unsaved), "submit");
		assertEquals(Collections.singletonList("包含序列号控制的单据请先保存后再提交。"), errors.get(0L));
	}

	@Test
	void aRowAddedWithASerialSinceTheSaveMustBeSavedBeforeSubmit() {
		DynamicObject saved = bill("B4", "A", serialMaterial, 1, null);
		DynamicObject row = saved.getDynamicObjectCollection("billentry").addNew();
		row.set("material", serialMaterial);
		row.set("serialnumber", "S7");
		// The bill itself is saved, but the row holding S7 was added afterwards, which draws the
		// same save-first message.
		Map<Object, List<String>> errors = SerialNumberHelper.validateCallSNService(Arrays.asList(saved), "submit");
		assertEquals(Collections.singletonList("包含序列号控制的单据请先保存后再提交。"), errors.get(saved.getPkValue()));
	}

	@Test
	void theSerialPagesOpenForTheSelectedRow() {
		// Row 1 has serial control and quantity 2 with no entry serial; row 2 holds S9 directly in
		// its serialnumber field.
		DynamicObject bill = bill("B3", "A", serialMaterial, 2, null, serialMaterial, 1, "S9");
		serials(bill, 0, "S1");
		FormView view = BillHostData.billView(bill);
		AbstractBillPlugIn plugin = new AbstractBillPlugIn() {
		};
		plugin.setView(view);
		EntryGrid grid = view.getControl("billentry");

		// With two rows selected, the enter action only shows a tip asking for a single row and
		// opens no form.
		grid.selectRows(0, 1);
		SerialNumberHelper.handleSNNumber(plugin, new ItemClickEvent(view, SerialNumberHelper.BARITEM_ENTER_SNNUMBER));
		assertEquals("请选择一行数据。", view.getTips().get(0));

		grid.selectRows(0);
		SerialNumberHelper.handleSNNumber(plugin, new ItemClickEvent(view, SerialNumberHelper.BARITEM_ENTER_SNNUMBER));
		BaseShowParameter enter = (BaseShowParameter) view.getShownForms().get(0);
		assertEquals("sbs_billsnrelation", enter.getFormId());
		// qty comes from row 1's base quantity of 2, and billsnrelationid equals the pk the shown
		// form opens.
		assertEquals(2, enter.getCustomParams().get("qty"));
		assertEquals(enter.getPkId(), enter.getCustomParams().get("billsnrelationid"));

		grid.selectRows(1);
		SerialNumberHelper.handleSNNumber(plugin, new ItemClickEvent(view, SerialNumberHelper.BARITEM_IMPORT_SNNUMBER));
		// Row 2 already carries S9 in the entry field, so import is refused with a tip; the check
		// action still opens sbs_checksn.
		assertEquals("序列号已在物料明细中录入，请勿重复录入或导入。", view.getTips().get(1));
		SerialNumberHelper.handleSNNumber(plugin, new ItemClickEvent(view, SerialNumberHelper.BARITEM_CHECK_SNNUMBER));
		assertEquals("sbs_checksn", view.getShownForms().get(1).getFormId());
		DynamicObject relation = BusinessDataServiceHelper.loadSingle(
				view.getShownForms().get(1).getCustomParams().get("billsnrelationid"), "sbs_billsnrelation");
		// The relation the check form opens holds S9 taken from the entry field.
		assertEquals("S9", relation.getDynamicObjectCollection("entryentity").get(0).getString("snnumber"));
	}
}
