/*
 * Runs the workbench load path against in-memory data. setUp stores a material, a convert rule
 * from the source to the target entity that maps billno, materiel and qty, two operators, and four
 * source bills with one task per entry row. Tests read the current user's open tasks by task type
 * and bill numbers, push them through the rule into target bills, add those bills as workbench
 * rows, then check the rows, the cached bills and the tips. The last test completes tasks and
 * checks their status.
 */
package kd.scmc.im.business.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Loading bills into the workbench and completing its task, as the workbench plug-in runs them. */
class WorkbenchLoadTest {
    /**
     * Source and target entity numbers of the rule; both are also saved as bos_entityobject rows
     * the rule refers to.
     */
    private static final String SRC = "im_wbt_src";
    private static final String TAR = "im_wbt_tar";
    private DynamicObject material;
    private DynamicObject rule;
    private DynamicObject operator;

    @BeforeEach
    void setUp() {
        WorkbenchFixture.reset();
        DynamicObject master = WorkbenchFixture.save("bd_material", "name", "Bolt M8");
        material = WorkbenchFixture.save("bd_materialinventoryinfo", "masterid", master);
        DynamicObject srcObj = WorkbenchFixture.save("bos_entityobject", "id", SRC, "number", SRC);
        DynamicObject tarObj = WorkbenchFixture.save("bos_entityobject", "id", TAR, "number", TAR);
        DynamicObject ruleObj = BusinessDataServiceHelper.newDynamicObject("botp_convertrule");
        ruleObj.set("source", SRC);
        ruleObj.set("target", TAR);
        ruleObj.set("enabled", true);
        ruleObj.set("sourceentitynumber", srcObj);
        ruleObj.set("targetentitynumber", tarObj);
        // Field map rows pair fields of the same name; entry fields carry the "billentry." prefix
        // on both sides.
        DynamicObjectCollection fieldMap = ruleObj.getDynamicObjectCollection("fieldmap");
        for (String[] m : new String[][] {{"billno", "billno"}, {"billentry.materiel", "billentry.materiel"},
            {"billentry.qty", "billentry.qty"}}) {
            DynamicObject row = fieldMap.addNew();
            row.set("sourcefield", m[0]);
            row.set("targetfield", m[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {ruleObj});
        rule = BusinessDataServiceHelper.loadSingle(ruleObj.getPkValue(), "botp_convertrule");
        // This operator's operatorid equals the current user; "other" has a different user id, so
        // its tasks do not belong to the user.
        operator = WorkbenchFixture.save("bd_operator", "operatorid", WorkbenchFixture.USER);
        DynamicObject other = WorkbenchFixture.save("bd_operator", "operatorid", 999L);
        // Resulting data: SRC-1 has rows with quantities 3 and 4, SRC-2 one row of 5, both open
        // ("A") for the user; SRC-3 is open for the other operator; SRC-4 is done ("C").
        sourceBill("SRC-1", operator, "A", 3, 4);
        sourceBill("SRC-2", operator, "A", 5);
        sourceBill("SRC-3", other, "A", 6);
        sourceBill("SRC-4", operator, "C", 7);
    }

    /** A source bill with one row per quantity and an open or done task per row for the operator. */
    private void sourceBill(String billNo, DynamicObject operator, String taskStatus, int... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(SRC);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        for (int qty : qtys) {
            DynamicObject row = rows.addNew();
            row.set("materiel", material);
            row.set("qty", BigDecimal.valueOf(qty));
        }
        // Saving and reloading gives the entry rows their stored ids, which each task needs as
        // srcentryid.
        bill = WorkbenchFixture.save(SRC, "billno", billNo, "billentry", rows);
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            // Each entry row gets a task of type 7 holding the bill id, the row id, the entry key
            // and the bill number.
            WorkbenchFixture.save("msbd_wb_task_manage", "taskstatus", taskStatus, "srcobj",
                BusinessDataServiceHelper.loadSingle(SRC, "bos_entityobject"), "bizuser", operator, "tasktype", 7L,
                "srcid", bill.getPkValue(), "srcentryid", row.getPkValue(), "srcentrykey", "billentry",
                "srcbillno", billNo);
        }
    }

    private FormView workbench() {
        FormView view = WorkbenchFixture.openWorkbench(TAR);
        // Workbench fields mapped to the same target fields the rule fills.
        WorkbenchFixture.mapping(view, "billno=billno", "materiel=billentry.materiel", "qty=billentry.qty");
        return view;
    }

    @Test
    void tasksOfTheUserArePushedAndEachTargetRowBecomesAWorkbenchRow() {
        FormView view = workbench();
        // Bill numbers are separated by spaces; the three tasks are SRC-1's two rows and SRC-2's
        // row, since SRC-3's task belongs to another operator.
        DynamicObjectCollection tasks = WorkbenchServiceHelper.getCurrentUserTaskDataByTaskTypeId(7L, SRC, "SRC-1 SRC-2 SRC-3");
        assertEquals(3, tasks.size());

        List<DynamicObject> bills = WorkbenchServiceHelper.getTarBillByBOTP(tasks, "SRC-1 SRC-2 SRC-3", rule, view);
        WorkbenchServiceHelper.addEntryRowData(bills, view);

        IDataModel model = view.getModel();
        // Tasks of one bill yield one target bill, so two bills; each target entry row becomes a
        // workbench row, three in all, ordered SRC-1 row 0, SRC-1 row 1, SRC-2 row 0.
        assertEquals(2, bills.size());
        assertEquals(3, model.getEntryRowCount("entryentity"));
        assertEquals(Arrays.asList("SRC-1", "SRC-1", "SRC-2"), Arrays.asList(model.getValue("billno", 0),
            model.getValue("billno", 1), model.getValue("billno", 2)));
        // Row 1 is SRC-1's second entry with quantity 4; compareTo ignores the scale of the
        // decimal.
        assertEquals(0, new BigDecimal(4).compareTo((BigDecimal) model.getValue("qty", 1)));
        assertEquals("Bolt M8", ((DynamicObject) model.getValue("materiel", 2)).getString("masterid.name"));
        // The same three rows are also sent to the client as appended grid rows.
        assertEquals(3, view.getService(IClientViewProxy.class).getAppendedRows("entryentity").size());
        // the cached target bill of a row holds that row's entry under the row's rowid
        DynamicObject cached = WorkbenchServiceHelper.getEntryRowDynamicData(view, (String) model.getValue("billid", 1));
        // The cached bill behind row 1 is the SRC-1 target bill with both its entries, and entry
        // index 1 is the one row 1 shows.
        assertEquals(2, cached.getDynamicObjectCollection("billentry").size());
        assertEquals(model.getValue("rowid", 1), cached.getDynamicObjectCollection("billentry").get(1).getString("id"));
        assertTrue(view.getTips().isEmpty() && view.getErrors().isEmpty());

        // a changed target bill refreshes its row; a new bill starts with one entry row
        cached.getDynamicObjectCollection("billentry").get(1).set("qty", new BigDecimal(9));
        // The quantity is changed on the cached object itself before the row is refreshed from it
        // by rowid and row index 1.
        WorkbenchServiceHelper.updateEntryRow(cached, (String) model.getValue("rowid", 1), 1, view);
        assertEquals(0, new BigDecimal(9).compareTo((BigDecimal) model.getValue("qty", 1)));
        DynamicObject newBill = WorkbenchServiceHelper.newTarBill(TAR, view);
        // Positive ids show that both the new bill and its first entry row have been given ids.
        assertTrue(newBill.getLong("id") > 0);
        assertTrue(newBill.getDynamicObjectCollection("billentry").get(0).getLong("id") > 0);

        WorkbenchServiceHelper.clearEntryData(view);
        assertEquals(0, model.getEntryRowCount("entryentity"));
        // Clearing also drops the cached bills, so the old bill id finds nothing.
        assertNull(WorkbenchServiceHelper.getEntryRowDynamicData(view, cached.getString("id")));
    }

    @Test
    void wholeSourceBillsArePushedByTheirIds() {
        FormView view = workbench();
        // Only billno is loaded; the test needs just the primary key of SRC-1.
        DynamicObject src = BusinessDataServiceHelper.loadSingle(SRC, "billno", new QFilter("billno", "=", "SRC-1").toArray());

        // The overload taking source ids works without tasks and pushes whole bills, here both
        // rows of SRC-1 with quantities 3 and 4.
        List<DynamicObject> bills = WorkbenchServiceHelper.getTarBillByBOTP(Collections.singletonList(src.getPkValue()), rule, view);

        assertEquals(1, bills.size());
        assertEquals("SRC-1", bills.get(0).getString("billno"));
        assertEquals(2, bills.get(0).getDynamicObjectCollection("billentry").size());
        assertEquals(0, new BigDecimal(4).compareTo(bills.get(0).getDynamicObjectCollection("billentry").get(1).getBigDecimal("qty")));
        assertTrue(view.getTips().isEmpty() && view.getErrors().isEmpty());
    }

    @Test
    void aHeaderLevelTaskPushesEveryRowOfItsBill() {
        DynamicObject src = BusinessDataServiceHelper.loadSingle(SRC, "billno", new QFilter("billno", "=", "SRC-1").toArray());
        // A task of type 8 with srcentryid 0 and no entry key refers to the whole bill rather than
        // one row.
        WorkbenchFixture.save("msbd_wb_task_manage", "taskstatus", "A", "srcobj",
            BusinessDataServiceHelper.loadSingle(SRC, "bos_entityobject"), "bizuser", operator, "tasktype", 8L,
            "srcid", src.getPkValue(), "srcentryid", 0L, "srcbillno", "SRC-1");
        DynamicObjectCollection tasks = WorkbenchServiceHelper.getCurrentUserTaskDataByTaskTypeId(8L, SRC, "SRC-1");

        List<DynamicObject> bills = WorkbenchServiceHelper.getTarBillByBOTP(tasks, "SRC-1", rule, workbench());

        assertEquals(1, bills.size());
        // The single bill-level task still yields both entry rows of SRC-1.
        assertEquals(2, bills.get(0).getDynamicObjectCollection("billentry").size());
    }

    @Test
    void anUnknownBillNumberLoadsNothingAndTellsTheUser() {
        FormView view = workbench();
        // Neither number exists, so no task is found.
        DynamicObjectCollection tasks = WorkbenchServiceHelper.getCurrentUserTaskDataByTaskTypeId(7L, SRC, "NO-SUCH NOPE");

        List<DynamicObject> bills = WorkbenchServiceHelper.getTarBillByBOTP(tasks, "NO-SUCH NOPE", rule, view);

        assertTrue(bills.isEmpty());
        // The test expects this exact text as the only tip.
        assertEquals(Collections.singletonList("录入失败，未找到单据或任务单。"), view.getTips());
    }

    @Test
    void completingTasksClosesThemForTheUser() {
        // The two open type-7 tasks of SRC-1 for the user.
        DynamicObjectCollection tasks = WorkbenchServiceHelper.getCurrentUserTaskDataByTaskTypeId(7L, SRC, "SRC-1");
        List<Map<String, String>> taskData = new ArrayList<>();
        for (DynamicObject task : tasks) {
            Map<String, String> data = new HashMap<>();
            // Only the task id is passed, under the key "manangeid" as the task rows name it.
            data.put("manangeid", task.getString("manangeid"));
            taskData.add(data);
        }

        Map<String, Object> result = WorkbenchServiceHelper.doTaskComplete(taskData, SRC, 7L);

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(2, ((List<?>) result.get("completed")).size());
        assertTrue(WorkbenchServiceHelper.getCurrentUserTaskDataByTaskTypeId(7L, SRC, "SRC-1").isEmpty());
        // Three done tasks: the two just completed plus SRC-4's task, saved done in setUp.
        assertEquals(3, QueryServiceHelper.query("msbd_wb_task_manage", "id",
            new QFilter("taskstatus", "=", "C").toArray()).size());
    }
}
