/*
 * Checks how BotpPushHepler traces conversion links between the entry rows of three bill types,
 * all linked in setUp through the store, and how it loads target bills after a conversion. The
 * trace calls go one level down to a given target type, every level down, upward, and into maps
 * between target and source rows.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.link;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Tracing conversion links up and down between bill entry rows. */
class BotpPushHeplerTest {

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		// order 501 rows 11, 12 -> receipt 601 rows 21, 22 and receipt 602 row 23 (11 again) -> issue 701 row 31
		link("im_pushorder", 501L, 11L, "im_pushin", 601L, 21L);
		link("im_pushorder", 501L, 12L, "im_pushin", 601L, 22L);
		link("im_pushorder", 501L, 11L, "im_pushin", 602L, 23L);
		link("im_pushin", 601L, 21L, "im_pushout", 701L, 31L);
	}

	@Test
	void downstreamAndUpstreamRowsAreFoundPerTargetBill() {
		List<Long> orderRows = Arrays.asList(11L, 12L);
		// One level down to im_pushin: the two order rows reach 21, 22 and 23, but not 31.
		assertEquals(new HashSet<>(Arrays.asList(21L, 22L, 23L)),
				BotpPushHepler.getTrackDownBillInfo("im_pushorder", "billentry", orderRows, "im_pushin", "billentry"));
		// Following every level from row 11 reaches 21 and 23, then 31 through 21; 22 belongs to
		// row 12 only.
		assertEquals(new HashSet<>(Arrays.asList(21L, 23L, 31L)),
				BotpPushHepler.getAllTrackDowBillInfo("im_pushorder", "billentry", Collections.singletonList(11L)));
		// Going up from 21 and 22 returns their source rows 11 and 12.
		assertEquals(new HashSet<>(orderRows), BotpPushHepler.getTrackUpBillInfo("im_pushin", "billentry",
				Arrays.asList(21L, 22L), "im_pushorder", "billentry"));

		// Keyed by target row: 21 and 23 both map back to 11.
		Map<Long, Long> downToSource = BotpPushHepler.getTrackDownBillMap("im_pushorder", "billentry",
				Collections.singletonList(501L), orderRows, "im_pushin", "billentry");
		Map<Long, Long> expected = new HashMap<>();
		expected.put(21L, 11L);
		expected.put(22L, 12L);
		expected.put(23L, 11L);
		assertEquals(expected, downToSource);

		// Keyed by source row and asked for im_pushout, the lists hold every row found below, both
		// receipt rows and the issue row, and row 12 yields 22 although 22 has no issue row.
		Map<Long, List<Long>> sourceToDown = BotpPushHepler.getTrackDownEntryIdsMap("im_pushorder", "billentry",
				Collections.singleton(501L), orderRows, "im_pushout", "billentry");
		assertEquals(new HashSet<>(Arrays.asList(21L, 23L, 31L)), new HashSet<>(sourceToDown.get(11L)));
		assertEquals(Collections.singletonList(22L), sourceToDown.get(12L));
	}

	@Test
	void targetBillsOfAConversionGetTheirReferencesLoaded() {
		// A saved unit whose name can be loaded into the targets.
		DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
		unit.set("name", "kg");
		SaveServiceHelper.save(new DynamicObject[] { unit });
		ConvertOperationResult result = new ConvertOperationResult();
		result.setTargetEntityNumber("im_pushin");
		for (int i = 0; i < 2; i++) {
			DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType("im_pushin"));
			// Each target gets a unit reference carrying only the id, so its name stays empty
			// until loaded.
			DynamicObject unitRef = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_measureunits"));
			unitRef.set("id", unit.getPkValue());
			target.set("unit", unitRef);
			result.getTargetObjects().add(target);
		}
		// getTargetObject returns the targets as they are, so the name is still null.
		assertNull(BotpPushHepler.getTargetObject(result).get(1).getDynamicObject("unit").getString("name"));
		// getTargetObjectWithRefence fills in the referenced data, giving both targets the unit
		// name.
		List<DynamicObject> loaded = BotpPushHepler.getTargetObjectWithRefence(result);
		assertEquals("kg", loaded.get(0).getDynamicObject("unit").getString("name"));
		assertEquals("kg", loaded.get(1).getDynamicObject("unit").getString("name"));

		// A failed conversion yields null rather than the targets.
		result.setSuccess(false);
		assertNull(BotpPushHepler.getTargetObject(result));
	}
}
