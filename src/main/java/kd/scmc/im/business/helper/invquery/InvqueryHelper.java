/*
 * Supplies two lookups for the inventory-query config: the one enabled, non-preset config for a
 * given bill and operation, and a default return-order number for each inventory column key.
 */
package kd.scmc.im.business.helper.invquery;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvqueryHelper {

	public static DynamicObject getInvQueryCfg(String billtype, String operatekey) {
		Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("im_invqueryconf",
				new QFilter("srcbillobj", "=", billtype)
						.and("operatekey", "=", operatekey)
						.and("enable", "=", "1")
						.and("ispreset", "=", Boolean.FALSE).toArray());
		// Returns null when no config matches, throws when more than one matches, and otherwise
		// returns the single match.
		if (cfgs == null || cfgs.isEmpty()) {
			return null;
		}
		if (cfgs.size() > 1) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"单据“%1$s”操作代码“%2$s”的库存查询配置了多个启用的非系统预设规则，请禁用或删除多余的规则。", "InvqueryHelper_0",
					"scmc-im-business", new Object[0]),
					billtype, operatekey));
		}
		return cfgs.values().toArray(new DynamicObject[0])[0];
	}

	public static Integer getDefaultReturnOrder(String key) {
		// Org gets 100 and material 95. Dimension fields get 90 or 85, production and expiry dates
		// get 80 and 75, and the base, main and second quantity families get 20, 15 and 10. Any
		// other key gets 0.
		switch (key) {
			case "org" :
				return 100;
			case "material" :
				return 95;
			case "auxpty" :
			case "warehouse" :
			case "ownertype" :
			case "keepertype" :
			case "invtype" :
			case "invstatus" :
			case "baseunit" :
				return 90;
			case "location" :
			case "owner" :
			case "keeper" :
			case "lotnum" :
			case "project" :
			case "tracknumber" :
			case "configuredcode" :
			case "unit" :
			case "unit2nd" :
				return 85;
			case "producedate" :
				return 80;
			case "expirydate" :
				return 75;
			case "baseqty" :
			case "avbbaseqty" :
			case "lockbaseqty" :
				return 20;
			case "qty" :
			case "avbqty" :
			case "lockqty" :
				return 15;
			case "qty2nd" :
			case "avbqty2nd" :
			case "lockqty2nd" :
				return 10;
			default :
				return 0;
		}
	}
}
