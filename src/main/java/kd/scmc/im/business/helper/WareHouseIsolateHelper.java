/*
 * Builds query filters and warehouse id lists that limit inventory bill lists and warehouse
 * pickers to the warehouses the current user may work with, wherever an organization has warehouse
 * isolation switched on. buildIsolateList splits the organizations into isolated and not isolated
 * by reading the fwarehouseisolate flag from each organization's stored parameters. The filter
 * builders then admit bills of non-isolated organizations as they are, and admit bills of isolated
 * organizations only when an entry warehouse is in the permitted set. Permitted warehouses come
 * either from warehouse setup records whose operator entries name the user's operator records, or
 * from the data-control helper. An organization with no setup for the user falls back to all of
 * its setups with startstatus B.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.datactrl.WarehouseIsolateResultHandle;

/**
 * <p>公共仓隔离辅助类，使用参数隔离的地方统一用改类实现</p>
 *
 */
public class WareHouseIsolateHelper {

	/**
	 * Entry field paths shared by the per-bill filter builders: OUT_WAREHOUSE and IN_WAREHOUSE
	 * cover the two sides of transfer bills, and WAREHOUSE is the ordinary entry warehouse.
	 */
	private static final String OUT_WAREHOUSE = "billentry.outwarehouse";
	private static final String IN_WAREHOUSE = "billentry.inwarehouse";
	private static final String WAREHOUSE = "billentry.warehouse";

	/**
	 * 设置仓库过滤
	 * @param e
	 * @param orgIds : 开启隔离的组织，可以指定
	 * @param billFormId : 单据标识
	 */
	@Deprecated
	public static void setWareHoseFilter(SetFilterEvent e, List<Long> orgIds, String billFormId) {
		// The caller's org list is replaced by the user's permission orgs for the bill only when
		// the list event has no main-organization filter; otherwise it is used as given. A null
		// result means no org is isolated or no warehouse was resolved, so no filter is added.
		if (e.getMainOrgQFilter() == null) {
			orgIds = buildOrgIds(billFormId);
		}
		QFilter filter = getWareHouseFilter(orgIds, billFormId);
		if (filter == null) {
			return;
		}
		e.getQFilters().add(filter);
	}
	
	/**
	 * 设置仓库过滤
	 * @param e
	 * @param orgIds : 开启隔离的组织，可以指定
	 * @param billFormId : 单据标识
	 */
	@Deprecated
	public static void setWareHoseFilter(String appId, SetFilterEvent e, List<Long> orgIds, String billFormId) {
		// Same flow as the overload above, but the permission orgs are looked up for the given
		// application id.
		if (e.getMainOrgQFilter() == null) {
			orgIds = buildOrgIds(billFormId, appId);
		}
		QFilter filter = getWareHouseFilter(orgIds, billFormId);
		if (filter == null) {
			return;
		}
		e.getQFilters().add(filter);
	}

	/**
	 * 根据UE权限方案来设置仓库参照方案

	 * @param appId
	 * @param e
	 * @param orgIds 开启隔离的组织，可以指定
	 * @param billFormId 单据标识
	 */
	public static void setWareHoseFilterByDataCtrl(String appId, SetFilterEvent e, List<Long> orgIds,
			String billFormId) {
		// Here the fallback org list comes from the permission orgs by user id, and the permitted
		// warehouses later come from the data-control scheme rather than from operator setups.
		if (e.getMainOrgQFilter() == null) {
			orgIds = NewInvOrgHelper.getPermissionOrgListByUserId(billFormId, appId);
		}

		QFilter filter = getWareHouseFilterByDataCtrl(orgIds, billFormId);
		if (filter == null) {
			return;
		}
		e.getQFilters().add(filter);
	}

	/**
	 * 获取仓库过滤

	 * @param orgIds 开启隔离的组织，可以指定
	 * @param billFormId 单据标识
	 * @return QFilter
	 */
	@Deprecated
	public static QFilter getWareHoseFilter(List<Long> orgIds, String billFormId) {
		// Only a null list triggers the permission-org lookup; an empty list passes through and
		// yields null, because no org in it can be isolated.
		if (orgIds == null) {
			orgIds = buildOrgIds(billFormId);
		}
		return getWareHouseFilter(orgIds, billFormId);
	}

	/**
	 * 获取仓库过滤

	 * @param appId
	 * @param orgIds 开启隔离的组织，可以指定
	 * @param billFormId 单据标识
	 * @return QFilter
	 */
	public static QFilter getWareHoseFilter(String appId, List<Long> orgIds, String billFormId) {
		if (orgIds == null) {
			orgIds = buildOrgIds(billFormId, appId);
		}
		return getWareHouseFilter(orgIds, billFormId);
	}

	
	/**
	 * @param orgIds ：已过业务组织过滤的组织
	 * @param billFormId : 单据标识
	 * @return
	 */
	private static QFilter getWareHouseFilter(List<Long> orgIds, String billFormId) {
		// Core builder for the operator-setup path. billFormId must be non-null, since the
		// transfer branch calls equals on it. Returns null, meaning no restriction, when none of
		// the orgs is isolated or the user resolves to no warehouse at all.
		long userId = UserServiceHelper.getCurrentUserId();
		List<Long> isolatedOrgList = new ArrayList<Long>(16);
		List<Long> notIsolatedOrgList = new ArrayList<Long>(16);

		buildIsolateList(orgIds, isolatedOrgList, notIsolatedOrgList);

		if(CollectionUtils.isEmpty(isolatedOrgList)){
			return null;
		}

		// Warehouses are resolved across all isolated orgs together, so a warehouse permitted in
		// one isolated org also satisfies the warehouse condition for bills of any other isolated
		// org.
		List<DynamicObject> isolatedWareHouses = getWarehouseByUserIdAndOrgId(userId, isolatedOrgList);
		if (CollectionUtils.isEmpty(isolatedWareHouses)) {
			return null;
		}

		List<Long> isolatedWHIds = new ArrayList<>(isolatedWareHouses.size());
		for (DynamicObject wareHose : isolatedWareHouses) {
			Long wareHosePkValue = (Long)wareHose.getPkValue();
			isolatedWHIds.add(wareHosePkValue);
		}

		// Direct transfer bills have an out side and an in side. A bill passes if it has no entry,
		// if either side's org is not isolated, if both entry warehouses are 0, or if an isolated
		// side's warehouse is permitted. Example: outorg 5 is isolated and org 7 is not, so the
		// bill passes through the not-isolated clause whatever its warehouses are.
		if (billFormId.equals("im_transdirbill")) {
			QFilter filter1 = new QFilter("billentry", QCP.equals, null).or("outorg", QCP.in, notIsolatedOrgList)
					.or("org", QCP.in, notIsolatedOrgList);
			QFilter filter2 = new QFilter(OUT_WAREHOUSE, QCP.equals, 0).and(WAREHOUSE, QCP.equals, 0);
			QFilter filter3 = new QFilter("outorg", QCP.in, isolatedOrgList).and(OUT_WAREHOUSE, QCP.in, isolatedWHIds);
			QFilter filter4 = new QFilter("org", QCP.in, isolatedOrgList).and(WAREHOUSE, QCP.in, isolatedWHIds);
            return filter1.or(filter2).or(filter3).or(filter4);
		} else if("im_transoutbill".equals(billFormId)){
			return buildTransOutWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds);
		} else if ("im_transinbill".equals(billFormId)) {
			return buildTransInWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds);
		} else if("im_purinbill".equals(billFormId) || "im_invinspectbill".equals(billFormId)){
			return buildPurWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds);
		} else if ("im_saloutbill".equals(billFormId)) {
			return buildSalWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds);
		} else if("im_mdc_ominbill".equals(billFormId)  || "im_mdc_omcmplinbill".equals(billFormId)){
			return buildMdcWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds);
		}

		// Default for other bills: admit bills of non-isolated orgs or bills without entries, and
		// for isolated orgs require the entry warehouse to be permitted or left at 0. Example: org
		// 9 is isolated with permitted {101,102}; an entry with warehouse 103 fails, and one with
		// 0 passes.
		QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList).or("billentry", QCP.equals, null);
		QFilter qFilter1 = new QFilter("billentry.warehouse", QCP.in, isolatedWHIds)
				.or("billentry.warehouse", QCP.equals, 0);
		QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
		QFilter qFilter3 = qFilter1.and(qFilter2);
		filter.or(qFilter3);
		return filter;
	}

	/**
	 * 通过UE权限方案查询公共交易分录隔离仓库
	 */
	private static QFilter getWareHouseFilterByDataCtrl(List<Long> orgIds, String billFormId) {
		// Data-control variant. The orgs are split the same way, but each isolated org's
		// warehouses come from the data-control helper, queried one org at a time with the bill id
		// and the warehouse field.
		List<Long> isolatedOrgList = new ArrayList<Long>(16);
		List<Long> notIsolatedOrgList = new ArrayList<Long>(16);

		buildIsolateList(orgIds, isolatedOrgList, notIsolatedOrgList);

		if(CollectionUtils.isEmpty(isolatedOrgList)){
			return null;
		}

		List<Long> isolatedWHIds = new ArrayList<>();
		// 逐个隔离组织查询UE权限下的仓库，未设定仓库的组织按未隔离处理
		String ctrlField = "warehouse";
		for (Long isolatedOrg : isolatedOrgList) {
			Set<Long> isolatedWHIdSet = InvBizDataCtrlHelper.buildLimitHelper(new WarehouseIsolateResultHandle())
					.getDataByUser(Collections.singletonList(isolatedOrg), billFormId, ctrlField);
			// An isolated org whose scheme yields no warehouse is added to the not-isolated list,
			// so its bills are admitted by the not-isolated clause even though it also stays in
			// isolatedOrgList.
			if (CollectionUtils.isEmpty(isolatedWHIdSet)) {
				notIsolatedOrgList.add(isolatedOrg);
			}else {
				isolatedWHIds.addAll(isolatedWHIdSet);
			}
		}
		//隔离仓库为空时给予默认值0
		if(isolatedWHIds.isEmpty()) {
			isolatedWHIds.add(Long.valueOf(0));
		}

		// Unlike the operator-setup path, there is no clause for both warehouses being 0; such
		// entries match only when 0 is in the id list.
		if (billFormId.equals("im_transdirbill")) {
			QFilter filter1 = new QFilter("billentry", QCP.equals, null).or("outorg", QCP.in, notIsolatedOrgList).or("org", QCP.in, notIsolatedOrgList);
			QFilter filter3 = new QFilter("outorg", QCP.in, isolatedOrgList).and(OUT_WAREHOUSE, QCP.in, isolatedWHIds);
			QFilter filter4 = new QFilter("org", QCP.in, isolatedOrgList).and(WAREHOUSE, QCP.in, isolatedWHIds);
			return filter1.or(filter3).or(filter4);
		} else if("im_transoutbill".equals(billFormId)){
			return buildTransOutWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds);
		} else if ("im_transinbill".equals(billFormId)) {
			return buildTransInWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds);
		} else if ("im_invinspectbill".equals(billFormId)){
			return buildInspectWarehouseQFilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds);
		} else if ("im_purinbill".equals(billFormId)) {
			return buildPurWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds);
		} else if ("im_saloutbill".equals(billFormId)) {
			return buildSalWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds);
		} else if ("im_mdc_ominbill".equals(billFormId) || "im_mdc_omcmplinbill".equals(billFormId)) {
			return buildMdcWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds);
		}

		// Default clause without the explicit warehouse = 0 alternative that the operator-setup
		// path adds.
		QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList).or("billentry", QCP.equals, null);
		QFilter qFilter1 = new QFilter("billentry.warehouse", QCP.in, isolatedWHIds);
		QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
		QFilter qFilter3 = qFilter1.and(qFilter2);
		filter.or(qFilter3);
		return filter;
	}

	/**
	 * 构造mdc业务单据的仓库隔离参照
	 */
	private static QFilter buildMdcWarehouseQfilter(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList, List<Long> isolatedWHIds) {
		// These bills carry both an entry warehouse and an out warehouse; for an isolated org a
		// bill passes if either one is permitted or either one is 0.
		QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList).or("billentry", QCP.equals, null);
		QFilter qFilter1 = new QFilter("billentry.warehouse", QCP.in, isolatedWHIds)
				.or("billentry.warehouse", QCP.equals, 0)
				.or("billentry.outwarehouse", QCP.in, isolatedWHIds)
				.or("billentry.outwarehouse", QCP.equals, 0);
		QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
		QFilter qFilter3 = qFilter1.and(qFilter2);
		filter.or(qFilter3);
		return filter;
	}

	/**
	 * 构造销售单据的仓库隔离参照
	 */
	private static QFilter buildSalWarehouseQfilter(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList, List<Long> isolatedWHIds) {
		// Sales-out bills: for isolated orgs the entry warehouse or the entry in-warehouse must be
		// permitted, or the entry warehouse must be 0. An in-warehouse of 0 alone does not
		// qualify.
		QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList).or("billentry", QCP.equals, null);
		QFilter qFilter1 = new QFilter("billentry.warehouse", QCP.in, isolatedWHIds)
				.or("billentry.warehouse", QCP.equals, 0)
				.or("billentry.inwarehouse", QCP.in, isolatedWHIds);
		QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
		QFilter qFilter3 = qFilter1.and(qFilter2);
		filter.or(qFilter3);
		return filter;
	}

	/**
	 * 构造调出的仓库隔离参照
	 */
	private static QFilter buildTransOutWarehouseQfilter(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList, List<Long> isolatedWHIds) {
		// Transfer-out bills pass if they have no entry, if org or inorg is not isolated, if both
		// the warehouse and the in-warehouse are 0, or if an isolated side uses a permitted
		// warehouse. The clause pairing org with IN_WAREHOUSE also accepts a permitted
		// in-warehouse when only the out org is isolated.
		QFilter filterOne = new QFilter("billentry", QCP.equals, null).or("org", QCP.in, notIsolatedOrgList).or("inorg", QCP.in, notIsolatedOrgList);
		// 分录的仓库和调入仓库均为空
		QFilter filterTwo = new QFilter(WAREHOUSE, QCP.equals, 0).and(IN_WAREHOUSE, QCP.equals, 0);
		QFilter filterThree = new QFilter("org", QCP.in, isolatedOrgList).and(WAREHOUSE, QCP.in, isolatedWHIds);
		QFilter filterFour = new QFilter("org", QCP.in, isolatedOrgList).and(IN_WAREHOUSE, QCP.in,isolatedWHIds);
		QFilter filterFive = new QFilter("inorg", QCP.in, isolatedOrgList).and(IN_WAREHOUSE, QCP.in, isolatedWHIds);
		return filterOne.or(filterTwo).or(filterThree).or(filterFour).or(filterFive);
	}

	/**
	 * 构造调入的仓库隔离参照
	 */
	private static QFilter buildTransInWarehouseQfilter(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList, List<Long> isolatedWHIds) {
		// Mirror of the transfer-out builder, with outorg and OUT_WAREHOUSE in place of inorg and
		// IN_WAREHOUSE.
		QFilter filterOne = new QFilter("billentry", QCP.equals, null).or("org", QCP.in, notIsolatedOrgList).or("outorg", QCP.in, notIsolatedOrgList);
		// 分录的仓库和调出仓库均为空
		QFilter filterTwo = new QFilter(WAREHOUSE, QCP.equals, 0).and(OUT_WAREHOUSE, QCP.equals, 0);
		QFilter filterThree = new QFilter("org", QCP.in, isolatedOrgList).and(WAREHOUSE,QCP.in, isolatedWHIds);
		QFilter filterFour = new QFilter("org", QCP.in, isolatedOrgList).and(OUT_WAREHOUSE, QCP.in, isolatedWHIds);
		QFilter filterFive = new QFilter("outorg", QCP.in, isolatedOrgList).and(OUT_WAREHOUSE, QCP.in, isolatedWHIds);
		return filterOne.or(filterTwo).or(filterThree).or(filterFour).or(filterFive);
	}
	
	/**
	 * 获取当前用户业务权限组织
	 * @param entityName
	 * @return
	 */
	@Deprecated
	private static List<Long> buildOrgIds(String entityName) {
		// Each permission entry's "id" string is parsed with Long.valueOf, so a missing or
		// non-numeric id throws NumberFormatException.
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgs(entityName);
		ArrayList<Long> orgIds = new ArrayList<Long>(permissionOrgs.size());
		for (Map<String, String> permissionOrg : permissionOrgs) {
			orgIds.add(Long.valueOf(permissionOrg.get("id")));
		}
		return orgIds;
	}

	/**
	 * 获取当前用户业务权限组织
	 * @param entityName
	 * @param appId
	 * @return
	 */
	private static List<Long> buildOrgIds(String entityName, String appId) {
		// Same conversion as the deprecated overload, with the orgs taken for the given
		// application id.
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(entityName, appId);
		ArrayList<Long> orgIds = new ArrayList<Long>(permissionOrgs.size());
		for (Map<String, String> permissionOrg : permissionOrgs) {
			orgIds.add(Long.valueOf(permissionOrg.get("id")));
		}
		return orgIds;
	}
	
	/**
	 * 根据已获得的业务组织，各自分成开启隔离和未开启隔离的组织
	 * @param orgIds
	 * @param isolateOrgList
	 * @param notIsolateOrgList
	 */
	public static void buildIsolateList(List<Long> orgIds, List<Long> isolateOrgList, List<Long> notIsolateOrgList) {
		// Fills both caller-supplied output lists and returns nothing; values already in
		// isolateOrgList also count as isolated in the loop below. If the parameter definition is
		// not found, every org goes to notIsolateOrgList.
		ParamPublishObject param = ParameterReader.getParameterObject(null, "=9Q86DR2P+Q");
		if (param != null) {
			// 获取系统参数
			DynamicObjectCollection sysParams = ParameterHelper.queryAllOrgParams(orgIds, "05", param.getId());
			if (sysParams != null) {
				for (DynamicObject sysParam : sysParams) {
					if (sysParam.get("fdata") != null) {
						JSONObject sysParamJson = JSONObject.parseObject(sysParam.get("fdata").toString());
						if (sysParamJson != null && (!sysParamJson.isEmpty())) {
							String wareHouseIsolate = sysParamJson.getString("fwarehouseisolate");
							if (Boolean.parseBoolean(wareHouseIsolate)) {
								isolateOrgList.add(sysParam.getLong("forgid"));
							}
						}
					}
				}
			}
		}
		// Every input id not among the isolated ones becomes not isolated, duplicates included.
		// Example: orgIds [1,2,3] with only org 2 flagged gives isolated [2] and not isolated
		// [1,3].
		for (Long orgId: orgIds) {
			if (!isolateOrgList.contains(orgId)) {
				notIsolateOrgList.add(orgId);
			}
		}
	}
	
	/**
	 * 仓库隔离下，设置仓库隔离F7过滤
	 * @param formId
	 * @param org
	 * @param showParameter
	 * @return
	 */
	public static Boolean setWareHouseIsolateF7Filter(String formId, DynamicObject org, ListShowParameter showParameter) {
		// Returns TRUE only when a warehouse filter was set on the picker; FALSE leaves the
		// picker's list filter untouched.
		QFilter warehouseF7Filter = getCustomWarehouseF7Filter(formId, org);
		if (warehouseF7Filter == null) {
			return Boolean.FALSE;
		}
		showParameter.getListFilterParameter().setFilter(warehouseF7Filter);
		return Boolean.TRUE;
	}

	/**
	 * 查询仓库隔离情况下UE的权限
	 * @param entity 实体对象
	 * @param formId
	 * @param ctrlField 字段标识
	 * @return QFilter
	 */
	public static QFilter getWarehouseIsolateQFilterByDataCtrl(DynamicObject entity, String formId, String ctrlField) {
		return InvBizDataCtrlHelper.buildF7Helper().getF7QFilterByStrategy(entity, formId, ctrlField);
	}

	/**
	 * UE仓库隔离方案为空时，按组织下的全部仓库过滤
	 * 
	 * @param orgId
	 * @param showParameter
	 * @param formId
	 * @param entity 当前数据对象
	 * @param ctrlField 字段标识
	 */
	public static void setWarehouseQFilterByDataCtrl(Long orgId, ListShowParameter showParameter, String formId,
			DynamicObject entity, String ctrlField) {
		QFilter qFilter = getWarehouseIsolateQFilterByDataCtrl(entity, formId, ctrlField);

		if (null != qFilter) {
			showParameter.getListFilterParameter().setFilter(qFilter);
		} else {
			// A null data-control filter is taken as no scheme, and the picker is then limited to
			// every warehouse id WarehouseHelper returns for the org.
			Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(orgId);
			showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, allWhs));
		}
	}
	
	/**
	 * 仓库隔离情况下，获取多个组织的仓库F7过滤
	 * @param formId 单据formId
	 * @param orgIds 前面过滤的组织
	 * @return
	 */
	public static QFilter getCustomWarehouseF7Filter(String formId, List<Long> orgIds) {
		// Multi-org picker filter. Orgs are classified from application parameters for the form;
		// an org whose parameters are null or lack fwarehouseisolate goes into neither list and
		// contributes no warehouse. Returns null for an empty org list or when no parameters come
		// back.
		if (orgIds.isEmpty()) {
			return null;
		}
		long userId = UserServiceHelper.getCurrentUserId();
		Map<String, Map<String, Object>> batchAppParameters = AppParameterHelper.getBatchAppParameterByFormId(formId, orgIds);
		if (batchAppParameters == null || batchAppParameters.isEmpty()) {
			return null;
		}
		List<Long> isoOrgIds = new ArrayList<>(16);
		List<Long> noIsoOrgIds = new ArrayList<>(16);
		for (Map.Entry<String, Map<String, Object>> batchAppParameter : batchAppParameters.entrySet()) {
			String orgId = batchAppParameter.getKey();
			Map<String, Object> parameters = batchAppParameter.getValue();
			if (parameters == null) {
				continue;
			}
			if (parameters.containsKey("fwarehouseisolate")) {
				boolean wareHouseIsolate = (Boolean) parameters.get("fwarehouseisolate");
				if (wareHouseIsolate) {
					isoOrgIds.add(Long.valueOf(orgId));
				} else {
					noIsoOrgIds.add(Long.valueOf(orgId));
				}
			}
		}
		List<Long> wareHouseIds = new ArrayList<>(16);
		// Isolated orgs contribute the user's operator-setup warehouses, and the stock-count form
		// ids also require initstatus B. Non-isolated orgs contribute every finished-init
		// warehouse WarehouseHelper lists for them.
		List<DynamicObject> wareHouses = getWarehouseByUserIdAndOrgId(userId, isoOrgIds, formId);
		for (DynamicObject wareHose : wareHouses) {
			Long wareHosePkValue = wareHose.getLong("id");
			wareHouseIds.add(wareHosePkValue);
		}
		// 补充未开启仓库隔离的组织下的仓库
		if(!noIsoOrgIds.isEmpty()) {
			wareHouseIds.addAll(WarehouseHelper.getAllFinishInitWarehouseIDsByOrgIds(noIsoOrgIds));
		}
		return new QFilter("id", QCP.in, wareHouseIds);
	}
	
	/**
	 * 仓库隔离情况下，获取仓库F7过滤
	 * @param formId 单据formId
	 * @param org 前面过滤的组织
	 * @return
	 */
	public static QFilter getCustomWarehouseF7Filter(String formId, DynamicObject org) {
		// Single-org picker filter. Isolation is skipped only when the parameter is a Boolean
		// false; a null or non-Boolean value falls through, and the org is handled as isolated.
		if (org == null) {
			return null;
		}
		long userId = UserServiceHelper.getCurrentUserId();
		Object wareHouseIsolate = AppParameterHelper.getAppParameterByFormId(formId, (Long)org.getPkValue(), "fwarehouseisolate");
		if (wareHouseIsolate instanceof Boolean) {
			if (!(Boolean)wareHouseIsolate) { // 参数为false时，判定为没有隔离要求
				return null;
			}
		}
		List<DynamicObject> wareHouses;
		// Only the stock-count scheme and stock-count bill pass the form id on, which adds the
		// initstatus B condition to the setup query.
		if ("im_invcountscheme".equals(formId) || "im_invcountbill".equals(formId)) {
			wareHouses = getWarehouseByUserIdAndOrgId(userId, Collections.singletonList(org.getLong("id")), formId);
		} else {
			wareHouses = getWarehouseByUserIdAndOrgId(userId, Collections.singletonList(org.getLong("id")));
		}

		// When no warehouse is found, null is returned and the picker is left without this filter.
		if (CollectionUtils.isEmpty(wareHouses)) {
			return null;
		}
		List<Long> wareHouseIds = new ArrayList<>(16);
		for (DynamicObject wareHose : wareHouses) {
			Long wareHosePkValue = (Long)wareHose.getPkValue();
			wareHouseIds.add(wareHosePkValue);
		}
		return new QFilter("id", QCP.in, wareHouseIds);
	}
	
	/**
	 * 按组织及仓库隔离构造过滤条件
	 * @param orgIds
	 * @param billFormId
	 * @param queryKey
	 * @return
	 */
	@Deprecated
	public static QFilter getCAWHIsolateQFilter(List<Long> orgIds, String billFormId, String queryKey) {
		// Org-and-warehouse filter on a caller-chosen entry field. Unlike the getters above, an
		// empty list also triggers the permission lookup. When nothing is isolated or no warehouse
		// resolves, the result still limits the query to the given orgs.
		long userId = UserServiceHelper.getCurrentUserId();
        if (orgIds == null || orgIds.isEmpty()) {
            orgIds = buildOrgIds(billFormId);
        }
		List<Long> isolatedOrgList = new ArrayList<Long>(16);
		List<Long> notIsolatedOrgList = new ArrayList<Long>(16);

		buildIsolateList(orgIds, isolatedOrgList, notIsolatedOrgList);
		
		if (CollectionUtils.isEmpty(isolatedOrgList)) {
			return new QFilter("org", QCP.in, orgIds);
		}
		
		List<DynamicObject> isolatedWareHouses = getWarehouseByUserIdAndOrgId(userId, isolatedOrgList);
        if (CollectionUtils.isEmpty(isolatedWareHouses)) {
            return new QFilter("org", QCP.in, orgIds);
        }
        
		QFilter filter = getFilterByCA(isolatedOrgList, notIsolatedOrgList, isolatedWareHouses, queryKey);
		return filter;
	}

	/**
	 * Same as the deprecated variant, with the permission orgs taken for the application id.
	 */
	public static QFilter getCAWHIsolateQFilter(String appId, List<Long> orgIds, String billFormId, String queryKey) {
		long userId = UserServiceHelper.getCurrentUserId();
		if (orgIds == null || orgIds.isEmpty()) {
			orgIds = buildOrgIds(billFormId, appId);
		}
		List<Long> isolatedOrgList = new ArrayList<Long>(16);
		List<Long> notIsolatedOrgList = new ArrayList<Long>(16);

		buildIsolateList(orgIds, isolatedOrgList, notIsolatedOrgList);
		
		if (CollectionUtils.isEmpty(isolatedOrgList)) {
			return new QFilter("org", QCP.in, orgIds);
		}
		
		List<DynamicObject> isolatedWareHouses = getWarehouseByUserIdAndOrgId(userId, isolatedOrgList);
        if (CollectionUtils.isEmpty(isolatedWareHouses)) {
            return new QFilter("org", QCP.in, orgIds);
        }
		
        QFilter filter = getFilterByCA(isolatedOrgList, notIsolatedOrgList, isolatedWareHouses, queryKey);
		return filter;
	}

	private static QFilter getFilterByCA(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList,
			List<DynamicObject> isolatedWareHouses, String queryKey) {
		List<Long> isolatedWHIds = new ArrayList<>(isolatedWareHouses.size());
		for (DynamicObject wareHose : isolatedWareHouses) {
			Long wareHosePkValue = (Long)wareHose.getPkValue();
			isolatedWHIds.add(wareHosePkValue);
		}

		// Example: isolated [1], not isolated [2], permitted {10}, queryKey "billentry.warehouse"
		// gives (org in [1] and billentry.warehouse in [10]) or org in [2]. Orgs in neither list
		// have no clause that admits them.
		QFilter filter = new QFilter("org", QCP.in, isolatedOrgList)
	            .and(new QFilter(queryKey, QCP.in, isolatedWHIds));
		filter.or(new QFilter("org", QCP.in, notIsolatedOrgList));
		return filter;
	}

	/**
	 * 需要业务权限组织+仓库联合过滤
	 * @param userId
	 * @param orgIds
	 * @return
	 */
	public static List<DynamicObject> getWarehouseByUserIdAndOrgId(Long userId, List<Long> orgIds) {
		// Returns warehouse objects rather than ids. An empty org list returns an empty list
		// without querying. A null formId means the stock-count condition is never added.
		List<DynamicObject> warehouses = new ArrayList<DynamicObject>(16);
		if (orgIds.isEmpty()) {
			return warehouses;
		}
		Set<Long> operatorIds = getOperatorIds(userId);
		DynamicObject[] warehouseSetups =
				getWarehouseSetups(orgIds, operatorIds, null);
		warehouseCorrection(orgIds, warehouses, warehouseSetups);
		return warehouses;
	}


	/**
	 * 需要业务权限组织+仓库联合过滤
	 * @param userId
	 * @param orgIds
	 * @return
	 */
	public static Map<Long,Set<Long>> getWarehouseByUserIdAndOrgIds(Long userId, List<Long> orgIds) {
		// Same lookup grouped by org: each key is an org id and each value is the set of that
		// org's warehouse ids. An empty org list gives an empty map.
		if (orgIds.isEmpty()) {
			return new HashMap<Long,Set<Long>>(1);
		}
		Set<Long> operatorIds = getOperatorIds(userId);
		DynamicObject[] warehouseSetups =
				getWarehouseSetups(orgIds, operatorIds, null);
		Map<Long, Set<Long>> longSetMap = warehouseIds(orgIds,warehouseSetups);

		return longSetMap;
	}

	/**
	 * 需要业务权限组织+仓库联合过滤，区分单据
	 * @param userId
	 * @param orgIds
	 * @param formId
	 * @return
	 */
	public static List<DynamicObject> getWarehouseByUserIdAndOrgId(Long userId, List<Long> orgIds, String formId) {
		List<DynamicObject> warehouses = new ArrayList<DynamicObject>(16);
		if (orgIds.isEmpty()) {
			return warehouses;
		}
		Set<Long> operatorIds = getOperatorIds(userId);
		DynamicObject[] warehouseSetups = getWarehouseSetups(orgIds, operatorIds, formId);
		warehouseCorrection(orgIds, warehouses, warehouseSetups);
		return warehouses;
	}

	/**
	 * Adds the warehouse of every setup found for the user. Then, for each requested org with no
	 * matching setup, it loads all of that org's startstatus B setups from cache and adds those
	 * warehouses too; duplicates are kept. Example: orgs [1,2] with user setups only in org 1
	 * gives org 1's user warehouses plus all of org 2's.
	 */
	private static void warehouseCorrection(List<Long> orgIds, List<DynamicObject> warehouses,
			DynamicObject[] warehouseSetups) {
		// 当前操作人未配置仓库的组织，要把该组织下的有效仓库补充进来
		List<Object> notOperatorOrgIds = new ArrayList<>(orgIds);
		for (DynamicObject warehouseSetup : warehouseSetups) {
			warehouses.add(warehouseSetup.getDynamicObject("warehouse"));
			DynamicObject org = warehouseSetup.getDynamicObject("org");
			// Declaring orgId as Object selects the remove(Object) overload, so the org is removed
			// by value and not by index.
			Object orgId = org.getPkValue();
			notOperatorOrgIds.remove(orgId);
		}
		if(!notOperatorOrgIds.isEmpty()) {//补充遗漏的组织的仓库
			QFilter orgf = new QFilter("org", QCP.in, notOperatorOrgIds.toArray());
			orgf.and(new QFilter("startstatus", QCP.equals, "B"));
			Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "warehouse", new QFilter[] { orgf });
			for (Map.Entry<Object, DynamicObject> objectEntry : warehouseDycs.entrySet()) {
				DynamicObject warehouse=objectEntry.getValue().getDynamicObject("warehouse");
				warehouses.add(warehouse);
			}
		}
	}

	private static Map<Long,Set<Long>> warehouseIds(List<Long> orgIds, DynamicObject[] warehouseSetups) {
		Map<Long,Set<Long>> orgToWarehouse=new HashMap<>(16);
		List<Object> notOperatorOrgIds = new ArrayList<>(orgIds);
		for (DynamicObject warehouseSetup : warehouseSetups) {
			Long warehouseId=warehouseSetup.getLong("warehouse.id");
			DynamicObject org = warehouseSetup.getDynamicObject("org");
			// The lookup uses the pk object as the key, while the put casts it to Long, so org
			// primary keys are expected to be Long values.
			if(!orgToWarehouse.containsKey(org.getPkValue())) {
	            orgToWarehouse.put((Long) org.getPkValue(), new HashSet<Long>(16));
			}
			orgToWarehouse.get((Long)org.getPkValue()).add(warehouseId);
			Object orgId = org.getPkValue();
			notOperatorOrgIds.remove(orgId);
		}
		if(!notOperatorOrgIds.isEmpty()) {//补充遗漏的组织的仓库
			QFilter orgf = new QFilter("org", QCP.in, notOperatorOrgIds.toArray());
			orgf.and(new QFilter("startstatus", QCP.equals, "B"));

			// The fallback here selects "org,warehouse", because each cached setup's org id is
			// needed to group it; warehouseCorrection only selects "warehouse".
			Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "org,warehouse", new QFilter[] { orgf });
			for (Map.Entry<Object, DynamicObject> objectEntry : warehouseDycs.entrySet()) {
                Long warehouseId = objectEntry.getValue().getLong("warehouse.id");
                Long orgId = objectEntry.getValue().getLong("org.id");
                if (!orgToWarehouse.containsKey(orgId)) {
                    orgToWarehouse.put(orgId, new HashSet<Long>());
                }
                orgToWarehouse.get(orgId).add(warehouseId);
            }
		}

		return orgToWarehouse;
	}

	private static DynamicObject[] getWarehouseSetups(List<Long> orgIds, Set<Long> operatorIds, String formId) {
		// A setup qualifies when it belongs to one of the orgs, lists one of the user's operator
		// ids in its operator entries, and has startstatus B; the two stock-count form ids also
		// require initstatus B.
		QFilter qFilter = new QFilter("org", QCP.in, orgIds);
		qFilter.and(new QFilter("operatorentity.operatoruser", QCP.in, operatorIds));
		qFilter.and(new QFilter("startstatus", QCP.equals, "B"));
		/* 仅用于库存盘点单和库存盘点方案参照过滤 */
		if ("im_invcountscheme".equals(formId) || "im_invcountbill".equals(formId)) {
			qFilter.and(new QFilter("initstatus", QCP.equals, "B"));
		}
		return BusinessDataServiceHelper.load("im_warehousesetup", "org,warehouse", qFilter.toArray());
	}

	private static Set<Long> getOperatorIds(Long userId) {
		// Loads the user's operator records with group type KCZ; the returned set is empty when
		// the user has none.
		QFilter qFilter1 = new QFilter("operatorid", QCP.equals, userId);
		qFilter1.and(new QFilter("opergrptype", QCP.equals, "KCZ"));
		DynamicObject[] ids = BusinessDataServiceHelper.load("bd_operator", "id" , qFilter1.toArray());
		Set<Long> operatorIds = new HashSet<>(ids.length);
		if (ids.length <= 0) {
			return operatorIds;
		}
		for (DynamicObject id : ids) {
			operatorIds.add(Long.parseLong(id.getPkValue().toString()));
		}
		return operatorIds;
	}
	
	
	/**
	 * 通过组织获取权限仓库已配置的仓库
	 */
	public static List<DynamicObject> getWarehouses(Object org, String reportName, boolean isQuery) {
		// org may be a single DynamicObject or a collection; any other type, null included, yields
		// an empty list. For a single org, warehouses are returned only when its parameter is
		// Boolean true.
		List<DynamicObject> warehouses = new ArrayList<>(16);
		Long userId = UserServiceHelper.getCurrentUserId();
		if (org instanceof DynamicObject) {
			DynamicObject orgObj = (DynamicObject) org;
            Object warehouseIsolate = AppParameterHelper.getAppParameterByFormId(reportName,
					Long.valueOf(Long.parseLong(orgObj.getPkValue().toString())), "fwarehouseisolate");
            if (warehouseIsolate instanceof Boolean && (Boolean)warehouseIsolate) {
                warehouses = getWarehouseByUserIdAndOrgId(userId, Collections.singletonList((Long) orgObj.getPkValue()), null);
            }
        } else if (org instanceof DynamicObjectCollection) {
			List<Long> listOrgId = new ArrayList<>();
			for (DynamicObject dynamicObject : (DynamicObjectCollection) org) {
				// isQuery picks the field that holds the org id in each row: "id" when true,
				// "fbasedataid_id" otherwise.
				listOrgId.add(dynamicObject.getLong(isQuery ? "id" : "fbasedataid_id"));
			}
			List<Long> isolateOrgList = new ArrayList<Long>(16);
			List<Long> notIsolateOrgList = new ArrayList<Long>(16);
			buildIsolateList(listOrgId, isolateOrgList, notIsolateOrgList);
			List<DynamicObject> notIsoWarehouse = getAllWarehouse(notIsolateOrgList);
			List<DynamicObject> isoWarehouses = getWarehouseByUserIdAndOrgId(userId, isolateOrgList, null);
			// Merging through a HashSet drops duplicates by DynamicObject equality, and the order
			// of the result is not defined.
			Set<DynamicObject> dynamicObjects = new HashSet<DynamicObject>(notIsoWarehouse);
			dynamicObjects.addAll(isoWarehouses);
			warehouses.addAll(dynamicObjects);
		}
		return warehouses;
	}
	
	private static List<DynamicObject> getAllWarehouse(List<Long> orgIds) {
		List<DynamicObject> result = new ArrayList<>(16);
		if (orgIds == null || orgIds.isEmpty()) {
			return result;
		}
		QFilter orgf = new QFilter("org", QCP.in, orgIds.toArray());
		orgf.and(new QFilter("startstatus", QCP.equals, "B"));
		Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "warehouse", new QFilter[] { orgf });
		for (DynamicObject warehouseSetup : warehouseDycs.values()) {
			result.add(warehouseSetup.getDynamicObject("warehouse"));
		}
		return result;
	}

	/**
	 * 通过组织获取权限仓库已配置的仓库ID
	 */
	public static List<Long> getWarehouseIds(Object org, String reportName, boolean isQuery) {
		// Id-only counterpart of getWarehouses that reads DataSet rows instead of loading objects;
		// the same org types and isolation rules apply.
		List<Long> warehouses = new ArrayList<>(16);
		Long userId = UserServiceHelper.getCurrentUserId();
		if (org instanceof DynamicObject) {
			DynamicObject orgObj = (DynamicObject) org;
			Object warehouseIsolate = AppParameterHelper.getAppParameterByFormId(reportName,
					Long.valueOf(Long.parseLong(orgObj.getPkValue().toString())), "fwarehouseisolate");
			if (warehouseIsolate instanceof Boolean && (Boolean)warehouseIsolate) {
				warehouses = getWarehouseIdsByUserIdAndOrgId(userId, Collections.singletonList((Long) orgObj.getPkValue()), null);
			}
		} else if (org instanceof DynamicObjectCollection) {
			List<Long> listOrgId = new ArrayList<>();
			for (DynamicObject dynamicObject : (DynamicObjectCollection) org) {
				listOrgId.add(dynamicObject.getLong(isQuery ? "id" : "fbasedataid_id"));
			}
			List<Long> isolateOrgList = new ArrayList<Long>(16);
			List<Long> notIsolateOrgList = new ArrayList<Long>(16);
			buildIsolateList(listOrgId, isolateOrgList, notIsolateOrgList);
			List<Long> notIsoWarehouse = getAllWarehouseIds(notIsolateOrgList);
			List<Long> isoWarehouses = getWarehouseIdsByUserIdAndOrgId(userId, isolateOrgList, null);
			// The HashSet removes duplicate ids between the two sources, and the order of the
			// returned list is not defined.
			Set<Long> dynamicObjects = new HashSet<>(notIsoWarehouse);
			dynamicObjects.addAll(isoWarehouses);
			warehouses.addAll(dynamicObjects);
		}
		return warehouses;
	}

	public static List<Long> getWarehouseIdsByUserIdAndOrgId(Long userId, List<Long> orgIds, String formId) {
		List<Long> warehouses = new ArrayList<Long>(16);
		if (orgIds.isEmpty()) {
			return warehouses;
		}
		Set<Long> operatorIds = getOperatorIds(userId);

		// The DataSet is closed in finally, so it is released even when reading the rows throws.
		DataSet warehouseSetups = getWarehouseSetupIds(orgIds, operatorIds, formId);
		try {
			warehouseIdsCorrection(orgIds, warehouses, warehouseSetups);
		} finally {
			warehouseSetups.close();
		}
		return warehouses;
	}

	private static DataSet getWarehouseSetupIds(List<Long> orgIds, Set<Long> operatorIds, String formId) {
		QFilter qFilter = new QFilter("org", QCP.in, orgIds);
		qFilter.and(new QFilter("operatorentity.operatoruser", QCP.in, operatorIds));
		qFilter.and(new QFilter("startstatus", QCP.equals, "B"));
		/* 仅用于库存盘点单和库存盘点方案参照过滤 */
		if ("im_invcountscheme".equals(formId) || "im_invcountbill".equals(formId)) {
			qFilter.and(new QFilter("initstatus", QCP.equals, "B"));
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet(WareHouseIsolateHelper.class.getName(), "im_warehousesetup", "org.id,warehouse.id", qFilter.toArray(), null);
		return dataSet;
	}

	private static void warehouseIdsCorrection(List<Long> orgIds, List<Long> warehouses, DataSet warehouseSetups) {
		// 当前操作人未配置仓库的组织，要把该组织下的有效仓库补充进来
		List<Long> notOperatorOrgIds = new ArrayList<>(orgIds);

		// Each row's org id is crossed off the list, leaving the orgs where the user has no setup;
		// those orgs then get all of their startstatus B warehouse ids.
		while (warehouseSetups.hasNext()) {
			Row next = warehouseSetups.next();
			// Kept as Object so that remove uses the by-value overload instead of treating the id
			// as an index.
			Object orgId = next.get("org.id");
			Long whId = next.getLong("warehouse.id");
			warehouses.add(whId);
			notOperatorOrgIds.remove(orgId);
		}
		if(!notOperatorOrgIds.isEmpty()) {//补充遗漏的组织的仓库
			warehouses.addAll(getAllWarehouseIds(notOperatorOrgIds));
		}
	}

	private static List<Long> getAllWarehouseIds(List<Long> orgIds) {
		List<Long> result = new ArrayList<>(16);
		if (orgIds == null || orgIds.isEmpty()) {
			return result;
		}
		QFilter orgf = new QFilter("org", QCP.in, orgIds.toArray());
		orgf.and(new QFilter("startstatus", QCP.equals, "B"));
		// Reads warehouse ids straight from a query instead of the cache that getAllWarehouse
		// uses; the DataSet is closed in finally.
		DataSet dataSet = QueryServiceHelper.queryDataSet(WareHouseIsolateHelper.class.getName(), "im_warehousesetup", "warehouse.id", orgf.toArray(), null);
		try {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				Long whId = next.getLong("warehouse.id");
				result.add(whId);
			}
		} finally {
			dataSet.close();
		}
		return result;
	}

	/**
	 * 构造采购单据的仓库隔离参照
	 */
	private static QFilter buildPurWarehouseQfilter(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList, List<Long> isolatedWHIds) {
		// Purchase-in bills, and inspection bills on the operator-setup path: isolated-org bills
		// pass when the entry warehouse is permitted or 0, or when the entry out-warehouse is
		// permitted.
		QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList).or("billentry", QCP.equals, null);
		QFilter qFilter1 = new QFilter("billentry.warehouse", QCP.in, isolatedWHIds)
				.or("billentry.warehouse", QCP.equals, 0)
				.or("billentry.outwarehouse", QCP.in, isolatedWHIds);
		QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
		QFilter qFilter3 = qFilter1.and(qFilter2);
		filter.or(qFilter3);
		return filter;
	}

	/**
	 * 构造质检单据的仓库隔离参照
	 */
	private static QFilter buildInspectWarehouseQFilter(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList, List<Long> isolatedWHIds) {
		// Inspection bills on the data-control path: a permitted value in any of the four entry
		// warehouse fields admits an isolated-org bill. There is no explicit 0 clause, so unset
		// warehouses match only through the 0 seeded when no warehouse was found.
		QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList).or("billentry", QCP.equals, null);
		QFilter qFilter1 = new QFilter("billentry.warehouse", QCP.in, isolatedWHIds)
				.or("billentry.outwarehouse", QCP.in, isolatedWHIds)
				.or("billentry.qualifiedwarehouse", QCP.in, isolatedWHIds)
				.or("billentry.unqualifiedwarehouse", QCP.in, isolatedWHIds);
		QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
		QFilter qFilter3 = qFilter1.and(qFilter2);
		filter.or(qFilter3);
		return filter;
	}
}
