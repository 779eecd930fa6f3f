// Stand-in for the host platform's OrgUnitServiceHelper: orgs from the store (entity bos_org, with
// the numbers of the views an org belongs to in "views", e.g. "01,05").
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
	/**
	 * The org's company: field "company" (an org id) of its bos_org row, as {"id": companyId}; null
	 * when the org has none. The two flags are the caller's options; the store knows one company.
	 */
	public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeAdmin, boolean includeSelf) {
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "company", new QFilter("id", "=", orgId).toArray());
		if (org == null || org.get("company") == null) {
			return null;
		}
		Map<String, Object> company = new HashMap<>();
		company.put("id", org.getLong("company"));
		return company;
	}

	/**
	 * Org relations from the store (entity bos_org_relation: fromorg, toorg (org ids), fromviewtype,
	 * toviewtype, isdefault); a blank view type means any. directViewType names the side returned:
	 * "toorg" gives the to-orgs of the given from-org, "fromorg" the from-orgs of the given to-org.
	 * Result: "orgId" (the ids) and "data" (one map per relation with "orgId" and "isDefault").
	 */
	public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
		boolean toOrg = "toorg".equals(param.getDirectViewType());
		QFilter fs = new QFilter(toOrg ? "fromorg" : "toorg", "=", param.getOrgId());
		if (StringUtils.isNotEmpty(param.getFromViewType())) {
			fs.and("fromviewtype", "=", param.getFromViewType());
		}
		if (StringUtils.isNotEmpty(param.getToViewType())) {
			fs.and("toviewtype", "=", param.getToViewType());
		}
		List<Long> orgIds = new ArrayList<>();
		List<Map<String, Object>> data = new ArrayList<>();
		String side = toOrg ? "toorg" : "fromorg";
		for (DynamicObject row : QueryServiceHelper.query("bos_org_relation", side + ",isdefault", fs.toArray())) {
			Map<String, Object> relation = new HashMap<>();
			relation.put("orgId", row.getLong(side));
			relation.put("isDefault", row.getBoolean("isdefault"));
			orgIds.add(row.getLong(side));
			data.add(relation);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("orgId", orgIds);
		result.put("data", data);
		return result;
	}

	/**
	 * The orgs related from the given org (bos_org_relation, the org on the "fromorg" side in view
	 * viewType) whose side is in view toViewType (blank: any), with the org itself first when
	 * includeSelf is set. The list may be changed by the caller.
	 */
	public static List<Long> getFromOrgs(String viewType, Long orgId, String toViewType, boolean includeSelf) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setFromViewType(viewType);
		param.setToViewType(toViewType);
		param.setDirectViewType("toorg");
		param.setIncludeSelf(includeSelf);
		return getBizRelationOrgIds(param);
	}

	/**
	 * The departments under the given orgs: bos_adminorg rows whose "parent" is one of them, at any
	 * depth; with includeSelf also the given orgs.
	 */
	public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
		List<Long> result = new ArrayList<>(includeSelf ? orgIds : new ArrayList<>());
		List<Long> level = new ArrayList<>(orgIds);
		while (!level.isEmpty()) {
			List<Long> next = new ArrayList<>();
			for (DynamicObject dept : QueryServiceHelper.query("bos_adminorg", "id", new QFilter("parent", "in", level).toArray(), "id")) {
				if (!result.contains(dept.getLong("id"))) {
					result.add(dept.getLong("id"));
					next.add(dept.getLong("id"));
				}
			}
			level = next;
		}
		return result;
	}

	/**
	 * The accounting org (view "10") of each given org, from bos_org_relation: {"id": org id}, the
	 * default relation first; an org without one is left out. The view scheme and the two flags are
	 * the caller's options; the store keeps one scheme.
	 */
	public static Map<Long, Map<String, Object>> getAccountingBizUnit(long viewSchemaId, List<Long> orgIds,
			Boolean includeAdmin, Boolean includeSelf) {
		Map<Long, Map<String, Object>> result = new HashMap<>();
		for (Long orgId : orgIds) {
			OrgRelationParam param = new OrgRelationParam();
			param.setOrgId(orgId);
			param.setToViewType("10");
			param.setDirectViewType("toorg");
			for (Object relation : (List<?>) getOrgRelation(param).get("data")) {
				Map<?, ?> r = (Map<?, ?>) relation;
				if (!result.containsKey(orgId) || Boolean.TRUE.equals(r.get("isDefault"))) {
					Map<String, Object> unit = new HashMap<>();
					unit.put("id", r.get("orgId"));
					result.put(orgId, unit);
				}
			}
		}
		return result;
	}

	/** Whether the org has the function (view) of that number in its "views". */
	public static boolean checkOrgFunction(Long orgId, String orgFuncId) {
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "views", new QFilter("id", "=", orgId).toArray());
		return org != null && org.getString("views") != null
				&& java.util.Arrays.asList(org.getString("views").split(",")).contains(orgFuncId);
	}

	public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean onlyEnable) {
		QFilter fs = new QFilter("views", "like", "%" + viewNumber + "%");
		if (onlyEnable) {
			fs.and("enable", "=", true);
		}
		List<Long> ids = new ArrayList<>();
		for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", fs.toArray())) {
			ids.add(org.getLong("id"));
		}
		return ids;
	}

	/** The root org: the bos_org row without a parent (the lowest id if several); 0 when none. */
	public static long getRootOrgId() {
		List<DynamicObject> roots = QueryServiceHelper.query("bos_org", "id",
				new QFilter("parent", "is null", null).toArray(), "id", 1);
		return roots.isEmpty() ? 0L : roots.get(0).getLong("id");
	}

	/** The to-orgs of the org's relations (bos_org_relation) of the to-view; a blank from-view means any. */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
		return getFromOrgs(fromViewType, orgId, toViewType, false);
	}

	/** The org ids of getOrgRelation, once each, with the given org itself first when includeSelf is set. */
	public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
		List<Long> ids = new ArrayList<>();
		if (param.isIncludeSelf()) {
			ids.add(param.getOrgId());
		}
		for (Object id : (List<?>) getOrgRelation(param).get("orgId")) {
			if (!ids.contains(id)) {
				ids.add((Long) id);
			}
		}
		return ids;
	}

	/**
	 * The orgs below the given ones (field "parent" of bos_org, at any depth) that belong to the view
	 * of that number; with includeSelf also the given orgs of that view.
	 */
	public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
		List<Long> result = new ArrayList<>();
		List<Long> level = new ArrayList<>(orgIds);
		boolean self = true;
		while (!level.isEmpty()) {
			List<Long> next = new ArrayList<>();
			for (Long id : level) {
				if ((!self || includeSelf) && checkOrgFunction(id, viewNumber) && !result.contains(id)) {
					result.add(id);
				}
				for (DynamicObject child : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "=", id).toArray(), "id")) {
					next.add(child.getLong("id"));
				}
			}
			level = next;
			self = false;
		}
		return result;
	}
}
