/*
 * Tests how the workbench reacts to field changes on its entry grid: each setValue on the model
 * reaches the inner WorkbenchPlugin, which hands the change to
 * WorkbenchPropertyChangeHelper.propertyChange along with the view. setUp opens an im_otherinbill
 * workbench through WorkbenchFixture, adds two rows and saves the units pcs and box with a
 * box-to-pcs conversion of 12 over 1. material builds a material whose base unit is pcs and
 * auxiliary unit is box, plus any shelf-life key-value pairs. The tests then assert the filled
 * fields and the tips, errors and confirmations the view collects.
 */
package kd.scmc.im.business.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The change linkage of the workbench, called from the plug-in's propertyChanged. */
class WorkbenchChangeTest {
    private FormView view;
    private IDataModel model;
    /**
     * Both units are saved in setUp with precision 0; pcs is the base unit and one box converts to
     * 12 pcs.
     */
    private DynamicObject pcs;
    private DynamicObject box;

    /** The workbench plug-in's part: each change goes to WorkbenchPropertyChangeHelper. */
    private class WorkbenchPlugin implements IFormPlugin, IDataModelChangeListener {
        /**
         * Reads only the first entry of the change set, which is enough here because each setValue
         * in these tests changes a single cell; the row index comes from that entry.
         */
        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            ChangeData change = e.getChangeSet()[0];
            WorkbenchPropertyChangeHelper.propertyChange(e.getProperty().getName(), change.getNewValue(),
                change.getOldValue(), change.getRowIndex(), false, view, this);
        }
    }

    @BeforeEach
    void setUp() {
        WorkbenchFixture.reset();
        view = WorkbenchFixture.openWorkbench("im_otherinbill");
        // The plug-in must be added before any setValue, or the changes below would not reach the
        // helper.
        view.addPlugin(new WorkbenchPlugin());
        model = view.getModel();
        // Two rows: most tests fill row 0, and row 1 serves as the untouched or second row.
        model.batchCreateNewEntryRow("entryentity", 2);
        pcs = WorkbenchFixture.save("bd_measureunits", "name", "pcs", "precision", 0L, "precisionaccount", 1L);
        box = WorkbenchFixture.save("bd_measureunits", "name", "box", "precision", 0L, "precisionaccount", 1L);
        // One box equals numerator over denominator, that is 12 over 1, pcs.
        WorkbenchFixture.save("bd_measureunitconv", "srcunit", box.getPkValue(), "desunit", pcs.getPkValue(),
            "numerator", 12L, "denominator", 1L);
    }

    /**
     * Any shelfLife arguments are appended as key-value pairs after masterid and its master, so
     * they must come in pairs with the key first.
     */
    private DynamicObject material(Object... shelfLife) {
        DynamicObject master = WorkbenchFixture.save("bd_material", "name", "Glue", "baseunit", pcs, "auxptyunit", box,
            "unitconvertdir", "C");
        // For example, material("shelflife", 12L) saves the values {masterid, master, shelflife,
        // 12L}.
        Object[] values = new Object[shelfLife.length + 2];
        values[0] = "masterid";
        values[1] = master;
        System.arraycopy(shelfLife, 0, values, 2, shelfLife.length);
        return WorkbenchFixture.save("bd_materialinventoryinfo", values);
    }

    private static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    @Test
    void materialUnitAndQtyChangesFillTheRowsQuantities() {
        // Material, unit box and quantity 2 are set in that order, each change running the helper.
        model.setValue("materiel", material(), 0);
        model.setValue("unit", box, 0);
        model.setValue("qty", new BigDecimal(2), 0);

        assertEquals("Glue", model.getValue("materielname", 0));
        assertEquals(pcs.getPkValue(), ((DynamicObject) model.getValue("baseunit", 0)).getPkValue());
        // 2 box times 12 gives 24 pcs in the base unit; compareTo ignores scale, so 24 and 24.00
        // both pass.
        assertEquals(0, new BigDecimal(24).compareTo((BigDecimal) model.getValue("baseqty", 0)));
        // qty2nd is in the auxiliary unit box, so it stays 2.
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) model.getValue("qty2nd", 0)));
        assertTrue(view.isEnable("qty", 0));
        // Row 1 was never touched, so its base quantity stays zero.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("baseqty", 1)));
        assertTrue(view.getErrors().isEmpty());
    }

    @Test
    void aRowLoadedFromAConvertedBillTakesANewMaterial() {
        // Builds and caches a target bill type whose billentry carries material, unit and the
        // three quantity fields, each measured in unit.
        EntryType entry = new EntryType("billentry");
        entry.registerProperty(new BasedataProp("material", "bd_materialinventoryinfo"));
        entry.registerProperty(new BasedataProp("unit", "bd_measureunits"));
        for (String qty : new String[] {"qty", "baseqty", "qty2nd"}) {
            entry.registerProperty(new QtyProp(qty, "unit"));
        }
        MainEntityType tar = new MainEntityType("im_workbenchtarbill");
        tar.registerProperty(new DynamicCollectionProperty("billentry", entry));
        EntityMetadataCache.putDataEntityType(tar);
        view = WorkbenchFixture.openWorkbench("im_workbenchtarbill");
        view.addPlugin(new WorkbenchPlugin());
        model = view.getModel();
        // Maps each workbench field to its billentry field so that addEntryRowData can fill the
        // workbench rows.
        WorkbenchFixture.mapping(view, "materiel=billentry.material", "unit=billentry.unit", "qty=billentry.qty",
            "baseqty=billentry.baseqty", "qty2nd=billentry.qty2nd");
        // the conversion maps material, unit and qty; baseqty and qty2nd are left unset
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_workbenchtarbill");
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", material());
        row.set("unit", box);
        row.set("qty", new BigDecimal(3));
        // Loads the converted bill as workbench row 0 before the material is changed.
        WorkbenchServiceHelper.addEntryRowData(Collections.singletonList(bill), view);

        // Changing the material on the loaded row must cope with the unset qty2nd: it is expected
        // to read zero, with no errors raised.
        model.setValue("materiel", material(), 0);

        assertEquals("Glue", model.getValue("materielname", 0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("qty2nd", 0)));
        assertTrue(view.getErrors().isEmpty());
    }

    @Test
    void aQtyWithoutMaterialOnlyTellsTheUser() {
        // Row 1 has no material, so setting a quantity only adds that one tip and leaves baseqty
        // at zero.
        model.setValue("qty", new BigDecimal(5), 1);

        assertEquals(Collections.singletonList("请选择物料编码。"), view.getTips());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("baseqty", 1)));
    }

    @Test
    void aProductionDateGivesTheExpiryDateByTheShelfLife() throws Exception {
        // A shelf life of 12 months, with an overdue-for-in lead of 10 days.
        DynamicObject glue = material("enableshelflifemgr", true, "shelflife", 12L, "shelflifeunit", "month",
            "leadtimeunit", "day", "dateofoverdueforin", 10L);
        model.setValue("materiel", glue, 0);
        model.setValue("materiel", glue, 1);
        // Formatting and re-parsing today drops the time of day, so the expected expiry equals a
        // midnight date.
        Date today = date(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        // Row 1: today plus 12 months, which the Calendar below computes the same way.
        model.setValue("producedate", today, 1);
        // Row 0: 2020-01-10 plus 12 months is 2021-01-10, which has already passed, so that date
        // appears in the single confirmation instead of being written to the row.
        model.setValue("producedate", date("2020-01-10"), 0);

        Calendar expiry = Calendar.getInstance();
        expiry.setTime(today);
        expiry.add(Calendar.MONTH, 12);
        assertEquals(expiry.getTime(), model.getValue("expiredate", 1));
        // an expiry date already past its overdue date is only offered for confirmation
        assertNull(model.getValue("expiredate", 0));
        assertEquals(1, view.getConfirms().size());
        assertTrue(view.getConfirms().get(0).customValue.contains("2021-01-10"));
    }

    @Test
    void anExpiryBeforeTheProductionDateIsRejected() throws Exception {
        // A ten-day shelf life with calculationforenddate set to 2.
        model.setValue("materiel", material("enableshelflifemgr", true, "shelflife", 10L, "shelflifeunit", "day",
            "calculationforenddate", "2"), 0);

        // The error must name 2024-02-29, which falls before the production date 2024-03-05, and
        // the production date is cleared again.
        model.setValue("producedate", date("2024-03-05"), 0);

        assertEquals(1, view.getErrors().size());
        assertTrue(view.getErrors().get(0).contains("2024-02-29"));
        assertNull(model.getValue("producedate", 0));
    }
}
