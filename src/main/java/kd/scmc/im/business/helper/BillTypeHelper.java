/*
 * Looks up, through the platform's data cache, the bill types whose billformid is the given
 * entity.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型助手
 */
public class BillTypeHelper {

	/**
	 * 单据的全部单据类型（bos_billtype），按id
	 */
	public static Map<Object, DynamicObject> getBillTypesByEntity(String entity) {
		// The map is keyed by primary key value, so callers look a type up by its id.
		return BusinessDataServiceHelper.loadFromCache("bos_billtype",
				new QFilter("billformid", "=", entity).toArray());
	}
}
