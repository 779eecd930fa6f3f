/*
 * Chooses an inventory scheme service implementation from the bill's entity name.
 */
package kd.scmc.im.business.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按单据取库存事务服务：销售出库单用销售出库的策略，其他出入库单据用采购入库的策略
 */
public class InvSchemeServiceFactory {

	private static final String SALOUT_BILL = "im_saloutbill";

	/**
	 * Matching uses the exact entity name; a bill that is neither the sales outbound bill nor in
	 * this set gets no service.
	 */
	private static final Set<String> PURIN_BILLS = new HashSet<>(Arrays.asList("im_purinbill", "im_otherinbill",
			"im_otheroutbill", "im_productinbill", "im_materialreqoutbill", "im_ospurinbill",
			"im_purreceivebill", "im_mdc_mftmanuinbill", "im_mdc_mftreturnbill", "im_mdc_mftproorder",
			"im_mdc_mftfeedorder", "im_mdc_omcmplinbill"));

	/**
	 * @return 单据没有对应的服务时返回null
	 */
	public static InvSchemeService getService(DynamicObject bill) {
		// The name is read from the bill's own data entity type, so the service created here is
		// bound to this bill package and not to a view.
		String entity = bill.getDataEntityType().getName();
		if (SALOUT_BILL.equals(entity)) {
			return new SaleOutInvSchemeService(bill);
		}
		if (PURIN_BILLS.contains(entity)) {
			return new PurInInvSchemeService(bill);
		}
		return null;
	}
}
