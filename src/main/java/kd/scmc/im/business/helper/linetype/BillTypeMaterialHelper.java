/*
 * Resolves a bill type's default line type from the cached bos_billtype record.
 */
package kd.scmc.im.business.helper.linetype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型与行类型
 */
public class BillTypeMaterialHelper {

	/**
	 * 单据类型（bos_billtype）的行类型分录 linetypeentry 中标为默认（isdefault）的行类型；
	 * 只有一个行类型时就是它；没有时为null
	 */
	public static LineTypeParam getOneLineTypeByBillType(Long billTypeId) {
		DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "bos_billtype");
		if (billType == null) {
			return null;
		}
		DynamicObjectCollection lineTypes = billType.getDynamicObjectCollection("linetypeentry");
		if (lineTypes == null || lineTypes.isEmpty()) {
			return null;
		}
		// A single row is the fallback choice. With several rows, the first row flagged isdefault
		// wins, and if none is flagged the result is null; for example rows A, B(default),
		// C(default) give B.
		DynamicObject chosen = lineTypes.size() == 1 ? lineTypes.get(0) : null;
		for (DynamicObject row : lineTypes) {
			if (row.getBoolean("isdefault")) {
				chosen = row;
				break;
			}
		}
		// A chosen row whose linetype is empty also gives null.
		if (chosen == null || chosen.getDynamicObject("linetype") == null) {
			return null;
		}
		return new LineTypeParam((Long) chosen.getDynamicObject("linetype").getPkValue());
	}
}
