// Stand-in for the data-control service's CtrlStrategyBulider (maker's other app, mpscmm msbd):
// builds a strategy's information from the store (enabled msbd_datactrlstrategy of a bill and
// control field, its entry rows naming the schemes; schemes in msbd_datactrlscheme).
package kd.mpscmm.msbd.datacontrol.business.builder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.datacontrol.business.helper.DataCtrlServiceHelper;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlStrategyInfo;

public class CtrlStrategyBulider {
	/** The enabled strategy of the bill and control field; null when there is none. */
	public static CtrlStrategyInfo bulid(String formId, String ctrlField) {
		QFilter filter = new QFilter("bizbill.number", "=", formId);
		filter.and("ctrlfield", "=", ctrlField).and("enable", "=", true);
		DynamicObject strategy = BusinessDataServiceHelper.loadSingle("msbd_datactrlstrategy", null, filter.toArray());
		if (strategy == null) {
			return null;
		}
		Set<String> numbers = new LinkedHashSet<>();
		for (DynamicObject row : strategy.getDynamicObjectCollection("entryentity")) {
			numbers.add(row.getString("datactrlscheme.number"));
		}
		return bulid(numbers, null);
	}

	/** A strategy of the given schemes; null when none of them exists. */
	public static CtrlStrategyInfo bulid(Set<String> numbers, String expression) {
		List<CtrlSchemeInfo> schemes = new ArrayList<>();
		for (String number : numbers) {
			DynamicObject scheme = DataCtrlServiceHelper.loadScheme(number);
			if (scheme != null) {
				schemes.add(new CtrlSchemeInfo(scheme));
			}
		}
		return schemes.isEmpty() ? null : new CtrlStrategyInfo(schemes);
	}
}
