/*
 * Checks which inventory orgs NewInvOrgHelper reports for the current user. setUp builds root org
 * R (id 1) with children A, B and C (ids 2 to 4). It starts inventory for orgs 2 and 3 (status B,
 * with start dates) but not for org 4 (status A), and grants user 7 permission on BILL for all
 * three children. The first test compares the helper's map list, combo items, id array, default
 * org and yes/no checks against that fixture. The second test switches to a user who starts with
 * no permission rows.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

/** The started inventory orgs a user has permission for. */
class NewInvOrgHelperTest {
	private static final String BILL = "im_orgpermbill";

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		RequestContext.get().setCurrUserId(7L);
		// Current org 3 is both permitted and started; the first test expects getDefaultInvOrg to
		// return it rather than org 2, which comes first in the id list.
		RequestContext.get().setOrgId(3L);
		DynamicObject root = org(1L, "R", null, 1);
		org(2L, "A", root, 2);
		org(3L, "B", root, 2);
		org(4L, "C", root, 2);
		save("im_invstart", "org", org(2L), "startstatus", "B", "startdate", new Date(1000L));
		save("im_invstart", "org", org(3L), "startstatus", "B", "startdate", new Date(2000L));
		save("im_invstart", "org", org(4L), "startstatus", "A");
		for (long orgId = 2L; orgId <= 4L; orgId++) {
			save("perm_userperm", "userid", 7L, "orgid", orgId, "entity", BILL);
		}
	}

	private static DynamicObject org(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "bos_org");
	}

	private static DynamicObject org(long id, String number, DynamicObject parent, int level) {
		DynamicObject org = save("bos_org", "id", id, "number", number, "name", "org " + number, "parent", parent);
		// Every org call saves its own default view schema of tree type 05 before saving the org's
		// structure row.
		DynamicObject view = save("bos_org_viewschema", "treetype", "05", "isdefault", "1");
		// Children chain the parent's number with '!' (R!A, R!B, R!C), while the root keeps plain
		// R.
		String longNumber = parent == null ? number : parent.getString("number") + "!" + number;
		save("bos_org_structure", "org", org, "view", view, "longnumber", longNumber, "parent", parent, "level", level,
				"isfreeze", "0");
		return org;
	}

	@Test
	void startedOrgsOfTheUsersPermittedOrgs() {
		List<Map<String, String>> orgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(BILL, "im");
		// Only orgs 2 and 3 come back: org 4 is permitted but not started, and root 1 has no
		// permission row.
		assertEquals(Arrays.asList("2", "3"), Arrays.asList(orgs.get(0).get("id"), orgs.get(1).get("id")));
		// The first org's parentId is expected to be 9999999999999, not the root's id 1.
		assertEquals("9999999999999", orgs.get(0).get("parentId"));

		List<ComboItem> items = NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(
				NewInvOrgHelper.getPermissionOrgs(BILL, "im"));
		// The combo items put org 3 first and org A (id 2) second, so their order differs from the
		// id order of the map list above.
		assertEquals("3", items.get(0).getValue());
		assertEquals("org A", items.get(1).getCaption().getLocaleValue());

		assertEquals(Arrays.asList(2L, 3L), Arrays.asList(NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(BILL, "im")));
		assertEquals(3L, NewInvOrgHelper.getDefaultInvOrg(BILL, "im").getPkValue());
		assertTrue(NewInvOrgHelper.checkHasPermissionByOrgId(BILL, "im", 2L));
		// Org 4 is permitted for BILL but its start status is A, so the check is false.
		assertFalse(NewInvOrgHelper.checkHasPermissionByOrgId(BILL, "im", 4L));
		assertTrue(NewInvOrgHelper.isStartInv(3L));
		assertFalse(NewInvOrgHelper.isStartInv(4L));
	}

	@Test
	void aUserWithoutPermissionGetsNoOrg() {
		RequestContext.get().setCurrUserId(8L);
		// A user with no permission rows gets null, not an empty list, from both the list and the
		// default-org call.
		assertNull(NewInvOrgHelper.getHasPermissionAndStartedInvOrg(BILL, "im"));
		assertNull(NewInvOrgHelper.getDefaultInvOrg(BILL, "im"));
		save("perm_userperm", "userid", 8L, "allorg", true);
		// With an allorg permission row, user 8 gets all four orgs, including root R, which has no
		// started record.
		assertEquals(4, NewInvOrgHelper.getHasPermission(BILL, "im").length);
	}
}
