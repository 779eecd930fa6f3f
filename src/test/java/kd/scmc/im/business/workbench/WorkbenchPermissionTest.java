/*
 * Checks the workbench permission helper against stored grants. setUp registers a bill entity
 * whose main org field is "org", saves two bills in one org and one in another, and grants the
 * current user one permission item for that entity in the first org only. checkPermission passes
 * only when the user holds the item in the org of every given bill; doPermission with org 0 passes
 * when the grant exists in some org.
 */
package kd.scmc.im.business.workbench;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/** The permission check of the workbench on the bills it saves, by the bills' orgs. */
class WorkbenchPermissionTest {
    private static final String BILL = "im_wbt_permbill";
    /**
     * The permission item the grant and the checks use; a check with any other item fails.
     */
    private static final String ITEM = "4715a0df000000ac";
    private MainEntityType type;
    private Object[] bills;

    @BeforeEach
    void setUp() {
        WorkbenchFixture.reset();
        type = new MainEntityType(BILL);
        type.registerProperty(new BasedataProp("org", "bos_org"));
        // The main org field is what the check compares with the org of each grant.
        type.setMainOrg("org");
        type.setAppId("im");
        EntityMetadataCache.putDataEntityType(type);
        DynamicObject org1 = WorkbenchFixture.save("bos_org", "name", "Plant 1");
        DynamicObject org2 = WorkbenchFixture.save("bos_org", "name", "Plant 2");
        bills = new Object[] {WorkbenchFixture.save(BILL, "org", org1).getPkValue(),
            WorkbenchFixture.save(BILL, "org", org1).getPkValue(), WorkbenchFixture.save(BILL, "org", org2).getPkValue()};
        // The only grant: current user, first org, app "im", this entity and this item.
        WorkbenchFixture.save("perm_userperm", "userid", WorkbenchFixture.USER, "orgid", org1.getPkValue(), "appid", "im",
            "entity", BILL, "permitem", ITEM);
    }

    private static Set<Object> ids(Object... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void billsPassOnlyWhenTheUserHasThePermissionInEachBillsOrg() {
        assertTrue(WorkbenchPermissionHelper.checkPermission(type, ids(bills[0], bills[1]), ITEM));
        // One bill in the ungranted second org fails the whole set.
        assertFalse(WorkbenchPermissionHelper.checkPermission(type, ids(bills[0], bills[2]), ITEM));
        assertFalse(WorkbenchPermissionHelper.checkPermission(type, ids(bills[2]), ITEM));
        assertFalse(WorkbenchPermissionHelper.checkPermission(type, ids(bills[0]), "another item"));
    }

    @Test
    void anEntityLevelCheckNeedsTheGrantInSomeOrg() {
        assertTrue(WorkbenchPermissionHelper.doPermission(BILL, "im", ITEM, 0L, null));
        // A user without grants fails both the entity-level check and the per-bill check on bills
        // that passed before.
        RequestContext.get().setCurrUserId(777L);
        assertFalse(WorkbenchPermissionHelper.doPermission(BILL, "im", ITEM, 0L, null));
        assertFalse(WorkbenchPermissionHelper.checkPermission(type, ids(bills[0], bills[1]), ITEM));
    }
}
