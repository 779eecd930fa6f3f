/*
 * Tests LotMainFileHelper, which links bill entry rows to lots of the bd_lot master file. setUp
 * declares a bill with a lot number and a lot reference per row, and saves materials M1 and M2 and
 * lot L1 of M1 with produce date 5000 ms. It also saves a msmod_lotbillconfig naming the entry and
 * fields for lot number, lot id and material, with a return mapping that copies the lot's
 * producedate into the row. Tests cover matching and creating lots on bill operations, refusing a
 * number owned by another material, and the form path with messages, F7 filter and write-back.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static kd.scmc.im.business.helper.BillHostData.declareBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Lots of the lot master file matched, created and written back on inventory bills. */
class LotMainFileHelperTest {
	private static final String BILL = "im_lotfilebill";
	private DynamicObject m1;
	private DynamicObject m2;
	private DynamicObject lot1;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		declareBill(BILL, new String[] { "billno" }, "seq", "material>bd_material", "lotnumber", "lot>bd_lot",
				"producedate");
		m1 = save("bd_material", "id", 501L, "number", "M1");
		m2 = save("bd_material", "id", 502L, "number", "M2");
		lot1 = save("bd_lot", "number", "L1", "material", 501L, "lotstatus", "A", "producedate", new Date(5000L));
		DynamicObject cfg = save("msmod_lotbillconfig", "billentity", BILL, "entrykey", "billentry", "lotnumfield",
				"lotnumber", "lotidfield", "lot", "materialfield", "material");
		DynamicObject back = cfg.getDynamicObjectCollection("returnentry").addNew();
		back.set("lotfield", "producedate");
		back.set("billfield", "billentry.producedate");
		SaveServiceHelper.save(new DynamicObject[] { cfg });
	}

	/**
	 * Saves a bill with one row per material and lot-number pair, numbering rows from 1.
	 */
	private DynamicObject bill(String billno, Object... materialAndLot) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
		bill.set("billno", billno);
		for (int i = 0; i < materialAndLot.length; i += 2) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("seq", i / 2 + 1);
			row.set("material", materialAndLot[i]);
			row.set("lotnumber", materialAndLot[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	private static Object lotOf(DynamicObject bill, int row) {
		return bill.getDynamicObjectCollection("billentry").get(row).get("lot");
	}

	/**
	 * Looks up a lot by number, to check lots the helper created.
	 */
	private static long lotId(String number) {
		return BusinessDataServiceHelper.loadSingle("bd_lot", "id", new QFilter("number", "=", number).toArray())
				.getLong("id");
	}

	@Test
	void savedBillsGetTheirLotsMatchedOrCreated() {
		// L1 already exists for M1, L2 and L3 do not, and the last row has an empty number.
		DynamicObject b1 = bill("B1", m1, "L1", m1, "L2");
		DynamicObject b2 = bill("B2", m2, "L3", m2, "");
		// L1 is matched to the saved lot, L2 and L3 are created and linked, and the empty number
		// leaves its row without a lot.
		LotMainFileHelper.matchBillLotId(new DynamicObject[] { b1, b2 }, "audit");
		assertEquals(lot1.getPkValue(), lotOf(b1, 0));
		assertEquals(lotId("L2"), lotOf(b1, 1));
		assertEquals(lotId("L3"), lotOf(b2, 0));
		assertNull(lotOf(b2, 1));

		// one bill changed since saved: its own rows are matched and get the lot objects
		DynamicObject b3 = bill("B3", m1, "L9", m1, "L2");
		b3.getDynamicObjectCollection("billentry").get(0).set("lotnumber", "L1");
		LotMainFileHelper.matchBillLotId(new DynamicObject[] { b3 }, "save");
		// The in-memory L1 is used over the saved L9, and L2 links to the lot created for B1.
		assertEquals("L1", ((DynamicObject) lotOf(b3, 0)).getString("number"));
		assertEquals(lotId("L2"), ((DynamicObject) lotOf(b3, 1)).getPkValue());
	}

	@Test
	void aLotNumberOfAnotherMaterialIsRefused() {
		// Row 2 pairs M2 with L1, which belongs to M1.
		DynamicObject b4 = bill("B4", m1, "L1", m2, "L1");
		KDBizException e = assertThrows(KDBizException.class,
				() -> LotMainFileHelper.matchBillLotId(new DynamicObject[] { b4 }, "save"));
		// The message names the bill number, the entry key and row 2, whose lot number exists
		// under another material.
		assertEquals("以下单据分录的批号已存在,但物料不一致，请修改:B4billentry第[2]行.。", e.getMessage());
	}

	@Test
	void theBillFormWritesLotsBackAndCopiesAPickedLot() {
		FormView view = BillHostData.newBillView(BILL);
		IDataModel model = view.getModel();
		// Same conflict in a form model: row 1 is M1 with L1 and row 2 is M2 with L1.
		model.batchCreateNewEntryRow("billentry", 2);
		model.setValue("seq", 1, 0);
		model.setValue("material", m1, 0);
		model.setValue("lotnumber", "L1", 0);
		model.setValue("seq", 2, 1);
		model.setValue("material", m2, 1);
		model.setValue("lotnumber", "L1", 1);

		model.beginInit();
		// On the form the conflict does not throw: row 1 gets lot1, row 2 stays empty and a
		// message lists the second row.
		LotMainFileHelper.handleLotMainFileNumber(view, model.getDataEntity(), model.getEntryEntity("billentry"), "save",
				"billentry.lot", "lotnumber");
		assertEquals(lot1.getPkValue(), ((DynamicObject) model.getValue("lot", 0)).getPkValue());
		assertNull(model.getValue("lot", 1));
		assertEquals("“批号主档”生成异常。\n第2行：批号L1已存在，但物料不一致。\n", view.getMessages().get(0));

		ListShowParameter list = new ListShowParameter();
		// F7 filter for the M2 row; the lots below are saved after the filter is built and still
		// decide the query result.
		LotMainFileHelper.setLotMainfFileF7Filter(new BeforeF7SelectEvent(view, list, 1), model.getDataEntity(),
				model.getEntryRowEntity("billentry", 1), "lot");
		save("bd_lot", "number", "L5", "material", 502L, "lotstatus", "A");
		save("bd_lot", "number", "L6", "material", 502L, "lotstatus", "B");
		QFilter[] filter = list.getListFilterParameter().getFilter().toArray();
		// Only L5 passes: L6 has the same material but lot status B, and L1 belongs to M1.
		assertEquals(1, QueryServiceHelper.query("bd_lot", "number", filter).size());
		assertEquals("L5", QueryServiceHelper.queryOne("bd_lot", "number", filter).getString("number"));

		// Picking lot1 on the second row copies its producedate through the config's return
		// mapping.
		LotMainFileHelper.changeLot(new PropertyChangedArgs(null, new ChangeData[] { new ChangeData(1, null, null, lot1) }),
				model, view, "billentry", 1, "lot", "lotnumber");
		assertEquals(new Date(5000L), model.getValue("producedate", 1));
	}
}
