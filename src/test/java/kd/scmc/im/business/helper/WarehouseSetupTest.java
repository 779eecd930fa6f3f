/*
 * Saves warehouses with im_warehousesetup rows for org 100 (number ORG1), each with a chosen start
 * and init status. It then checks the enabling done by OrgWarehouseSetupHelper and the
 * WarehouseHelper lookups by status, org, setup time and warehouse location. The current user is
 * set to 7 so that operation log rows can be checked against it. Every setup row is enabled, and
 * startstatus and initstatus take only "A" or "B".
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Enabling org warehouses and the warehouse setup queries. */
class WarehouseSetupTest {
	private DynamicObject org;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		RequestContext.get().setCurrUserId(7L);
		org = save("bos_org", "id", 100L, "number", "ORG1");
	}

	/**
	 * createtime carries a time of day, so the setup-time check can show that the returned value
	 * keeps only the day.
	 */
	private DynamicObject setup(long whId, String name, String start, String init) {
		DynamicObject wh = save("bd_warehouse", "id", whId, "name", name);
		return save("im_warehousesetup", "org", org, "warehouse", wh, "startstatus", start, "initstatus", init,
				"enable", "1", "createtime", new GregorianCalendar(2024, 0, 5, 10, 30).getTime());
	}

	@Test
	void enablingSetsStartStatusAndLogs() {
		DynamicObject s1 = setup(11L, "W1", "A", "A");
		DynamicObject s2 = setup(12L, "W2", "A", "A");
		DynamicObject started = setup(13L, "W3", "B", "A");
		// The ids go over as the list's text form, "[id1, id2, id3]".
		String ids = Arrays.asList(s1.getPkValue(), s2.getPkValue(), started.getPkValue()).toString();

		// Without a date the call fails, and the message names W1 and W2 only; W3 is already
		// started with "B".
		JSONObject failed = OrgWarehouseSetupHelper.setOrgWarehouseSetup(null, ids);
		assertEquals(Boolean.FALSE, failed.get("isSuccess"));
		assertEquals("“W1,W2”因启用日期为空，启用失败，请先填写。", failed.get("errorMessage"));

		// 86,400,000 ms is one day, so this is ten days after the epoch.
		Date day = new Date(86_400_000L * 10);
		JSONObject ok = OrgWarehouseSetupHelper.setOrgWarehouseSetup(day, ids);
		assertEquals(Boolean.TRUE, ok.get("isSuccess"));
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(s2.getPkValue(), "im_warehousesetup");
		assertEquals("B", saved.getString("startstatus"));
		assertEquals(day, saved.getDate("startdate"));

		// Two log rows are expected in optime order: the first with status "0", the second the
		// success message logged for user 7 under im_invstart.
		DynamicObjectCollection logs = QueryServiceHelper.query("bos_operationlog", "status,opdesc,userid,bizobjid",
				null, "optime");
		assertEquals(2, logs.size());
		assertEquals("0", logs.get(0).getString("status"));
		assertEquals("启用成功。", logs.get(1).getString("opdesc"));
		assertEquals(7L, logs.get(1).getLong("userid"));
		assertEquals("im_invstart", logs.get(1).getString("bizobjid"));
	}

	@Test
	void setupQueriesByStatusOrgAndLocation() {
		// Warehouse 21 is B/B, 22 is B/A and 23 is A/A. Only 21 counts as finished init, only 22
		// as unfinished, and the not-started 23 is left out of all of them.
		setup(21L, "W1", "B", "B");
		setup(22L, "W2", "B", "A");
		setup(23L, "W3", "A", "A");
		DynamicObject wh = BusinessDataServiceHelper.newDynamicObject("bd_warehouse");
		wh.set("id", 24L);
		// Warehouse 24 has no setup but two location rows, 901 then 902.
		wh.getDynamicObjectCollection("entryentity").addNew().set("location", 901L);
		wh.getDynamicObjectCollection("entryentity").addNew().set("location", 902L);
		SaveServiceHelper.save(new DynamicObject[] { wh });

		assertArrayEquals(new Long[] { 21L }, WarehouseHelper.getAllFinishInitWarehouseIDs(100L));
		assertArrayEquals(new Long[] { 22L }, WarehouseHelper.getAllUnFinishInitWarehouseIDs(100L));
		assertEquals(new HashSet<>(Arrays.asList(21L, 22L)), new HashSet<>(Arrays.asList(WarehouseHelper.getAllWarehouseIDs(100L))));
		assertEquals(new HashSet<>(Arrays.asList(21L, 22L)), new HashSet<>(WarehouseHelper.getAllWarehouse("ORG1")));
		assertEquals(Collections.singleton(100L), WarehouseHelper.getAllInitOrgId());

		// Only 21 and 23 are asked for, yet both keys come back as "org,warehouse", for example
		// "100,23", each holding just the setup day.
		Map<Long, Set<Long>> orgWarehouses = Collections.singletonMap(100L, new HashSet<>(Arrays.asList(21L, 23L)));
		Map<String, Date> times = WarehouseHelper.getOrgWarehouseSetupTime(orgWarehouses);
		assertEquals(2, times.size());
		assertEquals(new GregorianCalendar(2024, 0, 5).getTime(), times.get("100,23"));
		// Status "B" in org 100 matches the setups of 21 and 22.
		assertEquals(2, WarehouseHelper.getSetupOrgWarehouse("B", new QFilter("org", "=", 100L)).length);

		assertEquals(Arrays.asList(901L, 902L), WarehouseHelper.getLocationIds(24L));
		assertTrue(WarehouseHelper.containLocationInWarehouse(24L, 902L));
		assertFalse(WarehouseHelper.containLocationInWarehouse(24L, 903L));
		assertEquals(Collections.singleton(24L), WarehouseHelper.getWarehouseIds(901L));
	}

	@Test
	void initIsAllowedOnlyBeforeInitEnds() {
		setup(31L, "W1", "B", "B");
		setup(32L, "W2", "B", "A");

		// Inventory use is expected only after init ends (31 is B/B), and init use only while it
		// is open (32 is B/A). Warehouse 33 has no setup, so it gets false.
		assertTrue(WarehouseHelper.isCan4Inv(100L, 31L));
		assertFalse(WarehouseHelper.isCan4Inv(100L, 32L));
		assertFalse(WarehouseHelper.isCan4Init(100L, 31L));
		assertTrue(WarehouseHelper.isCan4Init(100L, 32L));
		assertFalse(WarehouseHelper.isCan4Init(100L, 33L));
	}
}
