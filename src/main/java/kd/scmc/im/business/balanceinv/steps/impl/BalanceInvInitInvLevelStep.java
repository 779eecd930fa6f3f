/*
 * Loads safety stock records into the context's supply inventory level map so later steps can look
 * them up by inventory level dimension. The step runs only when the scheme's inventory dimensions
 * include bos_org and either bd_material or bd_materialgroup. Records are read for the supply
 * organisations that are not flagged as providers in any supply relation, filtered by enabled flag
 * and the scheme's inventory level dimension id. Keys join the inventory level field values of
 * each row.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.InvLevelInfo;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

public class BalanceInvInitInvLevelStep implements IBalanceInventoryStep {
	/**
	 * Holds the detail message and processed count that execute returns.
	 */
	private StepResult stepResult = new StepResult();
	/**
	 * Algorithm key passed to every queryDataSet call in this step.
	 */
	private static String ALGO = "kd.scmc.im.business.balanceinv.steps.impl.BalanceInvInitInvLevelStep";

	@Override
	public StepResult execute() {
		BalanceInvContext ctx = BalanceInvContext.get();
		BalanceInventoryScheme balanceScheme = ctx.getScheme();

		// Without inventory dimension info there is nothing to load; the step returns without
		// setting a failure flag.
		if (balanceScheme.getInvDimensionInfo() == null) {
			stepResult.setDetailMsg(ResManager.loadKDString("\u65b9\u6848\u4e2d\u672a\u7ef4\u62a4\u5e93\u5b58\u6c34\u4f4d\u7ef4\u5ea6\uff0c\u65e0\u9700\u521d\u59cb\u5316\u5b89\u5168\u5e93\u5b58\u3002",
					"BalanceInvInitInvLevelStep_0", "scmc-im-business", new Object[0]));
			return stepResult;
		}
		Set<String> dimensionFields = balanceScheme.getInvDimensionInfo().getDimensions();
		List<String> matchFields = balanceScheme.getInvDimensionInfo().getInvLevelFields();

		// 1.判断是否满足存在的条件（组织、物料维度）
		boolean withMaterial = dimensionFields.contains("bd_material");
		// bos_org is required together with either bd_materialgroup or bd_material; when
		// bd_material is present, the material branch below is used.
		if (dimensionFields.contains("bos_org")
				&& (dimensionFields.contains("bd_materialgroup") || withMaterial)) {

			// 2.查询安全库存
			Set<Long> materialIdSet = ctx.getMaterialIdSet();

			// Collects supply organisations across all relations; null relations are skipped, and
			// an organisation is taken only when its provider flag is false.
			Map<Long, SupplyRelation> supplyRelationMap = balanceScheme.getSupplyRelationMap();
			Set<Long> allOrgIdSet = new HashSet<>(16);
			for (Map.Entry<Long, SupplyRelation> supplyRelationEntry : supplyRelationMap.entrySet()) {
				if (supplyRelationEntry.getValue() == null) {
					continue;
				}
				for (Map.Entry<Long, Boolean> supplyOrgEntry : supplyRelationEntry.getValue().getSupplyOrg2ProviderMap()
						.entrySet()) {
					if (!supplyOrgEntry.getValue()) {
						allOrgIdSet.add(supplyOrgEntry.getKey());
					}
				}
			}
			// With no organisation left, the step stops before querying and leaves processData
			// unset.
			if (allOrgIdSet.isEmpty()) {
				stepResult.setDetailMsg(ResManager.loadKDString("\u9700\u8981\u67e5\u8be2\u5b89\u5168\u5e93\u5b58\u7684\u7ec4\u7ec7\u4e3a\u7a7a\uff0c\u65e0\u9700\u521d\u59cb\u5316\u5b89\u5168\u5e93\u5b58\u3002",
						"BalanceInvInitInvLevelStep_1", "scmc-im-business", new Object[0]));
				return stepResult;
			}
			QFilter orgFilter = new QFilter("bos_org", "in", allOrgIdSet);
			QFilter enableFilter = new QFilter("enable", "=", "1");
			QFilter dimensionFilter = new QFilter("dimension", "=", balanceScheme.getInvLevelInfoId());
			String selector;
			DataSet dataSet;
			// By material, records are filtered directly on the context's material ids and sorted
			// by modifytime ascending. When two records share a key, the later put wins, so the
			// most recently modified record stays in the map.
			if (withMaterial) {
				selector = "bos_org,bd_material,bd_warehouse,bd_materialgroupstandard,bd_materialgroup,safestock";
				QFilter materialFilter = new QFilter("bd_material", "in", materialIdSet);
				dataSet = QueryServiceHelper.queryDataSet(ALGO, "invp_safestock_record",
						selector, new QFilter[] { orgFilter, materialFilter, enableFilter, dimensionFilter }, "modifytime asc");
			} else {
				// By material group, records are not filtered by material; the group detail query
				// links the context's materials to their groups instead.
				selector = "bos_org,bd_warehouse,bd_materialgroupstandard,bd_materialgroup,safestock";
				dataSet = QueryServiceHelper.queryDataSet(ALGO, "invp_safestock_record",
						selector, new QFilter[] { orgFilter, enableFilter, dimensionFilter }, "");

				QFilter materialFilter = new QFilter("material", "in", materialIdSet);
				DataSet matGroupDataSet = QueryServiceHelper.queryDataSet(ALGO, "bd_materialgroupdetail",
						"group,material", new QFilter[] { materialFilter }, "");
				// Joining on group gives a safety stock row for each matched material in the
				// group. The material column is selected as bd_material, so the key fields can
				// name bd_material in either branch.
				dataSet = dataSet.join(matGroupDataSet).on("bd_materialgroup", "group")
						.select((selector + ",material bd_material").split(",")).finish();
			}

			// 3.缓存安全库存数据
			StringBuilder matchValueBuilder = new StringBuilder();
			int processData = 0;
			// Each row's key is its inventory level field values in order, each followed by $. For
			// example, org 100 and material 200 give "100$200$", and a null value is written as
			// "null$".
			for (Row row : dataSet) {
				processData++;
				InvLevelInfo invLevelInfo = new InvLevelInfo();
				invLevelInfo.setSafeQty(row.getBigDecimal("safestock"));
				for (String matchField : matchFields) {
					matchValueBuilder.append(row.get(matchField)).append("$");
				}
				ctx.getSupplyInvLevelMap().put(matchValueBuilder.toString(), invLevelInfo);
				// Clearing the builder after each put keeps one row's values out of the next row's
				// key.
				matchValueBuilder.setLength(0);
			}
			stepResult.setProcessData(processData);
		} else {
			// The dimension check failed, so a BalanceInvInitInvLevelStep_2 message is set and
			// nothing is cached.
			stepResult.setDetailMsg(ResManager.loadKDString(
					"\u5e93\u5b58\u6c34\u4f4d\u7ef4\u5ea6\u4e0d\u6ee1\u8db3\u6761\u4ef6\uff1a\u5e93\u5b58\u6c34\u4f4d\u7ef4\u5ea6\u4e2d\u5fc5\u987b\u6709\u4e1a\u52a1\u7ec4\u7ec7\uff0c\u7269\u6599\u5206\u7c7b\u6216\u7269\u6599\u3002", "BalanceInvInitInvLevelStep_2", "scmc-im-business",
					new Object[0]));
		}

		return stepResult;
	}

	private Set<Long> getDimensionIds(Set<String> dimensionFields) {
		DataSet dimensionData = QueryServiceHelper.queryDataSet(ALGO, "msplan_plan_dimension",
				"id,entryentity.associationobject", new QFilter("enable", "=", "1").toArray(), null);
		Map<Long, Set<String>> dimensionMap = new HashMap<>(8);
		for (Row row : dimensionData) {
			Long id = row.getLong("id");
			String entityNum = row.getString("entryentity.associationobject");
			if (id == null || entityNum == null) {
				continue;
			}
			Set<String> dimensionSet = dimensionMap.computeIfAbsent(id, k -> new HashSet<String>(4));
			dimensionSet.add(entityNum);
		}

		Set<Long> dimensionIds = new HashSet<>(dimensionMap.size());
		for (Map.Entry<Long, Set<String>> entry : dimensionMap.entrySet()) {
			Long id = entry.getKey();
			Set<String> dimensionSet = entry.getValue();
			if (dimensionSet.size() != dimensionFields.size()) {
				continue;
			}
			dimensionSet.removeAll(dimensionFields);
			if (!dimensionSet.isEmpty()) {
				continue;
			}
			dimensionIds.add(id);
		}
		return dimensionIds;
	}
}
