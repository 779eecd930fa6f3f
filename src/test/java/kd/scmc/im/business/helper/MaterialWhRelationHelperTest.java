/*
 * Tests how MaterialWhRelationHelper narrows F7 lists on a bill with an org header and material
 * and warehouse entry fields. setUp saves org 1, materials 601 and 602, inventory info 701 of 601
 * and a material group 31 holding 601. It also saves warehouse setups tying warehouse 11 to
 * material 601, 12 to group 31 and 13 to material 602, while warehouse 14 has none. Row 1 of the
 * bill has material 701 and row 0 none. The org's saved system parameter decides whether
 * addMaterialFilter filters, and the last test gives addWarehouseSetupFilter a data-control
 * strategy for the bill.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static kd.scmc.im.business.helper.BillHostData.declareBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Warehouse F7 limited by the material's warehouse setups and by the data-control strategy. */
class MaterialWhRelationHelperTest {
	private static final String BILL = "im_whrelationbill";
	private IDataModel model;
	private FormView view;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		declareBill(BILL, new String[] { "org>bos_org" }, "material>bd_materialinventoryinfo", "warehouse>bd_warehouse");
		DynamicObject org = save("bos_org", "id", 1L);
		DynamicObject m1 = save("bd_material", "id", 601L);
		save("bd_material", "id", 602L);
		save("bd_materialinventoryinfo", "id", 701L, "masterid", m1);
		save("bd_materialgroupdetail", "material", m1, "group", save("bd_materialgroup", "id", 31L));
		warehouseSetup(11L, "materialmasterid", 601L);
		warehouseSetup(12L, "materialgrpnumber", BusinessDataServiceHelper.loadSingle(31L, "bd_materialgroup"));
		warehouseSetup(13L, "materialmasterid", 602L);
		for (long wh = 11L; wh <= 14L; wh++) {
			save("bd_warehouse", "id", wh);
		}
		view = BillHostData.newBillView(BILL);
		model = view.getModel();
		model.setValue("org", org);
		model.createNewEntryRow("billentry");
		model.createNewEntryRow("billentry");
		model.setValue("material", 701L, 1);
	}

	/**
	 * Saves a warehouse setup for org 1 with one material line, keyed either by material master id
	 * or by material group.
	 */
	private static void warehouseSetup(long whId, String field, Object value) {
		DynamicObject setup = BusinessDataServiceHelper.newDynamicObject("im_warehousesetup");
		setup.set("org", BusinessDataServiceHelper.loadSingle(1L, "bos_org"));
		setup.set("warehouse", save("bd_warehouse_ref", "id", whId));
		setup.getDynamicObjectCollection("materialentity").addNew().set(field, value);
		SaveServiceHelper.save(new DynamicObject[] { setup });
	}

	/**
	 * Stores fmeterialscope in the org's parameter JSON; "2" makes the list follow the setups and
	 * "1" leaves it open, as the two scope tests show.
	 */
	private static void materialScope(String scope) {
		save("bos_sysparameter", "appid", "=9Q86DR2P+Q", "viewtype", "05", "orgid", 1L, "fdata",
				"{\"fmeterialscope\":\"" + scope + "\"}");
	}

	/**
	 * Runs the list's filters against bd_warehouse and returns the ids that pass.
	 */
	private static Set<Long> warehouses(ListShowParameter list) {
		Set<Long> ids = new HashSet<>();
		for (DynamicObject wh : QueryServiceHelper.query("bd_warehouse", "id",
				list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
			ids.add(wh.getLong("id"));
		}
		return ids;
	}

	@Test
	void strictMaterialScopeOffersTheMaterialsWarehouses() {
		materialScope("2");
		ListShowParameter list = new ListShowParameter();
		// Row 1's material 701 has master 601, so warehouse 11 qualifies directly and 12 through
		// group 31; 13 belongs to 602 and 14 has no setup.
		MaterialWhRelationHelper.addMaterialFilter(new BeforeF7SelectEvent(view, list, 1), list, model, "material");
		assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), warehouses(list));

		ListShowParameter noMaterial = new ListShowParameter();
		// Row 0 has no material, so no filter is added.
		MaterialWhRelationHelper.addMaterialFilter(new BeforeF7SelectEvent(view, noMaterial, 0), noMaterial, model,
				"material");
		assertTrue(noMaterial.getListFilterParameter().getQFilters().isEmpty());
	}

	@Test
	void looseMaterialScopeLeavesTheListOpen() {
		materialScope("1");
		ListShowParameter list = new ListShowParameter();
		// Scope "1" adds no filter even with a material on the row.
		MaterialWhRelationHelper.addMaterialFilter(new BeforeF7SelectEvent(view, list, 1), list, model, "material");
		assertTrue(list.getListFilterParameter().getQFilters().isEmpty());
	}

	@Test
	void warehouseFilterComesFromTheStrategyOfTheBill() {
		// A data-control scheme over whrel_orgwh rows that fills its org parameter from the bill's
		// org and returns their warehouse field.
		DynamicObject scheme = save("msbd_datactrlscheme", "number", "whrel_org_wh", "modelentity", "whrel_orgwh", "datafield",
				"warehouse");
		DynamicObject param = scheme.getDynamicObjectCollection("entryentity").addNew();
		param.set("param", "org");
		param.set("billfield", "org");
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		// The enabled strategy for this bill controls billentry.material.masterid with that
		// scheme.
		DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("msbd_datactrlstrategy");
		DynamicObject bizbill = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		bizbill.set("id", BILL);
		bizbill.set("number", BILL);
		strategy.set("bizbill", bizbill);
		strategy.set("ctrlfield", "billentry.material.masterid");
		strategy.set("enable", true);
		strategy.getDynamicObjectCollection("entryentity").addNew().set("datactrlscheme", scheme);
		SaveServiceHelper.save(new DynamicObject[] { strategy });
		// Org 1 maps to 601 and org 2 to 602, so for the bill's org 1 only 601 should remain.
		save("whrel_orgwh", "org", 1L, "warehouse", 601L);
		save("whrel_orgwh", "org", 2L, "warehouse", 602L);

		ListShowParameter list = new ListShowParameter();
		MaterialWhRelationHelper.addWarehouseSetupFilter(new BeforeF7SelectEvent(view, list, 1), list, model, "warehouse");
		// The filter is requested for the warehouse field but is applied to material inventory
		// info; info 702 of material 602 is saved afterwards to show it is excluded.
		QFilter filter = list.getListFilterParameter().getQFilters().get(0);
		save("bd_materialinventoryinfo", "id", 702L, "masterid", BusinessDataServiceHelper.loadSingle(602L, "bd_material"));
		// Only 701, whose master is 601, passes.
		assertEquals(701L, QueryServiceHelper.queryOne("bd_materialinventoryinfo", "id", filter.toArray()).getLong("id"));
		assertEquals(1, QueryServiceHelper.query("bd_materialinventoryinfo", "id", filter.toArray()).size());
	}
}
