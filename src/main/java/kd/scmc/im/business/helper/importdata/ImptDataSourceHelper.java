/*
 * Turns organisation relations, base data and material auxiliary-property settings into lookup
 * maps that an import run can check rows against. Most methods take a set of organisation or
 * material IDs, query the organisation service or the ORM cache once per ID or once in bulk, and
 * return a map keyed by that ID. Some fall back to every enabled record when no relation is
 * configured. The longest path is getMaterialToAuxptys: it collects per-material property setups
 * and placeholder value ranges, then setAuxptyRange fills the ranges and dealMapKey trims their
 * keys. The private filter builders and getAlgoKey are shared by the queries, and no state is kept
 * between calls.
 */
package kd.scmc.im.business.helper.importdata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.enums.EnableStatusEnum;

/**
 * 导入单据缓存数据公共类 基础数据和辅助属性的数据集缓存
 */
public class ImptDataSourceHelper {
	/**
	 * Value type that marks a manually typed property; every other value type is treated as a
	 * ranged property whose allowed value IDs are gathered in setAuxptyRange.
	 */
	private static final String AUXPTY_MANUAL_INPUT = "3";// 辅助属性值为手工输入

	/**
	 * 根据采购组织获得请购组织 todo 有重复代码 getPurToReqOrgs1
	 * 
	 * @param purOrgIds
	 *            采购组织
	 * @return
	 */
	@Deprecated
	public static Map<Object, Object> getPurToReqOrgs(Set<Long> purOrgIds) {

		// The map mixes two key kinds: the Long org ID maps to a list of requesting org IDs, and
		// the String "<orgId>_tag" maps to a Boolean saying whether a relation was configured. For
		// example, org 100 with no relation gives 100 -> every enabled org ID and "100_tag" ->
		// false.
		Map<Object, Object> purToReqOrgs = new HashMap<>();

		// Loaded once before the loop, so every org without a relation is given this same list
		// instance.
		List<Long> bosOrgs = new ArrayList<>(getBosOrgs());// 获取所有可用组织

		for (Long orgId : purOrgIds) {

			// Looks up the orgs related to orgId under the purchase view type; the list that comes
			// back is changed in place below.
			List<Long> reqOrgs = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_PURCHASE.getViewType(), orgId, "",
					false);

			if (reqOrgs == null || reqOrgs.isEmpty()) {
				// 如果没有找到请购组织那么取所有可用组织
				purToReqOrgs.put(orgId, bosOrgs);
				// 存放一个标志如果用户没有设置对应关系弹出面板选择，否则直接获取
				purToReqOrgs.put(orgId + "_tag", false);
			} else {
				// The purchase org is appended to its own requester list, so it is always
				// selectable even when the relation omits it.
				if (!reqOrgs.contains(orgId)) {
					reqOrgs.add(orgId);
				}

				purToReqOrgs.put(orgId, reqOrgs);
				purToReqOrgs.put(orgId + "_tag", true);
			}

		}

		return purToReqOrgs;
	}

	/**
	 * 根据采购组织获得请购组织（校验适用）
	 * 
	 * @param purOrgIds
	 *            采购组织
	 * @return
	 */
	public static Map<Object, Object> getPurToReqOrgs1(Set<Long> purOrgIds) {

		// Uses the same key layout as getPurToReqOrgs, except that an org with no relation gets
		// only the "_tag" entry set to false and no list. Callers must therefore read the tag
		// before using the list key.
		Map<Object, Object> purToReqOrgs = new HashMap<>();
		for (Long orgId : purOrgIds) {
			List<Long> reqOrgs = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_PURCHASE.getViewType(), orgId, "",
					false);

			if (reqOrgs == null || reqOrgs.isEmpty()) {
				// 存放一个标志如果用户没有设置对应关系弹出面板选择，否则直接获取
				purToReqOrgs.put(orgId + "_tag", false);
			} else {
				if (!reqOrgs.contains(orgId)) {
					reqOrgs.add(orgId);
				}

				purToReqOrgs.put(orgId, reqOrgs);
				purToReqOrgs.put(orgId + "_tag", true);
			}

		}

		return purToReqOrgs;
	}

	/**
	 * 获取库存组织与库存组织用户对应记账组织的对应关系
	 * 
	 * @param orgIds
	 *            库存组织
	 * @return
	 */
	public static Map<Object, Set<Long>> getOrgToSettleOrgs(Set<Long> orgIds) {
		Map<Object, Set<Long>> orgToSettleOrgs = new HashMap<>(10);

		for (Long orgId : orgIds) {
			// A set is used so that an org returned both by the relation lookup and as the
			// company's main finance org is counted once. An org with neither maps to an empty
			// set.
			Set<Long> resultSet = new HashSet<>();
			List<Long> orgs = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_INVENTORY.getViewType(), orgId,
					OrgViewTypeEnum.IS_ACCOUNTING.getViewType(), false);
			if (orgs != null && orgs.size() > 0) {
				resultSet.addAll(orgs);
			}

			// 本身的财务组织主财务组织
			Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
			if (companyByOrg != null && companyByOrg.size() > 0) {
				// The cast assumes the company map stores its id as a Long.
				Long companyId = (Long) companyByOrg.get("id");
				resultSet.add(companyId);
			}
			orgToSettleOrgs.put(orgId, resultSet);
		}
		return orgToSettleOrgs;
	}

	/**
	 * 根据库存组织获取采购组织,若在组织间关系中找不到则取所有可用的采购组织
	 * 
	 * @param orgIds
	 *            库存组织
	 * @return
	 */
	public static Map<Long, List<Long>> getInvToPurOrgs(Set<Long> orgIds) {

		Map<Long, List<Long>> invToPurOrgs = new HashMap<>();
		// 所有可用的采购组织
		QFilter purFunFilter = ImptDataSourceHelper.getEnableFilter();
		purFunFilter.and("fispurchase", "=", true);
		// The cache map is keyed by record ID as Object, so each key is converted through its
		// string form to a Long below.
		Map<Object, DynamicObject> purFunOrgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
				purFunFilter.toArray());

		// 所有可用的采购组织ID
		List<Long> toPurOrgIds = new ArrayList<>(10);
		for (Object purOrgId : purFunOrgs.keySet()) {
			Long purOrgIdTemp = Long.valueOf(String.valueOf(purOrgId));
			toPurOrgIds.add(purOrgIdTemp);
		}

		for (Long orgId : orgIds) {
			List<Long> purOrgs = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_INVENTORY.getViewType(), orgId,
					OrgViewTypeEnum.IS_PURCHASE.getViewType(), false);
			// Every inventory org without a configured purchase relation is given the same shared
			// list of all enabled purchase orgs.
			if (purOrgs == null || purOrgs.isEmpty()) {
				// 组织间关系中找不到采购组织时取所有可用的采购组织
				invToPurOrgs.put(orgId, toPurOrgIds);
			} else {
				// 把当前的库存组织加进去
				if (!purOrgs.contains(orgId)) {
					// The inventory org is added to its own purchase list only when the org itself
					// carries the purchase function.
					boolean hasPurchase = OrgUnitServiceHelper.checkOrgFunction(orgId,
							OrgViewTypeEnum.IS_PURCHASE.getViewType());// 判断是否有采购功能
					if (hasPurchase) {
						purOrgs.add(orgId);
					}
				}

				invToPurOrgs.put(orgId, purOrgs);
			}

		}

		return invToPurOrgs;
	}

	/**
	 * 获取组织对应的组织下所有部门(包括组织本身)
	 * 
	 * @param orgIds
	 *            所有需要的组织ID集合
	 * @return
	 */
	@Deprecated
	public static Map<Long, List<Long>> getOrgToDepts(Set<Long> orgIds) {

		Map<Long, List<Long>> orgToDepts = new HashMap<>(16);

		// 所有可用且已审核的部门
		QFilter adminOrgFilter = ImptDataSourceHelper.getAuditedFilter();
		QFilter enableFilter = ImptDataSourceHelper.getEnableFilter();
		adminOrgFilter.and(enableFilter);
		Map<Object, DynamicObject> adminOrgs = BusinessDataServiceHelper.loadFromCache("bos_adminorg", "id",
				adminOrgFilter.toArray());

		// 可用的部门ID
		Set<Object> adminOrgIds = adminOrgs.keySet();
		List<Long> toAdminOrgIds = new ArrayList<>(10);
		for (Object adminOrgId : adminOrgIds) {
			Long orgIdTemp = Long.valueOf(String.valueOf(adminOrgId));
			toAdminOrgIds.add(orgIdTemp);
		}

		for (Long orgId : orgIds) {
			List<Long> subDeptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
			// An org whose relation lookup yields nothing falls back to the full list of enabled,
			// audited departments, which all such orgs share.
			if (subDeptIds.isEmpty()) {
				// 没有下级部门时取所有可用的部门
				orgToDepts.put(orgId, toAdminOrgIds);
			} else {
				orgToDepts.put(orgId, subDeptIds);
			}

		}

		return orgToDepts;
	}

	/**
	 * 获取组织对应的组织下所有部门(包括组织本身)
	 * 
	 * @param orgIds
	 *            所有需要的组织ID集合
	 * @return
	 */
	public static Map<Long, List<Long>> getOrgToDepts1(Set<Long> orgIds) {

		Map<Long, List<Long>> orgToDepts = new HashMap<>(16);

		for (Long orgId : orgIds) {
			List<Long> subDeptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
			// Unlike getOrgToDepts there is no fallback; each org maps to whatever list the
			// service returned, which may be empty.
			orgToDepts.put(orgId, subDeptIds);
		}

		return orgToDepts;
	}

	/**
	 * 根据组织获取业务相关的业务部门
	 * 
	 * @param orgIds
	 *            组织
	 * @return
	 */
	public static Map<Long, List<Long>> getOrgToBizDepts(Set<Long> orgIds) {
		// 查询公司内所有行政组织
		Map<Long, List<Long>> orgToDepts = ImptDataSourceHelper.getOrgToDepts(orgIds);
		// Delegates to getOrgToDepts, so orgs without sub-departments receive all enabled, audited
		// departments.
		return orgToDepts;
	}

	/**
	 * 从物料带出的辅助属性
	 * 
	 * @param materialIds
	 * @return
	 */
	public static Map<String, Object> getMaterialToAuxptys(Set<Long> materialIds) {
		// The result holds three maps under fixed keys: "materialToAuxptySize" (property count per
		// material), "materialToAuxSetup" (setup maps per material) and "auxptyValueRange" (per
		// "materialId_flexfield" key, flexfield -> allowed value IDs).
		Map<String, Object> proKeyToAuxInfo = new HashMap<>(16);

		Map<Long, Integer> materialToAuxptySize = new HashMap<>(16);
		// Outer key is "materialId_flexfield". The inner key is "flexfield_assistanttype" until
		// dealMapKey trims it to the flexfield.
		Map<String, Map<String, Set<Long>>> auxptyRange = new HashMap<>(16);// 值范围
		// Holds the assistant type of each ranged property, keyed like auxptyRange. setAuxptyRange
		// uses it as the group ID when a material has no values of its own.
		Map<String, Long> materialToAuxptySourceId = new HashMap<>(16);// 主数据方案ID
		Map<Long, List<Map<String, Object>>> materialToAuxSetup = new HashMap<>(16);
		// 取出物料和辅助属性
		QFilter materialFilter = new QFilter("id", "in", materialIds);
		QFilter flexProFilter = ImptDataSourceHelper.getAuditedFilter();
		DataSet materialSet = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_material",
				"id as materialId,auxptyentry.auxpty as auxptyId", materialFilter.toArray(), "");
		DataSet flexProSet = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_auxproperty",
				"id as auxptyId,flexfield,valuetype,manuallydatatype as datatype,istrim,name as auxptyName, assistanttype",
				flexProFilter.toArray(), "");
		// The inner join keeps only material entries whose property is enabled and audited.
		// Materials with no such property produce no rows and so are absent from every result map.
		DataSet auxptyInfoSet = materialSet.join(flexProSet, JoinType.INNER)
				.select(new String[] { "materialId", "auxptyId" },
						new String[] { "flexfield", "valuetype", "datatype", "istrim", "auxptyName", "assistanttype" })
				.on("auxptyId", "auxptyId").finish();
		while (auxptyInfoSet.hasNext()) {
			int auxptySize = 0;
			Map<String, Object> auxDataSetup = new HashMap<>(16);
			Row row = auxptyInfoSet.next();
			Long materialId = row.getLong("materialId");
			Long assistantType = row.getLong("assistanttype");
			String flexField = row.getString("flexfield");
			String valueType = row.getString("valuetype");
			// The count goes up once per joined row. For example, a material with two audited
			// properties ends at 2, whatever the value types of those properties are.
			if (!materialToAuxptySize.containsKey(materialId)) {
				auxptySize = 1;
			} else {
				auxptySize = materialToAuxptySize.get(materialId) + 1;
			}
			materialToAuxptySize.put(materialId, auxptySize);
			auxDataSetup.put("valueType", valueType);
			// A ranged property gets a placeholder whose value set is null; null means "not yet
			// filled" to setAuxptyRange.
			if (!AUXPTY_MANUAL_INPUT.equals(valueType)) {
				Map<String, Set<Long>> flexFieldMap = new HashMap<>(16);
				// 值范围,组合键 属性代码_群组id
				flexFieldMap.put(flexField + "_" + assistantType, null);
				String key = materialId + "_" + flexField;
				auxptyRange.put(key, flexFieldMap);
				materialToAuxptySourceId.put(key, assistantType);

				// A ranged property's setup holds only valueType and flexfield; the allowed values
				// are kept in auxptyRange instead.
				List<Map<String, Object>> list = materialToAuxSetup.computeIfAbsent(materialId, k -> new ArrayList<>(10));
				auxDataSetup.put("flexfield", flexField);
				list.add(auxDataSetup);
			} else {
				String auxptyName = row.getString("auxptyName");
				String dataType = row.getString("datatype");
				Boolean istrim = row.getBoolean("istrim");

				Map<String, Object> dataTypeData;
				try {
					// The datatype JSON decides the extra fields: "decimal" copies min, max,
					// precision and scale, "varchar" copies length, and other types keep only the
					// common fields. The casts expect Double for min and max and Integer for the
					// rest.
					dataTypeData = JSONUtils.cast(dataType, Map.class);
					String valType = (String) dataTypeData.get("type");
					if ("decimal".equals(valType)) {
						Double minValue = (Double) dataTypeData.get("min");
						Double maxValue = (Double) dataTypeData.get("max");
						Integer precision = (Integer) dataTypeData.get("precision");
						Integer scale = (Integer) dataTypeData.get("scale");

						auxDataSetup.put("minValue", minValue);
						auxDataSetup.put("maxValue", maxValue);
						auxDataSetup.put("precision", precision);
						auxDataSetup.put("scale", scale);
					} else if ("varchar".equals(valType)) {
						Integer length = (Integer) dataTypeData.get("length");
						auxDataSetup.put("length", length);
					}
					auxDataSetup.put("auxptyName", auxptyName);
					auxDataSetup.put("valType", valType);
					auxDataSetup.put("flexfield", flexField);
					auxDataSetup.put("istrim", istrim);

					List<Map<String, Object>> list = materialToAuxSetup.computeIfAbsent(materialId,
							k -> new ArrayList<Map<String, Object>>(10));
					list.add(auxDataSetup);
				} catch (IOException e) {
					// A parse failure is turned into a business exception whose localized message
					// carries the cause's message.
					throw new KDBizException(String.format(
							ResManager.loadKDString("解析辅助属性值时异常：%s。", "ImptDataSourceHelperAuxptyParseErr", "scmc-im-business", new Object[0]),
							e.getMessage()));
				}
			}
		}
		// Ranges are filled after the loop, so all materials are covered by a single value query.
		auxptyRange = setAuxptyRange(auxptyRange, materialToAuxptySourceId);
		proKeyToAuxInfo.put("materialToAuxptySize", materialToAuxptySize);
		proKeyToAuxInfo.put("materialToAuxSetup", materialToAuxSetup);
		proKeyToAuxInfo.put("auxptyValueRange", auxptyRange);
		return proKeyToAuxInfo;
	}

	private static Map<String, Map<String, Set<Long>>> setAuxptyRange(Map<String, Map<String, Set<Long>>> auxptyRange,
			Map<String, Long> materialToAuxptySourceId) {
		// 查询辅助属性值
		Set<String> keySet = auxptyRange.keySet();
		// Material IDs are taken from the key prefix before the first underscore. A material with
		// several ranged properties appears once per property.
		List<Long> materialIds = new ArrayList<>(keySet.size());
		for (String key : keySet) {
			materialIds.add(Long.valueOf(key.split("_")[0]));
		}
		// 取出物料辅助属性对应的, 值范围
		QFilter qFilter = new QFilter("material", "in", materialIds);
		// Each row is one value entry of a material's auxiliary-property value record, along with
		// the property's flexfield and assistant type.
		DataSet auxptyValueRange = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_auxptyvalue",
				"material as materialid, auxpty.flexfield as flexfield, auxpty.assistanttype as assistanttype,"
						+ " entryentity.auxptyvalueid as auxptyvalueid,entryentity.apvaluenum as apvaluenum, entryentity.isenable as isenable",
				qFilter.toArray(), "");
		while (auxptyValueRange.hasNext()) {

			Row row = auxptyValueRange.next();
			Long materialId = row.getLong("materialid");
			String flexField = row.getString("flexfield");
			Long auxptyValueId = row.getLong("auxptyvalueid");
			Boolean isEnable = row.getBoolean("isenable");
			String assistantType = row.getString("assistanttype");

			Map<String, Set<Long>> flexFieldMap = auxptyRange.get(materialId + "_" + flexField);
			// Rows for material and flexfield pairs that have no placeholder, such as manually
			// input properties, are ignored.
			if (flexFieldMap == null) {
				continue;
			}
			// HashMap.computeIfAbsent treats a null value as absent, so a row whose assistant type
			// matches the placeholder suffix replaces the null with a new set. A row with a
			// different suffix adds a second inner entry.
			Set<Long> auxptyValues = flexFieldMap
					.computeIfAbsent(flexField + "_" + assistantType, k -> new HashSet<>(16));
			// Disabled rows still create the set, so an entry whose material values are all
			// disabled ends with an empty set and is not filled from groups.
			if (isEnable) {
				auxptyValues.add(auxptyValueId);
			}
		}

		// 从物料到辅助属性首先查询辅助属性值,不存在的,然后跟基础资料分组群组关联
		// 查出辅助属性值不存在,并关联相应的分组群组的辅助属性值
		ArrayList<Long> auxptyIds = new ArrayList<>(16);
		Set<Map.Entry<String, Map<String, Set<Long>>>> auxptyRanges = auxptyRange.entrySet();
		for (Map.Entry<String, Map<String, Set<Long>>> ranges : auxptyRanges) {
			Long materialId = Long
					.valueOf(ranges.getKey().split("_")[0]);
			Map<String, Set<Long>> auxptyMaps = ranges.getValue();
			Set<Map.Entry<String, Set<Long>>> auxptyMap = auxptyMaps.entrySet();
			for (Map.Entry<String, Set<Long>> entry : auxptyMap) {
				String flexField = entry.getKey();
				String[] keys = flexField.split("_");
				if (entry.getValue() == null) {
					// The group ID is found through the material ID and the flexfield part of the
					// inner key, mirroring how materialToAuxptySourceId was keyed.
					auxptyIds.add(
							materialToAuxptySourceId.get(materialId + "_" + keys[0]));
				}
			}
		}

		// When every entry was filled from material values, the group query is skipped, but the
		// keys still have to be trimmed.
		if (auxptyIds.size() == 0) {
			dealMapKey(auxptyRange);
			return auxptyRange;
		}
		QFilter qFilterAssistantDataDetail = new QFilter("group", "in", auxptyIds);
		// Each assistant data detail in one of the collected groups becomes an allowed value ID
		// for entries linked to that group.
		DynamicObject[] assistantDataDetail = BusinessDataServiceHelper.load("bos_assistantdata_detail",
				"id, group.id", qFilterAssistantDataDetail.toArray());

		// When no detail is found, the null entries stay null after trimming.
		if (assistantDataDetail == null || assistantDataDetail.length == 0) {
			dealMapKey(auxptyRange);
			return auxptyRange;
		}
		// key 群组id value 值范围
		Map<Long, Set<Long>> groupMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : assistantDataDetail) {
			// Collects the detail IDs of each group, read through the group's ID property.
			long groupId = dynamicObject.getLong("group_id");
			long auxptyPropId = dynamicObject.getLong("id");
			Set<Long> ids = groupMap.computeIfAbsent(groupId, k -> new HashSet<>(16));
			ids.add(auxptyPropId);
		}

		Set<Map.Entry<Long, Set<Long>>> groups = groupMap.entrySet();
		// 填充辅助属性值的分组群组值
		for (Map.Entry<Long, Set<Long>> group : groups) {
			Long groupId = group.getKey();
			// This goes over every inner entry. An entry whose group suffix matches a loaded
			// group and whose value is still null is given the group's set; entries already
			// filled from material values keep them.
			for (Map.Entry<String, Map<String, Set<Long>>> ranges : auxptyRanges) {
				Map<String, Set<Long>> auxptyMaps = ranges.getValue();
				Set<Map.Entry<String, Set<Long>>> auxptyMap = auxptyMaps.entrySet();
				for (Map.Entry<String, Set<Long>> entry : auxptyMap) {
					String flexField = entry.getKey();
					String[] keys = flexField.split("_");
					// The suffix after the underscore is the assistant type taken when the
					// placeholder was built, parsed here for comparison with the group ID.
					Long auxptyGroupId = Long.valueOf(keys[1]);
					// 如果辅助属性值不存在的 ,根据群组id来填充
					if (groupId.equals(auxptyGroupId) && entry.getValue() == null) {
						// The group's set is given by reference, so every entry linked to the same
						// group shares one set instance.
						entry.setValue(group.getValue());
					}
				}
			}
		}

		dealMapKey(auxptyRange);

		return auxptyRange;
	}

	private static void dealMapKey(Map<String, Map<String, Set<Long>>> auxptyRange) {
		// 对map的key处理去掉分隔符及群组id, 只保留flexfield属性
		Set<Map.Entry<String, Map<String, Set<Long>>>> auxptyRanges = auxptyRange.entrySet();
		for (Map.Entry<String, Map<String, Set<Long>>> ranges : auxptyRanges) {
			Map<String, Set<Long>> auxptyMaps = ranges.getValue();
			Set<Map.Entry<String, Set<Long>>> auxptyMap = auxptyMaps.entrySet();
			// A new inner map is built and put under the existing outer key. Replacing a value for
			// a key that is already present does not alter the map's structure, so the entry-set
			// iteration goes on undisturbed.
			Map<String, Set<Long>> newMap = new HashMap<>(16);
			for (Map.Entry<String, Set<Long>> entry : auxptyMap) {
				String flexField = entry.getKey();
				Set<Long> value = entry.getValue();
				String[] keys = flexField.split("_");
				String key = keys[0];
				// When two inner keys share a flexfield, such as "f1_77" and "f1_88", only one
				// survives, and which one depends on HashMap iteration order.
				newMap.put(key, value);
			}
			auxptyRange.put(ranges.getKey(), newMap);
		}
	}

	/**
	 * 获取库存组织下面的货主公司或组织（包括公司内部组织和公司本身）信息
	 * 
	 * @param orgIds
	 *            组织id的集合
	 * @return
	 */
	public static Map<Long, List<Object>> getOrgToAccountOwners(Set<Long> orgIds) {

		Map<Long, List<Object>> invOrgToOwners = new HashMap<>(16);

		for (Long orgId : orgIds) {
			List<Object> ownerArray = OwnerHelper.getOwners(orgId);
			// The owners are copied into a new list, so appending the finance org below leaves the
			// list returned by OwnerHelper unchanged.
			List<Object> ownerIds = new ArrayList<>(ownerArray);
			// 公司的主财务组织
			Object settleOrgId = null;
			Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
			if (companyByOrg != null) {
				settleOrgId = companyByOrg.get("id");
				// The company's main finance org is appended only when its id is present and not
				// empty. Since this is a list, an ID already among the owners can appear twice.
				if (settleOrgId != null && StringUtils.isNotEmpty(settleOrgId.toString())) {
					ownerIds.add(settleOrgId);
				}
			}
			invOrgToOwners.put(orgId, ownerIds);

		}

		return invOrgToOwners;
	}

	/**
	 * 获取可以使用但不建议使用的计量单位
	 * 
	 * @param materialToBaseUnit
	 *            物料对应的基本计量单位
	 * @return
	 */
	public static Map<Long, Set<Long>> getFixedConvertTypeUnits(Map<Long, Long> materialToBaseUnit) {
		Map<Long, Set<Long>> materialToUnits = new HashMap<>(16);
		Set<Long> materialIds = materialToBaseUnit.keySet();
		// 查询出固定转换率的计量单位(固定转换率就包括不建议使用的)
		String selectUnitFields = "measureunitid as unitId,materialid";
		// Only measure units with convert type "1" are selected; the comment above this line
		// describes these as fixed-rate units.
		QFilter unitFilter = new QFilter("converttype", "=", "1");
		unitFilter.and("materialid", "in", materialIds);

		DataSet unitDataSet = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_multimeasureunit", selectUnitFields,
				unitFilter.toArray(), "");
		unitDataSet = unitDataSet.select(new String[] { "unitId", "materialid" });
		while (unitDataSet.hasNext()) {
			Row row = unitDataSet.next();
			Long materialId = row.getLong("materialid");
			Long unitId = row.getLong("unitId");
			// Rows without a material ID are skipped, so they cannot create a null key.
			if (materialId != null) {
				if (!materialToUnits.containsKey(materialId)) {
					materialToUnits.put(materialId, new HashSet<>());
				}
				materialToUnits.get(materialId).add(unitId);
			}
		}
		Set<Long> materialToUnitsKeys = materialToUnits.keySet();
		// Every input material gets an entry that includes its base unit. For example, material 9
		// with base unit 3 and fixed unit 4 gives {3, 4}, and with no fixed rows gives {3}.
		for (Long materialId : materialIds) {
			if (!materialToUnitsKeys.contains(materialId)) {
				materialToUnits.put(materialId, new HashSet<>());
			}
			// 即使固定转换率列表里面不包含基本单位也是默认包含的
			materialToUnits.get(materialId).add(materialToBaseUnit.get(materialId));
		}
		return materialToUnits;
	}

	/**
	 * 获取库存组织关联的仓库信息
	 * 
	 * @param orgIds
	 *            组织
	 * @return
	 */
	public static Map<Long, Set<Long>> getOrgToWarehouses(Set<Long> orgIds) {
		// Delegates with isOpenLocation false, so warehouses are not filtered on location
		// management.
		return getOrgToWarehouses(orgIds, false);
	}

	/**
	 * 获取组织对应公司的主财务组织
	 * 
	 * @param orgId
	 *            组织
	 * @return 找不到时返回null
	 */
	public static Long getCompanyByOrg(Long orgId) {
		Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
		Long settleOrgId = null;
		if (companyByOrg != null) {
			Object settleOrg = companyByOrg.get("id");
			// Returns null when the org has no company or the company id is empty. The cast
			// assumes a Long id.
			if (settleOrg != null && StringUtils.isNotEmpty(settleOrg.toString())) {
				settleOrgId = (Long) settleOrg;
			}
		}
		return settleOrgId;
	}

	/*是否启用了分仓库存参数用于初始化通用方式页面库存影响*/
	public static Map<String, Object> getIsOlateWarehouseByUserIdAndOrgId(Set<Long> orgIds) {
		
		Map<String, Object> param = new HashMap<>(8);
		final long userId = UserServiceHelper.getCurrentUserId();
		List<Long> isolateOrgList = new ArrayList<>(16);
		List<Long> notIsolateOrgList = new ArrayList<>(16);
		// Splits the org IDs into the two lists passed in. Only the isolated list is then used to
		// look up the current user's warehouses per org.
		WareHouseIsolateHelper.buildIsolateList(new ArrayList<>(orgIds), isolateOrgList, notIsolateOrgList);
		Map<Long, Set<Long>> warehouseByUserIdAndOrgIds = WareHouseIsolateHelper.getWarehouseByUserIdAndOrgIds(userId, isolateOrgList);
		param.put("isOlateWarehouse", warehouseByUserIdAndOrgIds);
		// The isolated org list is returned as a set under "isolateOrgList", next to the per-org
		// warehouse map.
		param.put("isolateOrgList", new HashSet<>(isolateOrgList));
		
		return param;
	}
	
	/*根据表单标识获取存在的业务类型*/
	public static Set<Long> getBizTypes(String formId) {
		Set<Long> bizTypeIds = new HashSet<>();
		QFilter bizTypeFilter = getAuditedFilter();
		bizTypeFilter.and("billentity.billform", "=", formId);
		// Keeps only enabled, audited business types whose bill entity form is formId. The result
		// is an empty set when none match.
		Map<Object, DynamicObject> bizTypes = BusinessDataServiceHelper.loadFromCache("bd_biztype", "id", bizTypeFilter.toArray());
		if (bizTypes !=null && !bizTypes.isEmpty()) {
			for (DynamicObject bizTypeObj : bizTypes.values()) {
				Long bizTypeId = bizTypeObj.getLong("id");
				bizTypeIds.add(bizTypeId);
			}
		}
		return bizTypeIds;
	}
	
	/**
	 * 获取库存组织关联的仓库信息
	 * 
	 * @param orgIds
	 *            组织
	 * @return
	 */
	public static Map<Long, Set<Long>> getOrgToWarehouses(Set<Long> orgIds, boolean isOpenLocation) {

		Map<Long, Set<Long>> orgToWarehouse = new HashMap<>(16);
		// Returns early so that no query is built with an empty "in" list.
		if (orgIds.isEmpty()) {
			return orgToWarehouse;
		}

		QFilter whFilter = new QFilter("org", "in", orgIds);
		// Only warehouse setups whose startstatus and initstatus are both "B" are kept.
		whFilter.and("startstatus", "=", "B");
		whFilter.and("initstatus", "=", "B");
		if (isOpenLocation) {
			whFilter.and("warehouse.isopenlocation", "=", "1");
		}

		String whSetupSelects = "org.id,warehouse.id";
		Map<Object, DynamicObject> warehouseSetups = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
				whSetupSelects, whFilter.toArray());

		for (DynamicObject warehouseSetup : warehouseSetups.values()) {
			Long warehouseId = warehouseSetup.getLong("warehouse.id");
			Long orgId = warehouseSetup.getLong("org.id");
			// Orgs without a matching setup are absent from the result rather than mapped to an
			// empty set.
			if (!orgToWarehouse.containsKey(orgId)) {
				orgToWarehouse.put(orgId, new HashSet<>());
			}

			orgToWarehouse.get(orgId).add(warehouseId);
		}

		return orgToWarehouse;
	}

	/**
	 * 获取有权限且已启用的库存组织ID
	 * 
	 * @param formId
	 *            表单标识
	 * @return
	 */
	public static Set<Long> getHasPermissionOrgIds(String formId) {
		Set<Long> orgIds = new HashSet<>(16);
		List<Map<String, String>> hasPermissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId);
		if (hasPermissionOrgs != null && !hasPermissionOrgs.isEmpty()) {
			for (Map<String, String> orgData : hasPermissionOrgs) {
				// Permission org IDs arrive as strings and are parsed to Long.
				orgIds.add(Long.valueOf(orgData.get("id")));
			}
		}
		return orgIds;
	}

	/**
	 * Turns a scheme-to-bills map into a bill-to-transceiver map, giving each bill the transceiver
	 * of its inventory scheme's transceiver type. Schemes the query does not return leave their
	 * bills out.
	 */
	public static Map<Long, String> getBillToTransceiver(Map<Long, List<Long>> invschemeToBills) {
		
		Map<Long,String> billToTransceiver = new HashMap<>();
		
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
	 * The result has at most one key, the current user's ID, which maps to the IDs of the orgs
	 * that are permitted and started for formId, kept as strings.
	 */
	public static Map<String,List<String>> getHasPermissionOrgs(String formId) {
		
		
		RequestContext requestContext = RequestContext.get();
		String currUserId = requestContext.getUserId();
		Map<String,List<String>> userToPermissOrgs = new HashMap<>();		
		List<Map<String, String>> hasPermissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId);

			if (hasPermissionOrgs != null && !hasPermissionOrgs.isEmpty()) {
				for (Map<String, String> orgData : hasPermissionOrgs) {
					if (!userToPermissOrgs.containsKey(currUserId)) {
						userToPermissOrgs.put(currUserId, new ArrayList<>(10));
					}
					userToPermissOrgs.get(currUserId).add(orgData.get("id"));
				}
			} else {
				// An empty map is returned when no org is permitted, so no key exists for the
				// user.
				return new HashMap<>();
			}
		

		return userToPermissOrgs;
	}
	
	/**
	 * 根据【单据.业务类型】获取已启用的生效库存方案
	 * @param billBizTypeKeys <单据id.业务类型id>
	 * @return key<单据id.业务类型id> value<库存方案id>
	 */
	public static Map<String, List<Long>> getBillBizTypeToInvSchemes(Set<String> billBizTypeKeys) {
		
		List<QFilter> invSchemeFilters = new ArrayList<>(10);
		for (String billBizTypeKey : billBizTypeKeys) {
			// Keys look like "formId.bizTypeId" and are split at the first dot. For example,
			// "abc.42" gives form abc and business type 42.
			int dotIndex = billBizTypeKey.indexOf('.');
			String formId = billBizTypeKey.substring(0, dotIndex);
			Long bizTypeId = Long.valueOf(billBizTypeKey.substring(dotIndex + 1));
			QFilter InvSchemeFilter = new QFilter("billform", "=", formId);
			InvSchemeFilter.and("bitypeentry.biztype", "=", bizTypeId);
			InvSchemeFilter.and("enable", "=", true);
			// The keys' filters are ORed into the first one, so a scheme of any key is found.
			if (invSchemeFilters.isEmpty()) {
				invSchemeFilters.add(InvSchemeFilter);
			} else {
				invSchemeFilters.get(0).or(InvSchemeFilter);
			}
		}
		DynamicObjectCollection invSchemes = QueryServiceHelper.query("im_invscheme",
				"id,billform,bitypeentry.biztype as biztypeid", invSchemeFilters.toArray(new QFilter[invSchemeFilters.size()]));
		
		Map<String, List<Long>> billBizTypeToInvSchemes = new HashMap<>(16);
		for (DynamicObject invScheme : invSchemes) {
			Long invSchemeId = invScheme.getLong("id");
			String billForm = invScheme.getString("billform");
			Long bizTypeId = invScheme.getLong("biztypeid");
			// The key is rebuilt in the input format, so callers can look up their own keys
			// directly.
			String billBizTypeKey = billForm + "." + bizTypeId;
			if (!billBizTypeToInvSchemes.containsKey(billBizTypeKey)) {
				billBizTypeToInvSchemes.put(billBizTypeKey, new ArrayList<>());
			}
			billBizTypeToInvSchemes.get(billBizTypeKey).add(invSchemeId);
		}
		
		return billBizTypeToInvSchemes;
	}

	/**
	 * @Description 所有可用的组织
	 * @param
	 * @return
	 **/
	@Deprecated
	public static Set<Long> getBosOrgs() {
		// Collects the IDs of every enabled org from the cache map's keys.
		Set<Long> bosOrgs = new HashSet<>(16);
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
				getEnableFilter().toArray());
		for (Object obj : orgs.keySet()) {
			Long orgId = Long.valueOf(String.valueOf(obj));
			bosOrgs.add(orgId);
		}
		return bosOrgs;
	}

	public static DynamicObject getBosOrgs(Long id) {
		QFilter filter = ImptDataSourceHelper.getEnableFilter();
		// Adds the enable condition, so an org that is not enabled is not loaded.
		filter.and("id", "=", id);
		DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
				filter.toArray());
		return bosOrg;
	}

	private static QFilter getAuditedFilter() {
		// Combines the enable condition with status "C", the audited condition used throughout
		// this class.
		QFilter auditedFilter = getEnableFilter();
		auditedFilter.and("status", "=", "C");
		return auditedFilter;
	}

	private static QFilter getEnableFilter() {
		// Each call returns a new filter, so callers can append conditions with and without
		// affecting other queries.
		return new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
	}

	private static String getAlgoKey() {
		// The class name serves as the algo key for every DataSet query here.
		return ImptDataSourceHelper.class.getName();
	}
	
	/**
	 * type='bd_material' 物料 key={orgId,[masterClassId]}
	 * 
	 * @param inputData
	 * @return
	 */
	public static Map<Long, Set<Long>> getOrgToMasterData(Map<Long, Set<Long>> inputData) {
		// Calls the remote master-data service for bd_material with the org-to-class map. A null
		// reply is replaced by an empty map.
		Map<Long, Set<Long>> resultData = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService(
				"bd", "bd", "IMasterDataStandardService",
				"checkAvailableMasterData", new Object[] { "bd_material", inputData });
		return resultData == null?new HashMap<Long, Set<Long>>(16):resultData;
	}
	

	/**
	 * 获取供应商信息
	 * @param orgpk 
	 * @param supplierId 供应商id
	 * @return
	 */
	public static Map<Object, DynamicObject> getOrgToSupplier(Long orgpk, Object supplierId) {
		//供应商可用
		QFilter filter = new QFilter("id", "=", supplierId);
		//可用、已审核
		filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		filter.and("status", "=", "C");
		// The base-data filter restricts the load to suppliers that orgpk may use. With the id
		// condition, the map holds at most one entry.
		filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgpk));
		return BusinessDataServiceHelper.loadFromCache("bd_supplier",
				filter.toArray());
	}
	
	/**
	 * 获取客户信息
	 * @param orgpk 
	 * @param customerId 客户id
	 * @return
	 */
	public static Map<Object, DynamicObject> getOrgToCustomer(Long orgpk, Object customerId) {
		//客户可用
		QFilter filter = new QFilter("id", "=", customerId);
		//可用、已审核
		filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		filter.and("status", "=", "C");
		// As with suppliers, the org's base-data filter and the id condition limit the result to
		// at most one usable customer.
		filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_customer", orgpk));
		return BusinessDataServiceHelper.loadFromCache("bd_customer",
				filter.toArray());
	}
	
	/**
	 * 获取当前业务中组引用——经营组（子业务组包含本身），id一定对应entity的pk
	 * 
	 * @param orgId
	 *            当前业务的组织ID
	 * @param operatorGrpType
	 *            当前业务的组类型
	 * @return 业务组对应的业务组人员
	 */
	public static Map<Long, Set<Long>> getOrgToOperatorGroup(Long orgId, String operatorGrpType) {
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		filter.and("enable", "=", Character.valueOf('1'));
		filter.and("operatorgrouptype", "=", operatorGrpType);
		Map<Object, DynamicObject> operatorGroupMap = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				"id,entryentity.id,entryentity.invalid", filter.toArray());
		Map<Long, Set<Long>> operatorMapping = new HashMap<>(16);
		for (Map.Entry<Object, DynamicObject> operatorGroup : operatorGroupMap.entrySet()) {
			// The cache map's keys are the group primary keys, which this cast expects to be Long.
			Long operatorGroupId = (Long) operatorGroup.getKey();
			// Every group gets a set, so a group with no valid operators maps to an empty set.
			operatorMapping.computeIfAbsent(operatorGroupId, k -> new HashSet<>(16));
			Set<Long> operatorIds = operatorMapping.get(operatorGroupId);
			DynamicObject operatorGroupEntity = operatorGroup.getValue();
			DynamicObjectCollection operators = operatorGroupEntity.getDynamicObjectCollection("entryentity");
			for (DynamicObject operator : operators) {
				// Null entries and entries flagged invalid are skipped. The primary key of each
				// remaining entry row is collected.
				if (operator != null && !operator.getBoolean("invalid")) {
					operatorIds.add((Long) operator.getPkValue());
				}
			}
		}
		return operatorMapping;
	}

	/**
	 * 缓存可用的结算方式
	 * @return
	 */
	public static Map<Object, DynamicObject> cacheSettleType(){
		// Loads every enabled settlement type from the cache, keyed by primary key.
		QFilter filter = ImptDataSourceHelper.getEnableFilter();
		return BusinessDataServiceHelper
				.loadFromCache("bd_settlementtype", filter.toArray());
	}


	/**
	 * 缓存可用的税率
	 * @return
	 */
	public static Map<Object, DynamicObject> cacheTaxRateId(){
		// Loads every enabled tax rate from the cache, keyed by primary key.
		QFilter filter = ImptDataSourceHelper.getEnableFilter();
		return BusinessDataServiceHelper
				.loadFromCache("bd_taxrate", filter.toArray());
	}

	/**
	 * 缓存可用的付款条件
	 * @return
	 */
	public static Map<Object, DynamicObject> cachePayCondition(){
		// Loads every enabled payment condition from the cache, keyed by primary key.
		QFilter filter = ImptDataSourceHelper.getEnableFilter();
		return BusinessDataServiceHelper
				.loadFromCache("bd_paycondition", filter.toArray());
	}

	/**
	 * 初始供应商联系人
	 */
	public static Map<Object, DynamicObject> cacheProviderLinkMan(Set<Long> providerSupplierIds){
		// Keeps linkmen whose invalid flag is '0' and who belong to one of the given suppliers.
		QFilter filter = new QFilter("invalid", "=", '0');
		filter.and("supplierid", "in", providerSupplierIds);
		return BusinessDataServiceHelper
				.loadFromCache("bd_supplierlinkman", filter.toArray());
	}

	/**
	 * 初始库存方案
	 *
	 */
	public static DynamicObject cacheInvScheme(Object pkValue){
		// Loads one inventory scheme by primary key through the cache.
		return BusinessDataServiceHelper
				.loadSingleFromCache(pkValue, "im_invscheme");
	}

	/**
	 * 获取默认货主
	 * @param ownerId
	 * @return
	 */
	public static DynamicObject getDefaultOwner(Object ownerId) {
		// Loads one org record by primary key through the cache.
		return BusinessDataServiceHelper.loadSingleFromCache(ownerId,
				"bos_org");
	}
}
