// Stand-in for the supply-chain base app's SNBillConfigHelper: the serial-number configuration of
// a bill's entry, from the store (entity sbs_snbillconfig: billentity, entrykey, snbaseqtycol, ...).
package kd.scmc.sbs.business.sn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SNBillConfigHelper {
	/** The configuration for that bill entity and entry (the bill id does not narrow it here); null if none. */
	public static DynamicObject getSNBillConfigByBillId(String billEntity, String entryKey, Long billId) {
		QFilter filter = new QFilter("billentity", "=", billEntity).and("entrykey", "=", entryKey);
		return BusinessDataServiceHelper.loadSingle("sbs_snbillconfig", null, filter.toArray());
	}
}
