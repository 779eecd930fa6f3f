/*
 * Reads an organization's inventory start date from the inventory start table.
 */
package kd.scmc.im.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存日期帮助类
 */
public class DateHelper {

	/**
	 * 库存组织的启用日期（库存启用表 im_invstart 中已启用的记录），未启用时返回null
	 */
	public static Date getInvStartedDate(Long orgId) {
		// Only rows with start status B count, so an org whose start record has another status
		// also gets null.
		QFilter filter = new QFilter("org", "=", orgId).and("startstatus", "=", "B");
		DynamicObject invStart = QueryServiceHelper.queryOne("im_invstart", "startdate", filter.toArray());
		return invStart == null ? null : invStart.getDate("startdate");
	}
}
