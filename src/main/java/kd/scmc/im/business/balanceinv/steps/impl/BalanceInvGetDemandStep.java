/*
 * Loads the demand rows for the current balance run from the context's entity and entry ids,
 * splits them into usable demand rows and rejected ones, and stores the usable rows in the
 * context. getDemandBillDataSet builds the sorted, formula-transformed dataset of every selected
 * entry. getFiltedEntryIdSet separately collects the entry ids that pass the data source filter
 * and the demand organisation filter. filterDemandBills checks each row against that id set, the
 * required fields and the quantity. Each rejected row becomes an error entry on the context's
 * match result object. Counts and messages go into the shared stepResult, which execute returns.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.MatchDimension;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * 获取需求数据
 */
public class BalanceInvGetDemandStep implements IBalanceInventoryStep {

	/**
	 * Passed unchanged to BalanceInvExecuteHelper.isPropMustInput for every field of every row, so
	 * one map lives for the whole step instance.
	 */
	private Map<String, Boolean> demandPropMustInputMap = new HashMap<>();
	/**
	 * Filled in by filterDemandBills, execute and releasePreInReserve in turn, so a later write to
	 * the detail message replaces an earlier one.
	 */
	private StepResult stepResult = new StepResult();

	@Override
	public StepResult execute() {
		BalanceInvContext ctx = BalanceInvContext.get();
		String entityNum = ctx.getEntityNum();
		BalanceInventoryScheme balanceScheme = ctx.getScheme();
		List<Long> entryIdList = ctx.getEntryIds();
		// 构造需要的数据集，执行过滤与排序，并通过业务公式字段转换
		DataSet demandDataSet = getDemandBillDataSet(entityNum, entryIdList, balanceScheme, false);
		// 获取满足取数条件及需求组织的分录id
		Set<Long> entryIdSet = getFiltedEntryIdSet(entityNum, entryIdList, balanceScheme);
		// 校验数据过滤与转换，返回满足条件的单据数据
		DynamicObjectCollection demandBillCol = filterDemandBills(demandDataSet, entryIdSet, balanceScheme);
		// Stored before the empty check, so later steps read null or an empty collection rather
		// than stale data when nothing qualifies.
		ctx.setDemandBillCol(demandBillCol);
		// The failure message here replaces the processed and matched counts that
		// filterDemandBills wrote into the detail message.
		if (demandBillCol == null || demandBillCol.isEmpty()) {
			stepResult.setSuccess(false);
			stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_B);
			stepResult.setDetailMsg(
					ResManager.loadKDString("\u672a\u83b7\u53d6\u5230\u7b26\u5408\u6761\u4ef6\u7684\u9700\u6c42\u6570\u636e\u3002", "BalanceInvGetDemandStep_0", "scmc-im-business", new Object[0]));
			return stepResult;
		} else if ("pm_requirapplybill".equals(entityNum)) {
			// Reservation release runs only for the pm_requirapplybill entity, and only after at
			// least one demand row has passed the filters.
			releasePreInReserve(ctx, demandBillCol);
		}

		return stepResult;
	}

	/**
	 * Releases existing reservation records for the accepted demand entries when
	 * BalanceInvExecuteHelper.getNeedReserve is true. Any exception is caught here, so the step
	 * still returns its earlier result.
	 */
	private void releasePreInReserve(BalanceInvContext ctx, DynamicObjectCollection demandBillCol) {
		try {
			boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
			if (needReserve && demandBillCol != null) {
				// Collecting into a set means an entry id is passed to releaseReserveRecord only
				// once, even if several rows carry it.
				Set<Long> entryIds = demandBillCol.stream()
						.map(bill -> bill.getLong("entryentity.billentryid")).collect(Collectors.toSet());
				BalanceInvExecuteHelper.releaseReserveRecord(entryIds);
			}
		} catch (Exception e) {
			// On failure the IM-D-036010 message is built; the stack trace is added only in debug
			// mode.
			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append(ResManager.loadKDString("\u9884\u7559\u91ca\u653e\u5931\u8d25\u3002", "IM-D-036010", "scmc-im-business", new Object[0])).append("\n");
			if (ctx.getDebugMode()) {
				msgBuilder.append(ExceptionUtils.getExceptionStackTraceMessage(e));
			}
			// Only the detail message changes here, so a release failure leaves the success flag
			// as it was and replaces the count summary.
			stepResult.setDetailMsg(msgBuilder.toString());
		}
	}

	/**
	 * Walks the dataset once and checks each row in a fixed order. Missing required fields come
	 * first, then whether the entry id is in entryIdSet, then a quantity of zero or less. Each row
	 * gets only the first error it meets, and rows that pass are kept in dataset order.
	 */
	private DynamicObjectCollection filterDemandBills(DataSet demandDataSet, Set<Long> entryIdSet,
			BalanceInventoryScheme balanceScheme) {
		ORM orm = ORM.create();
		DynamicObjectCollection demandBillCol = null;
		List<Row> demandDataList = new ArrayList<>(10);
		// The supply policy map's keys are the organisations the scheme covers; they are used only
		// to choose the message for a row missing from entryIdSet.
		Set<Long> demandOrgIds = balanceScheme.getSupplyPolicyMap().keySet();
		RowMeta rowMeta = demandDataSet.getRowMeta();

		// processData counts every row read and successCount counts kept rows; their difference is
		// the rejected count in the summary.
		int processData = 0;
		int successCount = 0;
		while (demandDataSet.hasNext()) {
			processData++;
			Row row = demandDataSet.next();
			// 检查需求数据是否缺少必录字段，不满足条件则写入匹配结果单据
			String checkMsg = getDemandBillMustInputCheckMsg(rowMeta, row, balanceScheme);
			if (!StringUtils.isEmpty(checkMsg)) {
				addErrorMatchResultEntry(rowMeta, row, balanceScheme, checkMsg);
			} else {
				// 分录不在满足取数条件的分录id中，则写入匹配结果单据
				if (!entryIdSet.contains(row.getLong("entryentity.billentryid"))) {
					// 再校验组织是否在供应策略中
					if (!demandOrgIds.contains(row.getLong("entryentity.demandorg"))) {
						// The row failed the id query and its demand organisation is not in the
						// supply policy, so the organisation message (BalanceInvGetDemandStep_1)
						// is used.
						addErrorMatchResultEntry(rowMeta, row, balanceScheme,
								ResManager.loadKDString("\u9700\u6c42\u7ec4\u7ec7\u672a\u5728\u5229\u5e93\u65b9\u6848\u4e2d\u7ec4\u7ec7\u53c2\u6570\u4e2d\u7ef4\u62a4\u3002",
										"BalanceInvGetDemandStep_1", "scmc-im-business", new Object[0]));
					} else {
						// The organisation is covered, so the row must have failed the data source
						// filter, and BalanceInvGetDemandStep_2 is used.
						addErrorMatchResultEntry(rowMeta, row, balanceScheme,
								ResManager.loadKDString("\u4e0d\u6ee1\u8db3\u9700\u6c42\u6765\u6e90\u5b9e\u4f53\u7684\u53d6\u6570\u6761\u4ef6\u3002",
										"BalanceInvGetDemandStep_2", "scmc-im-business", new Object[0]));
					}
				} else if (row.getBigDecimal("entryentity.demandqty").compareTo(BigDecimal.ZERO) <= 0) {
					// The unbalanced demand quantity must be strictly positive; a row with 0 is
					// rejected with BalanceInvGetDemandStep_4.
					addErrorMatchResultEntry(rowMeta, row, balanceScheme,
							ResManager.loadKDString("\u672a\u5e73\u8861\u5229\u5e93\u6570\u91cf\u5c0f\u4e8e\u7b49\u4e8e0\u3002", "BalanceInvGetDemandStep_4", "scmc-im-business", new Object[0]));
				} else {
					successCount++;
					demandDataList.add(row);
				}
			}
		}
		// 将符合条件的数据转换为动态对象集合
		if (!demandDataList.isEmpty()) {
			// Only the kept rows are converted, with the dataset's RowMeta. If none passed, the
			// method returns null, which execute treats as no demand.
			demandBillCol = orm.toPlainDynamicObjectCollection(demandDataList, rowMeta, 0, demandDataList.size());
		}
		stepResult.setProcessData(processData);
		// 写入数据条数到明细
		StringBuilder detailMsg = new StringBuilder();
		// Example: 5 rows read and 3 kept give a total of 5 in BalanceInvGetDemandStep_5, and 3
		// and 2 in BalanceInvGetDemandStep_6.
		detailMsg.append(String.format(
				ResManager.loadKDString("\u83b7\u53d6\u7684\u9700\u6c42\u6570\u636e\u5171\uff1a%1$s\u6761\u3002", "BalanceInvGetDemandStep_5", "scmc-im-business", new Object[0]),
				processData)).append("\n");
		detailMsg.append(String.format(ResManager.loadKDString("\u5176\u4e2d\u7b26\u5408\u6761\u4ef6\u6570\u636e\uff1a%1$s\u6761\uff0c\u4e0d\u7b26\u5408\u6761\u4ef6\u6570\u636e\uff1a%2$s\u6761\u3002",
				"BalanceInvGetDemandStep_6", "scmc-im-business", new Object[0]), successCount, (processData - successCount)));

		stepResult.setDetailMsg(detailMsg.toString());

		return demandBillCol;
	}

	/**
	 * 验证需求是否必填字段都填了
	 */
	private String getDemandBillMustInputCheckMsg(RowMeta rowMeta, Row row, BalanceInventoryScheme balanceScheme) {
		// Required fields are read from the entry entity of the balanceinv_demandbill metadata,
		// not from the source entity, and looked up in the row as entryentity.<field>.
		MainEntityType dataEntityType = (MainEntityType) MetadataServiceHelper
				.getDataEntityType("balanceinv_demandbill");
		EntityType entryEntity = (EntityType) dataEntityType.getAllEntities().get("entryentity");
		Collection<IDataEntityProperty> entryProps = entryEntity.getFields().values();
		StringBuilder errorMsg = new StringBuilder();
		for (IDataEntityProperty prop : entryProps) {
			boolean mustInput = BalanceInvExecuteHelper.isPropMustInput(prop, demandPropMustInputMap);
			if (mustInput) {
				Object value = BalanceInvExecuteHelper.getValue(rowMeta, row, "entryentity"+"."+prop.getName());
				// A null value or a Long of 0, such as an empty base data reference, counts as
				// missing. Each missing field adds one BalanceInvGetDemandStep_7 message, so two
				// missing fields give two messages joined together.
				if (value == null || (value instanceof Long && 0L == (Long) value)) {
					errorMsg.append(ResManager.loadKDString("\u5b57\u6bb5\u201c{0}\u201d\u503c\u4e0d\u80fd\u4e3a\u7a7a\u3002", "BalanceInvGetDemandStep_7", "scmc-im-business",
							new Object[] { prop.getDisplayName().getLocaleValue() }));
				}
			}
		}
		// Returns an empty string when every required field has a value, which filterDemandBills
		// treats as a pass.
		return errorMsg.toString();
	}

	/**
	 * Appends one error entry to the context's match result object. The entry copies the demand
	 * values through the scheme's demand-to-result field map and records the reason.
	 */
	private void addErrorMatchResultEntry(RowMeta rowMeta, Row row, BalanceInventoryScheme balanceScheme,
			String errorMsg) {
		BalanceInvContext ctx = BalanceInvContext.get();
		DynamicObject matchResultInfo = ctx.getMatchResultInfo();
		DynamicObject newEntry = matchResultInfo.getDynamicObjectCollection("entryentity").addNew();
		// 写入需求字段值
		Map<String, String> demandMatchResultFieldMap = balanceScheme.getDemandMatchResultFieldMap();
		for (Map.Entry<String, String> matchField : demandMatchResultFieldMap.entrySet()) {
			// The map key is the demand row field name and the value is the match result field
			// name; BalanceInvExecuteHelper.getValue reads the row value through rowMeta.
			newEntry.set(matchField.getValue(), BalanceInvExecuteHelper.getValue(rowMeta, row, matchField.getKey()));
		}
		// extrainfo_tag keeps the full message. extrainfo gets at most the first 200 characters,
		// so a 250-character message is cut to 200.
		newEntry.set("extrainfo_tag", errorMsg);
		if (errorMsg.length() > 200) {
			errorMsg = errorMsg.substring(0, 200);
		}
		newEntry.set("extrainfo", errorMsg);
	}

	/**
	 * Builds the demand dataset: query, formula transforms, two match keys, then sorting. execute
	 * passes false for filterDataSource, and rows left out by getFiltedEntryIdSet are reported as
	 * errors rather than dropped.
	 */
	private DataSet getDemandBillDataSet(String entityNum, List<Long> entryIdList, BalanceInventoryScheme balanceScheme,
			boolean filterDataSource) {
		DemandModel demandModel = balanceScheme.getDemandModel();
		List<QFilter> filterList = BalanceInvExecuteHelper.getDemandFilter(entityNum, entryIdList, balanceScheme,
				filterDataSource);
		String selector = demandModel.getMatchSelector(entityNum);
		String[] orderArr = balanceScheme.getDemandOrderArr();
		// 构造取数DataSet，用于后续取数
		MatchDimension matchDimension = balanceScheme.getMatchDimension();
		// No order is given in the query; sorting is applied at the end so the order fields can
		// use the computed values.
		DataSet demandDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum, selector,
				filterList.toArray(new QFilter[0]), "");
		RowMeta rowMeta = demandDataSet.getRowMeta();
		Map<String, String> targetFormulaMap = demandModel.getTargetExpressionMap(entityNum);
		List<String> matchFields = new ArrayList<>();
		matchFields.addAll(matchDimension.getDemandMatchFields());
		// Fields listed by getDemandNullMatchFields are left out of the entryentity.flexmetricid
		// key but still go into allmatchfieldkey below.
		matchFields.removeAll(balanceScheme.getDemandNullMatchFields());
		// 根据目标公式转换字段值，并生成匹配维度值
		demandDataSet = demandDataSet.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap))
				.map(new MatchDimensionTransFunc(rowMeta, matchFields, "entryentity.flexmetricid"));
		// 增加同一个实体的所有的需求映射字段值
		demandDataSet = demandDataSet.addField("''", "allmatchfieldkey");
		// allmatchfieldkey is added as an empty string first so the field exists. The transform
		// gets the new RowMeta, which includes it, and fills it from every demand match field.
		demandDataSet = demandDataSet.map(new MatchDimensionTransFunc(demandDataSet.getRowMeta(),
				matchDimension.getDemandMatchFields(), "allmatchfieldkey"));
		// Sorting happens only when the scheme defines demand order fields; otherwise rows keep
		// the order the query returns.
		if (orderArr != null && orderArr.length > 0) {
			demandDataSet = demandDataSet.orderBy(orderArr);
		}
		return demandDataSet;
	}

	/**
	 * Queries the requested entries again with the data source filter and a filter on the supply
	 * policy organisations. It returns the target entryentity.billentryid values of the entries
	 * that pass.
	 */
	private Set<Long> getFiltedEntryIdSet(String entityNum, List<Long> entryIdList,
			BalanceInventoryScheme balanceScheme) {
		List<QFilter> filterList = new ArrayList<>();
		DemandModel demandModel = balanceScheme.getDemandModel();
		String entryField = BalanceInvExecuteHelper.getDemandEntryField(entityNum, balanceScheme);
		// Only the entries chosen for this run are read; the id path is the demand entry field
		// followed by .id.
		QFilter idFilter = new QFilter(entryField + ".id", "in", entryIdList);
		filterList.add(idFilter);
		QFilter dataSourceFilter = demandModel.getDataSourceFilter(entityNum);
		if (dataSourceFilter != null) {
			filterList.add(dataSourceFilter);
		}
		// 根据供应策略中的需求组织过滤
		String demandOrgField = demandModel.getTarget2SourceFieldMap(entityNum).get("entryentity.demandorg");
		// The target demand organisation field is mapped back to its source field name, because
		// the filter runs against the source entity.
		Set<Long> demandOrgIds = balanceScheme.getSupplyPolicyMap().keySet();
		QFilter demandOrgFilter = new QFilter(demandOrgField, "in", demandOrgIds);
		filterList.add(demandOrgFilter);
		// 获取id或默认值''及对应字段值
		StringBuilder selector = new StringBuilder();
		String entryIdField = demandModel.getTarget2SourceFieldMap(entityNum).get("entryentity.billentryid");
		// With no source field mapped to the entry id, the literal '' is selected so the alias
		// still exists, for example for the formula below to fill.
		if (StringUtils.isEmpty(entryIdField)) {
			entryIdField = "''";
		}
		selector.append(entryIdField).append(" as ").append("entryentity.billentryid");
		String entryIdExpression = demandModel.getTargetExpressionMap(entityNum).get("entryentity.billentryid");

		// id表达式解析
		if (!StringUtils.isEmpty(entryIdExpression)) {
			// Each variable in the entry id formula is selected again under an alias with a _XX
			// suffix, next to the entry id column.
			String[] variables = FormulaEngine.extractVariables(entryIdExpression);
			for (String variable : variables) {
				selector.append(",");
				selector.append(variable).append(" as ").append(variable + "_XX");
			}
		}

		DataSet demandDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum, selector.toString(),
				filterList.toArray(new QFilter[0]), "");

		// When an id formula is set, BillFormulaValueTransFunc computes entryentity.billentryid
		// from it before the ids are collected.
		if (!StringUtils.isEmpty(entryIdExpression)) {
			RowMeta rowMeta = demandDataSet.getRowMeta();
			Map<String, String> targetFormulaMap = new HashMap<>(1);
			targetFormulaMap.put("entryentity.billentryid", entryIdExpression);
			demandDataSet = demandDataSet.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap));
		}

		// The ids go into a set, so duplicate entry ids from the query appear once.
		Set<Long> entryIdSet = new HashSet<>();
		for (Row row : demandDataSet) {
			entryIdSet.add(row.getLong("entryentity.billentryid"));
		}
		return entryIdSet;
	}

	@SuppressWarnings("unused")
	private void removePreSupplyRecordById(Set<Object> id) {
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("balanceinv_pre_record"), id.toArray());
	}

}
