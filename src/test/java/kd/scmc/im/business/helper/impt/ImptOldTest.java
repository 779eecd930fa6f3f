/*
 * Exercises the older import helpers on one set of records: an inventory org linked to an
 * accounting org, a warehouse with one open location, and two inventory schemes. The owner lookup
 * yields the allowed-owner list, which is then passed to the owner check for an allowed org and a
 * foreign org. The location check runs against the warehouse's location rows, and the scheme
 * lookup maps "bill.biztype" keys to scheme ids. The store is emptied before the test.
 */
package kd.scmc.im.business.helper.impt;

import static kd.scmc.im.business.HostData.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.pojo.GeneralValResultInfo;

/** The older import's data sources and row checks. */
class ImptOldTest {
	/**
	 * ORG is the inventory org, ACC is the accounting org linked to it, and OTHER has no link and
	 * is used for the failing owner check.
	 */
	private static final long ORG = 3_300_000_001L;
	private static final long ACC = 3_300_000_002L;
	private static final long OTHER = 3_300_000_003L;

	@BeforeEach
	void clear() {
		MemoryStore.clear();
	}

	@Test
	void olderImportChecksOwnersLocationsAndSchemesOfSeveralRows() {
		DynamicObject org = obj("bos_org", "id", ORG, "number", "INV");
		DynamicObject acc = obj("bos_org", "id", ACC, "number", "ACC");
		DynamicObject other = obj("bos_org", "id", OTHER, "number", "OTHER");
		DynamicObject warehouse = obj("bd_warehouse", "id", 3_300_000_011L, "number", "W3", "isopenlocation", true);
		DynamicObject l1 = obj("bd_location", "id", 3_300_000_012L, "number", "L1");
		DynamicObject l2 = obj("bd_location", "id", 3_300_000_013L, "number", "L2");
		warehouse.getDynamicObjectCollection("entryentity").addNew().set("location", l1);
		// The single relation runs from ORG with view type "05" to ACC with view type "10" and is
		// marked default. It is what the owner lookup below finds for ORG.
		SaveServiceHelper.save(new DynamicObject[] { org, acc, other, warehouse, obj("bos_org_relation", "id",
				3_300_000_021L, "fromorg", ORG, "toorg", ACC, "fromviewtype", "05", "toviewtype", "10", "isdefault",
				true) });

		List<Object> owners = ImptDataSourceHelper.getOrgToAccountOwners(Collections.singleton(ORG)).get(ORG);
		// The lookup returns ACC twice for ORG, and this list is passed unchanged as the allowed
		// owners to both checks.
		assertEquals(Arrays.asList((Object) ACC, ACC), owners);
		DynamicObject bill = obj("im_oldimportbill", "id", 3_300_000_031L, "org", org);
		assertTrue(ImptValidateHelper.checkOwner(bill, "bos_org", acc, null, org, owners, "im_otherinbill").isSuccess());
		GeneralValResultInfo owner = ImptValidateHelper.checkOwner(bill, "bos_org", other, null, org, owners,
				"im_otherinbill");
		// OTHER is not in the owner list, so the check fails and its message names the org number.
		assertTrue(owner.getErrMsg().contains("OTHER"));

		DynamicObject row1 = obj("im_oldimportbillentry", "id", 3_300_000_032L, "location", l1);
		DynamicObject row2 = obj("im_oldimportbillentry", "id", 3_300_000_033L, "location", l2);
		assertTrue(ImptValidateHelper.checkLocation(row1, warehouse, "location").isSuccess());
		// The warehouse opens locations and its entry rows hold only L1, so the row on L2 fails
		// with a message naming L2.
		assertTrue(ImptValidateHelper.checkLocation(row2, warehouse, "location").getErrMsg().contains("L2"));

		for (long i = 1; i <= 2; i++) {
			// Both schemes are enabled for the same bill form; biztypes 31 and 32 give each key
			// exactly one scheme.
			DynamicObject scheme = obj("im_invscheme", "id", 3_300_000_040L + i, "billform", "im_oldimportbill", "enable",
					true);
			scheme.getDynamicObjectCollection("bitypeentry").addNew().set("biztype", 30L + i);
			SaveServiceHelper.save(new DynamicObject[] { scheme });
		}
		Map<String, List<Long>> schemes = ImptDataSourceHelper
				.getBillBizTypeToInvschemes(new HashSet<>(Arrays.asList("im_oldimportbill.31", "im_oldimportbill.32")));
		assertEquals(Collections.singletonList(3_300_000_041L), schemes.get("im_oldimportbill.31"));
		assertEquals(Collections.singletonList(3_300_000_042L), schemes.get("im_oldimportbill.32"));
	}
}
