/*
 * Restricts three warehouse data-permission schemes by warehouse isolation. filter reads the
 * fwarehouseisolate parameter for the org or auxorg ids to decide whether the handler applies.
 * dealParamMap finds the current user's operators in enabled inventory operator groups of those
 * orgs. It writes them under both operator and auxoperator in a copy of the parameter map.
 * dealResult returns the result set unchanged.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.helper.ParamsHelper;

/**
 * <P>参数设置-启用仓储隔离，与仓库数据控制进行联动：
 * <br>参数设置启用仓储隔离（fwarehouseisolate）=true时，
 * <br>注册仓库权限方案时，操作员中仅能获取当前用户在当前所属组织下的所属操作员组中所属的操作员；
 * <br>基础资料中,仓库设置-是否隔离时，仅能获取当前用户在当前所属组织下的所属操作员组中所属的操作员；
 * </P>
 *
 */
public class WarehouseIsolateResultHandle implements DataCtrlSchemeResultHandle {

	/**
	 * <P>受该处理器影响的权限控制方案
	 * <br>invop_wh_ctrl：注册仓库数据权限方案（公共）
	 * <br>invop_auxwh_ctrl：注册辅助属性仓库数据权限方案（公共）
	 * <br>auxinvop_auxwh_ctrl：注册辅助计量仓库数据权限方案（公共）
	 * </P>
	 */
	@Override
	public Set<String> supportDataCtrlNum() {
		// A new mutable set is built on every call, so callers can change it without affecting
		// later calls.
		return new HashSet<>(Arrays.asList("invop_wh_ctrl","invop_auxwh_ctrl","auxinvop_auxwh_ctrl"));
	}

	/**
	 * 包含所属组织，且至少有一个组织的系统参数启用仓储隔离=true的，则过滤通过
	 * @param paramMap
	 */
	@Override
	public boolean filter(Map<String, Object> paramMap) {
		// org takes precedence and auxorg is read only when org is absent; with neither key there
		// is no org to check, so the handler does not apply.
		Object org = paramMap.get("org");
		if(org==null){
			org = paramMap.get("auxorg");
			if(org == null)
				return false;
		}
		List<Long> orgIds = new ArrayList<>();
		// The org value is either a single Long or a collection of Long ids; anything that is not
		// a Long is cast to a Collection.
		if (org instanceof Long){
			//根据组织获取系统参数
			orgIds.add((Long) org);
		}else{
			//根据组织获取系统参数
			orgIds.addAll((Collection<Long>) org);
		}
		Map<Long,Object> params = ParamsHelper.getAppParams(orgIds,"fwarehouseisolate");
		for(Map.Entry<Long, Object> entry : params.entrySet() ){
			Object warehouseIsolate = entry.getValue();
			// Only a real Boolean true counts, and null or non-Boolean values are skipped. For
			// example, orgs [1, 2] with values {1: false, 2: true} pass because of org 2.
			if(warehouseIsolate instanceof Boolean && (Boolean)warehouseIsolate){
				return true;
			}
		}
		return false;
	}

	/**
	 * 当前登录人所属的库存业务员在组织工厂内的操作员作为传入的操作员参数进行注册
	 */
	@Override
	public Map<String, Object> dealParamMap(DynamicObject entity, String dataCtrlSchemeNum, Map<String, Object> paramMap) {
		// Uses the same org and auxorg fallback as filter but has no null check, so the map must
		// hold one of the two keys.
		Object org = paramMap.get("org");
		if(org==null){
			org = paramMap.get("auxorg");
		}
		List<Long> orgIds = new ArrayList<>();
		if (org instanceof Long){
			orgIds.add((Long) org);
		}else{
			orgIds.addAll((Collection<Long>) org);
		}
		//获取当前登录用户，并取出组织内库存业务员，放入operator动态属性
		Long userId = RequestContext.get().getCurrUserId();
		Set<Long> operatorIds = getOperatorIds(orgIds, userId);
		// When the user has no matching operator, an empty map is returned instead of the original
		// parameters.
		if(operatorIds.isEmpty()){
			return Collections.emptyMap();
		}
		// Works on a copy so the incoming map is left unchanged; both operator keys receive the
		// same id set.
		Map<String,Object> newParams = new HashMap<>(paramMap);
		newParams.put("operator",operatorIds);
		newParams.put("auxoperator",operatorIds);
		return newParams;
	}

	/**
	 * 获取当前登录用户，并取出组织内库存业务员，放入operator动态属性
	 * @param orgIds 所属组织（库存组织或成本组织）
	 * @param userId 当前登录用户
	 * @return 当前登录用户所属的组织内的库存业务员
	 */
	private Set<Long> getOperatorIds(List<Long> orgIds, Long userId) {
		// Matches operator rows that belong to this user, have group type KCZ, and sit in one of
		// the orgs' enabled inventory operator groups.
		QFilter qFilter = new QFilter("operatorid","=",userId);
		qFilter.and(new QFilter("opergrptype","=","KCZ"));
		qFilter.and(new QFilter("operatorgrpid","in",getOperatorGroupByOrg(orgIds)));
		DynamicObjectCollection operators = QueryServiceHelper.query("bd_operator","id", qFilter.toArray());

		// The set is sized to the row count; an empty query result gives an empty set.
		Set<Long> operatorIds = new HashSet<>(operators.size());
		if(operators.isEmpty()){
			return operatorIds;
		}
		for(DynamicObject operator:operators){
			operatorIds.add(operator.getLong("id"));
		}
		return operatorIds;
	}
	
	/**
	 * <P>获取改组织下的启用的、库存业务员的操作员组
	 * </P>
	 * @param orgIdList
	 * @return 操作员组ID列表，无结果时为空列表
	 */
	private List<Long> getOperatorGroupByOrg(List<Long> orgIdList){
		// Combines the base-data visibility filter for the org ids with the inventory group type
		// and enabled status.
		QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgIdList,true);
		QFilter qFilter2 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());
		qFilter2.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				new QFilter[]{ qFilter1,qFilter2});
		// Starts from a shared immutable empty list; only a non-empty cache load gets a new list
		// filled with the primary keys cast to Long.
		List<Long> operatorGroupList = Collections.emptyList();
		if(map != null && !map.isEmpty()) {
			List<DynamicObject> list = new ArrayList<>(map.values());
			operatorGroupList = new ArrayList<>(list.size());
			for(int i = 0;i<list.size();i++) {
				operatorGroupList.add((Long) list.get(i).getPkValue());
			}
		}
		return operatorGroupList;
	}

	/**
	 * 数据结果不变，原样返回
	 */
	@Override
	public Set<Long> dealResult(Set<Long> dataSet) {
		return dataSet;
	}

}
