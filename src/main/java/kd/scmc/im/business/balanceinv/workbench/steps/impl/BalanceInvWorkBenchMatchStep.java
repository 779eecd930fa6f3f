/*
 * Matches each demand row with positive remaining quantity against supply rows, and records the
 * match detail entries and unmatched rows in the shared context. Demand rows are grouped by their
 * "entryentity.flexmetricid" value. Each row first takes supply from the null-grouped map, keyed
 * by demand org plus its all-match key. When some of its nullable match fields are empty, it then
 * scans the group's supplies and accepts those whose null-match key equals its own. Every match
 * lowers the demand's remaining quantity and the supply's SupplyQtyInfo balances, so rows handled
 * earlier take supply first. After matching, a reservation may run, and innerExecute reports the
 * counts and clears the demand and supply collections.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.MatchInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.pojo.SupplySafeQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;

/**
 * 平衡库存-工作台：匹配供需数据
 */
public class BalanceInvWorkBenchMatchStep extends AbstractBalanceInvWorkBenchStep {

	/**
	 * Separator written between segments of the grouping and null-match keys, so two keys built
	 * here are equal only when every segment is equal.
	 */
	public static final String SPLITKEY = "$";
	private Log logger = LogFactory.getLog(getClass().getName());
	/**
	 * Unit precisions are cached here for the life of this step instance and passed to the helper
	 * for every quantity conversion and rounding.
	 */
	private Map<Long, Integer> unitPrecisionCache = new HashMap<>();

	/**
	 * Holds UnMatchInfo records per demand entry id, gathered over all unmatched rows; after each
	 * addition the whole map goes to the helper.
	 */
	Map<Long, List<UnMatchInfo>> entryIdUnMatchMap = new HashMap<>();
	/**
	 * 匹配成功笔数，提示用
	 */
	int matchCount = 0;
	/**
	 * 无供应笔数，提示用
	 */
	int unMatchCount = 0;

	/**
	 * 需求分录行号，生成提示信息用
	 */
	int demandOrder = 0;

	public BalanceInvWorkBenchMatchStep(BalanceInvContext ctx) {
		this.ctx = ctx;
	}

	public BalanceInvWorkBenchMatchStep() {
	}

	@Override
	public void innerExecute() {
		// 匹配供需数据
		this.matchDemandAndSupply();

		// The processed count adds matched pairs to unmatched rows. A demand row split over three
		// supplies adds 3, and a partly matched row with leftover also adds 1 more.
		this.setProcessData(matchCount + unMatchCount);
		this.addInfoMessage(
				String.format(ResManager.loadKDString("匹配数据量：%1$s条，未匹配数据量：%2$s条。", "BalanceInvMatchStep_0",
						"scmc-im-business"), this.matchCount, this.unMatchCount));
		// These are cleared only after matching and reservation have read them, so any later
		// reader finds them empty.
		ctx.getDemandBillCol().clear();
		ctx.getSupplyBillGroupedMap().clear();
		ctx.getEntryId2SupplyQtyMap().clear();
	}

	/**
	 * 匹配供需数据
	 */
	public void matchDemandAndSupply() {
		DynamicObjectCollection demandBills = ctx.getDemandBillCol();
		// 需求数据为空直接返回
		if (demandBills == null || demandBills.isEmpty()) {
			// An empty or null demand collection also skips the reservation at the end.
			return;
		}


		List<String> demandNullMatchFields = ctx.getScheme().getDemandNullMatchFields();
		List<String> supplyNullMatchFields = ctx.getScheme().getSupplyNullMatchFields();

		// Collectors.groupingBy throws a NullPointerException if a row's flexmetricid value is
		// null.
		Map<String, List<DynamicObject>> demandBillGroupedMap = demandBills.stream()
				.collect(Collectors.groupingBy(demandBill -> demandBill.getString("entryentity.flexmetricid"),
						Collectors.toList()));

		for (Map.Entry<String, List<DynamicObject>> demandBillGroupedEntry : demandBillGroupedMap.entrySet()) {
			// demandOrder restarts for each group, so the row number on detail entries is the
			// position within its group, not within the whole collection.
			this.demandOrder = 0; // 一个维度的需求分组
			List<DynamicObject> demandBillList = demandBillGroupedEntry.getValue();
			String matchKey = demandBillGroupedEntry.getKey();
			for (DynamicObject demandBill : demandBillList) {
				demandOrder++;
				// Taken before any matching, because "entryentity.demandqty" is lowered in place
				// by matchOneBill; this original value goes to every match and to the unmatched
				// entry.
				BigDecimal originDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
				// 1.按照全匹配字段，进行一次完全全匹配的处理（包含物料的组织匹配）
				if (originDemandBaseQty.compareTo(BigDecimal.ZERO) <= 0) {// 需求已满足，跳过，下一条
					continue;
				}
				// 需求组织供应类型维度分组Key
				String allMatchKey = demandBill.getString("entryentity.demandorg") + SPLITKEY
						+ demandBill.getString("allmatchfieldkey");
				List<DynamicObject> supplyBills = ctx.getSupplyNullGroupedMap().get(allMatchKey);

				if (supplyBills != null && !supplyBills.isEmpty()) {
					for (DynamicObject supplyBill : supplyBills) {
						// The check uses the net remaining quantity, so the loop stops before
						// matchOneBill once nothing is left to fill.
						BigDecimal curDemandBaseQty = this.getCurrentDemandBaseQty(demandBill);
						if (curDemandBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
							break;
						}
						this.matchOneBill(demandBill, supplyBill, originDemandBaseQty);
					}
				}
				// 2.按照可空字段由大到小，进行每种可匹组合的处理
				Set<String> supplyNullFields = new HashSet<>();
				// 获取需求单空值原始key
				String demandNullMatchKey = getDemandNullMatchKey(demandNullMatchFields, supplyNullMatchFields,
						demandBill, supplyNullFields);
				// 如果没有空值字段则与第一步处理相同，不用再处理
				if ((demandBill.getBigDecimal("entryentity.demandqty")).compareTo(BigDecimal.ZERO) > 0
						&& !supplyNullFields.isEmpty()) {
					supplyBills = ctx.getSupplyBillGroupedMap()
							.get(demandBill.getString("entryentity.demandorg") + SPLITKEY + matchKey);
					if (supplyBills != null && !supplyBills.isEmpty()) {
						for (DynamicObject supplyBill : supplyBills) {
							BigDecimal curDemandBaseQty = this.getCurrentDemandBaseQty(demandBill);
							if (curDemandBaseQty.compareTo(BigDecimal.ZERO) <= 0) { // 需求已全部满足
								break;
							}
							// Example: the demand has f1 empty and f2 "X", which gives "null$X$".
							// The paired supply field s1 is in supplyNullFields, so it is written
							// as "null". A supply with s2 "X" then matches, whatever its s1 value.
							String supplyNullMatchKey = getSupplyNullMatchKey(supplyBill, supplyNullMatchFields,
									supplyNullFields);
							if (demandNullMatchKey.equals(supplyNullMatchKey)) {
								this.matchOneBill(demandBill, supplyBill, originDemandBaseQty);
							}
						}
					}
				}
				// This tests the raw remaining demandqty, not the net value, so any positive
				// leftover after both steps becomes an unmatched entry.
				if ((demandBill.getBigDecimal("entryentity.demandqty")).compareTo(BigDecimal.ZERO) > 0) {// 需求还有剩余，未匹配
					dealUnMatchBill(demandBill, originDemandBaseQty);
				}
			}
		}
		// Reservation runs once, after all groups are done, over every match detail entry in the
		// context.
		boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
		if (needReserve) // 如果需要锁库，则在新事务中锁库
		{
			doReserveWithNewTx(); // 在新事务中调用锁库
		} 
	}

	/**
	 * Returns the remaining demandqty minus this entry's value in getEntryPurDemandQtyMap, or
	 * demandqty alone when the map has none. For example, 10 remaining and 4 mapped give 6. The
	 * result can be negative, and callers treat that as satisfied.
	 */
	private BigDecimal getCurrentDemandBaseQty(DynamicObject demandBill) {
		BigDecimal currentDemandQty = demandBill.getBigDecimal("entryentity.demandqty");
		long entryId = demandBill.getLong("entryentity.billentryid");
		BigDecimal pureDemandQty = ctx.getEntryPurDemandQtyMap().get(entryId);
		if (pureDemandQty != null) {
			currentDemandQty = currentDemandQty.subtract(pureDemandQty);
		}
		return currentDemandQty;
	}

	private void dealUnMatchBill(DynamicObject demandBill, BigDecimal originDemandBaseQty) {
		// Each call counts one unmatched demand row. The detail entry carries both the original
		// and the remaining quantity.
		this.unMatchCount++;
		// 构建匹配明细行：未匹配时，供应信息为空
		DynamicObject unMatchResultEntry = BalanceInvExecuteHelper.addNoSupplyMatchResultEntry(demandBill,
				originDemandBaseQty, demandBill.getBigDecimal("entryentity.demandqty"), demandOrder); // 基本数量为从原始订单上取值，因为可能有部分匹配，中间临时字段在供需匹配的过程中会累减
		ctx.getMatchDetailEntries().add(unMatchResultEntry);
		// 4.7 根据数据更新情况，设置建议分录
		BigDecimal demandQty = demandBill.getBigDecimal("entryentity.demandqty");
		UnMatchInfo unMatchInfo = BalanceInvExecuteHelper.buildUnMatchInfo(demandBill, demandQty);
		unMatchInfo.setMatchEntryInfo(unMatchResultEntry);
		// One list is kept per entry id, so a repeated entry id appends to its list instead of
		// replacing it.
		entryIdUnMatchMap.putIfAbsent(unMatchInfo.getEntryId(), new ArrayList<>());
		entryIdUnMatchMap.get(unMatchInfo.getEntryId()).add(unMatchInfo);
		// This is called after every addition, each time with the whole accumulated map.
		BalanceInvExecuteHelper.getGroupedUnMatchInfoWithAdviseType("pm_requirapplybill", entryIdUnMatchMap);
	}

	// 将该行需求的空匹配key求出
	private static String getDemandNullMatchKey(List<String> demandNullMatchFields, List<String> supplyNullMatchFields,
			DynamicObject demandBill, Set<String> supplyNullFields) {
		StringBuilder nullMatchBuilder = new StringBuilder();
		// Index i pairs a demand field with the supply field at the same position in
		// supplyNullMatchFields. A null value, an empty string or a Long 0 counts as empty and is
		// written as "null", and each segment ends with "$".
		for (int i = 0; i < demandNullMatchFields.size(); i++) {
			String field = demandNullMatchFields.get(i);
			Object value = BalanceInvExecuteHelper.getValue(demandBill, field);
			if (value == null || StringUtils.isEmpty(value.toString())
					|| (value instanceof Long && ((Long) value).longValue() == 0L)) { // 空值，可跳过，因为有可供例外
				supplyNullFields.add(supplyNullMatchFields.get(i));
				nullMatchBuilder.append("null");
			} else {
				nullMatchBuilder.append(demandBill.getString(field));
			}
			nullMatchBuilder.append(SPLITKEY);
		}
		return nullMatchBuilder.toString();
	}

	// 将该行供应的空匹配key求出
	private String getSupplyNullMatchKey(DynamicObject supplyBill, List<String> supplyNullMatchFields,
			Set<String> supplyNullFields) {
		StringBuilder matchValueSb = new StringBuilder();
		for (String field : supplyNullMatchFields) {
			// Supply fields that were empty on the demand are written as "null" whatever their
			// value, so they act as wildcards. A null supply value also becomes "null", so it
			// never matches a demand that has a real value there.
			if (BalanceInvExecuteHelper.getValue(supplyBill, field) != null && !supplyNullFields.contains(field)) {
				matchValueSb.append(supplyBill.getString(field));
			} else {
				matchValueSb.append("null");
			}
			matchValueSb.append(SPLITKEY);
		}
		return matchValueSb.toString();
	}

	/**
	 * 单条匹配方法
	 *
	 * @param demandBill        需求单
	 * @param supplyBill        供应单
	 * @param originDemandQty   需求原始数量
	 *
	 */
	private void matchOneBill(DynamicObject demandBill, DynamicObject supplyBill, BigDecimal originDemandQty) {
		// 供应单尚有剩余额度，继续做单
		SupplyQtyInfo supplyQtyInfo = ctx.getEntryId2SupplyQtyMap().get(supplyBill.getLong("entryentity.billentryid"));
		// When the supply has no quantity info it is skipped, and the demand is left untouched.
		if (supplyQtyInfo == null) { // 无此供应单的供应数量信息，跳过
			return;
		}

		BalanceInventoryScheme balanceScheme = ctx.getScheme();
		long demandOrgId = demandBill.getLong("entryentity.demandorg");
		// The relation may be null; getSupplyBaseQty then treats safety stock as available to
		// supply.
		SupplyRelation supplyRelation = balanceScheme.getSupplyRelationMap().get(demandOrgId); // 需求组织对应的安全库存库存设置
		BigDecimal supplyBaseQty = getSupplyBaseQty(supplyRelation, supplyBill, supplyQtyInfo);// 安全库存 ：如果该供应单对应的供应主体不可供内部安全库存，则可用库存数量可供，则安全库存需从中扣除
		if (supplyBaseQty.compareTo(BigDecimal.ZERO) <= 0) { // 如果供应单可用量为0，不可继续做供应
			return;
		}
		// 6.计算本次可用额 = min（需求未满足额，供应未分配额）
		BigDecimal curDemandBaseQty = getCurrentDemandBaseQty(demandBill);
		// Takes the smaller of the two: remaining demand 6 with supply 4 matches 4, and remaining
		// demand 3 with supply 4 matches 3.
		BigDecimal matchBaseQty = curDemandBaseQty.compareTo(supplyBaseQty) <= 0 ? curDemandBaseQty : supplyBaseQty;
		BigDecimal matchQty = BigDecimal.ZERO;
		BigDecimal matchQty2nd = BigDecimal.ZERO;
		// When the supply has no unit, matchQty stays zero and the supply's qty balance is not
		// lowered.
		if (BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.unit") != null) {
			matchQty = BalanceInvExecuteHelper.calculateQtyByBaseQty(matchBaseQty,
					supplyBill.getLong("entryentity.material"), supplyBill.getLong("entryentity.unit"),
					supplyBill.getLong("entryentity.baseunit"), this.unitPrecisionCache);
		}
		if (BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.assistunit") != null
				&& BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.originassitqty") != null
				&& supplyBill.getBigDecimal("entryentity.originassitqty").compareTo(BigDecimal.ZERO) != 0) {
			// The assist quantity follows the supply's original assist-to-base ratio and is
			// rounded HALF_UP to the assist unit's precision. For example, a match of 5 base with
			// 2 assist per 10 base gives 1.
			matchQty2nd = matchBaseQty.multiply(supplyBill.getBigDecimal("entryentity.originassitqty"))
					.divide(supplyBill.getBigDecimal("entryentity.originbaseqty"),
							BalanceInvExecuteHelper
									.getUnitPrecision(supplyBill.getLong("entryentity.assistunit"), unitPrecisionCache),
							RoundingMode.HALF_UP);
		}
		//基本数量来源于需求
		BigDecimal demandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");

		MatchInfo matchInfo = new MatchInfo(matchQty, matchBaseQty, matchQty2nd, originDemandQty, demandBaseQty);

		// 7.更新双方已分配额
		// 7.1 更新需求单剩余值
		demandBill.set("entryentity.demandqty", demandBaseQty.subtract(matchBaseQty));
		// 7.2.更新供需单剩余值
		supplyQtyInfo.setBaseQty(supplyQtyInfo.getBaseQty().subtract(matchBaseQty)); // 这里匹配使用的基本数量未扣除安全库存（虚拟安全库存在取值环节扣除）
		supplyQtyInfo.setQty(supplyQtyInfo.getQty().subtract(matchQty));
		supplyQtyInfo.setQty2nd(supplyQtyInfo.getQty2nd().subtract(matchQty2nd));
		SupplySafeQtyInfo safeQtyInfo = supplyQtyInfo.getSafeQtyInfo();
		if (safeQtyInfo != null) {
			// The safety-stock total drops by the same base quantity as the supply balance.
			safeQtyInfo.setTotalQty(safeQtyInfo.getTotalQty().subtract(matchBaseQty));
		}
		// Each demand-supply pair counts once, so one demand row can add several matches.
		this.matchCount++;
		// 8.构建匹配明细行
		DynamicObject newEntry = BalanceInvExecuteHelper.addMatchResultEntry(demandBill, supplyBill, matchInfo,
				demandOrder);
		ctx.getMatchDetailEntries().add(newEntry);
	}

	/**
	 * 获取供应可用数；供应可供安全库存为true，直接使用供应数；否则供应数不超过扣除安全库存后的可用数
	 */
	private BigDecimal getSupplyBaseQty(SupplyRelation supplyRelation, DynamicObject supplyBill,
			SupplyQtyInfo supplyQtyInfo) {
		// Safety stock counts as available unless the demand org's relation has an entry for this
		// supply org unit.
		boolean safeInvCanSupply = true;
		if (supplyRelation != null && supplyRelation.getSupplyOrg2ProviderMap()
				.containsKey(supplyBill.getLong("entryentity.supplyorgunit"))) {
			safeInvCanSupply = supplyRelation.getSupplyOrg2ProviderMap() // 是否安全库存可供，如果是则直接使用供应原始值
					.get(supplyBill.getLong("entryentity.supplyorgunit"));
		}
		BigDecimal supplyBaseQty = supplyQtyInfo.getBaseQty();
		if (BalanceInvContext.get().getDebugMode()) {
			logger.info("供应单分录ID：" + supplyBill.getLong("entryentity.billentryid") + "，供应数量："
					+ supplyBaseQty.toPlainString());
		}
		if (!safeInvCanSupply && supplyQtyInfo.getSafeQtyInfo() != null) { // 如果安全库存不可供，需扣除安全库存
			BigDecimal usableQty = supplyQtyInfo.getSafeQtyInfo().getUsableQty();
			// For example, a balance of 50 with usable 30 gives 30, and a balance of 20 stays 20.
			supplyBaseQty = supplyBaseQty.compareTo(usableQty) <= 0 ? supplyBaseQty : usableQty; // 取供应基本数量与安全库存可用数的最小值
			if (BalanceInvContext.get().getDebugMode()) {
				logger.info("供应单分录ID：" + supplyBill.getLong("entryentity.billentryid") + "，安全库存不可供，扣除安全库存后可供应数量："
						+ supplyBaseQty.toPlainString());
			}
		}
		return supplyBaseQty;
	}

	/**
	 * 在新事务中，进行供应单锁库
	 */
	private void doReserveWithNewTx() {
		TXHandle txHandle = TX.required("balanceinv_reserve");
		// Every exception is caught here: rollback is marked and warnings are added instead of
		// rethrowing, and the handle is closed in finally.
		try {
			String errorMsg = BalanceInvExecuteHelper.doReserve(ctx.getMatchDetailEntries());
			if (StringUtils.isNotEmpty(errorMsg)) {
				this.addWarnMessage(errorMsg);
			}
		} catch (Exception ex) {
			txHandle.markRollback();
			logger.error(ex);
			this.addWarnMessage(ResManager.loadKDString("调用预留服务失败：", "BalanceInvMatchStep_1", "scmc-im-business")
					+ "\n");
			// Debug mode shows the exception's own message; otherwise a generic message is added.
			if (ctx.getDebugMode()) {
				this.addWarnMessage(BalanceInvExecuteHelper.getExceptionMessage(ex));
			} else {
				this.addWarnMessage(ResManager.loadKDString("出现未知错误，请与管理员联系。", "BalanceInvStepExecutor_1", "scmc-im-business"));
			}
		} finally {
			if (txHandle != null) {
				txHandle.close();
			}
		}
	}

}
