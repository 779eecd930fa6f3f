/*
 * Turns grouped supply-demand match rows into saved balance-inventory advice bills and, when the
 * helper says so, reserves stock for them. For each group, one selected row per demand entry is
 * converted through the scheme's BOTP rule. Each converted advice entry is split into one line per
 * supply grouping, the bills are saved in their own transaction, and bill numbers or errors are
 * written back onto the match rows. The four counters, stepErrorMsg and demandOrgCache live on the
 * instance and build up across all groups. Nothing here resets them, so a second execute on the
 * same instance adds to the first totals.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SumMatchInfo;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * 生成供需匹配结果的参照建议
 *
 */
public class BalanceInvGenMatchAdviseStep implements IBalanceInventoryStep {

	private Log logger = LogFactory.getLog(getClass().getName());

	/**
	 * Returned by execute. Its status is set to E only when stepErrorMsg is non-empty; its detail
	 * text and processed count are always filled at the end of genMatchedBalanceAdvise.
	 */
	private StepResult stepResult = new StepResult();

	/**
	 * Passed to BalanceInvExecuteHelper.getDemandInvOrg. Because it is an instance field, lookups
	 * are shared across every advice bill of the run, not just one bill.
	 */
	private Map<Long, Long> demandOrgCache = new HashMap<>();

	/**
	 * Collects conversion, save and reservation failures. Any content marks the step as failed and
	 * is appended after the counts in the detail message.
	 */
	private StringBuilder stepErrorMsg = new StringBuilder();

	private static final String ALGO = "kd.scmc.im.business.balanceinv.steps.impl.BalanceInvGenMatchAdviseStep";

	/**
	 * Incremented per converted advice by advicetype before the save runs, so their sum, reported
	 * as processed data, includes bills whose save later failed.
	 */
	int matReqCount = 0;
	int vmiReqCount = 0;
	int transCount = 0;
	int vmiTransCount = 0;

	@Override
	public StepResult execute() {
		// Adds the new advice IDs to the context and then empties the grouped match map, so the
		// match rows are consumed by this step and only the ID set is handed on.
		BalanceInvContext ctx = BalanceInvContext.get();
		// 供需匹配结果
		Map<String, List<DynamicObject>> groupedMatchMap = ctx.getGroupedMatchMap();
		// 获取平衡利库方案
		BalanceInventoryScheme scheme = ctx.getScheme();
		// 开始执行具体操作
		logger.info("平衡利库生成利库建议");
		// 生成利库建议，返回生成的建议ID
		Set<Long> adviseIdSet = genMatchedBalanceAdvise(groupedMatchMap, scheme);

		// 设置上下文
		ctx.getAdviseIdSet().addAll(adviseIdSet);
		// The match rows have already been updated with bill numbers and errors by the time the
		// map is cleared.
		ctx.getGroupedMatchMap().clear();
		return stepResult;
	}

	/**
	 * 生成供需匹配结果的参照建议
	 *
	 * @param groupedMatchMap 分组后的匹配结果
	 * @param balanceScheme   平衡利库方案
	 * @return 生成的利库建议ID集合
	 */
	private Set<Long> genMatchedBalanceAdvise(Map<String, List<DynamicObject>> groupedMatchMap,
			BalanceInventoryScheme balanceScheme) {
		// 获取利库参照建议
		String outPutResultEntity = balanceScheme.getDemandModel().getOutPutResultEntity();

		// 返回给下一个步骤使用的生成成功的利库建议ID集合
		Set<Long> adviseIdSet = new HashSet<>();
		// 需要预留的参照建议
		List<DynamicObject> reserveMatchInfoList = new ArrayList<>(16);

		// 遍历分组后的匹配结果数据
		for (List<DynamicObject> matchInfoList : groupedMatchMap.values()) {
			// An empty group has no top row to read the demand bill type from, so it is skipped
			// rather than converted.
			if (matchInfoList == null || matchInfoList.isEmpty()) {
				continue;
			}
			// 取第一个匹配结果作为信息获取的来源
			DynamicObject topMatchInfoEntry = matchInfoList.get(0);
			// 需求明细实体
			String demandSrcBillEntityNum = topMatchInfoEntry.getString("demandbilltype");
			// 获取botp转换规则
			String botpRuleId = (String) balanceScheme.getDemandDsMap().get(demandSrcBillEntityNum);
			// 获取需求单的明细字段
			String demandEntryField = BalanceInvExecuteHelper.getDemandEntryField(demandSrcBillEntityNum, balanceScheme);
			// 转换用的选择行信息
			List<ListSelectedRow> rowList = new ArrayList<>(matchInfoList.size());
			// 根据明细ID分组后的数据，使用Map进行承接
			Map<Long, SumMatchInfo> splitMap = new HashMap<>(16);
			// Every non-B row feeds the split data. Only the first row of each demand entry
			// becomes a selected row.
			for (DynamicObject matchInfo : matchInfoList) {
				String invType = matchInfo.getString("invstocktype");
				// 库存类型为B的不生成建议
				if ("B".equals(invType)) {
					// Skipped rows add no selected row and no split data, and they never get an
					// invadvice ID. At save time their invadvice lookup is therefore null.
					continue;
				}
				// 明细ID相同的，需要按照供应维度进行分组
				Long entryID = matchInfo.getLong("demandentryid");
				// Must be read before the put below. The same flag later decides whether the
				// selected row is added.
				boolean firstMatchOfEntry = !splitMap.containsKey(entryID);
				if (firstMatchOfEntry) {
					// 定义汇总信息和分组维度，按供应库存组织、供应仓库、供应仓位、供应仓库属性、库存状态分组
					SumMatchInfo sumMatchInfo = new SumMatchInfo();
					// Rows of one demand entry are bucketed by these five supply fields.
					// handleAfterMatchAdviseConvert reads each bucket as a map holding these keys,
					// a matchbaseqty total and the resultList of its rows.
					sumMatchInfo.setGroup("supplyinvorg", "supplywarehouse", "supplylocation", "supplystoretype",
							"invstatus");
					sumMatchInfo.setSum("matchbaseqty");
					splitMap.put(entryID, sumMatchInfo);
				}
				// The first row of an entry is added too, right after its SumMatchInfo is created.
				splitMap.get(entryID).addMatchResultInfo(matchInfo);

				// 初始化选择行信息
				ListSelectedRow selectedRow = buildListSelectedRow(demandEntryField, matchInfo);
				// A demand entry with several match rows adds only one selected row, so it is
				// converted once and then split by supply group.
				if (firstMatchOfEntry) {
					rowList.add(selectedRow);
				}
			}
			// 有需要生成建议的选择行
			if (rowList.size() > 0) {
				// 执行转换生成建议
				List<DynamicObject> balanceAdviseList = convertAdvise(outPutResultEntity,
						demandSrcBillEntityNum, botpRuleId, rowList);

				// 无建议生成，继续下次循环
				if (balanceAdviseList == null || balanceAdviseList.isEmpty()) {
					// On a failed or empty conversion the group's rows are neither saved nor
					// reserved. For a failure, the reason is already in stepErrorMsg.
					continue;
				}

				// 当前处理的匹配结果数据1对N，调整行循环
				for (DynamicObject balanceAdvise : balanceAdviseList) {
					// 返回前端成功汇总数组中添加参照建议id
					adviseIdSet.add(balanceAdvise.getLong("id"));
					// 转换成功后，对单据数据进行调整及补充
					handleAfterMatchAdviseConvert(topMatchInfoEntry, balanceAdvise, balanceScheme, splitMap);
					// 记录四种利库建议生成数量
					countAdviseType(balanceAdvise);
				}
				// 保存生成的利库建议，并记录对应关系
				List<DynamicObject> needReserveInfos = saveAdviseAndGetReserveInfos(matchInfoList, balanceAdviseList);
				// Only rows from groups whose whole save succeeded arrive here, and their
				// invadvice now holds the bill number.
				reserveMatchInfoList.addAll(needReserveInfos);
			}
		}

		// 是否需要预留
		boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
		// Reservation runs once, after all groups are saved, over the rows collected from every
		// group.
		if (needReserve) {
			// 调用预留
			doReserve(balanceScheme, reserveMatchInfoList);
		}

		// 设置详细返回信息
		String detailMsg = buildDetailMsg();
		// 是否存在错误
		if (!StringUtils.isEmpty(stepErrorMsg.toString())) {
			// 有错误
			stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
		}
		// 设置详细信息
		stepResult.setDetailMsg(detailMsg);
		// 设置处理单据数量
		stepResult.setProcessData(matReqCount + vmiReqCount + transCount + vmiTransCount);

		// Holds IDs of every converted advice, including ones from a group whose save failed or
		// rolled back.
		return adviseIdSet;
	}

	/**
	 * Four count lines, each ending in a newline, followed by the raw error text. The counts come
	 * from countAdviseType and the errors from stepErrorMsg.
	 */
	private String buildDetailMsg() {
		StringBuilder detailMsg = new StringBuilder();
		detailMsg
				.append(String.format(ResManager.loadKDString("生成的领料建议数量：%1$s条。", "BalanceInvGenMatchAdviseStep_4",
						"scmc-im-business"), matReqCount))
				.append("\n");
		detailMsg
				.append(String.format(ResManager.loadKDString("生成的VMI领料建议数量：%1$s条。", "BalanceInvGenMatchAdviseStep_5",
						"scmc-im-business"), vmiReqCount))
				.append("\n");
		detailMsg
				.append(String.format(ResManager.loadKDString("生成的调拨建议数量：%1$s条。", "BalanceInvGenMatchAdviseStep_6",
						"scmc-im-business"), transCount))
				.append("\n");
		detailMsg
				.append(String.format(ResManager.loadKDString("生成的VMI调拨建议数量：%1$s条。", "BalanceInvGenMatchAdviseStep_7",
						"scmc-im-business"), vmiTransCount))
				.append("\n");
		detailMsg.append(stepErrorMsg);
		return detailMsg.toString();
	}

	/**
	 * Converts all selected demand entries of one group in a single call. On failure it records
	 * the reason and returns an empty list, which makes the caller skip the group.
	 */
	private List<DynamicObject> convertAdvise(String targetEntity, String sourceEntity, String botpRuleId,
			List<ListSelectedRow> rowList) {
		// 执行转换生成建议
		ConvertOperationResult covertResult = BalanceInvExecuteHelper.convertBill(sourceEntity, targetEntity, rowList,
				botpRuleId, false);
		// A failed conversion yields no advice for the whole group, even if only some rows were
		// bad.
		if (!covertResult.isSuccess()) {
			stepErrorMsg
					.append(ResManager.loadKDString("利库建议", "BalanceInvGenMatchAdviseStep_0", "scmc-im-business"))
					.append(ResManager.loadKDString("转换失败：", "BalanceInvGenMatchAdviseStep_1", "scmc-im-business"))
					.append("\n");
			stepErrorMsg.append(BalanceInvExecuteHelper.getConvertErrorMsg(covertResult));
			return new ArrayList<>(0);
		}
		// 读取目标单据数据
		MainEntityType balanceAdviseEntity = EntityMetadataCache.getDataEntityType(targetEntity);
		// Target objects are loaded with references filled in, ready for the field adjustments
		// made after conversion.
		List<DynamicObject> balanceAdviseList = covertResult.loadTargetDataObjects((objects, dataEntityType) -> {
			return BusinessDataServiceHelper.loadRefence(objects, dataEntityType);
		}, balanceAdviseEntity);
		return balanceAdviseList;
	}

	/**
	 * 创建转换用选择行信息
	 *
	 * @param demandEntryField 需求单明细字段
	 * @param matchInfo        匹配结果
	 * @return 选择行信息
	 */
	private ListSelectedRow buildListSelectedRow(String demandEntryField, DynamicObject matchInfo) {
		// Points the conversion at one demand entry. The bill ID and number identify the source
		// bill, and the entry key plus entry ID select the line within it.
		ListSelectedRow selectedRow = new ListSelectedRow();
		// 转换用单据ID
		selectedRow.setPrimaryKeyValue(matchInfo.getLong("demandbillid"));
		selectedRow.setBillNo(matchInfo.getString("demandbillno"));
		selectedRow.setEntryEntityKey(demandEntryField);
		// 明细ID
		selectedRow.setEntryPrimaryKeyValue(matchInfo.getLong("demandentryid"));
		return selectedRow;
	}

	/**
	 * Maps advicetype B, C, E and D to the four counters. The type was copied from the top match
	 * row just before this call.
	 */
	private void countAdviseType(DynamicObject balanceAdvise) {
		String adviseType = balanceAdvise.getString("advicetype");
		switch (adviseType) {
		// 领料建议
		case "B":
			matReqCount++;
			break;
		// VMI领料建议
		case "C":
			vmiReqCount++;
			break;
		// 调拨建议
		case "E":
			transCount++;
			break;
		// VMI调拨建议
		case "D":
			vmiTransCount++;
			break;
		// Any other advice type is converted and saved but counted nowhere, so it is missing from
		// the processed total.
		default:
			break;
		}
	}

	/**
	 * 保存生成的利库建议，并获取需要保存预留的参照建议
	 *
	 * @param matchInfoList     匹配结果
	 * @param balanceAdviseList 生成的利库建议
	 *
	 * @return 需要预留的参照建议
	 */
	private List<DynamicObject> saveAdviseAndGetReserveInfos(List<DynamicObject> matchInfoList,
			List<DynamicObject> balanceAdviseList) {
		// Stays empty when the save fails or throws.
		List<DynamicObject> reserveMatchInfoList = new ArrayList<>();
		// 保存，需要自行处理异常单据，因此自己控制事务
		try (TXHandle txHandle = TX.requiresNew("balanceinv_save_advice")) {
			// The inner catch lets markRollback run while try-with-resources still closes the
			// handle. One exception fails the whole group.
			try {
				OperationResult result = SaveServiceHelper.saveOperate("im_balanceinv_advice",
						balanceAdviseList.toArray(new DynamicObject[0]), OperateOption.create());
				// 获取成功后的单据编号
				Map<Object, String> billNos = result.getBillNos();
				// 获取错误信息
				Map<String, String> errorMap = null;
				// errorMap is built only on failure. On success the error branch below is skipped
				// for every row.
				if (!result.isSuccess()) {
					List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
					errorMap = BalanceInvExecuteHelper.getOperateErrorMsg(allErrorOrValidateInfo);
				}
				// Loops over all rows of the group, including skipped B rows and rows whose
				// conversion produced nothing.
				for (DynamicObject matchInfo : matchInfoList) {
					if (!result.isSuccess() && errorMap != null) {
						// The key is the advice ID text written by handleAfterMatchAdviseConvert.
						// Rows of an advice that saved without error find nothing here.
						String errMsg = errorMap.get(matchInfo.get("invadvice"));
						if (!StringUtils.isEmpty(errMsg)) {
							errMsg = ResManager.loadKDString("利库建议保存失败：", "BalanceInvGenMatchAdviseStep_2",
									"scmc-im-business") + "\n" + errMsg;
							stepErrorMsg.append(errMsg).append("\n");
							matchInfo.set("extrainfo_tag", errMsg);
							// extrainfo_tag keeps the full text, while extrainfo gets at most the
							// first 200 characters. For example, a 250-character message is cut to
							// 200.
							if (errMsg.length() > 200) {
								errMsg = errMsg.substring(0, 200);
							}
							matchInfo.set("extrainfo", errMsg);
						}
					}
					// The invadvice field holds the advice ID (as text) set after conversion, which
					// keys errorMap, and billNos once read as a Long. It is then replaced by the bill
					// number, or by null when the save returned no number for that ID.
					matchInfo.set("invadvice", billNos.get(matchInfo.get("invadvice") == null ? null : Long.valueOf(matchInfo.getString("invadvice"))));
					// Reservation needs both an overall successful save and real-balance supply. A
					// single failed bill in the group excludes every row of that group.
					if (result.isSuccess() && matchInfo.get("supplybilltype").equals("im_inv_realbalance")) {
						reserveMatchInfoList.add(matchInfo);
					}
				}
			} catch (Exception ex) {
				logger.error(ex);
				// Rolls back the whole group's save. Rows already changed in memory before the
				// exception keep those changes.
				txHandle.markRollback();
				stepErrorMsg.append(ResManager.loadKDString("利库建议保存失败：", "BalanceInvGenMatchAdviseStep_2",
						"scmc-im-business")).append("\n");
				// Debug mode shows the exception text; otherwise a generic message is recorded.
				if (BalanceInvContext.get().getDebugMode()) {
					stepErrorMsg.append(BalanceInvExecuteHelper.getExceptionMessage(ex));
				} else {
					stepErrorMsg.append(ResManager.loadKDString("出现未知错误，请与管理员联系。", "BalanceInvStepExecutor_1",
							"scmc-im-business"));
				}
			}
		}
		return reserveMatchInfoList;
	}

	/**
	 * 按单据类型进行预留
	 *
	 * @param balanceScheme        平衡利库方案
	 * @param reserveMatchInfoList 需要预留的参照建议
	 */
	private void doReserve(BalanceInventoryScheme balanceScheme, List<DynamicObject> reserveMatchInfoList) {
		// 需要预留的参照建议为空的不需要处理
		if (reserveMatchInfoList == null || reserveMatchInfoList.isEmpty()) {
			// Also reached when no group saved successfully.
			return;
		}
		// 按单据类型分组，不同需求类型调用不同预留接口
		Map<String, List<DynamicObject>> groupedByEntity = reserveMatchInfoList.stream()
				.collect(Collectors.groupingBy(info -> info.getString("demandbilltype"), Collectors.toList()));
		// 遍历分组后的数据
		for (Map.Entry<String, List<DynamicObject>> matchInfoEntry : groupedByEntity.entrySet()) {
			// 获取需要预留的单据类型
			String demandEntityNum = matchInfoEntry.getKey();
			// 根据单据类型分组后的参照建议
			List<DynamicObject> matchInfoList = matchInfoEntry.getValue();
			// 整单ID集合
			List<Long> billIdList = new ArrayList<>(matchInfoList.size());
			// 单据明细ID集合
			List<Long> entryIdList = new ArrayList<>(matchInfoList.size());
			// Bill and entry IDs are gathered in row order for the source-row lookup below.
			for (DynamicObject matchInfo : matchInfoList) {
				billIdList.add(matchInfo.getLong("demandbillid"));
				entryIdList.add(matchInfo.getLong("demandentryid"));
			}
			// 需求明细字段
			String entryField = BalanceInvExecuteHelper.getDemandEntryField(demandEntityNum, balanceScheme);
			// 按需求申请单进行预留
			if ("pm_requirapplybill".equals(demandEntityNum)) {
				// 需求条目ID -> 需求单原始行信息
				Map<Long, Map<String, Object>> entryIdSourceMap = BalanceInvExecuteHelper
						.getEntryBFRowIdMap(demandEntityNum, entryField, billIdList, entryIdList);
				// 预留用参数列表
				List<Map<String, Object>> reserveParamList = new ArrayList<>(matchInfoList.size());
				// 处理分组后的参照建议
				for (DynamicObject matchInfo : matchInfoList) {
					// Each parameter map is built from the row plus its original demand line, as
					// found by entry ID in entryIdSourceMap.
					Map<String, Object> paramMap = BalanceInvExecuteHelper.buildReserveParam(matchInfo, entryIdSourceMap,
							false);
					reserveParamList.add(paramMap);
				}
				// Only pm_requirapplybill groups get here. Rows of other demand types are
				// collected but no reservation call is made for them.
				if (!reserveParamList.isEmpty()) {
					// 执行预留服务
					Map<String, Object> reserveResult = BalanceInvExecuteHelper.invokeReserveService(demandEntityNum,
							"im_inv_realbalance", reserveParamList);
					// 预留失败，加错误信息，继续下次循环
					if (Boolean.FALSE.equals(reserveResult.get("success"))) {
						// Only an explicit false counts as failure. A missing success flag records
						// no error.
						stepErrorMsg.append(ResManager.loadKDString("预留失败：", "BalanceInvGenMatchAdviseStep_3", "scmc-im-business")).append("\n");
						stepErrorMsg.append(reserveResult.get("errMsg")).append("\n");
					}
				}
			}
		}
	}

	/**
	 * 处理匹配结果转换后，建议单据的数据调整
	 *
	 * @param matchInfoEntry 匹配结果信息数据行，单据明细信息需要从中获取
	 * @param balanceAdvise  建议单信息
	 * @param balanceScheme  平衡利库方案
	 * @param splitMap       分组后的匹配结果数据
	 */
	private void handleAfterMatchAdviseConvert(DynamicObject matchInfoEntry, DynamicObject balanceAdvise,
			BalanceInventoryScheme balanceScheme, Map<Long, SumMatchInfo> splitMap) {
		// All header values here come from the group's top match row. Every advice bill converted
		// from one group therefore gets the same advice type, supplier or supply org, and owner.
		ORM orm = ORM.create();
		// 获取运算编号
		String calculateNum = BalanceInvContext.get().getCalcNum();
		// 运算编号
		balanceAdvise.set("calculatenum", calculateNum);
		// 设置方案信息
		balanceAdvise.set("balanceinvscheme",
				orm.newDynamicObject("balanceinv_scheme", balanceScheme.getId()));
		// 建议类型
		balanceAdvise.set("advicetype", matchInfoEntry.getString("advicetype"));
		// 供应类型
		String supplyType = matchInfoEntry.getString("supplytype");
		// For supply types C and D the supplyorg ID is stored as a supplier reference, and the
		// supplyorg field is left untouched.
		if ("C".equals(supplyType) || "D".equals(supplyType)) {
			// 供应类型为C或D时，单据上的供应商字段使用供应组织信息
			balanceAdvise.set("supplier",
					orm.newDynamicObject("bd_supplier", matchInfoEntry.getLong("supplyorg")));
		} else {
			// 其它情况下，使用供应组织信息
			balanceAdvise.set("supplyorg",
					orm.newDynamicObject("bos_org", matchInfoEntry.getLong("supplyorg")));
		}
		// 行序号
		int seq = 0;
		// 明细信息，需要拆分
		DynamicObjectCollection entries = balanceAdvise.getDynamicObjectCollection("entryentity");
		// 临时对象，存放拆分后的数据
		DynamicObjectCollection newEntries = new DynamicObjectCollection();
		// Entity types are fetched once per advice bill, before the entry loop, and reused for
		// every entry and clone.
		MainEntityType orgEntityType = MetadataServiceHelper.getDataEntityType("bos_org");
		String ownerType = matchInfoEntry.getString("supplyownertype");
		// The top row's owner type drives both the ownertype value and the entity type used to
		// build the owner reference.
		MainEntityType ownerEntityType = MetadataServiceHelper.getDataEntityType(ownerType);
		MainEntityType warehouseEntityType = MetadataServiceHelper.getDataEntityType("bd_warehouse");
		MainEntityType locationEntityType = MetadataServiceHelper.getDataEntityType("bd_location");
		MainEntityType invTypeEntityType = MetadataServiceHelper.getDataEntityType("bd_invtype");
		MainEntityType invStatusEntityType = MetadataServiceHelper.getDataEntityType("bd_invstatus");
		// seq counts every line in visit order, clones included. It restarts at zero for each
		// advice bill.
		for (DynamicObject entry : entries) {
			// 处理行号
			seq++;
			// 需求库存组织
			DynamicObject demandInvOrg = entry.getDynamicObject("invorg");
			// Filled before any cloning, so clones inherit the resolved inventory org.
			if (demandInvOrg == null) {
				// 根据需求组织获取需求库存组织
				// 单据范围内，使用缓存，避免多次获取
				Long demandInvOrgId = BalanceInvExecuteHelper.getDemandInvOrg(entry.get("demandorg"),
						demandOrgCache);
				if (demandInvOrgId != null) {
					entry.set("invorg",
							new DynamicObject(orgEntityType, demandInvOrgId));
				}
			}
			// 建议单明细-需求单据明细ID
			long demandSrcEntryId = entry.getLong("demandbillentryid");
			// 根据明细ID获取分组数据
			SumMatchInfo sumMatchInfo = splitMap.get(demandSrcEntryId);
			// 分组计数，用于判断是否是第一次
			int groupIdx = 0;
			// Example: bill with entries X and Y, where X has two supply groups and Y has one. X
			// gets seq 1, its clone seq 2, Y seq 3. The collection order ends as X, Y, clone,
			// because clones are appended after the loop.
			for (Map<String, Object> sumMatchInfoEntry : sumMatchInfo.getGroupedCollection()) {
				// 因为之前已经生成过第一行了，第一次循环不需要再克隆一行
				if (groupIdx > 0) {
					seq++;
					// copy一行新明细数据
					entry = (DynamicObject) OrmUtils.clone(entry, false, true);
					entry.setParent(balanceAdvise);
					// Clones are held aside and added after the outer loop, so the collection
					// being iterated is not changed mid-loop.
					newEntries.add(entry);
				}
				// 所有者类型
				entry.set("ownertype", ownerType);
				// 货主
				entry.set("owner", new DynamicObject(ownerEntityType, matchInfoEntry.get("supplyowner")));
				// 建议数量（用料基本用量）
				entry.set("adviseqty", sumMatchInfoEntry.get("matchbaseqty"));
				// 基本单位上用量
				entry.set("baseqty", sumMatchInfoEntry.get("matchbaseqty"));
				// 基本单位本次使用实物仓数量
				entry.set("remaininbaseqty",
						sumMatchInfoEntry.get("matchbaseqty"));
				// 供应库存组织
				entry.set("supplyinvorg",
						new DynamicObject(orgEntityType, sumMatchInfoEntry.get("supplyinvorg")));
				// 供应仓库
				entry.set("supplywarehouse", new DynamicObject(warehouseEntityType,
						sumMatchInfoEntry.get("supplywarehouse")));
				// 供应仓位
				entry.set("supplylocation", new DynamicObject(locationEntityType,
						sumMatchInfoEntry.get("supplylocation")));
				// 供应仓库属性
				entry.set("supplystoretype", new DynamicObject(invTypeEntityType,
						sumMatchInfoEntry.get("supplystoretype")));
				// 供应库存状态
				entry.set("supplystorestate",
						new DynamicObject(invStatusEntityType, sumMatchInfoEntry.get("invstatus")));
				// 将参照建议设置到辅助表的对应行
				for (DynamicObject matchResultEntry : (List<DynamicObject>) sumMatchInfoEntry.get("resultList")) {
					// 记录并设置建议单ID和行序号
					matchResultEntry.set("invadviceseq", seq);
					// The ID is stored as text. The save step uses it as the errorMap key and
					// parses it to Long to look up the bill number.
					matchResultEntry.set("invadvice", balanceAdvise.getString("id"));
				}
				// 维护行序号
				entry.set("seq", seq);
				// Only the first group reuses the converted line; each later group of the same
				// demand entry gets its own clone.
				groupIdx++;
			}
		}
		// 只需要添加，不需要先移除再添加。
		entries.addAll(newEntries);
	}
}
