/*
 * Adds restrictions to F7 lists on inventory bills by appending QFilters to those the list already
 * has. addWarehouseSetupFilter builds a filter from InvBizDataCtrlHelper strategies for the
 * material on the current row. addMaterialFilter, only when the org's material scope parameter is
 * strict, limits the list ids to warehouses whose setup names the material or one of its groups.
 * Both methods return early when the bill's org is empty.
 */
package kd.scmc.im.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.datactrl.QualifiedMaterielIsolateResultHandle;
import kd.scmc.im.business.helper.datactrl.QualifiedMaterielScopeResultHandle;
import kd.scmc.im.business.helper.datactrl.UnQualifiedMaterielIsolateResultHandle;
import kd.scmc.im.business.helper.datactrl.UnQualifiedMaterielScopeResultHandle;

/**
 * 物料与仓库关系帮助类 <br/>
 *
 */
public class MaterialWhRelationHelper {

	// 严格控制
	private static final String STRICT_CTL = "2";
	// 算法实现key
	private static final String ALGO_KEY = "kd.scmc.im.business.helper.MaterialWhRelationHelper";

	/**
	 * 
	 * 通过物料逻辑设置仓库过滤条件
	 *
	 * @param e
	 * @param showParameter
	 * @param bill
	 *            单据数据包
	 * @param warehouseKey
	 *            仓库字段标识（可跟单单据字段）
	 */

	public static void addWarehouseSetupFilter(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill, String warehouseKey) {
		int row = e.getRow();
		Object orgVal = bill.getValue("org");
		if (orgVal == null) {
			return;
		}

		String entityKey = ((DynamicObject) bill.getDataEntity()).getDataEntityType().getName();
		InvBizDataCtrlHelper invBizDataCtrlHelper = InvBizDataCtrlHelper.buildF7Helper();
		// Only im_invinspectbill registers the four qualified and unqualified handlers; every
		// other bill uses the helper as built.
		if ("im_invinspectbill".equals(entityKey)) {
			invBizDataCtrlHelper.addFilter(new QualifiedMaterielIsolateResultHandle());
			invBizDataCtrlHelper.addFilter(new QualifiedMaterielScopeResultHandle(true));
			invBizDataCtrlHelper.addFilter(new UnQualifiedMaterielIsolateResultHandle());
			invBizDataCtrlHelper.addFilter(new UnQualifiedMaterielScopeResultHandle(true));
		}

		// "warehouse" reads the billentry row and "warehouse1" reads the afterentity row at the
		// same row index; any other key adds no filter.
		if ("warehouse".equals(warehouseKey)) {
			QFilter q = invBizDataCtrlHelper.getF7QFilterByStrategyList((DynamicObject) bill.getEntryEntity("billentry").get(row), entityKey,
					"billentry.material.masterid");
			showParameter.getListFilterParameter().getQFilters().add(q);
		} else if ("warehouse1".equals(warehouseKey)) {
			QFilter q = invBizDataCtrlHelper.getF7QFilterByStrategyList((DynamicObject) bill.getEntryEntity("afterentity").get(row), entityKey,
					"billentry.afterentity.material1.masterid");
			showParameter.getListFilterParameter().getQFilters().add(q);
		}
	}

	/**
	 * 根据物料范围的过滤条件设置
	 * 
	 * @param e
	 *            物料F7事件
	 * @param showParameter
	 *            show参数
	 * @param bill
	 *            单据数据
	 * @param materialKey
	 *            物料字段标识
	 */
	public static void addMaterialFilter(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill, String materialKey) {
		int row = e.getRow();
		// 获取物料
		Object materialVal = bill.getValue(materialKey, row);
		// 获取组织
		Object orgVal = bill.getValue("org");
		if (orgVal == null || materialVal == null) {
			return;
		}
		DynamicObject material = (DynamicObject) materialVal;
		if (material != null) {
			String formId = material.getDataEntityType().getName();
			// Material values that are not bd_material are replaced by their masterid reference,
			// so the queries below use the master's primary key.
			if (!"bd_material".equals(formId)) {
				material = material.getDynamicObject("masterid");
			}
		}

		DynamicObject invOrg = (DynamicObject) orgVal;
		// 物料范围控制[fmeterialscope]
		Object appParameter = AppParameterHelper.getAppParameter("=9Q86DR2P+Q", "05", (Long) invOrg.getPkValue(), "fmeterialscope");
		// Only the value "2" continues; any other value, including null, adds no filter.
		if (!STRICT_CTL.equals(appParameter)) {
			return;
		}

		// 物料分组明细
		DataSet materialGrpDataset = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_materialgroupdetail", "group.id",
				new QFilter("material.id", "=", material.getPkValue()).toArray(), null);
		// Collects every group the material belongs to from the group detail records.
		Set<Long> groupIds = new HashSet<>(16);
		while (materialGrpDataset.hasNext()) {
			Row next = materialGrpDataset.next();
			Long materialId = next.getLong("group.id");
			groupIds.add(materialId);
		}

		// 仓库设置
		QFilter qFilter = new QFilter("org", "=", invOrg.getPkValue());
		// Matches warehouse setup rows of this org that name the material directly or list any of
		// its groups.
		QFilter entryFilter = new QFilter("materialentity.materialmasterid", "=", material.getPkValue())
				.or("materialentity.materialgrpnumber.id", "in", groupIds);
		qFilter.and(entryFilter);
		DataSet whSetupDataset = QueryServiceHelper.queryDataSet(ALGO_KEY, "im_warehousesetup", "warehouse.id", qFilter.toArray(), null);

		Set<Long> whIds = new HashSet<>(16);
		while (whSetupDataset.hasNext()) {
			Row next = whSetupDataset.next();
			Long whId = next.getLong("warehouse.id");
			whIds.add(whId);
		}

		// The warehouse ids found become an "id in" restriction on the list being opened.
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", whIds));
	}

}
