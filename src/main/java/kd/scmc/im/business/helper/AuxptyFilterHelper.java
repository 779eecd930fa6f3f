/*
 * Drives the auxiliary-property condition entry (auxentry) of a report filter form and turns it
 * into report filters. Each entry row names a property, and its value type decides which one of
 * three value fields is enabled and how the row is queried. getAuxptyIds intersects the rows into
 * one list of "hg" ids, getAuxptyFilter and addAuxptyFilter store the outcome on the
 * ReportQueryParam, and buildAuxptyFilter and filterAuxpty read it back to filter a DataSet. Other
 * methods reload saved schemes or an id back into entry rows, restrict F7 lists, and open a picker
 * whose result returns through handleClosedCallBack.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.AuxPtyValueTypeEnum;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 辅助属性过滤帮助类
 */
public class AuxptyFilterHelper {

	/**
	 * Form id of the modal picker that showAuxBaseForm opens for base-data values.
	 */
	public static final String IM_AUXPTYBASE = "im_auxptybase";

	/**
	 * Queried for assistant-data and base-data values, with columns hg, auxpropval and
	 * auxproptype.
	 */
	public static final String FLEXAUXPROP_BD = "bd_flexauxprop_bd";

	/**
	 * Queried for hand-input values, with the same columns as FLEXAUXPROP_BD.
	 */
	public static final String FLEXAUXPROP_TXT = "bd_flexauxprop_txt";

	/**
	 * 
	 * 根据辅助属性分录的辅助属性值类型，控制其相应的辅助属性值控件（辅助资料、手工输入、基础资料）为可用的
	 * 
	 * @param model
	 * @param view
	 */
	public static void setAuxEntryEnable(IDataModel model, IFormView view) {

		// 根据辅助属性分录加载后辅助属性类型设置辅助属性类型是否可用
		int rowCount = model.getEntryRowCount(AUXENTRY);
		// Each row enables at most one of the three value fields; a row with no property keeps all
		// three flags false and so gets all three disabled.
		for (int index = 0; index < rowCount; index++) {
			Boolean auxdetailtxtEnable = false;
			Boolean auxdetailbdEnale = false;
			Boolean auxdetailbasebdEnale = false;
			DynamicObject auxproperty = (DynamicObject) model
					.getValue(AUXPROPERTY, index);
			if (null != auxproperty) {
				// Any valuetype other than hand input or assistant data, null included, selects
				// the base-data field.
				String valuetype = (String) auxproperty.get("valuetype");
				if (AuxPtyValueTypeEnum.BYHANDINPUT.getValue().equals(
						valuetype)) {
					auxdetailtxtEnable = true;
				} else if (AuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(
						valuetype)) {
					auxdetailbdEnale = true;
				} else {
					auxdetailbasebdEnale = true;
				}
			}
			// All three fields are set on every row, so a row whose type changed also loses the
			// enable on its old field.
			view.setEnable(auxdetailbdEnale, index, AUXDETAILBD);
			view.setEnable(auxdetailbasebdEnale, index, AUXDETAILBASEBD);
			view.setEnable(auxdetailtxtEnable, index, AUXDETAILTXT);
		}
	}

	/**
	 * 根据辅助属性分录构建满足所有分录条件的辅助属性ID集合
	 * 
	 * @param model
	 * @return 无有效分录时返回null
	 */
	public static List<Object> getAuxptyIds(IDataModel model) {
		// 获取模型中的辅助属性分录行数
		int rowCount = model.getEntryRowCount(AUXENTRY);
		// Null means no row with a property was seen yet, while an empty list means rows were
		// queried and nothing matched; callers treat the two differently.
		List<Object> auxptyIds = null;

		// 遍历辅助属性分录，根据分录信息构建相应的辅助属性过滤条件
		for (int index = 0; index < rowCount; index++) {
			// Only hand input switches to the text entity; assistant data and base data both query
			// the bd entity.
			String auxEntity =FLEXAUXPROP_BD;
			// 定义辅助属性的基础资料值
			DynamicObject auxproperty = (DynamicObject) model
					.getValue(AUXPROPERTY, index);
			if (null != auxproperty) {

				// The property's flexfield is matched against auxproptype, so each query only sees
				// values of this row's property.
				String flexfield = (String) auxproperty.get("flexfield");
				// 获取辅助属性的字段类型（根据类型决定后续的过滤条件构建方式）
				String valuetype = (String) auxproperty.get("valuetype");

				// 创建过滤条件对象
				QFilter qFilter = new QFilter("auxproptype", "=", flexfield);
				// 根据valuetype条件设定删选条件
				if (AuxPtyValueTypeEnum.BYHANDINPUT.getValue().equals(
						valuetype)) {
					auxEntity =FLEXAUXPROP_TXT;
					// 如果是手动输入类型
					// 获取auxdetailtxt字段的值，并去除空格
					// 如果auxdetailtxt值不为空，则将其值按逗号分割成数组，并添加到过滤条件中

					String auxdetailtxt = (String) model.getValue(AUXDETAILTXT,
							index);
					// A null value becomes "" so trim cannot fail; an empty value then adds no
					// value condition.
					auxdetailtxt = auxdetailtxt == null ? "" : auxdetailtxt.trim();

					// Without a value condition the row matches every id that has any value for
					// this property.
					if (StringUtils.isNotEmpty(auxdetailtxt)) {
						// For example " red,blue " trims to "red,blue" and becomes the list [red,
						// blue].
						qFilter.and("auxpropval", "in", auxdetailtxt.split(","));
					}

				} else if (AuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(
						valuetype)) {
					// 当值类型是“辅助资料”时，从模型中获取辅助资料值集合
					// 如果集合不为空，则将其ID作为过滤条件的一部分
					DynamicObjectCollection auxdetailbd = (DynamicObjectCollection) model
							.getValue(AUXDETAILBD, index);
					// 检查辅助资料值集合是否为空
					if (!auxdetailbd.isEmpty()) {
						Set<Object> ids = new HashSet<>(16);
						for (int i = 0; i < auxdetailbd.size(); i++) {
							DynamicObject auxdetail = auxdetailbd.get(i);

							// Reads the property at position 2 of each selected row and uses it as
							// the value id.
							Object pkid = auxdetail.get(2);
							ids.add(pkid);

						}
						qFilter.and("auxpropval", "in", ids);
					}

				} else {

					// Base-data ids are held as one ";"-joined string, the form written by
					// handleClosedCallBack.
					String auxdetailBaseId =(String)model
							.getValue(AUXDETAILBASEBDID, index);
					// For example "101;102" gives {101, 102}; empty pieces are skipped, and a
					// non-numeric piece makes Long.valueOf throw.
					if (null != auxdetailBaseId && !auxdetailBaseId.isEmpty()) {
						Set<Object> ids = new HashSet<>(16);
						// 根据；分割
						String[] split = auxdetailBaseId.split(";");
						for (String id : split) {
							if (!id.isEmpty()) {
								ids.add(Long.valueOf(id));
							}

						}

						qFilter.and("auxpropval", "in", ids);
					}

				}

				// 如果已有辅助属性的ID列表，则将其作为查询条件的一部分
				if (auxptyIds != null) {
					// Restricting each later query to the ids found so far intersects the rows: if
					// row one yields [5, 7] and row two matches only hg 7, the result is [7].
					qFilter.and("hg", "in", auxptyIds);
				}

				// The list holds one hg per matching value row, so it can repeat an id.
				auxptyIds = getAuxptyIds(auxEntity, qFilter);

				// 如果查询结果为空，则直接返回空集合
				if (auxptyIds.isEmpty()) {
					// Once no id is left, later rows can only narrow further, so the loop stops
					// early.
					return auxptyIds;
				}
			}

		}
		// Still null here when the entry has no rows or no row has a property.
		return auxptyIds;
	}

	/**
	 * 根据辅助属性分录构建辅助属性的过滤条件集合
	 * 
	 * @param queryParam
	 * @param model
	 * @return
	 */
	public static List<QFilter> getAuxptyFilter(ReportQueryParam queryParam,
			IDataModel model) {
		// Three outcomes follow: null ids, an empty list meaning nothing matched, or ids to filter
		// on.
		List<Object> ids = getAuxptyIds(model);

		List<QFilter> fs = new ArrayList<>(4);

		// With null ids and a null queryParam, the empty list fs is returned instead of null.
		if (ids == null) {
			if (queryParam != null) {
				
			//有辅助属性分录，但是值未选择，后续条件无需计算
				queryParam.getFilter().addFilterItem("auxptyEntryEmpty", true);
				return null;
			}
		} else if (ids.isEmpty()) {
			// Null here reaches buildAuxptyFilter through addAuxptyFilter and becomes an
			// always-false filter.
			return null;
		} else {
			// Filters the report's auxpty field down to the hg ids matched by all rows.
			fs.add(new QFilter("auxpty", "in", ids));
		}
		return fs;
	}

	/**
	 * Runs one query and collects the hg column of every row; the result can be empty but is never
	 * null.
	 */
	private static List<Object> getAuxptyIds(String auxEntity, QFilter qFilter) {
		List<Object> auxptyIds = new ArrayList<>(16);
		// 获取辅助属性的id列表
		DataSet dataSet = QueryServiceHelper.queryDataSet("AuxptyFilterHelper",
				auxEntity, "hg,auxpropval", qFilter.toArray(), null);

		for (Row row : dataSet) {
			Object id = row.get("hg");
			auxptyIds.add(id);
		}
		return auxptyIds;
	}

	/**
	 * 
	 * 将辅助属性分录(筛选选择的分录) 加载到模型中
	 * 
	 * @param dataModel
	 * @param auxentry
	 * @param view
	 */
	public static void setAuxEntry(IDataModel dataModel,
			DynamicObjectCollection auxentry, IReportView view) {
		// Writes by row index, so dataModel must already hold at least auxentry.size() rows, as
		// loadOtherEntryFilter ensures.
		for (int i = 0; i < auxentry.size(); i++) {
			Boolean auxdetailtxtEnable = false;
			Boolean auxdetailbdEnale = false;
			Boolean auxdetailbasebdEnale = false;
			DynamicObject entry = auxentry.get(i);
			DynamicObject auxproperty = (DynamicObject) entry.get(AUXPROPERTY);
			// Rows whose property is null are skipped and their model row keeps its current
			// values.
			if (null != auxproperty) {
				String valuetype = (String) auxproperty.get("valuetype");
				if (AuxPtyValueTypeEnum.BYHANDINPUT.getValue().equals(
						valuetype)) {
					auxdetailtxtEnable = true;
				} else if (AuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(
						valuetype)) {
					auxdetailbdEnale = true;
				} else {
					auxdetailbasebdEnale = true;
				}
				// 加载辅助属性
				dataModel.setValue(AUXPROPERTY, auxproperty.getPkValue(), i);
				// 加载辅助属性值
				DynamicObjectCollection auxdetailbd = (DynamicObjectCollection) entry
						.get(AUXDETAILBD);
				// A null or empty value collection is not written, so the target row keeps what it
				// had.
				if (null != auxdetailbd && auxdetailbd.size() > 0) {
					dataModel.setValue(AUXDETAILBD, auxdetailbd, i);
				}
				String auxdetailtxt = (String) entry.get(AUXDETAILTXT);
				dataModel.setValue(AUXDETAILTXT, auxdetailtxt, i);

				// 根据valuetype设置辅助属性值是否可录入
				view.setEnable(auxdetailbdEnale, i, AUXDETAILBD);
				view.setEnable(auxdetailtxtEnable, i, AUXDETAILTXT);

				// The display names and the ";"-joined ids are copied together so the shown names
				// and the queried ids stay paired.
				dataModel.setValue(AUXDETAILBASEBD,entry.get(AUXDETAILBASEBD), i);
				dataModel.setValue(AUXDETAILBASEBDID,entry.get(AUXDETAILBASEBDID), i);
				
				view.setEnable(auxdetailbasebdEnale, i, AUXDETAILBASEBD);

			}
		}
	}

	/**
	 * 当前分录的辅助属性值过滤
	 * 
	 * @param queryParam
	 * @param model
	 */
	public static void addAuxptyFilter(ReportQueryParam queryParam,
			IDataModel model) {

		// getAuxptyFilter may also set auxptyEntryEmpty, and the stored auxptyFilter item can be
		// null, which buildAuxptyFilter reads as no match.
		List<QFilter> auxptyFilter = getAuxptyFilter(queryParam, model);

		// 向查询参数中添加一个新的过滤项，键为"auxptyFilter"，值为过滤器集合
		queryParam.getFilter().addFilterItem("auxptyFilter", auxptyFilter);
	}

	/**
	 * 
	 * 将自定义模板中的其他分录中的数据( 筛选选择的其他条件分录) 加载到模型中
	 * 
	 * @param scheme
	 * @param model
	 * @param view
	 */
	public static void loadOtherEntryFilter(DynamicObject scheme,
			IDataModel model, IReportView view) {

		// The entry is cleared before the early return, so a scheme without rows leaves the entry
		// empty rather than keeping old rows.
		DynamicObjectCollection auxentry = scheme
				.getDynamicObjectCollection(AUXENTRY);

		// 清空模型数据
		model.deleteEntryData(AUXENTRY);
		if (auxentry.size() == 0) {
			return;
		}

		// Creates the rows first because setAuxEntry writes by index.
		model.batchCreateNewEntryRow(AUXENTRY, auxentry.size());
		// 加载其他条件分录
		setAuxEntry(model, auxentry, view);

	}

	/**
	 * 将其他分录中的数据( 筛选的其他条件分录) 加载到模型中
	 * 
	 * @param model
	 * @param view
	 */
	public static void setOtherEntryFilter(IDataModel model, IReportView view) {

		// Passes the model's own rows, so setAuxEntry writes each row back onto itself and
		// refreshes which value field is enabled.
		DynamicObjectCollection auxentry = model.getEntryEntity(AUXENTRY);
		// 加载其他条件分录
		setAuxEntry(model, auxentry, view);

	}

	public static void handleAuxpropertyChangeEvent(Object newValue,
			int rowIndex, IFormView view) {
		// Called when a row's property changes; rowIndex is the edited row.
		IDataModel model = view.getModel();
		// 获取辅助属性基础资料控件
		BasedataEdit auxBasedata = (BasedataEdit) view
				.getControl("auxproperty");
		//设置F7是否批量填充
		// 当该值为false时，表示用户在使用F7控件选择数据时，不会将选择的结果批量填充到整行或整列其他单元格中，而只会填充到当前行或当前列的单元格中。
		auxBasedata.setF7BatchFill(false);

		Boolean auxdetailtxtEnable = false;
		Boolean auxdetailbdEnale = false;
		Boolean auxdetailbasebdEnale = false;
		// A cleared property disables all three value fields, since every flag is still false, and
		// clears their values.
		if (null == newValue) {
			// 设置当前分录的辅助属性值不可用
			view.setEnable(auxdetailtxtEnable, rowIndex, AUXDETAILBD);
			view.setEnable(auxdetailbdEnale, rowIndex, AUXDETAILTXT);
			view.setEnable(auxdetailbdEnale, rowIndex, AUXDETAILBASEBD);
			model.setValue(AUXDETAILBD, null, rowIndex);
			model.setValue(AUXDETAILBASEBD, null, rowIndex);
			model.setValue(AUXDETAILTXT, null, rowIndex);
			return;
		}
		DynamicObject auxproperty = (DynamicObject) newValue;
		// 设置辅助属性值是否可用
		String valuetype = auxproperty.getString("valuetype");
		if (AuxPtyValueTypeEnum.BYHANDINPUT.getValue().equals(valuetype)) {
			auxdetailtxtEnable = true;
		} else if (AuxPtyValueTypeEnum.ASSISTDATA.getValue().equals(valuetype)) {
			auxdetailbdEnale = true;
		} else {
			auxdetailbasebdEnale = true;
		}

		// 设置分录的辅助属性值是否可用
		view.setEnable(auxdetailbdEnale, rowIndex, AUXDETAILBD);
		view.setEnable(auxdetailtxtEnable, rowIndex, AUXDETAILTXT);
		 view.setEnable(auxdetailbasebdEnale, rowIndex, AUXDETAILBASEBD);
		// 切换辅助属性时，将之前录入的辅助属性值置空
		model.setValue(AUXDETAILBD, null, rowIndex);
		model.setValue(AUXDETAILTXT, null, rowIndex);
		model.setValue(AUXDETAILBASEBD, null, rowIndex);
	}

	// 绑定值来源为基础资料的辅助属性
	private static void bindAuxValueSource(DynamicObject auxproperty,
			IDataModel model, Object id, int index) {
		// 获取编码
		String bdSouNumber = auxproperty.getDynamicObject("valuesource").getString("number");

		// Loads the record by id from the property's value-source entity so its name can be shown.
		QFilter idFilter = new QFilter("id", "=", id);

		// 将id对应的基础资料显示在单据上
		DynamicObject dynamicObject = BusinessDataServiceHelper
				.loadSingleFromCache(bdSouNumber, idFilter.toArray());
		// Shows the name while the id goes to the separate id field that getAuxptyIds reads.
		model.setValue(AUXDETAILBASEBD, dynamicObject.get("name"), index);
		model.setValue(AUXDETAILBASEBDID, id, index);
	}

	/**
	 * Builds the id list that the F7 of the current row's value field may show.
	 */
	public static void beforeAuxpropertydetail(ListShowParameter showParameter,
			IFormView view) {
		String bdSouNumber = "";
		long assTypeId = 0;
		int rowIndex = view.getModel().getEntryCurrentRowIndex(AUXENTRY);
		DynamicObject auxproperty = (DynamicObject) view.getModel()
				.getValue(AUXPROPERTY, rowIndex);
		if (null == auxproperty) {
			view.showErrorNotification(ResManager.loadKDString("请选择“辅助属性定义”。", "InvAccRptBeforeF7Select_0", "scmc-im-formplugin", new Object[0]));
			return;
		}
		// Base-data properties list their value-source entity; any other type lists assistant-data
		// details of the property's group.
		if (AuxPtyValueTypeEnum.BASEDATA.getValue()
				.equals(auxproperty.getString("valuetype"))) {
			bdSouNumber = auxproperty.getDynamicObject("valuesource")
					.getString("number");
		} else {
			bdSouNumber = "bos_assistantdata_detail";
			// 获取辅助属性类别
			DynamicObject assistanttype = auxproperty
					.getDynamicObject("assistanttype");
			// Without a group, no filter is set and the F7 keeps its default list.
			if (assistanttype == null) {
				return;
			}
			assTypeId = assistanttype.getLong("id");
		}

		// 根据bdSouNumber获取对应的DynamicObject[]数组
		// 拼装qfilter
		Set<QFilter> qfilterset = new HashSet<QFilter>();
		// assTypeId stays 0 for base data, so every record of the value-source entity is loaded.
		if (assTypeId > 0) {
			QFilter qfilter = new QFilter("group", "=", assTypeId);
			qfilterset.add(qfilter);
		}

		DynamicObject[] apValueDOArray = BusinessDataServiceHelper.load(
				bdSouNumber, "id",
				qfilterset.toArray(new QFilter[qfilterset.size()]));

		List<Long> idList = new ArrayList<Long>(16);
		for (DynamicObject data : apValueDOArray) {
			// The cast expects each record's primary key to be a Long.
			idList.add((Long) data.getPkValue());

		}

		// An empty idList still sets an "in" filter, over no ids.
		showParameter.getListFilterParameter()
				.setFilter(new QFilter("id", "in", idList));

	}

	public static void beforeAuxProperty(ListShowParameter showParameter) {
		// Limits the property F7 to the property entries registered under the flex whose formid is
		// bd_flexauxprop.
		QFilter filter = new QFilter("formid", "=", "bd_flexauxprop");
		// 获取bos_flex中辅助属性对应的DynamicObject
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				"bos_flex", "id", filter.toArray());

		// 定义sql语句
		// 从T_BAS_FLEX_PROPERTY表中读取FID等于该弹性域id的FENTRYID字段的数据
		String sql = "SELECT FENTRYID FROM T_BAS_FLEX_PROPERTY WHERE FID = "
				+ dynamicObject.getPkValue();

		// 执行sql语句
		DataSet dataSet = DB.queryDataSet("", new DBRoute("sys"), sql);

		// Collects FENTRYID of every row; the cast expects each value to be a Long.
		List<Long> idList = new ArrayList<Long>(16);
		for (Row row : dataSet) {
			idList.add((Long) row.get("FENTRYID"));
		}

		showParameter.getListFilterParameter()
				.setFilter(new QFilter("id", "in", idList));

	}

	public static List<QFilter> buildAuxptyFilter(ReportQueryParam queryParam) {
		//辅助属性过滤
        Boolean auxptyEntryEmpty = queryParam.getFilter().getBoolean("auxptyEntryEmpty");
        // When getAuxptyFilter flagged the entry, no property condition applies and null is
        // returned.
        if (auxptyEntryEmpty) {
        	return null;
        }
        
        FilterItemInfo filterItemInfo = queryParam.getFilter().getFilterItem("auxptyFilter");
        // Without a stored auxptyFilter item, null is returned and no property filtering is done.
        if (filterItemInfo == null) {
            return null;
        }
        List<QFilter> auxptyFilter = (List<QFilter>) filterItemInfo.getValue();

        // A null list stored means no id matched all rows, so a condition that is always false
        // keeps every record out.
        if (null == auxptyFilter) {

        	// 未查询到符合的辅助属性时，使用恒假条件过滤掉所有数据
        	QFilter filter= new QFilter("'1'", "!=", "1");
        	auxptyFilter = new ArrayList<>(2);
        	auxptyFilter.add(filter);
		}

		// Otherwise the stored list is returned, which may be empty.
		return auxptyFilter;
	}

	public static DataSet filterAuxpty(DataSet billSet,
			ReportQueryParam paramReportQueryParam) {
		List<QFilter> auxptyFilter = buildAuxptyFilter(paramReportQueryParam);
		// A null or empty list returns billSet unchanged.
		if (null != auxptyFilter && !auxptyFilter.isEmpty()) {
			StringBuilder auxptyFilterString = new StringBuilder();
			for (QFilter filter : auxptyFilter) {
				// Filters are joined with " and ", so two filters A and B give "A and B".
				if (auxptyFilterString.length() != 0) {
					auxptyFilterString.append(" and ");
				}
				auxptyFilterString.append(filter.toString());
			}
			// The expression refers to auxpty, so billSet must carry that field for the filter to
			// apply.
			billSet = billSet.filter(auxptyFilterString.toString());
		}
		return billSet;
	}

	/**
	 * 根据辅助属性ID绑定单据信息
	 * 
	 * @param auxptyId
	 * @param model
	 * @param view
	 */
	public static void bindAuxptyEntryById(Object auxptyId, IDataModel model,
			IFormView view) {
		// 如果辅助属性ID为空，则直接返回，不做任何处理
		if (null == auxptyId) {
			// A null id leaves the entry as it is.
			return;
		}

		// An empty map also leaves the entry unchanged; only a non-empty map replaces its rows.
		Map<String, Object> valueMap;
		// 根据辅助属性ID获取相关值映射，捕获可能的运行时异常
		try {
			// Any AlgoException from the queries is reported with the hand-input text message and
			// the entry is left unchanged.
			valueMap = getValueMapByAuxptyId(auxptyId);
		} catch (AlgoException e) {
			// 提示用户辅助属性手工输入中文文本不支持
			view.showErrorNotification(ResManager.loadKDString("暂不支持辅助属性手工输入中文文本。",
					"AuxptyFilterHelper_2", "scmc-im-business", new Object[] {}));
			return;
		}
		// 如果获取到的值映射不为空，则进行后续操作
		if (valueMap.size() > 0) {
			// 清空模型中的辅助属性条目
			model.deleteEntryData(AUXENTRY);
			// 根据值映射的大小创建新的条目行
			model.batchCreateNewEntryRow(AUXENTRY, valueMap.size());
			// 绑定值映射到辅助属性条目
			bindAuxptyEntry(valueMap, model, view);
		}
	}

	/**
	 * Maps each auxproptype to its value; the text entity is read second, so its value overwrites
	 * the bd value on a shared key.
	 */
	private static Map<String, Object> getValueMapByAuxptyId(Object auxptyId) {
		Map<String, Object> valueMap = new HashMap<>(2);
		// 定义查询过滤条件
		QFilter idFilter = new QFilter("hg", "=", auxptyId);
		// 将查询结果添加到值映射中
		putAuxptyValueMap(FLEXAUXPROP_BD, idFilter, valueMap);
		// 将查询结果添加到值映射中
		putAuxptyValueMap(FLEXAUXPROP_TXT, idFilter, valueMap);
		// Holds at most one value per property type.
		return valueMap;
	}

	private static void putAuxptyValueMap(String entityName, QFilter idFilter,
			Map<String, Object> valueMap) {
		// 根据辅助属性ID查询数据集，获取所有相关的辅助属性值和类型
		DataSet dbDataSet = QueryServiceHelper.queryDataSet(
				"AuxptyFilterHelper", entityName, "auxpropval,auxproptype",
				idFilter.toArray(), null);
		// If several rows share a type, the last row read wins.
		for (Row row : dbDataSet) {
			Object value = row.get("auxpropval");
			String dbFlexField = row.getString("auxproptype");
			valueMap.put(dbFlexField, value);
		}
	}

	/**
	 * 
	 * 绑定辅助属性值分录
	 * 
	 * @param valueMap
	 *            辅助属性类型与值的映射
	 * @param model
	 * @param view
	 */
	private static void bindAuxptyEntry(Map<String, Object> valueMap,
			IDataModel model, IFormView view) {
		// 定义一个变量用于记录分录行的下标
		int index = 0;
		// 遍历辅助属性值映射
		for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
			// 获取辅助属性类型
			String flexField = entry.getKey();

			// 定义查询条件
			QFilter filter = new QFilter("flexfield", "=", flexField);
			// 加载辅助属性
			DynamicObject auxproperty = BusinessDataServiceHelper
					.loadSingleFromCache("bd_auxproperty",
							"valuesource,valuetype", filter.toArray());

			// 将辅助属性设置到当前下标的辅助属性字段中
			model.setValue(AUXPROPERTY, auxproperty.getPkValue(), index);

			// Rows are filled in the map's iteration order, which need not match the order the
			// values were read.
			Object value = entry.getValue();
			// 根据辅助属性值类型，将辅助属性值设置到相应的字段中
			if (AuxPtyValueTypeEnum.ASSISTDATA.getValue()
					.equals(auxproperty.getString("valuetype"))) {
				// Wrapped in an array because the assistant-data field holds a collection of
				// selections.
				model.setValue(AUXDETAILBD, new Object[] { value }, index);
			} else if (AuxPtyValueTypeEnum.BASEDATA.getValue()
					.equals(auxproperty.getString("valuetype"))) {
				bindAuxValueSource(auxproperty, model, value, index);
			} else {
				model.setValue(AUXDETAILTXT, value, index);
			}
			// One entry row per map entry, matching the row count bindAuxptyEntryById created.
			index++;

		}

		// 根据辅助属性分录加载后辅助属性类型设置辅助属性类型是否可用
		setAuxEntryEnable(model, view);

	}

	/**
	 * Opens the picker for a base-data value on the given row; the row must already hold a
	 * property.
	 */
	public static void showAuxBaseForm(String key, int index, IFormView view,
			IDataModel model, IFormPlugin plugin) {
		// 获取辅助属性定义的基础资料编码
		DynamicObject auxproperty = (DynamicObject) model.getValue(AUXPROPERTY,
				index);

		// Reads valuesource from the row's property without a null check on that property.
		DynamicObject valueSource = auxproperty
				.getDynamicObject("valuesource");
		// 值来源是基础资料，但是还未维护
		if (null == valueSource) {
			view.showErrorNotification(ResManager.loadKDString("当前辅助属性定义未维护值来源。",
					"AuxptyFilterHelper_0", "scmc-im-business", new Object[] {}));
			return;
		}
		// 获取辅助属性定义的基础资料类型编码
		String bdSouNumber = valueSource.getString("number");

		// The picker needs the value-source entity to have a number or a name field; lacking both
		// stops with an error.
		boolean existNumber = MetaDataHelper.isExistField(
				EntityMetadataCache.getDataEntityType(bdSouNumber), "number");
		boolean existName = MetaDataHelper.isExistField(
				EntityMetadataCache.getDataEntityType(bdSouNumber), "name");
		if (!existNumber && !existName) {
			view.showErrorNotification(ResManager.loadKDString(
					"当前辅助属性定义基础资料值来源未维护编码和名称。", "AuxptyFilterHelper_1",
					"scmc-im-business", new Object[] {}));
			return;
		}

		// 设置弹出页面属性
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(IM_AUXPTYBASE);
		// The key sets the open-style target and is reused as the close callback's action id
		// below.
		parameter.getOpenStyle().setTargetKey(key);
		// The picker learns which entity to list through the custom param "formId".
		parameter.setCustomParam("formId", bdSouNumber);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The picker opens in view status.
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setCaption(auxproperty.getDynamicObject("valuesource")
				.getString("name"));
		parameter.setCloseCallBack(new CloseCallBack(plugin, key));
		// 发送请求显示页面
		view.showForm(parameter);
	}

	/**
	 * When the display names are cleared to null or "", the id string is cleared too, so
	 * getAuxptyIds does not query ids no longer shown.
	 */
	public static void handleAuxdetailBdChagneEvent(Object newValue,
			int rowIndex, IDataModel model) {
		if (newValue == null) {
			// Non-empty text leaves the ids as they are.
			model.setValue(AUXDETAILBASEBDID, "", rowIndex);
			return;
		}
		String auxdetailbasebd = (String) newValue;
		if (auxdetailbasebd.isEmpty()) {
			model.setValue(AUXDETAILBASEBDID, "", rowIndex);
		}
	}

	/**
	 * 
	 * 处理基础资料型辅助属性值的回调返回
	 * 
	 * @param returnDataObj
	 *            参数
	 * @param model
	 * @param clickIndex
	 */
	@SuppressWarnings("unchecked")
	public static void handleClosedCallBack(Object returnDataObj,
			IDataModel model, String clickIndex) {
		// Returns that are not a map are ignored, as is any operateType other than btnok.
		if (returnDataObj instanceof Map<?, ?>) {
			Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
			// String.valueOf turns a missing operateType into "null", which does not match btnok.
			String operateType = String.valueOf(returnData.get("operateType"));

			// 判断当前操作类型
			if ("btnok".equals(operateType)) {
				// 获取选中的基础资料ID和名称
				@SuppressWarnings("unchecked")
				List<String> idList = (List<String>) returnData.get("idList");
				@SuppressWarnings("unchecked")
				List<String> nameList = (List<String>) returnData
						.get("nameList");
				// 设置分录上设置值
				model.setValue(AUXDETAILBASEBD, String.join(";", nameList),
						Integer.parseInt(clickIndex));
				// For example idList [101, 102] is stored as "101;102", the form getAuxptyIds
				// splits on ";"; clickIndex must parse as an int.
				model.setValue(AUXDETAILBASEBDID, String.join(";", idList),
						Integer.parseInt(clickIndex));
			}

		}
	}

	/**
	 * Entry key shared by every method that reads or rebuilds the condition rows.
	 */
	public static final String AUXENTRY = "auxentry";

	public static final String AUXPROPERTY = "auxproperty";

	public static final String AUXDETAILBD = "auxdetailbd";
	
	/**
	 * Display field for base-data values, holding names joined with ";".
	 */
	public static final String AUXDETAILBASEBD = "auxdetailbasebd";
	
	/**
	 * Holds the base-data ids as a ";"-joined string that getAuxptyIds parses to Longs.
	 */
	public static final String AUXDETAILBASEBDID = "auxdetailbasebdid";

	public static final String AUXDETAILTXT = "auxdetailtxt";

}
