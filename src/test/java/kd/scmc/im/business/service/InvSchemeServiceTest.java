/*
 * Tests the purchase-in and sale-out inventory scheme services against org, supplier and customer
 * records that putOrgs saves once. The purchase-in tests build a form view over a hand-registered
 * im_schemepurinbill type through purInView, whose rows take their four owner and keeper type
 * fields from bill. The sale-out test builds a bare bill and gets its service from
 * InvSchemeServiceFactory. Each test sets row values, reads the service's default owner and keeper
 * ids, and turns the list filter that an F7 event receives into matching ids with f7Ids, so filter
 * checks compare real query results rather than filter objects.
 */
package kd.scmc.im.business.service;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Owner and keeper defaults, F7 filters and field locks of the purchase-in and sale-out services. */
class InvSchemeServiceTest {

	private static DynamicObject accA, accB, inv, req1, req2, sales, vmiSupplier, customer;

	/**
	 * Saves one bos_org_relation from one org to another with the given view types; dflt marks
	 * that relation as the default, and the purchase-in test relies on it when row 1 falls back to
	 * accA.
	 */
	private static void relation(DynamicObject from, DynamicObject to, String fromView, String toView, boolean dflt) {
		save("bos_org_relation", "fromorg", from.getPkValue(), "toorg", to.getPkValue(), "fromviewtype", fromView,
				"toviewtype", toView, "isdefault", dflt);
	}

	@BeforeAll
	static void putOrgs() {
		accA = save("bos_org", "number", "J2ACCA");
		accB = save("bos_org", "number", "J2ACCB");
		DynamicObject accX = save("bos_org", "number", "J2ACCX");
		// The inventory org belongs to company accA, so the keeper default and the owner relations
		// below all revolve around inv.
		inv = save("bos_org", "number", "J2INV", "company", accA.getPkValue());
		req1 = save("bos_org", "number", "J2REQ1", "company", accB.getPkValue());
		// req2's company accX has no relation to inv, which is what sends row 1 of the purchase-in
		// test to the default delegation.
		req2 = save("bos_org", "number", "J2REQ2", "company", accX.getPkValue());
		// The sales org belongs to accB, and accB's relation to inv is what makes accB the
		// sale-out default out owner.
		sales = save("bos_org", "number", "J2SAL", "company", accB.getPkValue());
		// owners of the inventory org (05 to 10) and its delegations (10 to 05, accA the default)
		relation(inv, accA, "05", "10", false);
		// accB must be an owner of inv because both the owner F7 list and the sale-out default
		// expect it.
		relation(inv, accB, "05", "10", false);
		// The only relation saved with isdefault true, so accA is the fallback when a row's
		// request-org company has no delegation.
		relation(accA, inv, "10", "05", true);
		relation(accB, inv, "10", "05", false);
		// These two suppliers differ only in enablevmi; the out-owner F7 checks expect only this
		// one, so J2SUP is the record the filter must drop.
		vmiSupplier = save("bd_supplier", "number", "J2SUPVMI", "enablevmi", true);
		save("bd_supplier", "number", "J2SUP", "enablevmi", false);
		customer = save("bd_customer", "number", "J2CUS");
	}

	/**
	 * Builds an unsaved bill with org and a biztype, plus one billentry row per given type. Each
	 * row gets that same string in all four owner and keeper type fields, so a row is uniformly an
	 * org, supplier or customer row, and an empty string gives a row with no type.
	 */
	private static DynamicObject bill(MainEntityType type, DynamicObject org, String... rowTypes) {
		DynamicObject bill = new DynamicObject(type);
		bill.set("org", org);
		// A new biztype record with domain 6 is saved for each bill built.
		bill.set("biztype", save("bd_biztype", "domain", "6"));
		for (String rowType : rowTypes) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			for (String key : new String[] { "ownertype", "keepertype", "outownertype", "outkeepertype" }) {
				row.set(key, rowType);
			}
		}
		return bill;
	}

	/**
	 * Registers only the properties the purchase-in service is given here: org, supplier and
	 * biztype as base data, the row's request org, and the four type fields as text.
	 */
	private static FormView purInView(DynamicObject org, String... rowTypes) {
		MainEntityType type = new MainEntityType("im_schemepurinbill");
		for (String key : new String[] { "org", "supplier", "biztype" }) {
			// The base data entity is bos_org for org and bd_ plus the key otherwise, so supplier
			// points at bd_supplier and biztype at bd_biztype.
			type.registerProperty(new BasedataProp(key, key.equals("org") ? "bos_org" : "bd_" + key));
		}
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new BasedataProp("entryreqorg", "bos_org"));
		for (String key : new String[] { "ownertype", "keepertype", "outownertype", "outkeepertype" }) {
			entry.registerProperty(new TextProp(key));
		}
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		return new FormView(new FormShowParameter(), new BillModel(type, bill(type, org, rowTypes)));
	}

	/**
	 * Combines the list's extra QFilters with its main filter when one is set, and queries the
	 * entity ordered by number. The expected lists must therefore be in number order, for example
	 * J2ACCA before J2ACCB.
	 */
	private static List<Object> f7Ids(String entity, ListFilterParameter list) {
		List<QFilter> filters = new ArrayList<>(list.getQFilters());
		if (list.getFilter() != null) {
			filters.add(list.getFilter());
		}
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]), "number")) {
			ids.add(row.get("id"));
		}
		return ids;
	}

	@Test
	void purInDefaultsAndF7Filters() {
		// Row 0 is an org-owned row and row 1 a supplier row; req1's company is accB and req2's is
		// accX.
		FormView view = purInView(inv, "bos_org", "bd_supplier");
		view.getModel().setValue("entryreqorg", req1, 0);
		view.getModel().setValue("entryreqorg", req2, 1);
		view.getModel().setValue("supplier", vmiSupplier);
		PurInInvSchemeService service = new PurInInvSchemeService(view);

		// request org's company among the delegations, else the default delegation
		assertEquals(accB.getPkValue(), service.getDefalutOwner("bos_org", 0));
		// Row 1: req2's company accX has no delegation to inv, so the default relation's accA is
		// returned.
		assertEquals(accA.getPkValue(), service.getDefalutOwner("bos_org", 1));
		// The keeper of an org row defaults to the bill's inventory org itself.
		assertEquals(inv.getPkValue(), service.getDefalutKeeper("bos_org", 0));
		assertEquals(vmiSupplier.getPkValue(), service.getDefalutOutOwner("bd_supplier", 1));

		ListShowParameter owners = new ListShowParameter();
		// The event's row and the method's row argument are both 0. The filter must yield exactly
		// inv's two owners, and the service must also set the custom parameter orgFuncId to 10.
		service.setOwnerF7Select(new BeforeF7SelectEvent(null, owners, 0), 0);
		assertEquals(Arrays.asList(accA.getPkValue(), accB.getPkValue()),
				f7Ids("bos_org", owners.getListFilterParameter()));
		assertEquals("10", owners.getCustomParam("orgFuncId"));
		ListShowParameter outOwners = new ListShowParameter();
		service.setOutOwnerF7Select(new BeforeF7SelectEvent(null, outOwners, 1), 1);
		// J2SUP has enablevmi false, so only the VMI supplier remains.
		assertEquals(Arrays.asList(vmiSupplier.getPkValue()), f7Ids("bd_supplier", outOwners.getListFilterParameter()));
	}

	@Test
	void saleOutDefaultsAndF7FiltersOnTheBill() {
		DynamicObject bill = bill(new MainEntityType("im_saloutbill"), inv, "bos_org", "bd_customer");
		bill.set("bizorg", sales);
		bill.set("customer", customer);
		// The factory is given only the bill, with no form view, so this service works from the
		// bill's own fields.
		InvSchemeService service = InvSchemeServiceFactory.getService(bill);

		// the sales org's company is an owner of the inventory org
		assertEquals(accB.getPkValue(), service.getDefalutOutOwner(null, 0));
		// The type argument is null in both calls, and only the row types differ: row 0 is an org
		// row and yields accB, while row 1 is a customer row and yields the bill's customer.
		assertEquals(customer.getPkValue(), service.getDefalutOutOwner(null, 1));
		assertEquals(inv.getPkValue(), service.getDefalutOutKeeper("bos_org", 0));
		// The keeper of a customer row defaults to the bill's customer.
		assertEquals(customer.getPkValue(), service.getDefalutKeeper("bd_customer", 1));

		ListShowParameter keepers = new ListShowParameter();
		service.setKeeperF7Select(new BeforeF7SelectEvent(null, keepers, 0), 0);
		assertEquals(Arrays.asList(inv.getPkValue()), f7Ids("bos_org", keepers.getListFilterParameter()));
		// Row 1's out owner type changes to supplier after the service exists, so the F7 must read
		// the row's current value rather than a copy taken at construction.
		bill.getDynamicObjectCollection("billentry").get(1).set("outownertype", "bd_supplier");
		ListShowParameter outOwners = new ListShowParameter();
		service.setOutOwnerF7Select(new BeforeF7SelectEvent(null, outOwners, 1), 1);
		assertEquals(Arrays.asList(vmiSupplier.getPkValue()), f7Ids("bd_supplier", outOwners.getListFilterParameter()));
	}

	@Test
	void noOrgCancelsTheF7AndTypesLockFields() {
		// No org on the bill; row 0 is a customer row and row 1 has empty type fields.
		FormView view = purInView(null, "bd_customer", "");
		PurInInvSchemeService service = new PurInInvSchemeService(view);
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(null, new ListShowParameter(), 0);
		// Without an org, the owner F7 is cancelled and exactly one tip is shown.
		service.setOwnerF7Select(event, 0);
		assertTrue(event.isCancel());
		assertEquals(1, view.getTips().size());
		// With no org there is no inventory org to default to, so the keeper default is null.
		assertNull(service.getDefalutKeeper("bos_org", 0));

		// Each enable method runs for both rows. Row 0, which has a type, keeps all three fields
		// editable, while row 1, with empty types, has all three locked.
		for (int row = 0; row < 2; row++) {
			service.setOwnerEnable(row);
			service.setKeeperEnable(row);
			service.setOutOwnerEnable(row);
		}
		assertTrue(view.isEnable("owner", 0) && view.isEnable("keeper", 0) && view.isEnable("outowner", 0));
		assertFalse(view.isEnable("owner", 1) || view.isEnable("keeper", 1) || view.isEnable("outowner", 1));
	}
}
