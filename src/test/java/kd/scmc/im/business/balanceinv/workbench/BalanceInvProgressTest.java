/*
 * Tests BalanceInvProgressHelper's navigation from a run's progress page. showMatchDetail sends a
 * tomatchdetail operation to a workbench page that is already open. Otherwise it shows the
 * workbench under the given page id, or in a new main tab once the app has a menu for it.
 * showBalanceLogForm opens the run log as a non-modal dialog in view status. When the app has a
 * menu for the log form, it instead opens the log inside the app's tab, opening that tab from the
 * root page first if needed. Pages are FormView instances built from a page id and a root page id.
 */
package kd.scmc.im.business.balanceinv.workbench;

import static kd.scmc.im.business.HostData.obj;
import static kd.scmc.im.business.HostData.save;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.MemoryStore;
import kd.scmc.im.business.balanceinv.workbench.helper.BalanceInvProgressHelper;

/** Opening the match detail from the run's progress, and opening the run's log. */
class BalanceInvProgressTest {

	@BeforeEach
	void setUp() {
		// Clearing the store keeps app menus saved by one test out of the next. The saved form
		// metadata ties the log form to app im.
		MemoryStore.clear();
		save(obj("bos_formmeta", "number", "im_balanceinv_log", "appid", "im"));
	}

	/**
	 * Builds a view under pageId with rootPageId as its root, so other views can find it by that
	 * id.
	 */
	private static FormView page(String pageId, String rootPageId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setPageId(pageId);
		parameter.setRootPageId(rootPageId);
		return new FormView(parameter, null);
	}

	/**
	 * Returns the most recently shown form, and fails with an index error if the view has shown
	 * nothing.
	 */
	private static FormShowParameter lastShown(FormView view) {
		List<FormShowParameter> shown = view.getShownForms();
		return shown.get(shown.size() - 1);
	}

	/**
	 * Saves app im with home form im_home and one menu for formId. The helper's tab-opening
	 * branches depend on this menu existing.
	 */
	private static void imMenu(String menuId, String formId) {
		DynamicObject app = obj("bos_app", "id", "im", "number", "im", "name", "Inventory", "homenum", "im_home");
		row(app, "menus", "id", menuId, "formid", formId);
		save(app);
	}

	@Test
	void matchDetailGoesToTheOpenWorkbenchElseOpensIt() {
		FormView progress = page("progress1", "root1");
		FormView bench = page("bench1", "root1");
		// bench1 is open, so the detail reaches it as operation tomatchdetail carrying benchLogId
		// 55, and bench is the view whose actions progress sends.
		BalanceInvProgressHelper.showMatchDetail("task1", "bench1", progress, "55");
		assertEquals("tomatchdetail", bench.getOperations().get(0).getKey());
		assertEquals("55", bench.getOperations().get(0).getValue().getVariableValue("benchLogId"));
		assertSame(bench, progress.getSentActions().get(0));

		bench.close();
		// With bench1 closed, progress shows the workbench under page id bench1 and records bench1
		// as the progress page of task1.
		BalanceInvProgressHelper.showMatchDetail("task1", "bench1", progress, "55");
		FormShowParameter workbench = lastShown(progress);
		assertEquals("im_balance_workbenches", workbench.getFormId());
		assertEquals("bench1", workbench.getPageId());
		assertEquals("55", workbench.getCustomParam("benchLogId"));
		assertEquals("bench1", TaskClientProxy.getProgressPageId("task1"));

		((FormView) progress.getView("bench1")).close();
		imMenu("menu7", "im_balance_workbenches");
		// Once im has a menu for the workbench, log 56 opens in a new main tab. That tab is only
		// the second form progress has shown.
		BalanceInvProgressHelper.showMatchDetail("task1", "bench1", progress, "56");
		assertEquals(ShowType.MainNewTabPage, lastShown(progress).getOpenStyle().getShowType());
		assertEquals("56", lastShown(progress).getCustomParam("benchLogId"));
		assertEquals(2, progress.getShownForms().size());
	}

	@Test
	void logOpensInItsAppTabElseAsADialog() {
		FormView caller = page("caller2", "root2");
		page("root2", null);
		// With no menu for the log form, log 88 opens as a non-modal dialog in view status, 90%
		// high.
		BalanceInvProgressHelper.showBalanceLogForm(88L, caller);
		BillShowParameter dialog = (BillShowParameter) lastShown(caller);
		assertEquals(88L, dialog.getPkId());
		assertEquals(ShowType.NonModal, dialog.getOpenStyle().getShowType());
		assertEquals(BillOperationStatus.VIEW, dialog.getBillStatus());
		assertEquals("90%", dialog.getFormConfig().getHeight().getLocaleValue());

		// a menu is given and the app tab is not open: the main page opens it, then the log opens in it
		imMenu("menu8", "im_balanceinv_log");
		FormView root = (FormView) caller.getView("root2");
		// The tab imroot2 (app number plus root id) is not open yet. The root page shows app home
		// im_home there first, then log 87 opens in it as menu8root2 (menu id plus root id). The
		// root's actions are sent first, then the new tab's.
		BalanceInvProgressHelper.showBalanceLogForm(87L, caller);
		FormShowParameter app = lastShown(root);
		assertEquals("imroot2", app.getPageId());
		assertEquals("im_home", app.getFormId());
		assertEquals("Inventory", app.getCustomParam("appname"));
		assertSame(root, caller.getSentActions().get(0));
		FormView opened = (FormView) caller.getView("imroot2");
		BillShowParameter first = (BillShowParameter) lastShown(opened);
		assertEquals(87L, first.getPkId());
		assertEquals("menu8root2", first.getPageId());
		assertSame(opened, caller.getSentActions().get(1));

		// Creating page imroot2 makes the app tab present for the third call.
		FormView appTab = page("imroot2", "root2");
		IFormPlugin plugin = new IFormPlugin() {
		};
		appTab.addPlugin(plugin);
		// With the tab open, it is activated and the log shows there as menu8root2, an underscore
		// and 16 digits. The log closes back to the tab's plugin. The caller itself has still
		// shown only the first dialog.
		BalanceInvProgressHelper.showBalanceLogForm(89L, caller);
		assertTrue(appTab.isActive());
		BillShowParameter log = (BillShowParameter) lastShown(appTab);
		assertEquals("im_balanceinv_log", log.getFormId());
		assertEquals(89L, log.getPkId());
		assertTrue(log.getPageId().matches("menu8root2_\\d{16}"));
		assertSame(plugin, log.getCloseCallBack().getPlugin());
		assertEquals(1, caller.getShownForms().size());
	}
}
