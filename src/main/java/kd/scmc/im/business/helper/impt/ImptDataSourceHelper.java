/*
 * Builds lookup maps keyed by ids: the orgs, departments, warehouses and owners related to each
 * org; per material, its aux property settings and its allowed units; business types and stock
 * schemes by form; transceiver values by bill; and the inventory orgs the current user may use.
 * Each public method runs its own queries through BusinessDataServiceHelper.loadFromCache,
 * QueryServiceHelper or OrgUnitServiceHelper and returns a new map or set. Where an org finds no
 * relation, several methods fall back to a broad list of enabled (or enabled and audited) records.
 * The methods share only the private filter builders and, for the permission lookups, an app cache
 * keyed per user, so no call order is needed.
 */
package kd.scmc.im.business.helper.impt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.util.JSONUtils;
import kd.scmc.im.business.balance.recal.BalReCalCache;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.enums.EnableStatusEnum;

/**
 * 导入数据源Helper
 *
 */
public class ImptDataSourceHelper {

	/**
	 * 获取采购组织&需求组织
	 * @param purOrgIds
	 * @return
	 */
	public static Map<Long, List<Long>> getPurToReqOrgs(Set<Long> purOrgIds) {
		// For each purchase org, asks the org service for the orgs linked from the purchase view
		// to the org-unit view; the result has one key per input id.
		Map<Long, List<Long>> purToReqOrgs = new HashMap<Long, List<Long>>();
		// Loaded once before the loop, and every org that needs the fallback gets this same list
		// instance.
		List<Long> bosOrgs = new ArrayList<Long>(getBosOrgs());
		for (Long orgId : purOrgIds) {
			List<Long> reqOrgs = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_PURCHASE.getViewType(), orgId, OrgViewTypeEnum.IS_ORGUNIT.getViewType(), true);
			if(reqOrgs==null || reqOrgs.isEmpty()) {
				// A null or empty relation list falls back to all enabled orgs instead of leaving
				// the org without candidates.
				purToReqOrgs.put(orgId, bosOrgs);
			} else {
				purToReqOrgs.put(orgId, reqOrgs);	
			}
		}
		return purToReqOrgs;
	}
	
	/**
	 * 获取库存组织&采购组织
	 * @param 
	 * @return
	 */
	public static Map<Long, List<Long>> getInvToPurOrgs(Set<Long> orgIds) {
		// Same pattern as getPurToReqOrgs, from the inventory view to the purchase view; the
		// fallback list holds every enabled org flagged as a purchase org.
		Map<Long, List<Long>> invToPurOrgs = new HashMap<Long, List<Long>>();
		//所有采购组织
		QFilter purFunFilter = getEnableFilter();
		// getEnableFilter returns a new filter on each call, so adding the purchase flag here
		// leaves other callers' filters unchanged.
		purFunFilter.and("fispurchase", "=", Boolean.TRUE);
		Map<Object, DynamicObject> purFunOrgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id", purFunFilter.toArray());
		List<Long> toPurOrgIds = new ArrayList<Long>(10);
		for (Object purOrgId : purFunOrgs.keySet()) {
			// Cache keys come back as Objects; going through String turns each one into a Long
			// whatever its boxed type.
			Long purOrgIdTemp = Long.valueOf(String.valueOf(purOrgId));
			toPurOrgIds.add(purOrgIdTemp);
		}
		
		for (Long orgId : orgIds) {
			List<Long> purOrgs = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_INVENTORY.getViewType(), orgId, OrgViewTypeEnum.IS_PURCHASE.getViewType(), true);
			if(purOrgs==null || purOrgs.isEmpty()) {
				invToPurOrgs.put(orgId, toPurOrgIds);
			} else {
				invToPurOrgs.put(orgId, purOrgs);
			}
		}
		return invToPurOrgs;
	}
	
	/**
	 * 获取组织及其对应部门集合
	 * @param orgIds
	 * @param orgToDefDeptId 组织对应的默认部门
	 * @return
	 */
	public static Map<Long, List<Long>> getOrgToDepts(Set<Long> orgIds, Map<Long, Long> orgToDefDeptId) {
		// Each org maps to the admin org relation ids returned for it, then each default
		// department is merged into its org's list. Example: defaults {10: 501} and org 10 with
		// relation ids [200, 300] give [200, 300, 501]; an org 11 present only in the defaults
		// gets [501].
		Map<Long, List<Long>> orgToDepts = new HashMap<Long, List<Long>>(16);
		QFilter adminOrgFilter = getAuditedFilter();
		Map<Object, DynamicObject> adminOrgs = BusinessDataServiceHelper.loadFromCache("bos_adminorg", "id", adminOrgFilter.toArray());
		Set<Object> adminOrgIds = adminOrgs.keySet();
		List<Long> toAdminOrgIds = new ArrayList<Long>(10);
		for (Object adminOrgId : adminOrgIds) {
			Long orgIdTemp = Long.valueOf(String.valueOf(adminOrgId));
			toAdminOrgIds.add(orgIdTemp);
		}
		
		for (Long orgId : orgIds) {
			List<Long> subDeptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
			if (subDeptIds.isEmpty()) {
				// When the relation lookup finds nothing, the org gets all enabled, audited admin
				// orgs, and this list is shared by every such org.
				orgToDepts.put(orgId, toAdminOrgIds);
			} else {
				orgToDepts.put(orgId, subDeptIds);
			}
		}
		
		// With no default departments the relation lists are returned as they are;
		// getOrgToBizDepts always takes this path.
		if(orgToDefDeptId==null || orgToDefDeptId.isEmpty()) {
			return orgToDepts;
		}
		for (Entry<Long, Long> orgToDefDept : orgToDefDeptId.entrySet()) {
			Long orgId = orgToDefDept.getKey();
			Long deptId = orgToDefDept.getValue();
			List<Long> deptIds = orgToDepts.get(orgId);
			if(deptIds==null) {
				orgToDepts.put(orgId, Collections.singletonList(deptId));
				continue;
			}
			
			// The contains check keeps a default department from appearing twice in an org's list.
			if(!deptIds.contains(deptId)) {
				deptIds.add(deptId);
			}
		}
		return orgToDepts;
	}
	
	/**
	 * 获取组织及其操作部门集合
	 * @param orgIds
	 * @return
	 */
	public static Map<Long, List<Long>> getOrgToBizDepts(Set<Long> orgIds) {
		return getOrgToDepts(orgIds, null);
	}
	
	/**
	 * 获取物料和物料的辅助属性尺寸、辅助属性类型属性
	 * @param materialIds
	 * @return
	 */
	public static Map<String, Object> getMaterialToAuxptys(Set<Long> materialIds) {
		// Returns a map with two entries. "materialToAuxptySize" counts, per material, the aux
		// properties that survive the inner join with enabled, audited properties.
		// "materialToAuxSetup" lists a settings map only for properties whose valuetype is "3".
		// Example: material 100 with three joined properties, one of valuetype "3" with datatype
		// {"type":"varchar","length":20}, gives size 3 and one setup map holding length 20 plus
		// valType, flexfield, istrim, auxptyName and valueType.
		Map<String, Object> proKeyToAuxInfo = new HashMap<String, Object>(16);
		Map<Long, Integer> materialToAuxptySize = new HashMap<Long, Integer>(16);
		Map<Long, List<Map<String, Object>>> materialToAuxSetup = new HashMap<Long, List<Map<String,Object>>>(16);
		QFilter materialFilter = new QFilter("id", "in", materialIds);
		QFilter flexProFilter = getAuditedFilter();
		//查询物料
		DataSet materialSet = QueryServiceHelper.queryDataSet(getAlgoKey(), 
				"bd_material", "id as materialId,auxptyentry.auxpty as auxptyId", 
				materialFilter.toArray(), "");
		//查询辅助属性
		DataSet flexProSet = QueryServiceHelper.queryDataSet(getAlgoKey(), 
				"bd_auxproperty", "id as auxptyId,flexfield,valuetype,manuallydatatype as datatype,istrim,name as auxptyName", 
				flexProFilter.toArray(), "");
		//关联
		DataSet auxptyInfoSet = materialSet.join(flexProSet, JoinType.INNER)
			.select(new String[] {"materialId","auxptyId"}, new String[] {"flexfield","valuetype","datatype","istrim","auxptyName"})
			.on("auxptyId", "auxptyId")
			.finish();
		// Each row is one material and property pair; a material with no enabled, audited property
		// never appears in either map.
		while(auxptyInfoSet.hasNext()) {
			int auxptySize = 0;
			Map<String, Object> auxDataSetup = new HashMap<String, Object>(16);
			Row row = auxptyInfoSet.next();
			Long materialId = row.getLong("materialId");
			String valueType = row.getString("valuetype");
			//统计辅助属性个数
			if(!materialToAuxptySize.containsKey(materialId)) {
				auxptySize = 1;
			} else {
				auxptySize = materialToAuxptySize.get(materialId)+1;
			}
			// Counting happens before the valuetype check, so the size also includes properties
			// that get no setup entry.
			materialToAuxptySize.put(materialId, auxptySize);
			if(!"3".equals(valueType)) {
				continue;
			}
			
			String flexfield = row.getString("flexfield");
			String dataType = row.getString("datatype");
			Boolean istrim = row.getBoolean("istrim");
			String auxptyName = row.getString("auxptyName");
			try {
				// The datatype column holds JSON; a parse IOException is rethrown as a
				// KDBizException carrying the parser message, which ends the whole lookup.
				Map<String, Object> dataTypeData = (Map<String, Object>) JSONUtils.cast(dataType, Map.class);
				String valType = (String) dataTypeData.get("type");
			
				// Only decimal and varchar add type-specific keys; any other type still gets the
				// common keys below.
				if("decimal".equals(valType)) {
					Double minValue = (Double) dataTypeData.get("min");
					Double maxValue = (Double) dataTypeData.get("max");
					Integer precision = (Integer) dataTypeData.get("precision");
					Integer scale = (Integer) dataTypeData.get("scale");
					//最小值
					auxDataSetup.put("minValue", minValue);
					//最大值
					auxDataSetup.put("maxValue", maxValue);
					//精度
					auxDataSetup.put("precision", precision);
					//小数点
					auxDataSetup.put("scale", scale);
				} else if("varchar".equals(valType)) {
					Integer length = (Integer) dataTypeData.get("length");
					auxDataSetup.put("length", length);
				}
				auxDataSetup.put("valType", valType);
				auxDataSetup.put("flexfield", flexfield);
				auxDataSetup.put("istrim", istrim);
				auxDataSetup.put("auxptyName", auxptyName);
				auxDataSetup.put("valueType", valueType);
				if(!materialToAuxSetup.containsKey(materialId)) {
					materialToAuxSetup.put(materialId, new ArrayList<Map<String,Object>>());
				}
				materialToAuxSetup.get(materialId).add(auxDataSetup);
			}catch (IOException e) {
				throw new KDBizException(String.format(ResManager.loadKDString("解析辅助属性值时异常：%s。", "ImptDataSourceHelperAuxptyParseErr",  "scmc-im-business", new Object[0]), e.getMessage()));
			}
		}
		proKeyToAuxInfo.put("materialToAuxptySize", materialToAuxptySize);
		proKeyToAuxInfo.put("materialToAuxSetup", materialToAuxSetup);
		
		return proKeyToAuxInfo;
	}

	/**
	 * 获取核算组织
	 * @param invOrgIds
	 * @return
	 */
	public static Map<Long, List<Object>> getOrgToAccountOwners(Set<Long> invOrgIds) {
		// Each inventory org starts with its owners from OwnerHelper, then gets the id of the
		// accounting business unit the org service returns for it. Orgs whose unit map is null or
		// empty keep only their owner list.
		Map<Long, List<Object>> invOrgToOwners = new HashMap<Long, List<Object>>(16);
		for (Long orgId : invOrgIds) {
			List<Object> ownerArray = OwnerHelper.getOwners(orgId);
			// Copied into a new ArrayList so the add below changes only the list held in this map.
			List<Object> ownerIds = new ArrayList<Object>(ownerArray);
			invOrgToOwners.put(orgId, ownerIds);
		}
		
		List<Long> orgIds = new ArrayList<Long>(invOrgIds);
		Map<Long,Map<String,Object>> accountingBizUnit = OrgUnitServiceHelper.getAccountingBizUnit(15L, orgIds, Boolean.FALSE, Boolean.TRUE);
		
		for (Entry<Long, Map<String, Object>> accountingBizEntry : accountingBizUnit.entrySet()) {
			Long orgId = accountingBizEntry.getKey();
			Map<String, Object> accountingBizMap = accountingBizEntry.getValue();
			if (accountingBizMap==null || accountingBizMap.isEmpty()) {
				continue;
			}
			Object ownerId = accountingBizMap.get("id");
			// putIfAbsent covers an org that the service returns but that has no list yet.
			invOrgToOwners.putIfAbsent(orgId, new ArrayList<Object>(16));
			invOrgToOwners.get(orgId).add(ownerId);
		}
		
		return invOrgToOwners;
	}
	
	/**
	 * 获取固定（单位转换方式）的基本单位/物料+多计量单位换算关系
	 * @param materialToBaseUnit
	 * @return
	 */
	public static Map<Long, Set<Long>> getFixedConvertTypeUnits(Map<Long, Long> materialToBaseUnit) {
		// Collects, per material, the units of its multi-unit rows with converttype "1", then adds
		// the material's base unit, so every key of materialToBaseUnit ends up in the result.
		// Example: material 7 with base unit 3 and fixed rows for units 5 and 6 gives {5, 6, 3};
		// material 8 with no such rows gives only its base unit.
		Map<Long, Set<Long>> materialToUnits = new HashMap<Long, Set<Long>>(16);
		Set<Long> materialIds = materialToBaseUnit.keySet();
		String selectUnitFields = "measureunitid as unitId,materialid";
		QFilter unitFilter = new QFilter("converttype", "=", "1");//固定
		unitFilter.and("materialid", "in", materialIds);
		DataSet unitDataSet = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_multimeasureunit", 
				selectUnitFields, unitFilter.toArray(), "");
		unitDataSet = unitDataSet.select(new String[] {"unitId", "materialid"});
		while (unitDataSet.hasNext()) {
			Row row = unitDataSet.next();
			Long materialId = row.getLong("materialid");
			Long unitId = row.getLong("unitId");
			// Rows without a material id are dropped because they cannot be keyed.
			if (materialId==null) {
				continue;
			}
			if(!materialToUnits.containsKey(materialId)) {
				materialToUnits.put(materialId, new HashSet<Long>());
			}
			materialToUnits.get(materialId).add(unitId);
		}
		
		//处理没有固定多计量单位换算的基本单位
		Set<Long> materialToUnits_Key = materialToUnits.keySet();
		for (Long materialId : materialIds) {
			if(!materialToUnits_Key.contains(materialId)) {
				materialToUnits.put(materialId, new HashSet<Long>());
			}
			// Because the value is a Set, a base unit that is also one of the fixed units is
			// stored once.
			materialToUnits.get(materialId).add(materialToBaseUnit.get(materialId));
		}
		
		return materialToUnits;
	}

	/**
	 * 获取组织和仓库的对应数据
	 * @param orgIds
	 * @return orgId:warehouseId1,warehouseId2...
	 */
	public static Map<Long, Set<Long>> getOrgToWarehouses(Set<Long> orgIds) {
		return getOrgToWarehouses(orgIds, false);
	}
	
	/**
	 * 获取组织和仓库的对应数据
	 * 
	 * @param orgIds
	 * @param isOpenLocation
	 *            判断仓库是不是是否启用库位，默认否
	 * @return orgId:warehouseId1,warehouseId2...
	 */
	public static Map<Long, Set<Long>> getOrgToWarehouses(Set<Long> orgIds, boolean isOpenLocation) {
		// Keys only orgs with at least one warehouse setup row that passes the status filters.
		// Orgs without such a row are absent rather than mapped to an empty set, and an empty
		// input returns an empty map without querying.
		Map<Long, Set<Long>> orgToWarehouse = new HashMap<Long, Set<Long>>(16);
		if(orgIds.isEmpty()) {
			return orgToWarehouse;
		}
		QFilter whFilter = new QFilter("org", "in", orgIds);
		whFilter.and("startstatus", "=", "B");
		whFilter.and("initstatus", "=", "B");
		// With isOpenLocation true, only warehouses whose isopenlocation value is "1" are kept.
		if (isOpenLocation)
			whFilter.and("warehouse.isopenlocation", "=", "1");
		final String whSetupSelects = "org.id,warehouse.id";
		Map<Object, DynamicObject> warehouseSetups = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", whSetupSelects, 
				whFilter.toArray());
		for (DynamicObject warehouseSetup : warehouseSetups.values()) {
			Long warehouseId = warehouseSetup.getLong("warehouse.id");
			Long orgId = warehouseSetup.getLong("org.id");
			if(!orgToWarehouse.containsKey(orgId)) {
				orgToWarehouse.put(orgId, new HashSet<Long>());
			}
			orgToWarehouse.get(orgId).add(warehouseId);
		}
		return orgToWarehouse;
	}
	
	/**
	 * 获取单据对应的业务类型ID
	 *
	 * @param formId
	 * @return
	 */
	public static Set<Long> getBizTypes(String formId) {
		// Collects ids of enabled, audited business types whose bill entity's form is formId; the
		// set is empty when none match.
		Set<Long> bizTypeIds = new HashSet<Long>();
		QFilter bizTypeFilter = getAuditedFilter();
		bizTypeFilter.and("billentity.billform", "=", formId);
		Map<Object, DynamicObject> bizTypes = BusinessDataServiceHelper.loadFromCache("bd_biztype", "id", bizTypeFilter.toArray());
		if(bizTypes==null || bizTypes.isEmpty()) {
			return bizTypeIds;
		}
		
		for (DynamicObject bizTypeObj : bizTypes.values()) {
			Long bizTypeId = bizTypeObj.getLong("id");
			bizTypeIds.add(bizTypeId);
		}
		return bizTypeIds;
	}
	
	/**
	 * 获取有权限的库存组织
	 * @param formId
	 * @return
	 * @deprecated 方法中没有appId，使用 getHasPermissionOrgIds(String formId, String appId)方法
	 */
	@Deprecated
	public static Set<Long> getHasPermissionOrgIds(String formId) {
		// The org list comes from NewInvOrgHelper without an appId; it is loaded on a cache miss,
		// stored, and read from the cache on later calls.
		long userId = RequestContext.get().getCurrUserId();
		IAppCache appCache = BalReCalCache.getImAppCache();
		// The cache key is the class name plus the current user id and the form id, so each
		// form keeps its own organization list per user.
		String cacheKey = ImptDataSourceHelper.class.getName() + userId + "|" + formId;
		List<Map<String, String>> hasPermissionOrgs = (List<Map<String, String>>) appCache.get(cacheKey, List.class);
		if(hasPermissionOrgs == null) {
			hasPermissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId);
			appCache.put(cacheKey, hasPermissionOrgs);
		}
		Set<Long> orgIds = new HashSet<Long>(16);
		if(hasPermissionOrgs==null || hasPermissionOrgs.isEmpty()) {
			return orgIds;
		}
		
		for(Map<String, String> orgData : hasPermissionOrgs) {
			// Each org entry is a string map, and its "id" value is parsed with Long.valueOf, so a
			// non-numeric id throws NumberFormatException.
			orgIds.add(Long.valueOf(orgData.get("id")));
		}
		return orgIds;
	}
	
	/**
	 * 获取有权限的库存组织，按用户缓存
	 * @param formId
	 * @param appId
	 * @return
	 */
	public static Set<Long> getHasPermissionOrgIds(String formId, String appId) {
		// Same flow as the one-argument overload, but appId goes both to NewInvOrgHelper and into
		// the cache key.
		long userId = RequestContext.get().getCurrUserId();
		IAppCache appCache = BalReCalCache.getImAppCache();
		// The cache key is the class name plus the current user id, formId and appId, so a
		// cached list is reused only for the same form and app of the same user.
		String cacheKey = ImptDataSourceHelper.class.getName() + userId + "|" + formId + "|" + appId;
		List<Map<String, String>> hasPermissionOrgs = (List<Map<String, String>>) appCache.get(cacheKey, List.class);
		if(hasPermissionOrgs == null) {
			hasPermissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId, appId);
			appCache.put(cacheKey, hasPermissionOrgs);
		}
		Set<Long> orgIds = new HashSet<Long>(16);
		if(hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
			return orgIds;
		}

		for(Map<String, String> orgData : hasPermissionOrgs) {
			orgIds.add(Long.valueOf(orgData.get("id")));
		}
		return orgIds;
	}
	
	/**
	 * 获取单据&收发类型
	 * @param invschemeToBills
	 * @return
	 */
	public static Map<Long, String> getBillToTransceiver(Map<Long, List<Long>> invschemeToBills) {
		// Loads the transceiver value of each scheme among the map's keys and gives it to every
		// bill id listed under that scheme. Example: {1: [11, 12]} with scheme 1 holding value X
		// gives {11: X, 12: X}. Bills whose scheme is not found get no entry.
		Map<Long, String> billToTransceiver = new HashMap<Long, String>();
		QFilter invSeFilter = new QFilter("id", "in", invschemeToBills.keySet());
		DynamicObjectCollection invschemes = QueryServiceHelper.query("im_invscheme", 
				"id as invschemeId,transceivertype.transceiver as transceiver", 
				invSeFilter.toArray());
		for (DynamicObject invscheme : invschemes) {
			Long invschemeId = invscheme.getLong("invschemeId");
			String transceiver = invscheme.getString("transceiver");
			List<Long> billIds = invschemeToBills.get(invschemeId);
			for (Long billId : billIds) {
				billToTransceiver.put(billId, transceiver);
			}
		}
		return billToTransceiver;
	}
	
	/**
	 * 获取有权限的组织
	 * @param formId
	 * @return <用户ID, 组织编码>
	 */
	public static Map<String, List<String>> getHasPermissionOrgs(String formId) {
		// The result has at most one key, the current user's id, mapped to the number of each org
		// returned for formId; with no orgs it is an empty map.
		RequestContext requestContext = RequestContext.get();
		String currUserId = requestContext.getUserId();
		
		Map<String, List<String>> userToPermissOrgs = new HashMap<String, List<String>>();
		List<Map<String, String>> hasPermissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId);
		if(hasPermissionOrgs==null || hasPermissionOrgs.isEmpty()) {
			return new HashMap<String, List<String>>();
		}
		
		for(Map<String, String> orgData : hasPermissionOrgs) {
			if(!userToPermissOrgs.containsKey(currUserId)) {
				userToPermissOrgs.put(currUserId, new ArrayList<String>(10));
			}
			userToPermissOrgs.get(currUserId).add(orgData.get("number"));
		}
		return userToPermissOrgs;
	}

	/**
	 * Each key must have the form formId.bizTypeId, split at the first dot, with the part after it
	 * parsing as a Long. One filter per key (form, business type in bitypeentry, enabled) is
	 * built, and the found scheme ids are grouped under a key rebuilt from billform and biztypeid.
	 * Example: "formA.5" matching schemes 20 and 21 gives {"formA.5": [20, 21]}.
	 */
	public static Map<String, List<Long>> getBillBizTypeToInvschemes(Set<String> billBizTypeKeys) {
		// 1.查询单据&业务类型级别的方案
		List<QFilter> invschemeFilters = new ArrayList<QFilter>(10);
		for (String billBizTypeKey : billBizTypeKeys) {
			int dotIndex = billBizTypeKey.indexOf('.');
			String formId = billBizTypeKey.substring(0, dotIndex);
			Long bizTypeId = Long.valueOf(billBizTypeKey.substring(dotIndex + 1, billBizTypeKey.length()));
			QFilter InvschemeFilter = new QFilter("billform", "=", formId);
			InvschemeFilter.and("bitypeentry.biztype", "=", bizTypeId);
			InvschemeFilter.and("enable", "=", Boolean.TRUE);
			// The keys' filters are ORed into the first one, so a scheme of any key is found.
			if (invschemeFilters.isEmpty()) {
				// The first key's filter becomes the base, and every later key is ORed into it, so
				// one query covers all keys.
				invschemeFilters.add(InvschemeFilter);
			} else {
				invschemeFilters.get(0).or(InvschemeFilter);
			}
		}

		DynamicObjectCollection invschemes = QueryServiceHelper.query("im_invscheme",
				"id,billform,bitypeentry.biztype as biztypeid",
				invschemeFilters.toArray(new QFilter[invschemeFilters.size()]));
		Map<String, List<Long>> billBizTypeToInvschemes = new HashMap<String, List<Long>>(16);
		for (DynamicObject invscheme : invschemes) {
			Long invschemeId = invscheme.getLong("id");
			String billForm = invscheme.getString("billform");
			Long bizTypeId = invscheme.getLong("biztypeid");
			String billBizTypeKey = billForm + "." + bizTypeId;
			if (!billBizTypeToInvschemes.containsKey(billBizTypeKey)) {
				billBizTypeToInvschemes.put(billBizTypeKey, new ArrayList<Long>());
			}
			billBizTypeToInvschemes.get(billBizTypeKey).add(invschemeId);
		}
		return billBizTypeToInvschemes;
	}
	
	/**
	 * Ids of all bos_org records that pass the enable filter, read through the data cache.
	 */
	public static Set<Long> getBosOrgs() {
		Set<Long> bosOrgs = new HashSet<Long>(16);
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id", getEnableFilter().toArray());
		for (Object obj : orgs.keySet()) {
			Long orgId = Long.valueOf(String.valueOf(obj));
			bosOrgs.add(orgId);
		}
		return bosOrgs;
	}
	
	/**
	 * 获取审核通过，且启用的过滤条件
	 * @return
	 */
	private static QFilter getAuditedFilter() {
		// Adds status "C" to the enable filter; used for admin orgs, aux properties and business
		// types.
		QFilter auditedFilter = getEnableFilter();
		auditedFilter.and("status", "=", "C");
		return auditedFilter;
	}
	
	/**
	 * 获取启用的过滤条件
	 * @return
	 */
	private static QFilter getEnableFilter() {
		// Built fresh on each call, so callers can chain and() without changing another method's
		// filter.
		return new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
	}
	
	private static String getAlgoKey() {
		// The class name serves as the algo key passed to each queryDataSet call.
		return ImptDataSourceHelper.class.getName();
	}
}
