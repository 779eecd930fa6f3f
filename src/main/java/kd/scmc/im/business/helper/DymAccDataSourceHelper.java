/*
 * Builds the list of bill-to-balance field mappings from the balance update rules configured for
 * the current balance table. getDataSource turns each enabled rule into a DymAccDSMappingBill
 * carrying an ADD or SUB direction, a filter and a target-to-source column mapping. As a side
 * effect it stores, per thread, the update key columns of the first enabled rule that has any,
 * plus the subset valid on the balance entity. getUpdateBillFromDymAccDS wraps getDataSource,
 * rejecting an empty result and prefixing entry fields for certain bills.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.scmc.im.business.balance.BalanceUpdateHandle;
import kd.scmc.im.consts.InvAccConst;

/**
 * 程序化动账，数据源处理帮助类
 *
 */
public class DymAccDataSourceHelper {

	/**
	 * Holds the update key columns from the first enabled rule per thread. It is cleared at the
	 * start of each getDataSource call, so every call recomputes it from the current rules.
	 */
	private static final ThreadLocal<List<String>> updateKeyCol = new ThreadLocal<>();
	/**
	 * 按线程传递BalanceUpdateKeys
	 */
	private static final ThreadLocal<String[]> balanceUpdateKeys = new ThreadLocal<>();

	/**
	 * Returns the ThreadLocal itself, so callers can read or clear it. getDataSource fills it only
	 * when at least one enabled rule has key columns.
	 */
	public static ThreadLocal<String[]> getBalanceUpdateKeys() {
		return balanceUpdateKeys;
	}

	/**
	 * 获得更新的单据数据源
	 * 
	 * @param includeInitbill
	 *            是否包含初始化单据
	 */
	public static List<DymAccDSMappingBill> getUpdateBillFromDymAccDS(boolean includeInitbill) {
		// An empty list is reported as a configuration error. This happens, for example, when
		// every rule is disabled, or when the only rule is for the initial bill and that bill is
		// excluded.
		List<DymAccDSMappingBill> listDymAccDSMappingBill = getDataSource(includeInitbill);
		if (listDymAccDSMappingBill.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("余额规则相关内容未配置或已禁用。", "DymAccDataSourceHelper_1", "scmc-im-business"));
		}
		if (!"im_invacc".equals(InvAccConst.getBalTb())) {
			return listDymAccDSMappingBill;
		}
		// 组装单减少方向的字段加分录前缀
		for (DymAccDSMappingBill dymAccDSMappingBill : listDymAccDSMappingBill) {
			// For the assembly bill's SUB rules and the adjustment or disassembly bill's ADD
			// rules, every mapped source column except org and biztime gets the billentry. prefix;
			// for example, a value x becomes billentry.x.
			if ("im_assembbill".equals(dymAccDSMappingBill.getSrcbill())
					&& "SUB".equals(dymAccDSMappingBill.getUpdateType())) {
				Map<String, String> Mapping = dymAccDSMappingBill.getMapping();
				// Both names refer to the same map, and put only replaces the values of existing
				// keys, so the loop rewrites values in place while iterating.
				Map<String, String> MappingTarget = dymAccDSMappingBill.getMapping();
				for (Map.Entry<String, String> map : Mapping.entrySet()) {
					if (!"org".equals(map.getKey()) && !"biztime".equals(map.getKey())) {
						MappingTarget.put(map.getKey(), "billentry." + map.getValue());
					}
				}
				dymAccDSMappingBill.setMapping(MappingTarget);
			}
			// 调整单、拆卸单增加方向的字段加分录前缀
			if (("im_adjustbill".equals(dymAccDSMappingBill.getSrcbill())
					|| "im_disassemblebill".equals(dymAccDSMappingBill.getSrcbill()))
					&& "ADD".equals(dymAccDSMappingBill.getUpdateType())) {
				Map<String, String> Mapping = dymAccDSMappingBill.getMapping();
				Map<String, String> MappingTarget = dymAccDSMappingBill.getMapping();
				for (Map.Entry<String, String> map : Mapping.entrySet()) {
					if (!"org".equals(map.getKey()) && !"biztime".equals(map.getKey())) {
						MappingTarget.put(map.getKey(), "billentry." + map.getValue());
					}
				}
				dymAccDSMappingBill.setMapping(MappingTarget);
			}
		}
		return listDymAccDSMappingBill;
	}

	private static List<DymAccDSMappingBill> getDataSource(boolean includeInitbill) {
		List<DymAccDSMappingBill> listDymAccDSMappingBill = new ArrayList<>(20);
		String balTb = InvAccConst.getBalTb();

		String entityInvbalance = "im_invbalance";
		// 新期间余额模式下使用期间余额表
		if (BalanceUpdateHandle.isNewPeriodBal()) {
			entityInvbalance = "im_inv_periodbalance";
		}
		DataEntityPropertyCollection balProps = EntityMetadataCache.getDataEntityType(entityInvbalance)
				.getProperties();

		if ("im_invacc".equals(balTb)) {
			throw new KDBizException(
					ResManager.loadKDString("请切换使用新的余额模型。", "DymAccDataSourceHelper_0", "scmc-im-business"));
		}
		List<UpdateRule> rules = BalanceUpdateManager.loadUpdateRule(balTb);
		// Clearing first makes the check below take its keys from this call's rules rather than
		// from a previous call on the same thread.
		updateKeyCol.remove();

		for (UpdateRule rule : rules) {
			if (!rule.isEnable())
				continue;// 是否已启用
			String billFormId = rule.getEntityNumber();// 单据标识
			// Only the first enabled rule with a non-empty key column list sets the keys; a rule
			// with an empty list leaves that to the next enabled rule.
			if (updateKeyCol.get() == null || updateKeyCol.get().size() == 0) {
				updateKeyCol.set(rule.getUpdateKeyCol());
				List<String> updateKeyCol1 = updateKeyCol.get();
				String[] updateKeyCols = updateKeyCol1.toArray(new String[updateKeyCol1.size()]);
				int length = updateKeyCols.length;
				List<String> balanceUpdateKeys_perThread = new ArrayList<>(length);

				for (int i = 0; i < length; i++) {
					// 只保留余额表中存在的字段
					if (balProps.containsKey(updateKeyCols[i]) || "lotnum".equals(updateKeyCols[i])) {
						// 批号字段特殊处理
						if ("lotnum".equals(updateKeyCols[i])) {
							// lotnum passes even when the balance entity lacks it and is renamed.
							// For example, keys [org, lotnum, k], with k absent from the balance
							// entity and org present, give [org, lotnumber].
							balanceUpdateKeys_perThread.add("lotnumber");
						} else {
							balanceUpdateKeys_perThread.add(updateKeyCols[i]);
						}
					}
				}
				balanceUpdateKeys
						.set(balanceUpdateKeys_perThread.toArray(new String[balanceUpdateKeys_perThread.size()]));
			}
			// The initial bill is skipped only after the key check, so its rule can still supply
			// the per-thread keys.
			if (!includeInitbill && "im_initbill".equals(billFormId)) {
				continue;
			}
			// 更新方向：-1 为减少
			DymAccDSMappingBill dymAccDSMappingBill = new DymAccDSMappingBill(billFormId,
					rule.getUpdateType() == -1 ? "SUB" : "ADD", rule.getFilter());
			// TARGET_COL-SRC_COL
			Map<String, String> targetSrcColMap = rule.getTargetSrcColMap();
			// Each target column maps to the full name of its source column, and a source column
			// absent from srcColFullNameMap yields a null value. Update type -1 becomes SUB; every
			// other value becomes ADD.
			Map<String, String> srcColFullNameMap = rule.getSrcColFullNameMap();
			Map<String, String> mapping = new HashMap<>(32);
			for (Map.Entry<String, String> col : targetSrcColMap.entrySet()) {
				mapping.put(col.getKey(), srcColFullNameMap.get(col.getValue()));
			}
			dymAccDSMappingBill.setMapping(mapping);
			listDymAccDSMappingBill.add(dymAccDSMappingBill);
		}
		return listDymAccDSMappingBill;
	}
}
