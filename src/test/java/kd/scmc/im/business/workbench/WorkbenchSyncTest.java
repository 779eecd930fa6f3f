/*
 * Checks that edits made through the workbench helper reach both the workbench rows and the cached
 * target bills, and are passed as events to a detail form. setUp opens a workbench with a plug-in
 * that records changed property names, maps billno, materielname and qty to target fields, and
 * adds bills T-1 with quantities 1 and 2 and T-2 with 3, giving three rows. cachedRow finds the
 * cached entry row behind a workbench row through its billid and rowid.
 */
package kd.scmc.im.business.workbench;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The workbench rows and the cached target bills kept in step, and the events to the detail form. */
class WorkbenchSyncTest {
    private static final String TAR = "im_wbt_tar2";
    private FormView view;
    private IDataModel model;
    /**
     * Names of properties whose change events reached the plug-in, in order.
     */
    private final List<String> changed = new ArrayList<>();

    private class CountingPlugin implements IFormPlugin, IDataModelChangeListener {
        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            changed.add(e.getProperty().getName());
        }
    }

    @BeforeEach
    void setUp() {
        WorkbenchFixture.reset();
        view = WorkbenchFixture.openWorkbench(TAR);
        view.addPlugin(new CountingPlugin());
        model = view.getModel();
        WorkbenchFixture.mapping(view, "billno=billno", "materielname=billentry.name", "qty=billentry.qty");
        WorkbenchServiceHelper.addEntryRowData(Arrays.asList(bill("T-1", 1, 2), bill("T-2", 3)), view);
    }

    private static DynamicObject bill(String billNo, int... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(TAR);
        // Ids are set here because these bills are never saved; the cache finds bills and rows by
        // them.
        bill.set("id", DB.genGlobalLongId());
        bill.set("billno", billNo);
        for (int qty : qtys) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("id", DB.genGlobalLongId());
            // Names like "T-1/2" tell rows apart after edits.
            row.set("name", billNo + "/" + qty);
            row.set("qty", BigDecimal.valueOf(qty));
        }
        return bill;
    }

    private DynamicObject cachedRow(int rowIndex) {
        DynamicObject bill = WorkbenchServiceHelper.getEntryRowDynamicData(view, (String) model.getValue("billid", rowIndex));
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            // Entry ids and rowid values are compared as strings.
            if (row.getString("id").equals(model.getValue("rowid", rowIndex))) {
                return row;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> eventParams(FormView formView) {
        // Event parameters live in the page cache as JSON under "cache_event_params", one map of
        // params per event id.
        return SerializationUtils.fromJsonString(formView.getPageCache().get("cache_event_params"), Map.class);
    }

    @Test
    void rowChangesReachTheCachedBillsAndTheDetailForm() {
        FormShowParameter detailParam = new FormShowParameter();
        detailParam.setParentPageId(view.getPageId());
        FormView detail = new FormView(detailParam, new BillModel(WorkbenchFixture.workbenchType()));
        // The detail form names the workbench as its parent and the workbench holds the detail
        // page id; events travel through these links.
        view.getPageCache().put(WorkbenchServiceHelper.DETAIL_PAGE_ID, detail.getPageId());

        WorkbenchServiceHelper.setValue("qty", new BigDecimal(7), 1, view);
        WorkbenchServiceHelper.setNullValue("materielname", 2, view);
        // Unlike the two calls before it, this one fires no change event, so the recorded names
        // are only qty and materielname.
        WorkbenchServiceHelper.setValueNoChange("qty", new BigDecimal(8), 0, view);

        assertEquals(0, new BigDecimal(7).compareTo(cachedRow(1).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal(8).compareTo(cachedRow(0).getBigDecimal("qty")));
        // materielname maps to billentry.name, so clearing row 2 clears the name of T-2's entry
        // while row 0 keeps "T-1/1".
        assertNull(cachedRow(2).get("name"));
        assertEquals("T-1/1", cachedRow(0).get("name"));
        assertEquals(Arrays.asList("qty", "materielname"), changed);
        // Each event reaches the detail form as a "handleevent" operation that carries the event
        // id.
        assertEquals("handleevent", detail.getOperations().get(0).getKey());
        assertEquals("propertyChangedEvent", detail.getOperations().get(0).getValue().getVariableValue("eventid"));
        assertEquals("qty", eventParams(view).get("propertyChangedEvent").get("key"));

        // The focus row index is read from the page cache as a string.
        view.getPageCache().put(WorkbenchServiceHelper.DETAIL_ROW_INDEX, "2");
        WorkbenchServiceHelper.selectedFocusRow(view);

        assertArrayEquals(new int[] {2}, ((EntryGrid) view.getControl("entryentity")).getSelectRows());
        Map<String, Object> rowEvent = eventParams(view).get("rowChangedEvent");
        assertEquals(model.getValue("rowid", 2), rowEvent.get("rowId"));
        // The row event carries the row's rowid and its bill in the same string form
        // getEntryRowStrData gives.
        assertEquals(WorkbenchServiceHelper.getEntryRowStrData(view, (String) model.getValue("billid", 2)),
            rowEvent.get("rowData"));
        // The params map now holds one entry per event kind: property change and row change.
        assertEquals(2, eventParams(view).size());
        assertEquals("rowChangedEvent", detail.getOperations().get(1).getValue().getVariableValue("eventid"));

        // Row index -1 on the detail form sends the event back to the workbench; the value 4 is
        // read back from JSON as an integer.
        WorkbenchServiceHelper.setValueNoChange("qty", new BigDecimal(4), -1, detail);
        assertEquals("propertyChangedEvent", view.getOperations().get(0).getKey());
        assertEquals(4, eventParams(view).get("propertyChangedEvent").get("val"));
    }

    @Test
    void eachRowIdGivesItsBillWithOnlyThatRow() {
        // Keyed by rowid; each value is the row's bill holding only that one entry row.
        Map<String, DynamicObject> rows = WorkbenchServiceHelper.getSingleRowDynamicData(view, "billentry");

        assertEquals(3, rows.size());
        for (int i = 0; i < 3; i++) {
            DynamicObject rowBill = rows.get((String) model.getValue("rowid", i));
            DynamicObjectCollection entry = rowBill.getDynamicObjectCollection("billentry");
            assertEquals(1, entry.size());
            assertEquals(model.getValue("rowid", i), entry.get(0).getString("id"));
            assertEquals(model.getValue("billid", i), rowBill.getString("id"));
        }
    }
}
