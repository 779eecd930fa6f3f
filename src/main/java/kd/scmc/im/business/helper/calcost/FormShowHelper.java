/*
 * Opens modal selection dialogs from a form plugin and writes what each dialog returns back into
 * the data model. Each show method registers a CloseCallBack under the caller's action id. The
 * closeCall methods take the returned data and set the model fields named by their arguments. The
 * page cache carries state between the two halves: the selected row index, the entity last used,
 * and serialized field trees that are rebuilt only when the entity changes. A closeCall method
 * therefore relies on its own show method having run on the same page, or the row index or entity
 * it reads is missing or stale.
 */
package kd.scmc.im.business.helper.calcost;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.business.helper.EntityParseHelper;
import kd.scmc.sbs.business.common.colsAssist.IColsSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;

/**
 * 弹出表单辅助类
 *
 */
public class FormShowHelper {

	/**
	 * 显示单据体选择表单
	 *
	 * @param formPlugin          表单插件
	 * @param entityNumber        单据标识
	 * @param selectStrategy      列选择策略
	 * @param closeCallBackActionId 关闭表单时需要处理的Action标识
	 */
	public static void showEntrySelectForm(AbstractFormPlugin formPlugin, String entityNumber,
			IColsSelectStrategy selectStrategy, String closeCallBackActionId) {
		// MetaHelper turns the entity, shaped by the given strategy, into a JSON tree that reaches
		// the dialog through SelectParams.toMap.
		SelectParams params = new SelectParams();
		MetaHelper meta = new MetaHelper(selectStrategy, entityNumber);
		String jsonTree = meta.buildTree2JSON();

		params.setJsonTree(jsonTree);

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sbs_colstree_select");
		showParameter.setCaption(ResManager.loadKDString("请选择单据体", "QueryCalCostHelper_0", "scmc-im-business",
				new Object[0]));
		showParameter.getCustomParams().putAll(params.toMap());
		showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
		// Modal, so the result comes back only through the close callback bound to
		// closeCallBackActionId.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		IFormView view = formPlugin.getView();
		view.showForm(showParameter);
	}

	/**
	 * 显示字段选择树表单
	 *
	 * @param formPlugin            表单插件
	 * @param entityNumber          单据标识
	 * @param rowIndex              表格中被选择的行
	 * @param selectStrategy        列选择策略
	 * @param selectFields          已选中的列数据
	 * @param filterList            过滤条件的列集合
	 * @param closeCallBackActionId 关闭表单时需要处理的Action标识
	 */
	public static void showColsTreeForm(AbstractFormPlugin formPlugin, String entityNumber, int rowIndex,
			IColsSelectStrategy selectStrategy, List<String> selectFields, List<String> filterList,
			String closeCallBackActionId) {
		SelectParams params = new SelectParams();
		MetaHelper meta = new MetaHelper(selectStrategy, entityNumber);
		// Same dialog form as showEntrySelectForm, but the tree is built with the already selected
		// fields and the filter list, and no caption is set.
		String jsonTree = meta.buildTree2JSON(selectFields, filterList);
		params.setJsonTree(jsonTree);

		// Stored under "rowindex" for closeCallSetEntryField, which reads that key to write the
		// chosen field into the same row.
		formPlugin.getPageCache().put("rowindex", String.valueOf(rowIndex));

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sbs_colstree_select");
		showParameter.getCustomParams().putAll(params.toMap());
		showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		IFormView view = formPlugin.getView();
		view.showForm(showParameter);
	}

	public static void closeCallSetField(IDataModel dataModel, String returnData, String field, String fieldKey) {
		// Only the first element of the returned array is used, read as a map with "text" and
		// "id". A null or empty array leaves the model unchanged.
		JSONArray fieldArr = SerializationUtils.fromJsonString(returnData, JSONArray.class);
		if (fieldArr != null && !fieldArr.isEmpty()) {
			Map<String, Object> fieldMap = (Map<String, Object>) fieldArr.get(0);
			// The display text and the id go into two separate fields, field and fieldKey.
			dataModel.setValue(field, fieldMap.get("text"));
			dataModel.setValue(fieldKey, fieldMap.get("id"));
		}
	}

	public static void closeCallSetEntryField(IDataModel dataModel, IPageCache pageCache, String returnData, String field,
			String fieldKey) {
		JSONArray fieldArr = SerializationUtils.fromJsonString(returnData, JSONArray.class);
		if (fieldArr != null && !fieldArr.isEmpty()) {
			// The row comes from the "rowindex" entry written by showColsTreeForm; if it is
			// missing, Integer.parseInt throws NumberFormatException.
			String rowIndex = pageCache.get("rowindex");
			Map<String, Object> fieldMap = (Map<String, Object>) fieldArr.get(0);
			dataModel.setValue(field, fieldMap.get("text"), Integer.parseInt(rowIndex));
			dataModel.setValue(fieldKey, fieldMap.get("id"), Integer.parseInt(rowIndex));
		}
	}

	public static void setOperationItems(IDataModel dataModel, IFormView view, String entityKey, String operationKey) {
		DynamicObject entity = dataModel.getDataEntity().getDynamicObject(entityKey);
		// operationKey must name a ComboEdit control, or the cast fails.
		ComboEdit opEdit = (ComboEdit) view.getControl(operationKey);
		// With no entity selected the operation list is emptied rather than left showing another
		// entity's operations.
		if (entity == null) {
			opEdit.setComboItems(null);
			return;
		}

		String entityNum = entity.getString("number");
		// Each operation map supplies a "key" used as the item value and a localized "name" map
		// that becomes the caption.
		List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(entityNum);
		List<ComboItem> comboItems = new ArrayList<>(16);
		for (Map<String, Object> operation : operations) {
			String opKey = (String) operation.get("key");
			Map<String, String> opName = (Map<String, String>) operation.get("name");
			comboItems.add(new ComboItem(LocaleString.fromMap(opName), opKey));
		}
		opEdit.setComboItems(comboItems);
	}

	public static void showEntryFormulaForm(AbstractFormPlugin formPlugin, int rowIndex, String entityNumber,
			String filterJson, String closeCallBackActionId) {
		String filedNodes = (String) formPlugin.getPageCache().get("formulafieldnodes");

		String entityNumberCache = (String) formPlugin.getPageCache().get("formulaentitynumbercachekey");
		// The formula dialog keeps its own entity key. When the entity changes, the cached tree is
		// rebuilt so that fields from another entity are not offered.
		if (StringUtils.isEmpty(entityNumberCache) || !entityNumberCache.equals(entityNumber)) {
			formPlugin.getPageCache().put("formulaentitynumbercachekey", entityNumber);
			filedNodes = "";
		}

		// An empty or whitespace cache entry makes the tree be built from the entity's metadata
		// with non-physical fields included. The JSON is then cached, so later openings for the
		// same entity skip the rebuild.
		if (StringUtils.isBlank(filedNodes)) {
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(entityType);
			parameter.setOnlyPhysicsField(false);
			TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);

			filedNodes = SerializationUtils.toJsonString(treeNode);

			formPlugin.getPageCache().put("formulafieldnodes", filedNodes);
		}

		// Stored under "rowIndex" with a capital I, a different key from "rowindex";
		// closeCallSetEntryFormula reads this one.
		formPlugin.getPageCache().put("rowIndex", String.valueOf(rowIndex));

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_formula");
		// The current formula JSON seeds the dialog so an existing formula opens for editing.
		showParameter.getCustomParams().put("formula", filterJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("treenodes", filedNodes);

		showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		IFormView view = formPlugin.getView();
		view.showForm(showParameter);
	}

	public static void closeCallSetEntryFormula(IDataModel dataModel, IPageCache pageCache, String returnData,
			String filterDesc, String filterJson, String filterFormula) {
		CRCondition crCondition = (CRCondition) SerializationUtils.fromJsonString(returnData, CRCondition.class);
		String expression = crCondition.getExpression();
		// A null exprTran becomes "". The next line keeps at most 300 characters, e.g. a
		// 350-character description becomes its first 297 characters plus "...".
		String exprTran = crCondition.getExprTran() == null ? "" : crCondition.getExprTran();
		// 描述过长时截断显示
		String destValueShow = exprTran.length() > 300 ? exprTran.substring(0, 297) + "..." : exprTran;
		// The raw JSON, the expression and the shortened description all go into the row saved by
		// showEntryFormulaForm; a missing "rowIndex" makes parseInt throw.
		String rowIndex = (String) pageCache.get("rowIndex");
		dataModel.setValue(filterDesc, destValueShow, Integer.parseInt(rowIndex));
		dataModel.setValue(filterJson, returnData, Integer.parseInt(rowIndex));
		dataModel.setValue(filterFormula, expression, Integer.parseInt(rowIndex));
	}

	public static void showFilterForm(AbstractFormPlugin formPlugin, IDataModel dataModel, String entityNumber,
			String filterJsonKey, String closeCallBackActionId) {
		// The filter JSON already saved on the header is passed to the dialog so the existing
		// condition opens for editing.
		String filterJson = dataModel.getDataEntity().getString(filterJsonKey);

		String filedNodes = (String) formPlugin.getPageCache().get("fieldnodes");
		String entityNumberCache = (String) formPlugin.getPageCache().get("entitynumbercachekey");
		if (StringUtils.isEmpty(entityNumberCache) || !entityNumberCache.equals(entityNumber)) {
			formPlugin.getPageCache().put("entitynumbercachekey", entityNumber);
			filedNodes = "";
		}

		// The "fieldnodes" cache is separate from the formula dialog's "formulafieldnodes" cache,
		// and each is checked against its own entity key.
		if (StringUtils.isBlank(filedNodes)) {
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(entityType);
			parameter.setOnlyPhysicsField(false);
			TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);

			filedNodes = SerializationUtils.toJsonString(treeNode);

			formPlugin.getPageCache().put("fieldnodes", filedNodes);
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_condition");

		showParameter.getCustomParams().put("formula", filterJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("treenodes", filedNodes);
		// Flex fields are turned off for the condition dialog, and FieldHandlePlugin is attached
		// to it by class name.
		showParameter.getCustomParams().put("needflexfield", String.valueOf(false));
		showParameter.addCustPlugin("kd.scmc.im.formplugin.tpl.FieldHandlePlugin");

		showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		IFormView view = formPlugin.getView();
		view.showForm(showParameter);
	}

	public static void closeCallSetFilter(IDataModel dataModel, IPageCache pageCache, String returnData,
			String filterDesc, String filterJson, String filterFormula) {
		CRCondition crCondition = (CRCondition) SerializationUtils.fromJsonString(returnData, CRCondition.class);
		// Rebuilds the filter against the entity last cached by showFilterForm, so that entity
		// must match the one shown.
		String entityNumCache = (String) pageCache.get("entitynumbercachekey");
		FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumCache),
				crCondition.getFilterCondition());
		// The first element of buildFilterScript is taken as the filter text built from the
		// condition rows.
		filterBuilder.buildFilter(false);
		String[] scripts = filterBuilder.buildFilterScript();
		String destValue = scripts[0];

		String highExpression = crCondition.getExpression();
		// Merges the two parts, e.g. script "qty > 0" with expression "price < 10" gives "qty > 0
		// and (price < 10)". With no script only the expression is kept, and with no expression
		// the script stays as it is.
		if (StringUtils.isNotEmpty(destValue) && StringUtils.isNotEmpty(highExpression)) {
			destValue = destValue + " and (" + highExpression + ")";
		} else if (StringUtils.isEmpty(destValue) && StringUtils.isNotEmpty(highExpression)) {
			destValue = highExpression;
		}

		String exprTran = crCondition.getExprTran() == null ? "" : crCondition.getExprTran();

		// Same 300-character cap as the formula dialog: longer text is cut to 297 characters plus
		// "...".
		String destValueShow = exprTran.length() > 300 ? exprTran.substring(0, 297) + "..." : exprTran;

		// Unlike the entry variants, these values are set without a row index, so they go to
		// header fields.
		dataModel.setValue(filterDesc, destValueShow);
		dataModel.setValue(filterJson, returnData);
		dataModel.setValue(filterFormula, destValue);
	}

	public static void showApplyOrgForm(IFormView view, Object priceConfId) {
		// The parameters are fixed to the price configuration entity and its apply-org entity;
		// only the configuration id varies.
		Map<String, Object> params = new HashMap(4);
		params.put("confid", priceConfId);
		params.put("confentity", "im_priceconf");
		params.put("conffield", "priceconf");
		params.put("applyorgentity", "im_priceconf_org");

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("im_applyorg");
		// No close callback is set, so nothing is written back when this dialog closes.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParams(params);
		view.showForm(showParameter);
	}

}
