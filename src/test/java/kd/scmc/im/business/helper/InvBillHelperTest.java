/*
 * Tests InvBillHelper's static helpers against the in-memory store, which is cleared before each
 * test. One test checks which entries of which bill kinds count as inbound or outbound, and which
 * bill kinds honour the virtual and initial flags. Another runs the configured-code and
 * track-number F7 filters as queries over saved records. The last applies import defaults to a
 * two-row bill built on an ad hoc entity type and checks which row values are filled and which are
 * kept.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Bill kind checks, configuration/track number F7 filters and defaults after an import. */
class InvBillHelperTest {

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
	}

	@Test
	void directionDependsOnBillAndEntry() {
		// Assembly bills: afterentity is outbound and billentry is inbound.
		assertTrue(InvBillHelper.isOutEntry("im_assembbill", "afterentity"));
		assertTrue(InvBillHelper.isInEntry("im_assembbill", "billentry"));
		// Adjustment bills: billentry is outbound, and afterentity is not.
		assertTrue(InvBillHelper.isOutEntry("im_adjustbill", "billentry"));
		assertFalse(InvBillHelper.isOutEntry("im_adjustbill", "afterentity"));
		// Direct transfer bills treat the same billentry as both outbound and inbound.
		assertTrue(InvBillHelper.isOutEntry("im_transdirbill", "billentry"));
		assertTrue(InvBillHelper.isInEntry("im_transdirbill", "billentry"));
		// An empty entry name on a purchase inbound bill ends in a KDBizException rather than a
		// false answer.
		assertThrows(KDBizException.class, () -> InvBillHelper.isInEntry("im_purinbill", ""));

		DynamicObject purIn = new DynamicObject(new DynamicObjectType("im_purinbill"));
		purIn.set("isvirtualbill", true);
		purIn.set("isinitbill", true);
		DynamicObject otherIn = new DynamicObject(new DynamicObjectType("im_otherinbill"));
		otherIn.set("isvirtualbill", true);
		assertTrue(InvBillHelper.isVirtualBill(purIn) && InvBillHelper.isInitBill(purIn));
		// The other inbound bill stays false for both checks although isvirtualbill is set on it;
		// isinitbill was never set on it, so the second half does not show whether that flag would
		// be honoured.
		assertFalse(InvBillHelper.isVirtualBill(otherIn) || InvBillHelper.isInitBill(otherIn));
	}

	@Test
	void f7FiltersOfferOnlyUsableNumbers() {
		DynamicObject master = save("bd_material", "number", "M1", "status", "C", "enable", true);
		DynamicObject disabled = save("bd_material", "number", "M2", "status", "C", "enable", false);
		save("bd_configuredcode", "number", "CC1", "status", "C", "enable", true, "material", master);
		save("bd_configuredcode", "number", "CC2", "status", "A", "enable", true, "material", master);
		save("bd_configuredcode", "number", "CC3", "status", "C", "enable", true, "material", disabled);
		save("bd_tracknumber", "number", "T1", "status", "C", "enable", true, "trackstatus", "0");
		// Each extra record differs from the kept one in a single field: CC2 by status A, CC3 by
		// its material, and T2 by trackstatus 1.
		save("bd_tracknumber", "number", "T2", "status", "C", "enable", true, "trackstatus", "1");

		DynamicObjectCollection codes = QueryServiceHelper.query("bd_configuredcode", "number",
				InvBillHelper.getConfigureCodeFilter(master.getPkValue()).toArray());
		DynamicObjectCollection tracks = QueryServiceHelper.query("bd_tracknumber", "number",
				InvBillHelper.getTrackNumberFilter().toArray());

		// Only CC1 passes: it has the same material, status C and is enabled.
		assertEquals(1, codes.size());
		assertEquals("CC1", codes.get(0).getString("number"));
		// Of the track numbers, only T1, with trackstatus 0, is offered.
		assertEquals(1, tracks.size());
		assertEquals("T1", tracks.get(0).getString("number"));
	}

	@Test
	void importFillsLineTypeAndMaterialName() {
		DynamicObject lineType = save("bd_linetype", "number", "L1");
		DynamicObject keptLineType = save("bd_linetype", "number", "L2");
		DynamicObject billType = BusinessDataServiceHelper.newDynamicObject("bos_billtype");
		// The bill type carries one line-type entry, L1, which later appears as row 0's default
		// line type.
		billType.getDynamicObjectCollection("linetypeentry").addNew().set("linetype", lineType);
		SaveServiceHelper.save(new DynamicObject[] { billType });
		DynamicObject m1 = save("bd_material", "number", "M1", "name", "Bolt", "isdisposable", false);
		DynamicObject m2 = save("bd_material", "number", "M2", "name", "Paint", "isdisposable", true);
		// Each material's masterid is a copy of the material itself.
		m1.set("masterid", m1.copy());
		m2.set("masterid", m2.copy());

		MainEntityType type = new MainEntityType("im_importdefaultbill");
		EntryType entry = new EntryType("billentry");
		entry.registerProperty(new BasedataProp("material", "bd_material"));
		entry.registerProperty(new BasedataProp("linetype", "bd_linetype"));
		entry.registerProperty(new TextProp("materialname"));
		type.registerProperty(new BasedataProp("billtype", "bos_billtype"));
		type.registerProperty(new DynamicCollectionProperty("billentry", entry));
		DynamicObject bill = new DynamicObject(type);
		bill.set("billtype", billType);
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
		rows.addNew().set("material", m1);
		// Row 0 has a stale material name and no line type, so both are expected to be filled.
		rows.get(0).set("materialname", "old name");
		rows.addNew().set("material", m2);
		// Row 1 already has a name and line type L2, and its material M2 is disposable, so the
		// test does not tell which of these keeps its values.
		rows.get(1).set("materialname", "own paint");
		rows.get(1).set("linetype", keptLineType);

		Map<String, Object> source = new HashMap<>();
		// The source rows carry only material numbers, nested as material.number, in the same
		// order as the bill rows.
		List<Map<String, Object>> sourceRows = Arrays.asList(
				Collections.singletonMap("material", Collections.singletonMap("number", "M1")),
				Collections.singletonMap("material", Collections.singletonMap("number", "M2")));
		source.put("billentry", sourceRows);
		Map<String, DynamicObject> cache = new HashMap<>();
		InvBillHelper.handleDefaultValueAfterImport(new BillModel(type, bill), source, cache);

		// The caller's cache is filled during the call; here the two source rows leave two
		// entries.
		assertEquals(2, cache.size());
		// Row 0 gets L1 from the bill type, and the material's name Bolt replaces old name.
		assertEquals(lineType.getPkValue(), rows.get(0).getDynamicObject("linetype").getPkValue());
		assertEquals("Bolt", rows.get(0).getString("materialname"));
		assertEquals(keptLineType.getPkValue(), rows.get(1).getDynamicObject("linetype").getPkValue());
		assertEquals("own paint", rows.get(1).getString("materialname"));
	}
}
