// Stand-in for the supply-chain master data app's CommonHelperService (reached through
// DispatchServiceHelper): answers from the store.
package kd.bos.servicehelper.dispatch.mpscmm.msbd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonHelperService {
	/**
	 * The enabled invoice business type (bd_invoicebiztype) of an invoice category, among those of the
	 * app's cloud when the app is known; null if none.
	 */
	public DynamicObject getInvoiceBizType(Long invoiceTypeId, String appId) {
		QFilter filter = new QFilter("invoicecategory", "=", invoiceTypeId).and("enable", "=", "1");
		AppInfo app = appId == null ? null : AppMetadataCache.getAppInfo(appId);
		if (app != null) {
			filter.and("mulbiz.fbasedataid.number", "=", app.getCloudNum());
		}
		return BusinessDataServiceHelper.loadSingle("bd_invoicebiztype", null, filter.toArray());
	}
}
