/*
 * Tests the filters that WorkbenchBeforeF7SelectHelper puts on the workbench lookups of an
 * im_otherinbill view with one row. open builds the lookup event for row 0 and runs the helper;
 * listed then queries the lookup's entity with every filter the event's list parameter holds, so
 * each assertion compares the ids actually offered. setUp saves org1 with views 05 and org2 with
 * views 05 and 10, which the tests use as the in and out orgs.
 */
package kd.scmc.im.business.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The filters of the workbench's F7 lookups, as the plug-in's beforeF7Select sets them. */
class WorkbenchF7Test {
    private FormView view;
    private IDataModel model;
    private DynamicObject org1;
    private DynamicObject org2;

    @BeforeEach
    void setUp() {
        WorkbenchFixture.reset();
        view = WorkbenchFixture.openWorkbench("im_otherinbill");
        model = view.getModel();
        model.createNewEntryRow("entryentity");
        org1 = WorkbenchFixture.save("bos_org", "name", "Plant 1", "views", "05");
        org2 = WorkbenchFixture.save("bos_org", "name", "Plant 2", "views", "05,10");
    }

    /** Opens the lookup of the field on row 0 and gives the event. */
    private BeforeF7SelectEvent open(String key, String listEntity) {
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(listEntity);
        // The event is bound to the real control for the key and to row 0, and the helper is told
        // the target bill is im_otherinbill.
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(view.getControl(key), list, 0);
        WorkbenchBeforeF7SelectHelper.beforeF7Select(key, event, view, "im_otherinbill");
        return event;
    }

    /** The ids the opened list shows: its filter and every further list filter applied. */
    private List<Object> listed(BeforeF7SelectEvent event, String listEntity) {
        List<QFilter> filters = new ArrayList<>(event.getFormShowParameter().getListFilterParameter().getQFilters());
        // The main filter is added as is, next to the list's extra filters.
        filters.add(event.getFormShowParameter().getListFilterParameter().getFilter());
        List<Object> ids = new ArrayList<>();
        // Results are ordered by id.
        for (DynamicObject row : QueryServiceHelper.query(listEntity, "id", filters.toArray(new QFilter[0]), "id")) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    @Test
    void inventoryTypesAndMaterialsAreThoseTheSchemeAndBothOrgsAllow() {
        // Three inventory types: t1 is enabled and in the scheme, the second is enabled but not in
        // the scheme, and t3 is in the scheme but disabled, so only t1 meets both rules.
        DynamicObject t1 = WorkbenchFixture.save("bd_invtype", "enable", "1");
        WorkbenchFixture.save("bd_invtype", "enable", "1");
        DynamicObject t3 = WorkbenchFixture.save("bd_invtype", "enable", "0");
        DynamicObject scheme = WorkbenchFixture.save("im_invscheme", "name", "Other in");
        scheme.getDynamicObjectCollection("invtypeentry").addNew().set("invtype", t1);
        scheme.getDynamicObjectCollection("invtypeentry").addNew().set("invtype", t3);
        // Saves the scheme again by id together with its two invtypeentry rows.
        scheme = WorkbenchFixture.save("im_invscheme", "id", scheme.getPkValue(), "invtypeentry",
            scheme.getDynamicObjectCollection("invtypeentry"));
        DynamicObject master = WorkbenchFixture.save("bd_material", "status", "C", "enable", "1");
        // One inventory info is created by org1 and one is saved with createorg 0L; only the
        // second is expected in the material lookup for the org1/org2 pair.
        WorkbenchFixture.save("bd_materialinventoryinfo", "masterid", master, "createorg", org1.getPkValue());
        DynamicObject shared = WorkbenchFixture.save("bd_materialinventoryinfo", "masterid", master, "createorg", 0L);
        model.setValue("invscheme", scheme, 0);
        model.setValue("inorg", org1, 0);
        model.setValue("outorg", org2, 0);

        // Only t1 is listed, and since a scheme is set, no tip is raised.
        assertEquals(Collections.singletonList(t1.getPkValue()), listed(open("ininvtype", "bd_invtype"), "bd_invtype"));
        assertEquals(Collections.singletonList(shared.getPkValue()),
            listed(open("materiel", "bd_materialinventoryinfo"), "bd_materialinventoryinfo"));
        assertTrue(view.getTips().isEmpty());
    }

    @Test
    void auxiliaryPropertiesAreThoseBothOrgsMayUse() {
        // Group 88 holds three details: one created by org1, one by org2 and one with no
        // createorg; only the last is listed for auxpty.
        WorkbenchFixture.save("bos_assistantdatagroup", "id", 88L, "name", "Colour");
        WorkbenchFixture.save("bos_assistantdata_detail", "group", 88L, "createorg", org1.getPkValue());
        WorkbenchFixture.save("bos_assistantdata_detail", "group", 88L, "createorg", org2.getPkValue());
        DynamicObject shared = WorkbenchFixture.save("bos_assistantdata_detail", "group", 88L);
        model.setValue("inorg", org1, 0);
        model.setValue("outorg", org2, 0);

        BeforeF7SelectEvent event = open("auxpty", "bos_assistantdata_detail");

        assertEquals(Collections.singletonList(shared.getPkValue()), listed(event, "bos_assistantdata_detail"));
    }

    @Test
    void ownersOfTheOrgAreOfferedAgainFromThePageCache() {
        // Only org1 has an owner relation, to org2, with view types 05 to 10; plant3 has none.
        DynamicObject plant3 = WorkbenchFixture.save("bos_org", "name", "Plant 3", "views", "05");
        WorkbenchFixture.save("bos_org_relation", "fromorg", org1.getPkValue(), "toorg", org2.getPkValue(),
            "fromviewtype", "05", "toviewtype", "10");
        model.setValue("inownertype", "bos_org", 0);
        // Each org is opened twice in a row, and the second lookup, which the test name ties to
        // the page cache, must give the same result: org2 alone for org1, and nothing for plant3.
        for (DynamicObject org : Arrays.asList(org1, org1, plant3, plant3)) {
            model.setValue("inorg", org, 0);
            BeforeF7SelectEvent event = open("inowner", "bos_org");
            assertEquals("10", event.getFormShowParameter().getCustomParam("orgFuncId"));
            assertEquals(org == org1 ? Collections.singletonList(org2.getPkValue()) : Collections.emptyList(),
                listed(event, "bos_org"));
        }
    }

    @Test
    void aLookupNeedingASchemeIsCancelledUntilOneIsChosen() {
        // No scheme is set yet, so the inventory type lookup is cancelled with exactly that one
        // tip.
        BeforeF7SelectEvent event = open("ininvtype", "bd_invtype");

        assertTrue(event.isCancel());
        assertEquals(Collections.singletonList("请先录入库存事务。"), view.getTips());
    }
}
