// Stand-in for the host platform's OpenPageUtils: opens the form of an app menu node (host data:
// the "menus" entry rows of bos_app) in a new main tab, with the given custom parameters.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenPageUtils {
	public static void openMenu(IFormView view, String menuId, String cloudId, Map<String, Object> params) {
		DynamicObject menu = QueryServiceHelper.queryOne("bos_app", "number,menus.formid formid",
				new QFilter("menus.id", "=", menuId).toArray());
		if (menu == null) {
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(menu.getString("formid"));
		parameter.setAppId(menu.getString("number"));
		parameter.setHasRight(true);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (params != null) {
			parameter.setCustomParams(params);
		}
		view.showForm(parameter);
	}
}
