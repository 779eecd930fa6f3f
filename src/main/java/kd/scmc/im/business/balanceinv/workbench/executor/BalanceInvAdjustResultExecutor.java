/*
 * Rebalances one match-detail result after a user edits demand and supply quantities by hand, all
 * inside a new transaction and under a per-organization distributed lock. execute runs the steps
 * in a fixed order: it checks the total-reservation switch, builds the shared BalanceInvContext,
 * validates the scheme into it, loads demand rows and releases their reservation records, and
 * loads the chosen supply rows and quantities. It then checks that adjusted demand fits the
 * supply, runs the workbench match step and archives the old result. The context carries the
 * scheme, demand rows and supply quantities between these steps and is released when the run ends.
 */
package kd.scmc.im.business.balanceinv.workbench.executor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.BalanceInvSchemeChecker;
import kd.scmc.im.business.balanceinv.BalanceSupplyBillGetter;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.MatchDimension;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.workbench.steps.impl.BalanceInvWorkBenchMatchStep;

/**
 * 调整平衡利库结果执行器
 * 
 **/
public class BalanceInvAdjustResultExecutor {

	private static final Log logger = LogFactory.getLog(BalanceInvAdjustResultExecutor.class);

	private Long balanceOrgId;

	private Long balanceInvSchemeId;

	/**
	 * Primary key of the im_balanceinv_matchdetail header being adjusted; its copy becomes the
	 * history record and the context receives this id.
	 */
	private Long matchDetailId;

	// 平衡利库上下文
	private BalanceInvContext ctx;

	/**
	 * Only stores the identifiers; no loading, locking or validation happens until execute.
	 */
	public BalanceInvAdjustResultExecutor(Long balanceOrgId, Long balanceInvSchemeId, Long matchDetailId) {
		this.balanceOrgId = balanceOrgId;
		this.balanceInvSchemeId = balanceInvSchemeId;
		this.matchDetailId = matchDetailId;
	}

	/**
	 * demandEntryInfoMap is keyed by demand entry id and needs "adjustedqty" and "puredemandqty".
	 * supplyEntryInfoMap groups supply entry ids by bill entity. matchDetailEntryIds are the
	 * result rows moved to history. Any null or empty input except an empty supply map returns at
	 * once, with no transaction or lock taken.
	 */
	public void execute(Map<Long, Map<String, Object>> demandEntryInfoMap,
			Map<String, Map<Long, Map<String, Object>>> supplyEntryInfoMap, List<Long> matchDetailEntryIds) {
		// 需求id为空，则不需要进行后续处理。
		if (demandEntryInfoMap == null
				|| demandEntryInfoMap.isEmpty()
				|| supplyEntryInfoMap == null
				|| matchDetailEntryIds == null
				|| (matchDetailEntryIds.isEmpty()))
		{
			return;
		}

		// requiresNew gives the adjustment its own transaction, so a rollback here does not depend
		// on whether the caller's transaction commits.
		TXHandle txHandle = TX.requiresNew("balanceInv_adjustResult");
		try {
			// The lock key holds only the organization id, so two adjustments or runs for the same
			// organization exclude each other.
			DLock mutexDLock = getMutexDLock();
			try {
				// 如果利库组织存在其他业务在进行
				if (!mutexDLock.tryLock()) {
					// A failed tryLock surfaces through the KDBizException handler below, which
					// marks the transaction for rollback.
					throw new KDBizException(
							ResManager.loadKDString("当前利库组织正在进行平衡利库运算，请稍后再试。", "BalanceInvPrepareStep_0", "scmc-im-business"));
				}

				// 校验总量预留，生成平衡利库上下文
				checkSumReserve();
				// buildContext has to come before checkBalanceScheme, because the scheme is stored
				// into ctx, and every later step reads the scheme from it.
				buildContext();
				// 获取方案，校验
				checkBalanceScheme(balanceInvSchemeId);

				// 获取需求数据
				DynamicObjectCollection demandBills = getDemandBills(demandEntryInfoMap);

				// 释放需求单据所有反填记录
				if (demandBills != null) {
					// Collects the demand bill entry ids, so reservations from earlier results are
					// freed before supply is loaded and rematched.
					Set<Long> entryIds = demandBills.stream().map(
							e -> e.getLong("entryentity.billentryid")).collect(Collectors.toSet());
					BalanceInvExecuteHelper.releaseReserveRecord(entryIds);
				}

				// 获取供应数据
				getSupplyBills(supplyEntryInfoMap);

				// 校验需求调整基本数量是否大于供应基本数量
				checkSupplyQty(demandEntryInfoMap);

				// 平衡匹配
				matchDemandAndSupply();

				// 保存历史的数据
				this.dealMatchDetail(matchDetailEntryIds);

			} catch (KDBizException kde) {
				// Business errors roll back every save and update done so far and reach the caller
				// unchanged.
				txHandle.markRollback();
				throw kde;
			} catch (Exception e) {
				// Non-business exceptions mark the transaction for rollback, are logged and are
				// passed on to the caller, since nothing was committed.
				txHandle.markRollback();
				logger.error("平衡利库手工调整出错：", e);
				throw new RuntimeException(e);
			} finally {
				// The finally block unlocks and releases the context on every path, including a
				// failed tryLock.
				mutexDLock.unlock();
				if (ctx != null){
					ctx.release();
				}
			}
		} finally {
			if (txHandle != null){
				txHandle.close();
			}
		}
	}

	/**
	 * 调整后的需求数量，不能超过供应数量平衡
	 * 
	 * @param demandEntryInfoMap
	 */
	private void checkSupplyQty(Map<Long, Map<String, Object>> demandEntryInfoMap) {

		// The map is filled by getSupplyBills, so this check has to run after it.
		Map<Long, SupplyQtyInfo> entryId2SupplyQtyMap = ctx.getEntryId2SupplyQtyMap();

		// 获取需求调整后数量之和
		BigDecimal totalDemandQty = BigDecimal.ZERO;
		for (Map<String, Object> demandEntryInfo : demandEntryInfoMap.values()) {
			BigDecimal demandQty = (BigDecimal) demandEntryInfo.get("adjustedqty");
			totalDemandQty = totalDemandQty.add(demandQty);
		}

		// 获取供应基本数量之和
		BigDecimal totalSupplyQty = BigDecimal.ZERO;
		for (SupplyQtyInfo supplyQtyInfo : entryId2SupplyQtyMap.values()) {
			totalSupplyQty = totalSupplyQty.add(supplyQtyInfo.getBaseQty());
		}

		// 调整后的需求数量不能大于供应数量
		if (totalDemandQty.compareTo(totalSupplyQty) > 0) {
			// For example, adjusted quantities 5 and 3 against supply base quantities of 4 and 2
			// give 8 against 6. Since 8 > 6, the save fails with a message showing "8" and "6",
			// trailing zeros stripped.
			throw new KDBizException(ResManager.loadKDString("需求明细的\u201C调整基本数量\u201D合计{0}，大于供应明细的实际\u201C供应基本数量\u201D合计{1}，保存失败。供应明细的实际\u201C供应基本数量\u201D可查询即时库存或供应单据。",
					"IM-E-343023", "scmc-im-business", totalDemandQty.stripTrailingZeros().toPlainString(),
					totalSupplyQty.stripTrailingZeros().toPlainString()));
		}

	}

	private void checkSumReserve() {
		// Loads one fixed record of msmod_total_reserveset; if its isenable flag is on, the
		// adjustment is refused.
		DynamicObject dynamicObject =
				BusinessDataServiceHelper.loadSingle(1406552222187325440L, "msmod_total_reserveset", "isenable");
		boolean isSumReserve = dynamicObject.getBoolean("isenable");
		if (isSumReserve){
			throw new KDBizException(ResManager.loadKDString("启用总量预留和平衡利库不能同时使用，请修改。", "BalanceInvPrepareStep_21", "scmc-im-business"));
		}
	}

	/**
	 * 处理匹配明细
	 * 
	 * @param matchDetailEntryIds
	 */
	private void dealMatchDetail(List<Long> matchDetailEntryIds) {

		// The header is reloaded only with the fields the history copy carries over.
		DynamicObject matchDetail = BusinessDataServiceHelper.loadSingle(matchDetailId,
				"im_balanceinv_matchdetail",
				"number,scheme,creator,calculatenum,createtime,comfirmstatus,ishistory");

		// 新建历史记录
		CloneUtils cloneUtils = new CloneUtils(true, true);
		// The copy gets a new sequenced number, is flagged as history and is stamped with the
		// current time before saving.
		DynamicObject newMatchDetail = (DynamicObject) cloneUtils.clone(matchDetail);
		String number = getNewMatchDetailNumber(matchDetail.getString("number"), matchDetail.getString("calculatenum"));
		newMatchDetail.set("number", number);
		newMatchDetail.set("ishistory", true);
		newMatchDetail.set("createtime", TimeServiceHelper.now());

		// Saving the copy first is needed, because its primary key becomes the new FID of the
		// moved entries.
		SaveServiceHelper.save(new DynamicObject[] { newMatchDetail });

		// 修改原先来源平衡利库明细
		Object newMatchDetailId = newMatchDetail.getPkValue();
		// Re-pointing FID moves the listed result rows from the current header to the history
		// copy, while the current header keeps its id for the new match entries.
		String sql = "UPDATE T_IM_BALINV_DETAILENTRY SET FID = ? WHERE FENTRYID = ?";
		List<Object[]> paramList = new ArrayList<>(matchDetailEntryIds.size());
		for (Long matchDetailEntryId : matchDetailEntryIds) {
			Object[] param = new Object[] { newMatchDetailId, matchDetailEntryId };
			paramList.add(param);
		}

		if (!paramList.isEmpty()){
			String dbRouteKey =
					MetadataServiceHelper.getDataEntityType("im_balanceinv_matchdetail").getDBRouteKey();
			// The route comes from the entity's metadata, so the raw update runs on the same
			// database as the entity.
			DB.executeBatch(DBRoute.of(dbRouteKey), sql, paramList);
		}

		// 保存
		if (!ctx.getMatchDetailEntries().isEmpty()){
			SaveServiceHelper.save(ctx.getMatchDetailEntries().toArray(new DynamicObject[0]));
		}

	}

	/**
	 * 获取匹配明细编号。<br>
	 * 同一 calculatenum 下，编号格式为 原编号_序号，序号取已有最大序号加1。
	 * 
	 * @param number 原先编号
	 * @param calNumber 运算编号
	 */
	private String getNewMatchDetailNumber(String number, String calNumber) {
		// Searches all headers with the same calculation number except the original, so only
		// earlier history copies are counted.
		QFilter filter = new QFilter("calculatenum", "=", calNumber).and(new QFilter("number", "!=",
				number));
		DynamicObjectCollection matchDetails =
				QueryServiceHelper.query("im_balanceinv_matchdetail", "number", filter.toArray());
		int maxSeq = 0;
		if (matchDetails != null && !matchDetails.isEmpty()) {
			for (DynamicObject matchDetail : matchDetails) {
				String billNumber = matchDetail.getString("number");
				// 匹配明细编号格式：编码_序号，例如0001_1
				String seq = billNumber.replace(number + "_", "");
				maxSeq = Math.max(maxSeq, Integer.parseInt(seq));
			}
		}
		maxSeq = maxSeq + 1;
		return number + "_" + maxSeq;
	}

	/**
	 * 匹配供需
	 */
	private void matchDemandAndSupply() {
		// 匹配
		BalanceInvWorkBenchMatchStep matchStep = new BalanceInvWorkBenchMatchStep(ctx);
		// Matching uses the demand rows and supply quantities already placed in ctx.
		matchStep.matchDemandAndSupply();

		String stepMsg = matchStep.getStepMsg();
		// A non-blank step message is treated as a failure, so the whole adjustment rolls back.
		if (StringUtils.isNotBlank(stepMsg)){
			throw new KDBizException(stepMsg);
		}

	}

	/**
	 * 获取供应数据，并构造对照数据 entryId2SupplyQtyMap
	 * 
	 * @param supplyEntryInfoMap
	 */
	private void getSupplyBills(Map<String, Map<Long, Map<String, Object>>> supplyEntryInfoMap) {

		// 供应单据
		BalanceSupplyBillGetter getter = new BalanceSupplyBillGetter(this.ctx);
		// Reduces the supply input to entity name mapped to entry ids; the per-entry value maps
		// are not used here.
		Map<String, List<Long>> supplyEntryIdMap = new HashMap<>(supplyEntryInfoMap.size());
		for (Map.Entry<String, Map<Long, Map<String, Object>>> supplyInfoEntry : supplyEntryInfoMap.entrySet()) {
			supplyEntryIdMap.put(supplyInfoEntry.getKey(), new ArrayList<>(supplyInfoEntry.getValue().keySet()));
		}
		getter.buildGroupedSupplyBillData(supplyEntryIdMap);

		// 供应数量
		BalanceInventoryScheme scheme = ctx.getScheme();
		Map<String, List<QFilter>> supplyQtyFilterMap = getSupplyQtyFilterMap(supplyEntryIdMap);

		// 传入指定的供应明细id，获取对应供应数量
		getter.buildEntryId2SupplyQtyMap(supplyQtyFilterMap, scheme);
	}

	/**
	 * 获取供应数量条件
	 */
	private Map<String, List<QFilter>> getSupplyQtyFilterMap(Map<String, List<Long>> supplyEntryIdMap) {
		SupplyModel supplyModel = ctx.getScheme().getSupplyModel();
		Map<String, List<QFilter>> filterMap = new HashMap<>(supplyEntryIdMap.size());
		for (Map.Entry<String, List<Long>> billMapEntry : supplyEntryIdMap.entrySet()) {
			String billEntity = billMapEntry.getKey();
			List<Long> entryIds = billMapEntry.getValue();

			// The scheme maps target fields to the bill's own fields. If the material source field
			// is nested, for example billentry.material, the id filter targets billentry.id (the
			// entry). If it has no dot, the filter targets the header's id.
			Map<String, String> target2SourceFieldMap = supplyModel.getTarget2SourceFieldMap(billEntity);
			String materialField = target2SourceFieldMap.get("entryentity.material");
			String entryKey = "id";
			if (materialField.contains(".")) {
				entryKey = materialField.split("\\.")[0] + ".id";
			}
			QFilter idFilter = new QFilter(entryKey, "in", entryIds);
			List<QFilter> filters = new ArrayList<>();
			filters.add(idFilter);
			filterMap.put(billEntity, filters);
		}
		return filterMap;
	}

	/**
	 * 获取需求数据
	 * 
	 * @param demandEntryInfoMap
	 */
	private DynamicObjectCollection getDemandBills(Map<Long, Map<String, Object>> demandEntryInfoMap) {
		BalanceInventoryScheme balanceScheme = ctx.getScheme();

		// 过滤条件
		DemandModel demandModel = balanceScheme.getDemandModel();
		// Only the demand entries the user passed in are queried, and "false" is passed through to
		// the demand filter helper.
		List<Long> entryIds = new ArrayList<>(demandEntryInfoMap.keySet());
		List<QFilter> filterList =
				BalanceInvExecuteHelper.getDemandFilter("pm_requirapplybill", entryIds, balanceScheme, false);
		// 选择器
		String selector = demandModel.getMatchSelector("pm_requirapplybill");

		String[] orderArr = balanceScheme.getDemandOrderArr();

		MatchDimension matchDimension = balanceScheme.getMatchDimension();
		// 需求单据
		DataSet demandDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_requirapplybill",
				selector, filterList.toArray(new QFilter[0]), "");

		try {
			RowMeta rowMeta = demandDataSet.getRowMeta();

			// 获取目标字段表达式
			Map<String, String> targetFormulaMap = demandModel.getTargetExpressionMap("pm_requirapplybill");
			// 转公式值，并拼接匹配维度
			List<String> matchFields = new ArrayList<>();
			// The first key, in entryentity.flexmetricid, leaves out the fields the scheme matches
			// as null. allmatchfieldkey starts as an empty string and is then built from every
			// demand match field.
			matchFields.addAll(matchDimension.getDemandMatchFields());
			matchFields.removeAll(balanceScheme.getDemandNullMatchFields());
			demandDataSet =
					demandDataSet.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap)).map(
							new MatchDimensionTransFunc(rowMeta, matchFields, "entryentity.flexmetricid"));
			demandDataSet = demandDataSet.addField("''", "allmatchfieldkey");
			demandDataSet = demandDataSet.map(new MatchDimensionTransFunc(demandDataSet.getRowMeta(), matchDimension
					.getDemandMatchFields(), "allmatchfieldkey"));
			// 排序
			if (orderArr != null && orderArr.length > 0){
				// Ordering is applied only when the scheme defines demand order fields; otherwise
				// the query's order stands.
				demandDataSet = demandDataSet.orderBy(orderArr);
			}

			// The mapped DataSet is read into plain objects. An empty result stops the adjustment,
			// since there is nothing to match.
			DynamicObjectCollection demandBillCol = ORM.create().toPlainDynamicObjectCollection(demandDataSet);
			if (demandBillCol.isEmpty()){
				throw new KDBizException(ResManager.loadKDString("未获取到符合条件的需求数据。", "BalanceInvGetDemandStep_0",
						"scmc-im-business"));
			}

			// 构对照关联信息
			for (DynamicObject demandBill : demandBillCol) {
				long entryId = demandBill.getLong("entryentity.billentryid");
				Map<String, Object> entryInfo = demandEntryInfoMap.get(entryId);
				// Rows without user input keep their queried demand quantity.
				if (entryInfo != null) {
					// 需求数量 = 调整数量 + 纯需求数量
					BigDecimal adjustQty = (BigDecimal) entryInfo.get("adjustedqty");
					BigDecimal pureDemandQty = (BigDecimal) entryInfo.get("puredemandqty");
					// For example, an adjusted quantity of 4 plus a pure demand quantity of 2
					// makes demandqty 6; the pure part is also kept per entry in the context.
					demandBill.set("entryentity.demandqty", adjustQty.add(pureDemandQty));

					ctx.getEntryPurDemandQtyMap().put(entryId, pureDemandQty);
				}
			}
			ctx.setDemandBillCol(demandBillCol);
			return demandBillCol;
		} finally {
			// demandDataSet was reassigned by map, addField and orderBy, so this closes the final
			// DataSet of that chain.
			demandDataSet.close();
		}

	}

	/**
	 * 生成上下文
	 */
	private void buildContext() {
		// Fills the context returned by BalanceInvContext.get() with the scheme, organization and
		// match-detail ids; the finally block in execute releases it.
		BalanceInvContext context = BalanceInvContext.get();

		context.setSchemeId(balanceInvSchemeId);
		context.setBalanceOrgId(balanceOrgId);
		context.setMatchDetailId(this.matchDetailId);
		this.ctx = context;
	}

	/**
	 * 校验平衡利库方案并设置到上下文
	 */
	private void checkBalanceScheme(Long balanceInvSchemeId) {
		// 方案
		DynamicObject balanceSchemeInfo = BalanceInvExecuteHelper.getBalanceSchemeInfo(balanceInvSchemeId);

		BalanceInvSchemeChecker checker = new BalanceInvSchemeChecker();

		// 方案基本信息校验
		String checkMsg = checker.checkSchemeDynamicObj(balanceSchemeInfo, true);
		// Raw scheme data is checked before a BalanceInventoryScheme is built from it; the built
		// scheme is checked again afterwards.
		if (StringUtils.isNotBlank(checkMsg)){
			throw new KDBizException(checkMsg);
		}

		BalanceInventoryScheme scheme = new BalanceInventoryScheme(balanceSchemeInfo);
		// 方案校验
		checkMsg = checker.checkSchemeInfo(scheme);
		if (StringUtils.isNotBlank(checkMsg)){
			throw new KDBizException(checkMsg);
		}

		ctx.setScheme(scheme);
	}

	/**
	 * 获取利库组织的互斥锁Dlock
	 */
	private DLock getMutexDLock() {
		StringBuilder lockDescription = new StringBuilder();
		String balanceInvMsg =
				ResManager.loadKDString("平衡利库", "BalanceInvStepExecutor_0", "scmc-im-business");
		lockDescription.append(balanceInvMsg);
		lockDescription.append("-").append(this.balanceOrgId);

		// The description is the localized "平衡利库" label plus "-" and the organization id.
		DLock lock = DLock.create("balnaceinv-" + this.balanceOrgId, lockDescription.toString());

		return lock;
	}
}
