/*
 * Checks that InitExecHelper ends ("init") and undoes ("uninit") warehouse initialisation for an
 * org, either per warehouse through initExecute or for an org-to-warehouses map through
 * batchInitExecute. Each call returns JSON with isSuccess and errorMessage. setUp saves two
 * warehouses whose setup rows are in initstatus "A", plus an initial inventory bill in status "A"
 * that has a row for Spare only. Each successful call and several refused ones add an
 * operation-log row with status 1 or 0, which logs() reads back.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;

/** Ending and undoing the initialisation of an org's warehouses, with the operation log. */
class InitExecHelperTest {
	private DynamicObject org;
	private DynamicObject main;
	private DynamicObject spare;
	private DynamicObject initBill;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		RequestContext.get().setCurrUserId(5L);
		org = save("bos_org", "name", "Org 1");
		main = save("bd_warehouse", "name", "Main");
		spare = save("bd_warehouse", "name", "Spare");
		for (DynamicObject warehouse : new DynamicObject[] { main, spare }) {
			save("im_warehousesetup", "org", org, "warehouse", warehouse, "initstatus", "A", "startstatus", "B",
					"enable", "1");
		}
		initBill = BusinessDataServiceHelper.newDynamicObject("im_initbill");
		initBill.getDynamicObjectCollection("billentry").addNew().set("warehouse", spare);
		save(initBill, "org", org, "billstatus", "A");
	}

	/**
	 * Reads by warehouse alone; each warehouse here has a single setup row.
	 */
	private static DynamicObject setup(DynamicObject warehouse) {
		return QueryServiceHelper.queryOne("im_warehousesetup", "initstatus,finishinitdate",
				new QFilter("warehouse", "=", warehouse.getPkValue()).toArray());
	}

	/**
	 * Rows are compared as "opname:status" in the order written.
	 */
	private static List<String> logs() {
		List<String> logs = new ArrayList<>();
		for (DynamicObject log : QueryServiceHelper.query("bos_operationlog", "status,opname", null)) {
			logs.add(log.getString("opname") + ":" + log.getString("status"));
		}
		return logs;
	}

	@Test
	void warehousesEndAndUndoInitialisation() {
		String orgId = org.getPkValue().toString();
		// Results come back one object per warehouse, in list order: Main first, then Spare.
		JSONArray results = InitExecHelper.batchInitExecute(Collections.singletonMap(orgId,
				Arrays.asList(main.getPkValue().toString(), spare.getPkValue().toString())), "init", "2");

		JSONObject ended = results.getJSONObject(0);
		JSONObject refused = results.getJSONObject(1);
		assertTrue(ended.getBoolean("isSuccess"));
		assertEquals("Main", ended.getString("warehousename"));
		assertFalse(refused.getBoolean("isSuccess"));
		// Spare is refused because the unaudited initial inventory bill still holds a row for it.
		assertTrue(refused.getString("errorMessage").contains("未审核的初始库存单"), refused.getString("errorMessage"));
		assertEquals("B", setup(main).getString("initstatus"));
		assertEquals("A", setup(spare).getString("initstatus"));

		// Status C clears the block on Spare.
		save(initBill, "billstatus", "C");
		// With warehouse 0 and mode "1", the call ends the org's remaining warehouse, Spare.
		assertTrue(InitExecHelper.initExecute((Long) org.getPkValue(), 0L, "init", "1").getBoolean("isSuccess"));
		assertEquals("B", setup(spare).getString("initstatus"));
		// Undoing Main returns it to A and clears its finish date; Spare keeps its date.
		assertTrue(InitExecHelper.initExecute((Long) org.getPkValue(), (Long) main.getPkValue(), "uninit", "2")
				.getBoolean("isSuccess"));
		assertEquals("A", setup(main).getString("initstatus"));
		assertNull(setup(main).get("finishinitdate"));
		assertNotNull(setup(spare).get("finishinitdate"));
		// The batch call logged one row per warehouse (init:1 for Main, init:0 for Spare),
		// followed by the two single calls.
		assertEquals(Arrays.asList("init:1", "init:0", "init:1", "uninit:1"), logs());
	}

	@Test
	void wrongRequestsAreRefusedAndLogged() {
		long orgId = (Long) org.getPkValue();
		// An unknown org id: the result carries no "org" key.
		JSONObject noOrg = InitExecHelper.initExecute(-1L, 0L, "init", "2");
		assertFalse(noOrg.getBoolean("isSuccess"));
		assertFalse(noOrg.containsKey("org"));
		// With warehouse 0 and mode "2", the call is refused with an empty-warehouse message.
		assertEquals("仓库不能为空。", InitExecHelper.initExecute(orgId, 0L, "init", "2").getString("errorMessage"));
		// The warehouse is saved but has no setup row for the org.
		DynamicObject notSetUp = save("bd_warehouse", "name", "Yard");
		assertTrue(InitExecHelper.initExecute(orgId, (Long) notSetUp.getPkValue(), "init", "2").getString("errorMessage")
				.contains("库存组织“Org 1”未维护仓库“Yard”。"));
		assertEquals("当前库存组织不存在已初始化的仓库。",
				InitExecHelper.initExecute(orgId, 0L, "uninit", "1").getString("errorMessage"));
		// Refused calls log status 0 and leave Main's initstatus at A.
		assertEquals(Arrays.asList("init:0", "init:0", "uninit:0"), logs());
		assertEquals("A", setup(main).getString("initstatus"));
	}
}
