/*
 * Keeps only the bills whose main organization lies within a unit-cost configuration's applicable
 * organizations, and fails the whole call if any bill falls outside. filterByApplyOrg first loads
 * org-structure long numbers for the orgs that need sub-organization checks. checkApplyOrg then
 * matches each bill's main org against the configuration's "orgentry" rows, either by equal id or,
 * where a row includes sub-organizations, by long-number prefix. Both helpers read the same
 * "orgentry" collection and treat an empty one as no restriction.
 */
package kd.scmc.im.business.helper.calcost.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryPriceOrgFilter {
	public static List<DynamicObject> filterByApplyOrg(MainEntityType entityType, DynamicObject priceConfig,
			DynamicObject[] bills) {
		String mainOrgField = entityType.getMainOrg();
		// Without a main-org field no bill can be matched, so an empty list is returned before any
		// lookup or check.
		if (StringUtils.isBlank(mainOrgField))
			return new ArrayList<>(1);
		Map<Long, String> orgLotNum = getOrgLotNumMap(priceConfig, bills, mainOrgField);
		return checkApplyOrg(priceConfig, bills, orgLotNum, mainOrgField);
	}

	private static List<DynamicObject> checkApplyOrg(DynamicObject priceConfig, DynamicObject[] bills,
			Map<Long, String> orgLotNum, String mainOrgField) {
		List<DynamicObject> applyOrgBills = new ArrayList<>(16);
		DynamicObjectCollection orgList = priceConfig.getDynamicObjectCollection("orgentry");
		// An empty org list means no restriction, so every bill is returned, as a fixed-size list
		// backed by the input array.
		if (orgList.isEmpty())
			return Arrays.asList(bills);
		List<String> billNums = new ArrayList<>(16);
		List<String> applyBillNums = new ArrayList<>(16);
		for (DynamicObject bill : bills) {
			DynamicObject mainOrg = bill.getDynamicObject(mainOrgField);
			// Every bill number is recorded before the null check, so bills without a main org
			// still land in the error below.
			billNums.add(bill.getString("billno"));
			if (mainOrg == null)
				continue;
			Long mainOrgId = mainOrg.getLong("id");
			// The first matching row wins and break ends the scan, so a bill is added at most once
			// even when several rows match.
			for (DynamicObject orgRow : orgList) {
				Long entryOrgId = orgRow.getLong("org.id");
				if (mainOrgId.equals(entryOrgId)) {
					applyOrgBills.add(bill);
					applyBillNums.add(bill.getString("billno"));
					break;
				}
				boolean isInclude = orgRow.getBoolean("isincludesuborg");
				if (!isInclude)
					continue;
				String subOrgLongNum = orgLotNum.get(mainOrgId);
				String supOrgLongNum = orgLotNum.get(entryOrgId);

				// The appended separator makes whole segments compare: under "A!B", "A!B!C"
				// matches but "A!BC" does not. The org itself never matches this way, which is why
				// equal ids are tested first; a missing long number on either side means no match.
				boolean match = !StringUtils.isEmpty(subOrgLongNum) && !StringUtils.isEmpty(supOrgLongNum)
						&& subOrgLongNum.startsWith(supOrgLongNum + '!');
				if (match) {
					applyOrgBills.add(bill);
					applyBillNums.add(bill.getString("billno"));
					break;
				}
			}
		}
		// What remains are the numbers of bills that matched no row; any such bill makes the call
		// throw with those numbers in the message instead of returning a partial result.
		billNums.removeAll(applyBillNums);
		if (!billNums.isEmpty())
			throw new KDBizException(
					String.format(ResManager.loadKDString("%s不在单位成本配置的适用组织范围内，获取单位成本失败。",
							"QueryPriceOrgFilter_0", "scmc-im-business"),
							new Object[] { billNums }));
		return applyOrgBills;
	}

	private static Map<Long, String> getOrgLotNumMap(DynamicObject priceConfig, DynamicObject[] bills,
			String mainOrgField) {
		Map<Long, String> orgLongNumMap = new HashMap<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		DynamicObjectCollection orgList = priceConfig.getDynamicObjectCollection("orgentry");
		if (orgList.isEmpty())
			return orgLongNumMap;
		// Only rows that include sub-organizations need long numbers, since direct matches compare
		// ids; bill orgs are added below so the child side of the prefix test can be looked up
		// too.
		for (DynamicObject orgRow : orgList) {
			boolean isInclude = orgRow.getBoolean("isincludesuborg");
			if (isInclude) {
				DynamicObject org = orgRow.getDynamicObject("org");
				orgIds.add(org.getLong("id"));
			}
		}
		for (DynamicObject bill : bills) {
			DynamicObject mainOrg = bill.getDynamicObject(mainOrgField);
			if (mainOrg != null) {
				orgIds.add(mainOrg.getLong("id"));
			}
		}
		if (orgIds.isEmpty())
			return orgLongNumMap;

		// Long numbers come from non-frozen entries of the default view numbered "15"; an org
		// absent from that view gets no entry and so never prefix-matches.
		QFilter qFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
		qFilter = qFilter.and("org", "in", orgIds);
		qFilter = qFilter.and("view.number", "=", "15");
		qFilter = qFilter.and("view.isdefault", "=", "1");

		DataSet orgData = QueryServiceHelper.queryDataSet(QueryPriceOrgFilter.class.getName(), "bos_org_structure",
				"org,longnumber", qFilter.toArray(), null);
		// Closing in finally releases the data set even if reading a row throws.
		try {
			for (Row row : orgData) {
				orgLongNumMap.put(row.getLong("org"), row.getString("longnumber"));
			}
		} finally {
			orgData.close();
		}
		return orgLongNumMap;
	}
}
