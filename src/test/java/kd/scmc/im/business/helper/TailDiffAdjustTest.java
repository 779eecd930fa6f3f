/*
 * Covers the tail-difference adjustment path from real-balance report rows to a filled inventory
 * bill. RealBalTailDiffAdjustHelper.checkData finds the field mapping registered for the
 * operation, and getMapping turns it into target-to-source columns. buildAdjustBill then turns the
 * selected report rows into a BillShowParameter. open passes its custom params into a fresh bill
 * view, where TailDiffAdjustBillHelper or MeasureDeviationAdjustHelper fills the model. setUp
 * saves org 100, material master 601 with inventory info 701, and warehouse 801, and declares both
 * other-in and other-out bills with the same entry fields.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static kd.scmc.im.business.helper.BillHostData.declareBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A tail-difference adjustment bill built from real-balance report rows, and its filling. */
class TailDiffAdjustTest {
	private DynamicObject org;
	private DynamicObject material;
	private DynamicObject warehouse;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		// The setting table is reached through DB directly, so it is emptied here besides the
		// memory store; a row left from another test would otherwise satisfy checkData.
		DB.update(DBRoute.of("scm"), "delete from T_IM_TAILADJUST_SETTING", null);
		org = save("bos_org", "id", 100L, "number", "O1");
		// Report rows carry material master 601, while the bill's material field refers to
		// inventory info 701, which points back at it.
		material = save("bd_material", "id", 601L, "masterid", 601L);
		save("bd_materialinventoryinfo", "id", 701L, "masterid", material);
		warehouse = save("bd_warehouse", "id", 801L, "name", "W1");
		String[] entry = { "material>bd_materialinventoryinfo", "materialmasterid>bd_material", "qty#", "baseqty#",
				"qtyunit2nd#", "warehouse>bd_warehouse", "lotnumber", "producedate", "expirydate", "ownertype", "owner>bos_org",
				"invtype", "outinvtype", "outowner>bos_org", "outownertype", "unit", "baseunit", "unit2nd" };
		declareBill("im_otheroutbill", new String[] { "org>bos_org" }, entry);
		declareBill("im_otherinbill", new String[] { "org>bos_org" }, entry);
	}

	/**
	 * Saves a mapping whose colsmap pairs a target bill column with a source report column, then
	 * registers it under adjustout_setting; the enable flag lets a test try a disabled mapping.
	 */
	private DynamicObject mapping(boolean enable) {
		DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("sbs_billfieldmapping");
		mapping.set("number", "MAP1");
		mapping.set("isenable", enable);
		String[][] cols = { { "org", "org" }, { "billentry.material", "material" }, { "billentry.qty", "qty" },
				{ "billentry.baseqty", "baseqty" }, { "billentry.qtyunit2nd", "qty2nd" },
				{ "billentry.warehouse", "warehouse" }, { "billentry.lotnumber", "lotnum" },
				{ "billentry.producedate", "producedate" }, { "billentry.owner", "owner" },
				{ "billentry.ownertype", "ownertype" } };
		for (String[] col : cols) {
			DynamicObject row = mapping.getDynamicObjectCollection("colsmap").addNew();
			row.set("targetobjcol", col[0]);
			row.set("sourcebillcol", col[1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { mapping });
		// The setting row ties the adjustout operation to the mapping's pk, which checkData looks
		// up.
		DB.update(DBRoute.of("scm"), "insert into T_IM_TAILADJUST_SETTING (FOPNUM, FCOMMONMAPID) values (?, ?)",
				new Object[] { "adjustout_setting", mapping.getPkValue() });
		return mapping;
	}

	private DynamicObject reportRow(DynamicObject rowOrg, int qty, int baseQty, int qty2nd) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("im_realbaltaildiff");
		row.set("org", rowOrg);
		row.set("material", material);
		row.set("warehouse", warehouse);
		row.set("qty", new BigDecimal(qty));
		row.set("baseqty", new BigDecimal(baseQty));
		row.set("qty2nd", new BigDecimal(qty2nd));
		// Lot number "L"+qty and a produce date qty days after the epoch (86,400,000 ms per day)
		// make each report row recognisable in the bill.
		row.set("lotnum", "L" + qty);
		row.set("producedate", new Date(86_400_000L * qty));
		row.set("ownertype", "bos_org");
		row.set("owner", rowOrg);
		return row;
	}

	private static ReportList report(DynamicObject... rows) {
		DynamicObjectCollection data = new DynamicObjectCollection();
		// Every row is marked selected, so buildAdjustBill sees all rows passed in.
		int[] selected = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			data.add(rows[i]);
			selected[i] = i;
		}
		ReportList list = new ReportList(data);
		list.getEntryState().setSelectedRows(selected);
		return list;
	}

	/** What the host does to open the bill: the form gets the custom parameters through JSON. */
	private static FormView open(BillShowParameter parameter) {
		FormView view = BillHostData.newBillView(parameter.getFormId());
		view.getFormShowParameter().setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams())));
		return view;
	}

	@Test
	void outAdjustmentBillFromPositiveReportRows() {
		DynamicObject mapping = mapping(true);
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new EntityOperate("im_realbal", "adjustout"));
		// Rows 0 and 1 are selected; with an enabled mapping registered, checkData returns that
		// mapping record.
		DynamicObject setting = RealBalTailDiffAdjustHelper.checkData(args, new int[] { 0, 1 });
		assertEquals(mapping.getPkValue(), setting.getPkValue());
		Map<String, String> cols = RealBalTailDiffAdjustHelper.getMapping(setting);

		BillShowParameter parameter = RealBalTailDiffAdjustHelper.buildAdjustBill(
				report(reportRow(org, 2, 4, 0), reportRow(org, -1, -2, 0), reportRow(org, 3, 6, -1)), cols, "adjustout");
		assertEquals("im_otheroutbill", parameter.getFormId());
		assertEquals(2, ((List<?>) parameter.getCustomParams().get("rows")).size());

		FormView view = open(parameter);
		new TailDiffAdjustBillHelper(view, view.getFormShowParameter().getCustomParams()).initData();
		IDataModel model = view.getModel();
		assertEquals(100L, ((DynamicObject) model.getValue("org")).getPkValue());
		assertEquals(2, model.getEntryRowCount("billentry"));
		assertEquals(701L, ((DynamicObject) model.getValue("material", 1)).getPkValue());
		// Bill row 1 comes from the third report row: baseqty 6 and lot L3, while its qty2nd of -1
		// arrives as 0 in qtyunit2nd.
		assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) model.getValue("baseqty", 1)));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("qtyunit2nd", 1)));
		assertEquals(801L, ((DynamicObject) model.getValue("warehouse", 0)).getPkValue());
		assertEquals("L3", model.getValue("lotnumber", 1));
		// Bill row 0 comes from the first report row, whose qty 2 gave a produce date two days
		// after the epoch.
		assertEquals(new Date(86_400_000L * 2), model.getValue("producedate", 0));
		assertEquals(100L, ((DynamicObject) model.getValue("owner", 0)).getPkValue());
	}

	@Test
	void settingAndRowMistakesAreRefused() {
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new EntityOperate("im_realbal", "adjustout"));
		KDBizException noSetting = assertThrows(KDBizException.class,
				() -> RealBalTailDiffAdjustHelper.checkData(args, new int[] { 0 }));
		// With no setting row, checkData throws the message asking for a common mapping on the
		// operation button.
		assertEquals("请到操作按钮中添加对应的通用映射配置。", noSetting.getMessage());
		mapping(false);
		// A registered but disabled mapping is refused as well.
		assertThrows(KDBizException.class, () -> RealBalTailDiffAdjustHelper.checkData(args, new int[] { 0 }));

		Map<String, String> cols = new LinkedHashMap<>();
		cols.put("billentry.qty", "qty");
		DynamicObject otherOrg = save("bos_org", "id", 101L);
		// Rows from org 100 and org 101 cannot go into one adjustment bill.
		KDBizException twoOrgs = assertThrows(KDBizException.class, () -> RealBalTailDiffAdjustHelper
				.buildAdjustBill(report(reportRow(org, -1, -1, 0), reportRow(otherOrg, -2, -2, 0)), cols, "adjustin"));
		assertEquals("只能对同一库存组织下的数据进行尾差调整，请重新选择。", twoOrgs.getMessage());
		KDBizException noRow = assertThrows(KDBizException.class, () -> RealBalTailDiffAdjustHelper
				.buildAdjustBill(report(reportRow(org, 1, 1, 0), reportRow(org, 2, 2, 0)), cols, "adjustin"));
		// An in-adjustment refuses rows with positive qty, base qty or secondary qty.
		assertEquals("不允许对数量或基本数量或辅助数量为正数的分录进行入库调整，请重新选择。", noRow.getMessage());
	}

	@Test
	void measureDeviationFillsTheOwnSideOfEachBill() {
		Map<String, Object> params = new LinkedHashMap<>();
		Map<String, Object> orgParam = new LinkedHashMap<>();
		// The org is given as a map holding its id, and the row references below are plain ids,
		// which the helper loads into the bill.
		orgParam.put("id", 100L);
		params.put("org", orgParam);
		List<Map<String, Object>> rowList = new ArrayList<>();
		for (Object[] r : new Object[][] { { "-3.5", "L7" }, { "2", "L8" } }) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("material", 701L);
			row.put("materialmasterid", 601L);
			// Row 0's qty of -3.5 is expected as 3.5 in the bill, so the helper drops the sign.
			row.put("qty", new BigDecimal((String) r[0]));
			row.put("baseqty", new BigDecimal((String) r[0]));
			row.put("qty2nd", BigDecimal.ZERO);
			row.put("lotnum", r[1]);
			row.put("warehouse", 801L);
			row.put("owner", 100L);
			row.put("ownertype", "bos_org");
			row.put("invtype", 5L);
			rowList.add(row);
		}
		params.put("rows", rowList);
		for (String bill : new String[] { "im_otherinbill", "im_otheroutbill" }) {
			BillShowParameter parameter = new BillShowParameter();
			parameter.setFormId(bill);
			parameter.setCustomParams(params);
			FormView view = open(parameter);
			new MeasureDeviationAdjustHelper(view, view.getFormShowParameter().getCustomParams()).initData();
			IDataModel model = view.getModel();
			assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) model.getValue("qty", 0)));
			assertEquals("L8", model.getValue("lotnumber", 1));
			// The in-bill fills invtype and owner, while the out-bill fills outinvtype and
			// outowner from the same rows.
			String side = "im_otherinbill".equals(bill) ? "" : "out";
			assertEquals(5L, model.getValue(side + "invtype", 1));
			assertEquals(100L, ((DynamicObject) model.getValue(side + "owner", 0)).getPkValue());
		}

		// Two audited, enabled bill types, 370 and 371, both belong to im_otherinbill.
		save("bd_billtype", "billentity", save("bos_entityobject", "billform", "im_otherinbill"), "status", "C",
				"enable", "1", "number", "370");
		save("bd_billtype", "billentity", save("bos_entityobject", "billform", "im_otherinbill"), "status", "C",
				"enable", "1", "number", "371");
		ListShowParameter list = new ListShowParameter();
		MeasureDeviationAdjustHelper.dealBizType("im_otherinbill", list);
		// dealBizType adds a list filter that lets exactly one of the two bill types through.
		assertEquals(1, QueryServiceHelper.query("bd_billtype", "number",
				list.getListFilterParameter().getQFilters().toArray(new QFilter[0])).size());
	}
}
