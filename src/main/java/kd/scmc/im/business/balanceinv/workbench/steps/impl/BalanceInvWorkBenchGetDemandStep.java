/*
 * Loads the requirement application entries picked in ctx, drops the ones that fail checks, and
 * stores the rest in ctx for later steps. getDemandBills takes its filter, selected fields and
 * sort order from the scheme's demand model. It then rewrites each row with the target formulas
 * and builds two combined match keys. It sorts the rows and keeps only those whose mandatory
 * balanceinv_demandbill entry fields hold a value. When no row survives, the step records an error
 * and leaves ctx without demand data. innerExecute reports the number of entry ids as processed
 * and the rows kept as matching.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.MatchDimension;

/**
 * 	获取需求
*/
public class BalanceInvWorkBenchGetDemandStep extends AbstractBalanceInvWorkBenchStep {

	private static final Log logger = LogFactory.getLog(BalanceInvWorkBenchGetDemandStep.class);
	
	public static final String SCMC_IM_BUSINESS = "scmc-im-business";

	@Override
	public void innerExecute() {
		
		// 上下文中的分录ID
		List<Long> entryIds = ctx.getEntryIds();
		
		// 获取需求
		DynamicObjectCollection demandBillCol = this.getDemandBills("pm_requirapplybill", entryIds);
		
		// With no rows, the error message makes the base step fail, and setProcessData is never
		// called.
		if(demandBillCol.isEmpty()) {
			String dataEmpty = ResManager.loadKDString("未获取到符合条件的需求数据。", "BalanceInvGetDemandStep_0", SCMC_IM_BUSINESS);
			this.addErrorMessage(dataEmpty);
			return;
		}
		
		// For example, 20 selected entry ids and 15 rows kept is reported as 20 found, 15 matching
		// and 5 not.
		this.addCountMsg(entryIds.size(), demandBillCol.size());
		
		// 设置结果集
		ctx.setDemandBillCol(demandBillCol);
	}
	
	/**
	 *	添加数量提示
	 */
	private void addCountMsg(int processCount, int successCount) {
		
		// 设置日志影响条数
		this.setProcessData(processCount);
		
		// 初筛：
		String getDemand = String.format(ResManager.loadKDString("获取的需求数据共：%1$s条。",
				"BalanceInvGetDemandStep_5", SCMC_IM_BUSINESS), processCount);
		this.addInfoMessage(getDemand + "\n");
		
		// 复筛：
		String demandMatch = String.format(ResManager.loadKDString("其中符合条件数据：%1$s条，不符合条件数据：%2$s条。",
				"BalanceInvGetDemandStep_6", SCMC_IM_BUSINESS), successCount, processCount - successCount);
		this.addInfoMessage(demandMatch + "\n");
	}

	
	/**
	 * 执行构建需求
	 */
	private DynamicObjectCollection getDemandBills(String entityNum, List<Long> entryIdList) {

		// 构建方案
		BalanceInventoryScheme balanceScheme = ctx.getScheme();
		DemandModel demandModel = balanceScheme.getDemandModel();
		
		// 获取过滤条件
		List<QFilter> filterList = BalanceInvExecuteHelper.getDemandFilter(entityNum, entryIdList, balanceScheme, true);
		
		// 构建查询字段
		String selector = demandModel.getMatchSelector(entityNum);

		// 构建排序
		String[] orderArr = balanceScheme.getDemandOrderArr();
		
		// 维度
		MatchDimension matchDimension = balanceScheme.getMatchDimension();

		// 查询需求数据
		DataSet demandDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum, selector,
				filterList.toArray(new QFilter[0]), "");

		// 打印日志
		if (ctx.getDebugMode()) {
			// The filter text is logged only in debug mode.
			logger.info("获取需求单过滤条件为：" + BalanceInvExecuteHelper.getStringFilter(filterList));
		}

		// The finally block closes whichever DataSet the variable last holds, even when a
		// transform or sort throws.
		try {

			// 原始行元数据
			RowMeta rowMeta = demandDataSet.getRowMeta();

			// 构建取数公式
			Map<String, String> targetFormulaMap = demandModel.getTargetExpressionMap(entityNum);

			// 需求侧匹配字段
			List<String> matchFields = new ArrayList<>();
			// Copying the list means removeAll below leaves the scheme's own list untouched.
			matchFields.addAll(matchDimension.getDemandMatchFields());

			// 去掉比较侧置空的
			matchFields.removeAll(balanceScheme.getDemandNullMatchFields());

			// 结果集
			demandDataSet = demandDataSet
					.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap))
					.map(new MatchDimensionTransFunc(rowMeta, matchFields, "entryentity.flexmetricid"));

			/**
			 * 	增加全部匹配字段的组合键
			 */
			demandDataSet = demandDataSet.addField("''", "allmatchfieldkey");
			// allmatchfieldkey starts as an empty string and is then filled from every demand
			// match field. flexmetricid, by contrast, leaves out the fields set to null on the
			// comparison side. The new row meta is needed here because a column was just added.
			demandDataSet = demandDataSet.map(new MatchDimensionTransFunc(demandDataSet.getRowMeta(),
					matchDimension.getDemandMatchFields(), "allmatchfieldkey"));

			// 此处需要处理排序（根据方案中的排序字段来执行排序）
			if (orderArr != null && orderArr.length > 0) {
				// Rows are sorted only when the scheme defines an order.
				demandDataSet = demandDataSet.orderBy(orderArr);
			}

			// 重新获取变更后的行元数据
			rowMeta = demandDataSet.getRowMeta();

			// 对应所有的值：
			List<Row> demandDataList = new ArrayList<>(10);
			
			// 先找出必填字段
			List<String> mustInputFields = getMustInputFields();
			for (Row row : demandDataSet) {
				// 标记是否出错
				boolean hasError = false;
				for(String mustInputField : mustInputFields) {
					String propName = "entryentity." + mustInputField;
					Object value = BalanceInvExecuteHelper.getValue(rowMeta, row, propName);
					// A field counts as missing only when it is null or a Long equal to 0; a value
					// of any other type passes.
					if (value == null || (value instanceof Long && 0L == (long) value)) {
						hasError = true;
						break;
					}
				}
				if(!hasError) {
					demandDataList.add(row);
				}
			}

			// 转动态对象
			if (!demandDataList.isEmpty()) {
				// Only the rows that were kept are turned into plain dynamic objects, using the
				// row meta taken after sorting.
				return ORM.create().toPlainDynamicObjectCollection(demandDataList, rowMeta, 0, demandDataList.size());
			}
			
			// 默认返回空集合
			return new DynamicObjectCollection();
		} finally {
			demandDataSet.close();
		}
	}

	/**
	 *	 获取必填字段
	 */
	private List<String> getMustInputFields() {

		// 获取分录体下面的必填字段
		List<String> mustInputFields = new ArrayList<>(16);
		// The mandatory fields come from the balanceinv_demandbill entry, not from the queried
		// entity, and are read under the "entryentity." prefix.
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("balanceinv_demandbill");
		EntityType entryEntity = (EntityType) dataEntityType.getAllEntities().get("entryentity");
		
		// 查找出所有必填字段：
		Collection<IDataEntityProperty> entryProps = entryEntity.getFields().values();
		for(IDataEntityProperty prop : entryProps) {
			// Each field gets a fresh, empty map.
			boolean mustInput = BalanceInvExecuteHelper.isPropMustInput(prop, new HashMap<>(16));
			if(mustInput) {
				mustInputFields.add(prop.getName());
			}
		}
		return mustInputFields;
	}
}
