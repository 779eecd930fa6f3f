/*
 * Exercises the import's data-source lookups and its row validators against an in-memory store
 * that is emptied before each test. The first test saves warehouse setups, multi-measure units,
 * inventory schemes and materials, then reads each lookup back as a map keyed by org, material or
 * a "billform.biztype" string. The second test builds a material with two bounded decimal
 * auxiliary properties and a 30-day shelf life. It then runs the lot, date and auxiliary checks on
 * one well-formed row and one faulty row. The date check also writes the missing date back into
 * the row.
 */
package kd.scmc.im.business.helper.importdata;

import static kd.scmc.im.business.HostData.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.pojo.ValidateResult;

/** The data sources an IM import reads, and the checks of its rows. */
class ImptDataTest {
	/**
	 * Org and material ids; M1 and M2 serve both as bd_material ids and as keys of the maps handed
	 * to the helpers.
	 */
	private static final long ORG_A = 1_100_000_001L;
	private static final long ORG_B = 1_100_000_002L;
	private static final long M1 = 1_100_000_011L;
	private static final long M2 = 1_100_000_012L;

	private static void save(DynamicObject... objs) {
		SaveServiceHelper.save(objs);
	}

	private static Set<Long> set(Long... ids) {
		return new HashSet<>(Arrays.asList(ids));
	}

	/**
	 * Every test saves its own records, so the store is emptied first to keep one test's records
	 * out of the other's lookups.
	 */
	@BeforeEach
	void clear() {
		MemoryStore.clear();
	}

	@Test
	void sourcesGiveWarehousesUnitsAndSchemesPerOrgMaterialAndBillBizType() {
		DynamicObject orgA = obj("bos_org", "id", ORG_A, "number", "A");
		DynamicObject orgB = obj("bos_org", "id", ORG_B, "number", "B");
		long[] wh = { 1_100_000_021L, 1_100_000_022L, 1_100_000_023L };
		for (int i = 0; i < wh.length; i++) {
			// Setup ids are the warehouse id plus 10, so 021 becomes 031 and never equals its
			// warehouse id. The first two warehouses go to org A with initstatus "B". The third
			// goes to org B with initstatus "A", and the assertions show it is not returned.
			save(obj("im_warehousesetup", "id", wh[i] + 10, "org", i < 2 ? orgA : orgB, "warehouse",
					obj("bd_warehouse", "id", wh[i]), "startstatus", "B", "initstatus", i < 2 ? "B" : "A"));
		}
		Map<Long, Set<Long>> warehouses = ImptDataSourceHelper.getOrgToWarehouses(set(ORG_A, ORG_B));
		assertEquals(set(wh[0], wh[1]), warehouses.get(ORG_A));
		// Org B has no qualifying warehouse, so the map has no entry for it at all rather than an
		// empty set.
		assertNull(warehouses.get(ORG_B));

		// M1 gets unit 7 with converttype "1" and unit 8 with converttype "2". The result for M1
		// is {1, 7}: its base unit plus unit 7, while unit 8 is left out.
		save(obj("bd_multimeasureunit", "id", 1_100_000_031L, "materialid", M1, "measureunitid", 7L,
				"converttype", "1"), obj("bd_multimeasureunit", "id", 1_100_000_032L, "materialid", M1,
				"measureunitid", 8L, "converttype", "2"));
		Map<Long, Long> baseUnits = new HashMap<>();
		baseUnits.put(M1, 1L);
		baseUnits.put(M2, 1L);
		Map<Long, Set<Long>> units = ImptDataSourceHelper.getFixedConvertTypeUnits(baseUnits);
		assertEquals(set(1L, 7L), units.get(M1));
		// M2 has no unit rows, so its set holds only the base unit taken from baseUnits.
		assertEquals(set(1L), units.get(M2));

		long[] schemes = { 1_100_000_041L, 1_100_000_042L, 1_100_000_043L };
		for (int i = 0; i < schemes.length; i++) {
			// enable is i < 2, so schemes 0 and 1 are enabled and scheme 2 is not. Scheme 1
			// carries biztype 12 and the others carry 11, so key ".11" matches only scheme 0 and
			// the disabled scheme 2 is dropped.
			DynamicObject scheme = obj("im_invscheme", "id", schemes[i], "billform", "im_importsrcbill", "enable", i < 2);
			scheme.getDynamicObjectCollection("bitypeentry").addNew().set("biztype", i == 1 ? 12L : 11L);
			save(scheme);
		}
		Map<String, List<Long>> bizTypeSchemes = ImptDataSourceHelper
				.getBillBizTypeToInvSchemes(new HashSet<>(Arrays.asList("im_importsrcbill.11", "im_importsrcbill.12")));
		assertEquals(Collections.singletonList(schemes[0]), bizTypeSchemes.get("im_importsrcbill.11"));
		assertEquals(Collections.singletonList(schemes[1]), bizTypeSchemes.get("im_importsrcbill.12"));

		// M1 has createorg 0 and M2 is created by org B. Org A may use only M1, while org B may
		// use both.
		save(obj("bd_material", "id", M1, "enable", "1", "createorg", 0L),
				obj("bd_material", "id", M2, "enable", "1", "createorg", ORG_B));
		Map<Long, Set<Long>> asked = new HashMap<>();
		asked.put(ORG_A, set(M1, M2));
		asked.put(ORG_B, set(M1, M2));
		Map<Long, Set<Long>> usable = ImptDataSourceHelper.getOrgToMasterData(asked);
		assertEquals(set(M1), usable.get(ORG_A));
		assertEquals(set(M1, M2), usable.get(ORG_B));
	}

	/**
	 * Builds one import-check row; dates are "yyyy-mm-dd" strings turned into java.sql.Date, null
	 * stays null, and the auxiliary values travel as a JSON string in a bd_flexauxprop "value".
	 */
	private static DynamicObject row(DynamicObject material, String lot, String produce, String expiry, String aux) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("im_importcheckentry");
		row.set("material", material);
		row.set("lotnumber", lot);
		row.set("producedate", produce == null ? null : java.sql.Date.valueOf(produce));
		row.set("expirydate", expiry == null ? null : java.sql.Date.valueOf(expiry));
		DynamicObject auxpty = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
		auxpty.set("value", aux);
		row.set("auxpty", auxpty);
		return row;
	}

	@Test
	void rowChecksReportEachRowsOwnMistakesAndFillShelfLifeDates() {
		// The %s slot is the upper bound. f1 ("width") gets max 100.0 and f2 ("length") gets max
		// 50.0, both with min 0, precision 5, scale 2 and trimming on.
		String decimal = "{\"type\":\"decimal\",\"min\":0.0,\"max\":%s,\"precision\":5,\"scale\":2}";
		save(obj("bd_auxproperty", "id", 1_100_000_051L, "flexfield", "f1", "valuetype", "3", "manuallydatatype",
				String.format(decimal, "100.0"), "istrim", true, "name", "width", "enable", "1", "status", "C"),
				obj("bd_auxproperty", "id", 1_100_000_052L, "flexfield", "f2", "valuetype", "3", "manuallydatatype",
						String.format(decimal, "50.0"), "istrim", true, "name", "length", "enable", "1", "status",
						"C"));
		DynamicObject master = obj("bd_material", "id", M1, "number", "MAT-1", "isuseauxpty", true);
		master.getDynamicObjectCollection("auxptyentry").addNew().set("auxpty", 1_100_000_051L);
		master.getDynamicObjectCollection("auxptyentry").addNew().set("auxpty", 1_100_000_052L);
		save(master);
		// The inventory view of M1 wraps the master through masterid and turns on lots and shelf
		// life of 30 days with caldirection "1". The date check below uses these values.
		DynamicObject material = obj("bd_materialinventoryinfo", "id", M1, "masterid", master, "enablelot", true,
				"enableshelflifemgr", true, "shelflifeunit", "day", "shelflife", 30, "caldirection", "1");

		Map<String, Object> auxInfo = ImptDataSourceHelper.getMaterialToAuxptys(set(M1));
		// auxInfo is a map of named parts; "materialToAuxptySize" counts the master's auxptyentry
		// rows, two for M1.
		assertEquals(2, ((Map<?, ?>) auxInfo.get("materialToAuxptySize")).get(M1));

		// The good row has a lot, a produce date and no expiry date. f1 " 12.5 " passes once
		// trimmed, within 0..100, and f2 40 is within 0..50.
		DynamicObject good = row(material, "B001", "2026-01-01", null, "{\"f1\":\" 12.5 \",\"f2\":\"40\"}");
		DynamicObject bad = row(material, "", null, "2026-03-01", "{\"f1\":\"12.5\",\"f2\":\"60\"}");
		assertTrue(ImptValidateHelper.checkLotNumber(good).isSuccess());
		assertTrue(ImptValidateHelper.checkProduceDateAndExpiryDate(good).isSuccess());
		// The expiry date was empty, so the check fills it as 2026-01-01 plus 30 days, which is
		// 2026-01-31.
		assertEquals(java.sql.Date.valueOf("2026-01-31").getTime(), good.getDate("expirydate").getTime());
		assertTrue(ImptValidateHelper.checkAuxpty(good, material, auxInfo).isSuccess());

		ValidateResult lot = ImptValidateHelper.checkLotNumber(bad);
		// The empty-lot error names the material number MAT-1 as well as the fixed message.
		assertTrue(lot.getErrMsg().contains("MAT-1") && lot.getErrMsg().contains("批号不允许为空"));
		assertTrue(ImptValidateHelper.checkProduceDateAndExpiryDate(bad).isSuccess());
		// Only the expiry date was given, so the produce date is worked back 30 days from
		// 2026-03-01. That is 28 days to Feb 1 and 2 more, giving 2026-01-30.
		assertEquals(java.sql.Date.valueOf("2026-01-30").getTime(), bad.getDate("producedate").getTime());
		ValidateResult aux = ImptValidateHelper.checkAuxpty(bad, material, auxInfo);
		assertFalse(aux.isSuccess());
		// f2 is 60, over its max of 50, so the auxiliary check fails and names the property by
		// "length".
		assertTrue(aux.getErrMsg().contains("length"));
	}
}
