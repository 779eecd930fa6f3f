/*
 * Covers ImLotInTrackHelper.dealLotInTrack, which records the lots of incoming bills, and
 * ImLotHelper.getLotIntrackMap, which reads them back keyed "org_material_lot". setUp sets a user
 * id and saves an org and two materials with fixed ids: org 1201, lot-managed inventory info 1221
 * and the other 1222. purIn builds an unsaved purchase receipt with one row per material and lot
 * pair. The tests check which rows get tracked, how business times move, that an adjustment bill
 * without a biz type is refused, and which stored row the read returns when several share a key.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

/** Lot tracking, written when lots come in and read back per org, material and lot. */
class ImLotTest {

	private DynamicObject org;
	private DynamicObject lotMaterial;
	private DynamicObject plainMaterial;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		// The request context carries this user id while the lot rows are written.
		RequestContext.get().setCurrUserId(7L);
		org = save("bos_org", "id", 1201L, "name", "Org");
		lotMaterial = material(1211L, 1221L, true);
		plainMaterial = material(1212L, 1222L, false);
	}

	private static DynamicObject material(long masterId, long invInfoId, boolean enableLot) {
		// The master is numbered "M" plus its id, for example M1211.
		DynamicObject master = save("bd_material", "id", masterId, "number", "M" + masterId);
		// Map keys use this inventory-info id, such as 1221, not the master id 1211.
		return save("bd_materialinventoryinfo", "id", invInfoId, "masterid", master, "enablelot", enableLot,
				"enableshelflifemgr", false);
	}

	private DynamicObject purIn(Date bizTime, Object[]... rows) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
		bill.set("org", org);
		bill.set("biztime", bizTime);
		// A new scheme with isnotupdate false is saved on each call.
		bill.set("invscheme", save("im_invscheme", "isnotupdate", false));
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		for (Object[] row : rows) {
			DynamicObject entry = entries.addNew();
			entry.set("material", row[0]);
			entry.set("lotnumber", row[1]);
		}
		return bill;
	}

	/** The tracked lots, read back as the module reads them: org_material_lot -> business time. */
	private Map<String, Date> lotRows() {
		Map<String, Date> rows = new HashMap<>();
		// L3 and P1 are asked for even when they are not tracked, so the map size shows only what
		// was recorded.
		ImLotHelper.getLotIntrackMap(Collections.singletonList(org.getPkValue()),
				Arrays.asList(lotMaterial.getPkValue(), plainMaterial.getPkValue()), Arrays.asList("L1", "L2", "L3", "P1"))
				.forEach((key, lot) -> rows.put(key, lot.getDate("biztime")));
		return rows;
	}

	@Test
	void lotsOfLotManagedMaterialsAreTrackedAndMovedToTheLatestBizTime() {
		Date day1 = new Date(1_700_000_000_000L);
		// day2 is day1 plus 86,400,000 ms, one day later.
		Date day2 = new Date(1_700_086_400_000L);
		ImLotInTrackHelper.dealLotInTrack(new DynamicObject[] { purIn(day1, new Object[] { lotMaterial, "L1" },
				new Object[] { lotMaterial, "L2" }, new Object[] { plainMaterial, "P1" }) });
		Map<String, Date> rows = lotRows();
		// The plain material's P1 is skipped, so only L1 and L2 are tracked.
		assertEquals(2, rows.size());
		assertEquals(day1.getTime(), rows.get("1201_1221_L1").getTime());

		ImLotInTrackHelper.dealLotInTrack(new DynamicObject[] { purIn(day2, new Object[] { lotMaterial, "L1" },
				new Object[] { lotMaterial, "L3" }) });
		rows = lotRows();
		// L1 moves to day2 and L3 is added at day2, while L2 keeps day1, giving 3 keys.
		assertEquals(3, rows.size());
		assertEquals(day2.getTime(), rows.get("1201_1221_L1").getTime());
		assertEquals(day1.getTime(), rows.get("1201_1221_L2").getTime());

		ImLotInTrackHelper.dealLotInTrack(new DynamicObject[] { purIn(day1, new Object[] { lotMaterial, "L1" }) });
		// An earlier business time does not move L1 back from day2.
		assertEquals(day2.getTime(), lotRows().get("1201_1221_L1").getTime());
	}

	@Test
	void anAdjustmentBillWithoutBizTypeIsRefused() {
		DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("im_adjustbill");
		adjust.set("org", org);
		adjust.set("biztime", new Date());
		// The bill has an org and a business time but no biz type and no rows.
		assertThrows(KDBizException.class, () -> ImLotInTrackHelper.dealLotInTrack(new DynamicObject[] { adjust }));
	}

	@Test
	void theLatestTrackRowPerOrgMaterialAndLotIsRead() {
		DynamicObject master = lotMaterial.getDynamicObject("masterid");
		// Stored against the master, yet read back under inventory-info id 1221; L1 has rows at
		// biztime 1000 and 2000, and the read must return the later one's produce date 20.
		save("im_lotintrack", "org", org, "materialmaster", master, "lotnumber", "L1", "biztime", new Date(1000L),
				"createtime", new Date(1000L), "producedate", new Date(10L));
		save("im_lotintrack", "org", org, "materialmaster", master, "lotnumber", "L1", "biztime", new Date(2000L),
				"createtime", new Date(2000L), "producedate", new Date(20L));
		save("im_lotintrack", "org", org, "materialmaster", master, "lotnumber", "L2", "biztime", new Date(1500L),
				"createtime", new Date(1500L), "producedate", new Date(30L));

		Map<String, DynamicObject> map = ImLotHelper.getLotIntrackMap(Collections.singletonList(org.getPkValue()),
				Collections.singletonList(lotMaterial.getPkValue()), Arrays.asList("L1", "L2"));
		assertEquals(2, map.size());
		assertEquals(20L, map.get("1201_1221_L1").getDate("producedate").getTime());
		assertEquals(30L, map.get("1201_1221_L2").getDate("producedate").getTime());
	}
}
