/*
 * Tests how the workbench shows, locks and requires its fields, driven by an interface
 * configuration and by row conditions. setUp opens an im_wbt_tar workbench with two rows sharing
 * one non-disposable material, and gives only row 0 a bill number. config stores a
 * msbd_wb_interfacecfg record whose rows map a workbench field to a target bill field with show,
 * lock and must-input flags. The first test turns that into field settings, caches them and
 * applies them; the second passes a mapping to the lock helper after a scheme change.
 */
package kd.scmc.im.business.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The field configuration of the workbench and the conditional locks and visibility. */
class WorkbenchFieldTest {
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        WorkbenchFixture.reset();
        view = WorkbenchFixture.openWorkbench("im_wbt_tar");
        model = view.getModel();
        // isdisposable false is what keeps materielname locked on row 1.
        DynamicObject master = WorkbenchFixture.save("bd_material", "name", "Bolt", "isdisposable", false);
        DynamicObject material = WorkbenchFixture.save("bd_materialinventoryinfo", "masterid", master);
        model.batchCreateNewEntryRow("entryentity", 2);
        // Only row 0 gets a bill number, which locks its fields in the first test.
        model.setValue("billno", "OI-1", 0);
        model.setValue("materiel", material, 0);
        model.setValue("materiel", material, 1);
    }

    /** The interface configuration as stored (msbd_wb_interfacecfg), one row per field. */
    private DynamicObject config(Object[]... rows) {
        // Each Object[] holds the interface field, target field, isshow, islock and ismustinput in
        // that order, and every row is put on tab A.
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("msbd_wb_interfacecfg");
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
        for (Object[] r : rows) {
            DynamicObject row = entries.addNew();
            row.set("interfacefield", r[0]);
            row.set("tarbillfield", r[1]);
            row.set("wbtab", "A");
            row.set("isshow", r[2]);
            row.set("islock", r[3]);
            row.set("ismustinput", r[4]);
        }
        return WorkbenchFixture.save("msbd_wb_interfacecfg", "entryentity", entries);
    }

    @Test
    void configuredFieldsAreShownLockedAndRequiredPerRow() {
        List<InterfaceCfgField> fields = WorkbenchServiceHelper.getInterfaceFieldList(config(
            new Object[] {"qty", "billentry.qty", true, false, true},
            new Object[] {"materielname", "billentry.materielname", true, false, false},
            new Object[] {"baseqty", "billentry.baseqty", true, false, false},
            new Object[] {"bookdate", "bookdate", false, true, false}));
        // The field list goes into the page cache under interfaceFieldCache as JSON before
        // setPageShowProperty runs.
        view.getPageCache().put("interfaceFieldCache", SerializationUtils.toJsonString(fields));

        WorkbenchServiceHelper.setPageShowProperty(view, false);

        // All four configured rows come back as mappings, including the hidden bookdate.
        assertEquals(4, WorkbenchServiceHelper.getFieldsMappingList(view).size());
        // a row with a bill number is locked; the other follows configuration and conditions
        assertFalse(view.isEnable("qty", 0));
        assertTrue(view.isEnable("qty", 1));
        assertFalse(view.isEnable("materielname", 1)); // material not disposable
        assertFalse(view.isEnable("baseqty", 1)); // always locked
        assertFalse(view.isVisible("bookdate"));
        assertTrue(view.isVisible("qty"));
        // qty is configured as must-input and materielname is not.
        assertTrue(((FieldEdit) view.getControl("qty")).isMustInput());
        assertFalse(((FieldEdit) view.getControl("materielname")).isMustInput());
    }

    @Test
    void aSchemeChangeUnlocksEachFieldByItsOwnConfiguration() {
        // A scheme that updates the in side but not the out side.
        DynamicObject scheme = WorkbenchFixture.save("im_invscheme", "isinupdate", true, "isoutupdate", false);
        model.setValue("invscheme", scheme, 1);
        // inownertype, mapped with a trailing !, stays locked, while inowner, mapped without it,
        // is unlocked.
        List<InterfaceCfgField> fields = WorkbenchFixture.mapping(view, "inownertype=billentry.ownertype!",
            "inowner=billentry.owner", "inkeepertype=billentry.keepertype!", "inkeeper=billentry.keeper",
            "outwarehouse=billentry.outwarehouse");

        // Called directly for the row 1 entity, with invscheme as the changed key and 1 as the
        // row.
        WorkbenchFieldsConditionShowAndLockHelper.propertyChangeLock(view, model.getEntryRowEntity("entryentity", 1),
            false, "invscheme", 1, fields);

        assertTrue(view.isEnable("inowner", 1));
        assertTrue(view.isEnable("inkeeper", 1));
        assertFalse(view.isEnable("inownertype", 1));
        assertFalse(view.isEnable("outwarehouse", 1)); // the scheme does not update the out side
    }
}
