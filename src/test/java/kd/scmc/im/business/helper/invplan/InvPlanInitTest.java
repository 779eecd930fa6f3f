package kd.scmc.im.business.helper.invplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** I4: the inventory-plan initialisation records and the MRP data they initialise. */
class InvPlanInitTest {

	private static List<Object[]> rows(String sql) {
		List<Object[]> result = new ArrayList<>();
		for (Row row : DB.queryDataSet("i4", DBRoute.of("scm"), sql)) {
			Object[] values = new Object[3];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.get(i);
			}
			result.add(values);
		}
		return result;
	}

	@Test
	void initRecordsThenMrpDataMarksEveryRecordDone() {
		RequestContext.get().setCurrUserId(4001L);
		for (String entity : new String[] { "mrp_exceptiongroup", "mrp_definitionexception" }) {
			MainEntityType type = new MainEntityType(entity);
			type.registerProperty(new BasedataProp("createorg", "bos_org"));
			EntityMetadataCache.putDataEntityType(type);
		}
		DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("id", 4100L);
		org.set("number", "I4-ORG");
		SaveServiceHelper.save(new DynamicObject[] { org });

		InvPlanInitHelper.initConfigData(4100L);
		InvPlanInitHelper.initConfigData(4100L);
		QFilter orgFilter = new QFilter("org", "=", 4100L);
		List<Long> ids = new ArrayList<>();
		for (DynamicObject init : QueryServiceHelper.query("im_invplaninit", "id,initstatus", orgFilter.toArray())) {
			assertEquals("0", init.getString("initstatus"));
			ids.add(init.getLong("id"));
			DB.execute(DBRoute.of("scm"), "insert into t_im_invplaninit (fid, finitstatus) values (?, '0')",
					new Object[] { init.getLong("id") });
		}
		assertEquals(3, ids.size());

		InvPlanInitHelper.initMrpData(4100L, ids, 0L);
		InvPlanInitHelper.initMrpData(4100L, ids, 0L);

		List<Object[]> done = rows("select finitstatus, fmodifierid, fid from t_im_invplaninit where finitstatus = '1'");
		assertEquals(3, done.size());
		assertEquals(4001L, ((Number) done.get(0)[1]).longValue());
		List<Object[]> plans = rows("select fcellstr, fxml, fcreateorgid from t_mrp_businessplan");
		assertEquals(1, plans.size());
		assertTrue(plans.get(0)[0].toString().contains("IM-YWFA-Orignal"));
		assertTrue(plans.get(0)[1].toString().contains("<bizplan"));
		assertEquals(4100L, ((Number) plans.get(0)[2]).longValue());
		assertEquals(1, rows("select fnumber, fuseorgid, fcreatorid from t_mrp_calplanconfig").size());
		assertEquals(1, rows("select fnumber, fuseorgid, fcreatorid from t_mrp_resourceregister").size());
		assertEquals(1, rows("select fnumber, fctrlstrategy, fcreatorid from t_mrp_algoregister").size());
		QFilter created = new QFilter("createorg", "=", 4100L);
		assertEquals(8, QueryServiceHelper.query("mrp_exceptiongroup", "id", created.toArray()).size());
		assertEquals(35, QueryServiceHelper.query("mrp_definitionexception", "id", created.toArray()).size());
	}
}
