/*
 * Runs inventory-plan initialisation for an org in two steps. initConfigData creates the org's
 * initialisation records, and initMrpData takes their ids, marks them done and creates the MRP
 * plans, registers, exception groups and definitions. Both steps run twice for the first org, and
 * the counts afterwards are unchanged by the repeat. A second org is then initialised, and each
 * org is shown to get its own calculation plan and business plan. The current user set on the
 * request context is the one recorded as modifier.
 */
package kd.scmc.im.business.helper.invplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The inventory-plan initialisation records and the MRP data they initialise, for two orgs. */
class InvPlanInitTest {

	/** A new org with its initialisation records (made twice, kept once); returns their ids. */
	private static List<Long> initRecords(long orgId) {
		// The org number is "I4-" plus the id so each org saved here gets a distinct number.
		DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("id", orgId);
		org.set("number", "I4-" + orgId);
		SaveServiceHelper.save(new DynamicObject[] { org });
		// Called twice on purpose; the query then still finds exactly three records, all with
		// initstatus "0".
		InvPlanInitHelper.initConfigData(orgId);
		InvPlanInitHelper.initConfigData(orgId);
		List<Long> ids = new ArrayList<>();
		for (DynamicObject init : QueryServiceHelper.query("im_invplaninit", "id,initstatus",
				new QFilter("org", "=", orgId).toArray())) {
			assertEquals("0", init.getString("initstatus"));
			ids.add(init.getLong("id"));
		}
		assertEquals(3, ids.size());
		return ids;
	}

	/**
	 * Records that initMrpData has marked done carry initstatus "1"; only their modifier is read.
	 */
	private static List<DynamicObject> done(long orgId) {
		return QueryServiceHelper.query("im_invplaninit", "modifier",
				new QFilter("org", "=", orgId).and("initstatus", "=", "1").toArray());
	}

	/** The calculation plan of the org and the business plan its first row links. */
	private static DynamicObject[] plans(long orgId) {
		// Only the bizplan reference is selected here, so the business plan is reloaded in full to
		// read its cellstr, xml and createorg. initMrpData must have run for the org first.
		DynamicObject calcPlan = BusinessDataServiceHelper.loadSingle("mrp_calplanconfig", "createorg,entryentity.bizplan",
				new QFilter("createorg", "=", orgId).toArray());
		DynamicObject bizPlan = calcPlan.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("bizplan");
		return new DynamicObject[] { calcPlan, BusinessDataServiceHelper.loadSingle(bizPlan.getPkValue(), "mrp_businessplan") };
	}

	@Test
	void initRecordsThenMrpDataMarksEveryRecordDone() {
		// The user id set here is the modifier later read from the done records.
		RequestContext.get().setCurrUserId(4001L);
		// Both MRP types get a createorg base-data property so the createorg filters below can
		// select the rows made for each org.
		for (String entity : new String[] { "mrp_exceptiongroup", "mrp_definitionexception" }) {
			MainEntityType type = new MainEntityType(entity);
			type.registerProperty(new BasedataProp("createorg", "bos_org"));
			EntityMetadataCache.putDataEntityType(type);
		}
		List<Long> ids = initRecords(4100L);

		// Takes the three record ids returned by initRecords.
		InvPlanInitHelper.initMrpData(4100L, ids, 0L);
		// the shared calculation plan's first row links the reserved business plan
		assertEquals(1960000000000000004L, BusinessDataServiceHelper.loadSingle(1960000000000000005L, "mrp_calplanconfig")
				.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("bizplan").getPkValue());
		// A repeat run for the same org; the counts that follow hold after both runs.
		InvPlanInitHelper.initMrpData(4100L, ids, 0L);

		assertEquals(3, done(4100L).size());
		assertEquals(4001L, done(4100L).get(0).getLong("modifier"));
		DynamicObject[] first = plans(4100L);
		// The org's business plan carries the template marker in cellstr and a bizplan element in
		// its xml.
		assertTrue(first[1].getString("cellstr").contains("IM-YWFA-Orignal"));
		assertTrue(first[1].getString("xml").contains("<bizplan"));
		assertEquals(4100L, first[1].getLong("createorg"));
		// The two registers are queried with no filter, so there is one row of each in the whole
		// store after both runs.
		assertEquals(1, QueryServiceHelper.query("mrp_resourceregister_cf", "id", null).size());
		assertEquals(1, QueryServiceHelper.query("mrp_algoregister", "id", null).size());
		QFilter created = new QFilter("createorg", "=", 4100L);
		// 8 exception groups and 35 exception definitions are made with createorg 4100.
		assertEquals(8, QueryServiceHelper.query("mrp_exceptiongroup", "id", created.toArray()).size());
		assertEquals(35, QueryServiceHelper.query("mrp_definitionexception", "id", created.toArray()).size());

		// a second org gets its own calculation plan, linked to its own business plan
		InvPlanInitHelper.initMrpData(4200L, initRecords(4200L), 0L);

		assertEquals(3, done(4200L).size());
		DynamicObject[] second = plans(4200L);
		// The two orgs' calculation plans have different ids.
		assertNotEquals(first[0].getPkValue(), second[0].getPkValue());
		assertEquals(4200L, second[1].getLong("createorg"));
		// Initialising org 4200 leaves org 4100 still pointing at its own calculation plan.
		assertEquals(first[0].getPkValue(), plans(4100L)[0].getPkValue());
	}
}
