/*
 * Checks ImBillEditHelper's F7 handling on a generated bill whose main org is "org".
 * warehouseSelect narrows the warehouse list to the org's set-up warehouses, locationSelect
 * narrows the location list to the row's warehouse, updateEnableLocation enables or locks the
 * location cell, and isMainOrgByF7 recognises the main-org field. setUp saves W1 with two
 * locations and location management on, W2 with it off, and W3 set up only for another org. The
 * filters the helper writes are compared by running them through QueryServiceHelper and comparing
 * the names they select.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Warehouse and location F7 lists of a bill row, and locking the location field. */
class ImBillEditHelperTest {

	private BillModel model;
	private FormView view;
	private DynamicObject org;
	private DynamicObject w1;
	private DynamicObject w2;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		org = save("bos_org", "name", "Org");
		DynamicObject otherOrg = save("bos_org", "name", "Other");
		DynamicObject l1 = save("bd_location", "name", "L1");
		DynamicObject l2 = save("bd_location", "name", "L2");
		save("bd_location", "name", "L3");
		// W1 is saved, given its location rows, then saved again so the rows are stored.
		w1 = save("bd_warehouse", "name", "W1", "isopenlocation", true);
		w1.getDynamicObjectCollection("entryentity").addNew().set("location", l1);
		w1.getDynamicObjectCollection("entryentity").addNew().set("location", l2);
		SaveServiceHelper.save(new DynamicObject[] { w1 });
		w2 = save("bd_warehouse", "name", "W2", "isopenlocation", false);
		DynamicObject w3 = save("bd_warehouse", "name", "W3");
		// W1 and W2 are set up for the test org and W3 only for the other org, so W3 must stay out
		// of the list.
		save("im_warehousesetup", "org", org, "warehouse", w1, "startstatus", "B");
		save("im_warehousesetup", "org", org, "warehouse", w2, "startstatus", "B");
		save("im_warehousesetup", "org", otherOrg, "warehouse", w3, "startstatus", "B");

		MainEntityType type = new MainEntityType("im_editbill");
		// The main org field that isMainOrgByF7 compares against.
		type.setMainOrg("org");
		type.registerProperty(new BasedataProp("org", "bos_org"));
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new BasedataProp("warehouse", "bd_warehouse"));
		entry.registerProperty(new BasedataProp("location", "bd_location"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		model = new BillModel(type);
		// Two rows: row 0 holds W1 and row 1 has no warehouse, which is the cancel case.
		model.batchCreateNewEntryRow("billentry", 2);
		model.setEntryCurrentRowIndex("billentry", 0);
		model.setValue("warehouse", w1, 0);
		view = new FormView(new FormShowParameter(), model);
	}

	/**
	 * The event carries a FieldEdit bound to the field's property; the list parameter passed in is
	 * where the helper writes its filter.
	 */
	private BeforeF7SelectEvent f7(String field, ListShowParameter list, int row) {
		return new BeforeF7SelectEvent(new FieldEdit(field, model.getProperty(field)), list, row);
	}

	/**
	 * Runs the filter against the store and collects names, so two filters compare by the rows
	 * they select; duplicate names would collapse into one.
	 */
	private static Set<String> names(String entity, QFilter filter) {
		Set<String> names = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(entity, "name", filter.toArray())) {
			names.add(row.getString("name"));
		}
		return names;
	}

	@Test
	void warehouseAndLocationListsFollowTheOrgAndTheRowWarehouse() {
		ImBillEditHelper helper = new ImBillEditHelper(view);
		// The org is set after the helper is created, so the org is read when the F7 opens.
		model.setValue("org", org);
		ListShowParameter warehouses = new ListShowParameter();
		BeforeF7SelectEvent warehouseEvent = f7("warehouse", warehouses, 0);
		helper.warehouseSelect(warehouseEvent, warehouses, model);
		assertFalse(warehouseEvent.isCancel());
		assertEquals(names("bd_warehouse", new QFilter("name", "in", new String[] { "W1", "W2" })),
				names("bd_warehouse", warehouses.getListFilterParameter().getFilter()));

		ListShowParameter locations = new ListShowParameter();
		// Row 0's W1 yields L1 and L2, but not L3, which belongs to no warehouse.
		helper.locationSelect(f7("location", locations, 0), locations, model, 0, "warehouse");
		assertEquals(names("bd_location", new QFilter("name", "in", new String[] { "L1", "L2" })),
				names("bd_location", locations.getListFilterParameter().getFilter()));
		BeforeF7SelectEvent noWarehouse = f7("location", new ListShowParameter(), 1);
		helper.locationSelect(noWarehouse, noWarehouse.getFormShowParameter(), model, 1, "warehouse");
		assertTrue(noWarehouse.isCancel());

		// W1 has location management on, so row 0 stays enabled; W2 has it off, so row 1 is
		// locked.
		helper.updateEnableLocation("location", w1, 0);
		helper.updateEnableLocation("location", w2, 1);
		assertTrue(view.isEnable("location", 0));
		assertFalse(view.isEnable("location", 1));
	}

	@Test
	void withoutTheOrgNoWarehouseCanBePicked() {
		ImBillEditHelper helper = new ImBillEditHelper(view);
		ListShowParameter warehouses = new ListShowParameter();
		BeforeF7SelectEvent event = f7("warehouse", warehouses, 0);
		// With the org empty, the F7 is cancelled and exactly one tip is shown.
		helper.warehouseSelect(event, warehouses, model);
		assertTrue(event.isCancel());
		assertEquals(1, view.getTips().size());
		assertFalse(ImBillEditHelper.isMainOrgByF7(view, model, "warehouse"));
		assertTrue(ImBillEditHelper.isMainOrgByF7(view, model, "org"));
	}
}
