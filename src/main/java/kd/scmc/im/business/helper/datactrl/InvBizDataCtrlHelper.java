/*
 * Works out, for a bill and one of its fields, the set of record ids that the enabled data control
 * strategies for that form (or a form it inherits from) allow. It then turns that set into a query
 * filter, a plain id set or a per-row pass/fail map. A factory method creates a helper and
 * registers result handles keyed by data control scheme number. Each query loads the strategy,
 * builds per-scheme parameters from the bill or from the current user's operators, asks the data
 * control service for each scheme's allowed ids, lets matching handles adjust parameters and
 * results, and intersects the sets. An empty set means no restriction, and a set containing -1
 * means nothing is allowed.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.datacontrol.business.builder.CtrlStrategyBulider;
import kd.mpscmm.msbd.datacontrol.business.helper.DataCtrlServiceHelper;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlStrategyInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.ModelMapping;
import kd.scmc.im.business.helper.AppParameterHelper;

import org.apache.commons.collections4.CollectionUtils;

public class InvBizDataCtrlHelper {
	private static final Log log = LogFactory.getLog(InvBizDataCtrlHelper.class);

	/**
	 * Maps each scheme number to the handles registered for it by addFilter; a handle that
	 * supports several numbers appears in each of their lists. The checkNumList set below is
	 * filled only through buildLimitHelper: while it is empty every scheme in a strategy is
	 * evaluated, otherwise schemes not in it are skipped.
	 */
	private final Map<String, List<DataCtrlSchemeResultHandle>> resultHandleMap = new HashMap<>(4);
	// 满足仅校验指定数据控制方案
	private Set<String> checkNumList = new HashSet<>(4);
	
	/**
	 * Private, so instances come from the build methods, which register the handles before any
	 * query runs.
	 */
	private InvBizDataCtrlHelper() {
	}

	/**
	 * F7单据体过滤构造
	 * 
	 * @return
	 */
	public static InvBizDataCtrlHelper buildF7Helper() {
		// Registers the warehouse and material handles, passing true to the two scope handles;
		// buildValidatorHelper differs only in passing false. No scheme whitelist is set, so every
		// scheme of a strategy is evaluated.
		InvBizDataCtrlHelper helper = new InvBizDataCtrlHelper();
		helper.addFilter(new WarehouseIsolateResultHandle());
		helper.addFilter(new MaterielIsolateResultHandle());
		helper.addFilter(new WarehousePeopleScopeResultHandle(true));
		helper.addFilter(new MaterielScopeResultHandle(true));
		return helper;
	}

	/**
	 * 业务单据校验
	 * 
	 * @return
	 */
	public static InvBizDataCtrlHelper buildValidatorHelper() {
		// Same four handles as buildF7Helper, but the two scope handles get false.
		InvBizDataCtrlHelper helper = new InvBizDataCtrlHelper();
		helper.addFilter(new WarehouseIsolateResultHandle());
		helper.addFilter(new MaterielIsolateResultHandle());
		helper.addFilter(new WarehousePeopleScopeResultHandle(false));
		helper.addFilter(new MaterielScopeResultHandle(false));
		return helper;
	}

	/**
	 * Besides registering each handle, adds the scheme numbers it supports to the whitelist, so
	 * only those schemes are evaluated. If no handle reports any number, the whitelist stays empty
	 * and all schemes run.
	 */
	public static InvBizDataCtrlHelper buildLimitHelper(DataCtrlSchemeResultHandle... resultHandles) {
		InvBizDataCtrlHelper helper = new InvBizDataCtrlHelper();
		for (DataCtrlSchemeResultHandle resultHandle : resultHandles) {
			helper.addFilter(resultHandle);
			helper.addCheckNum(resultHandle.supportDataCtrlNum());
		}
		return helper;
	}

	private static Set<Long> getCtrlDataByScheme(Map<String, Object> paramMap, String dataCtrlSchemeNum,
			DataCtrlSchemeResultHandle filter) {
		// Queries the data control service for one scheme and reads its "ALLOW_DATA" entry. With a
		// handle, whatever its dealResult returns is passed back as it is, even an empty set.
		// Without one, a missing or empty entry becomes {-1} (nothing allowed). A null result map
		// or any exception gives the empty set, which callers read as no restriction.
		try {
			Map<String, Set<Long>> resultMap = DataCtrlServiceHelper
					.getCtrlDataByScheme(Collections.singletonMap(dataCtrlSchemeNum, paramMap), dataCtrlSchemeNum);
			if (null == resultMap) {
				return Collections.emptySet();
			}
			Set<Long> dataSet = resultMap.get("ALLOW_DATA");
			if (null != filter) {
				dataSet = filter.dealResult(dataSet);
				return dataSet;
			}
			if (!CollectionUtils.isEmpty(dataSet)) {
				return dataSet;
			}
			// -1表示没有数据
			log.info("数据控制方案[{}]匹配为空,参数:{}", dataCtrlSchemeNum, paramMap);
			return Collections.singleton(-1L);
		} catch (Exception e) {
			log.error(e);
			return Collections.emptySet();
		}
	}

	/**
	 * 根据单据和字段，生成数据过滤条件
	 * 
	 * @param entity
	 * @param formId
	 * @param ctrlField
	 * @return
	 */
	public QFilter getF7QFilterByStrategy(DynamicObject entity, String formId, String ctrlField) {
		// Errors are logged and give null, which callers take as no extra filter.
		try {
			Set<Long> allDataSet = getDataByDataCtrl(entity, formId, ctrlField); // 获取所有数据
			return buildQFilter(allDataSet, ctrlField);
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	private QFilter buildQFilter(Set<Long> allDataSet, String ctrlField) {
		// Turns the id set into a filter. An empty set gives null (no restriction), and a set
		// containing -1 gives the always-false "1 != 1". Otherwise ids are matched on masterid
		// when the field path ends in ".masterid", else on id; for example {5, 7} with
		// "material.masterid" gives masterid in (5, 7).
		if (allDataSet.isEmpty()) {
			return null;
		}
		if (allDataSet.contains(-1L)) {
			return QFilter.of("1 != 1");
		}
		if (ctrlField.endsWith(".masterid")) {
			return new QFilter("masterid", QCP.in, allDataSet);
		}
		return new QFilter("id", QCP.in, allDataSet);
	}

	/**
	 * 根据单据和字段，获取满足数据
	 * 
	 * @param entity
	 * @param formId
	 * @param ctrlField
	 * @return
	 */
	public Set<Long> getDataByDataCtrl(DynamicObject entity, String formId, String ctrlField) {
		try {
			// Blank input, no enabled strategy or any exception all give the empty set, meaning no
			// restriction. The field is expanded to its full path before the strategy lookup, so a
			// bare entry field name becomes entryname.field.
			if (null == entity || StringUtils.isBlank(formId) || StringUtils.isBlank(ctrlField)) {
				return Collections.emptySet();
			}
			ctrlField = getFullFiledPath(formId, ctrlField);
			DynamicObject strategyDym = loadDataCtrlStrategy(formId, ctrlField);
			if (null == strategyDym) {
				return Collections.emptySet();
			}
			return getDataByDataCtrl(entity, strategyDym);
		} catch (Exception e) {
			log.error(e);
			return Collections.emptySet();
		}
	}

	private Set<Long> getDataByDataCtrl(DynamicObject entity, DynamicObject strategyDym) {
		// Builds parameters per scheme from the bill, then walks the strategy's entry rows in
		// order. For a scheme with handles, each handle whose filter accepts the parameters may
		// rewrite them through dealParamMap and then post-processes the service result. Without
		// handles, the raw result is used, and a scheme with no parameters is skipped. Each set is
		// intersected through retainAll, and the first set containing -1 ends the walk with {-1}.
		try {
			if (null == entity || null == strategyDym) {
				return Collections.emptySet();
			}
			// 单据的实体名称
			String bizbill = strategyDym.getString("bizbill.number");
			// 字段
			String ctrlField = strategyDym.getString("ctrlField");
			// 根据数据控制策略建立参数
			Map<String, Map<String, Object>> paramsMap = buildParamsMap(bizbill, entity, ctrlField);
			// 获取策略分录中的数据控制方案编号
			DynamicObjectCollection collection = strategyDym.getDynamicObjectCollection("entryentity");
			// Only the scheme numbers are read from the entry rows, in entry order; every scheme's
			// set is combined by intersection.
			List<String> dataCtrlSchemeNumList = collection.stream().map(item -> item.getString("datactrlscheme.number"))
					.collect(Collectors.toList());

			// 合并各数据控制方案的数据
			Set<Long> allDataSet = new HashSet<>(4);
			for (String dataCtrlSchemeNum : dataCtrlSchemeNumList) {
				if (!checkNumList.isEmpty() && !checkNumList.contains(dataCtrlSchemeNum)) {
					continue; // 不在支持范围，跳过
				}
				List<DataCtrlSchemeResultHandle> resultHandles = resultHandleMap.get(dataCtrlSchemeNum);
				if (!CollectionUtils.isEmpty(resultHandles)) {
					for (DataCtrlSchemeResultHandle resultHandle : resultHandles) {
						Map<String, Object> params = paramsMap.get(dataCtrlSchemeNum);
						if (null != params && resultHandle.filter(params)) {
							Map<String, Object> newParams = resultHandle.dealParamMap(entity, dataCtrlSchemeNum,params);
							// The handle is passed along so that its dealResult shapes this
							// scheme's set.
							Set<Long> dataSet = getCtrlDataByScheme(newParams, dataCtrlSchemeNum, resultHandle);
							if (CollectionUtils.containsAny(dataSet, -1L)) {
								// 如果子项包含没有数据，直接返回空数据
								return noData();
							}
							allDataSet = retainAll(allDataSet, dataSet);
						}
					}
				} else {
					Map<String, Object> params = paramsMap.get(dataCtrlSchemeNum);
					if (null == params) {
						continue;
					}
					Set<Long> dataSet = getCtrlDataByScheme(params, dataCtrlSchemeNum, null);
					if (CollectionUtils.containsAny(dataSet, -1L)) {
						// 如果子项包含没有数据，直接返回空数据
						return noData();
					}
					allDataSet = retainAll(allDataSet, dataSet);
				}
			}
			return allDataSet; // 返回当前的allDataSet,需要适应多个 dataSet 存在逻辑运算的情况
		} catch (Exception e) {
			log.error(e);
			return Collections.emptySet();
		}
	}
	
	/**
	 * 根据已有的参数，生成数据集
	 * @param paramsMap
	 * @param strategyDym
	 * @return
	 */
	private Set<Long> getDataByDataCtrl(Map<String, Map<String, Object>> paramsMap, DynamicObject strategyDym){
		// Same walk as the bill-based variant, but with parameters built beforehand, as
		// getDataByUser does. There is no bill here, so dealParamMap is not called; handles only
		// gate the scheme through filter and shape its set through dealResult.
		try {
			if (null == paramsMap || null == strategyDym) {
				return Collections.emptySet();
			}
			// 获取策略分录中的数据控制方案编号
			DynamicObjectCollection collection = strategyDym.getDynamicObjectCollection("entryentity");
			List<String> dataCtrlSchemeNumList = collection.stream().map(item -> item.getString("datactrlscheme.number"))
					.collect(Collectors.toList());
			// 合并各数据控制方案的数据
			Set<Long> allDataSet = new HashSet<>(4);
			for (String dataCtrlSchemeNum : dataCtrlSchemeNumList) {
				if (!checkNumList.isEmpty() && !checkNumList.contains(dataCtrlSchemeNum)) {
					continue; // 不在支持范围，跳过
				}
				List<DataCtrlSchemeResultHandle> resultHandles = resultHandleMap.get(dataCtrlSchemeNum);
				if (CollectionUtils.isEmpty(resultHandles)) {
					Map<String, Object> params = paramsMap.get(dataCtrlSchemeNum);
					if (null == params) {
						continue;
					}
					Set<Long> dataSet = getCtrlDataByScheme(params, dataCtrlSchemeNum, null);
					if (null != dataSet && dataSet.contains(-1L)) {
						return noData();
					}
					allDataSet = retainAll(allDataSet, dataSet);
					continue;
				}
				for (DataCtrlSchemeResultHandle resultHandle : resultHandles) {
					Map<String, Object> params = paramsMap.get(dataCtrlSchemeNum);
					if (null != params && resultHandle.filter(params)) {
						Set<Long> dataSet = getCtrlDataByScheme(params, dataCtrlSchemeNum, resultHandle);
						if (null != dataSet && dataSet.contains(-1L)) {
							return noData();
						}
						allDataSet = retainAll(allDataSet, dataSet);
					}
				}
			}
			return allDataSet; // 返回当前的allDataSet,需要适应多个 dataSet 存在逻辑运算的情况
		} catch (Exception e) {
			log.error(e);
			return Collections.emptySet();
		}
	}

	/**
	 * The {-1} marker, which buildQFilter turns into an always-false filter and which callers
	 * detect with contains(-1L).
	 */
	private Set<Long> noData() {
		return Collections.singleton(-1L);
	}

	/**
	 * 校验数据，将数据处理合并，返回处理后的数据
	 * 
	 * @param allDataSet
	 * @param dataSet
	 * @return
	 */
	private Set<Long> retainAll(Set<Long> allDataSet, Set<Long> dataSet) {
		// Intersects the two sets, treating an empty set on either side as no restriction. An
		// empty dataSet leaves allDataSet as it is, and an empty allDataSet is replaced by a copy
		// of dataSet. A set containing -1 on either side is returned unchanged. An empty
		// intersection becomes {-1}: {1, 2} with {3} gives {-1}, while {1, 2, 3} with {2, 3, 4}
		// gives {2, 3}. allDataSet may be changed in place.
		if (null == dataSet || dataSet.isEmpty()) {
			return allDataSet; // 有效数据为空，直接返回当前处理后的数据
		}
		if (allDataSet.isEmpty()) {
			return new HashSet<>(dataSet);
		}
		// 有任何一种数据为-1，即为错误数据，直接返回
		if (dataSet.contains(-1L)) {
			return dataSet;
		}
		if (allDataSet.contains(-1L)) {
			return allDataSet;
		}
		// 正常数据
		allDataSet.retainAll(dataSet);
		if (allDataSet.isEmpty()) {
			return Collections.singleton(-1L);
		}
		return allDataSet;
	}

	/**
	 * 加载数据控制策略
	 * 
	 * @param formId
	 * @param ctrlField
	 * @return
	 */
	private DynamicObject loadDataCtrlStrategy(String formId, String ctrlField) {
		// Loads the enabled, cached strategies for this form and for the forms in its inheritance
		// list that match the control field. When several match, the one whose bizbill comes
		// earliest in getEntityTypeList wins, so a strategy on the form itself beats an inherited
		// one. If two share a bizbill, the one met later in the result map replaces the earlier.
		List<String> entityTypeList = getEntityTypeList(formId);
		QFilter qFilter = new QFilter("bizbill", QCP.in, entityTypeList);
		qFilter.and("ctrlField", QCP.equals, ctrlField);
		qFilter.and("enable", QCP.equals, Boolean.TRUE);
		Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache(
				"msbd_datactrlstrategy",
				"bizbill,ctrlField,entryentity.leftbracket,entryentity.datactrlscheme,entryentity.rightbracket,entryentity.logic",
				qFilter.toArray());
		if (resultMap.isEmpty()) {
			return null;
		}
		Map<String, DynamicObject> dataCtrlMap = new HashMap<>(4);
		for (DynamicObject dataCtrlDym : resultMap.values()) {
			String bizbill = dataCtrlDym.getString("bizbill.number");
			dataCtrlMap.put(bizbill, dataCtrlDym);
		}

		// 按实体类型列表的顺序，取第一条匹配的策略
		for (String entityType : entityTypeList) {
			if (dataCtrlMap.containsKey(entityType)) {
				return dataCtrlMap.get(entityType);
			}
		}

		return null;
	}

	/**
	 * 加载数据控制策略
	 * 
	 * @param formId
	 * @param ctrlField
	 * @return
	 */
	private List<DynamicObject> loadDataCtrlStrategyList(String formId, String ctrlField) {
		// Returns every matching enabled strategy rather than one, or null when none match. The
		// order follows the cache result map, not the inheritance list.
		List<String> entityTypeList = getEntityTypeList(formId);
		QFilter qFilter = new QFilter("bizbill", QCP.in, entityTypeList);
		qFilter.and("ctrlField", QCP.equals, ctrlField);
		qFilter.and("enable", QCP.equals, Boolean.TRUE);
		Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache(
				"msbd_datactrlstrategy",
				"bizbill,ctrlField,entryentity.leftbracket,entryentity.datactrlscheme,entryentity.rightbracket,entryentity.logic",
				qFilter.toArray());
		if (resultMap.isEmpty()) {
			return null;
		}

		return new ArrayList<>(resultMap.values());
	}

	public QFilter getF7QFilterByStrategyList(DynamicObject entity, String formId, String ctrlField) {
		try {
			// Intersects the allowed sets of all matching strategies and builds one filter from
			// them; a strategy whose set is empty adds no restriction. The control field goes to
			// the lookup as given, without the path expansion done in getDataByDataCtrl.
			if (null == entity || StringUtils.isBlank(formId) || StringUtils.isBlank(ctrlField)) {
				return null;
			}
			List<DynamicObject> strategyDymList = loadDataCtrlStrategyList(formId, ctrlField);
			if (CollectionUtils.isEmpty(strategyDymList)) {
				return null;
			}
			Set<Long> allDataSet = new HashSet<>(4);
			for (DynamicObject strategyDym : strategyDymList) {
				// 获取数据集，此处存在数据控制逻辑需要合并
				Set<Long> dataSet = getDataByDataCtrl(entity, strategyDym);
				if (CollectionUtils.isNotEmpty(dataSet)) {
					if (allDataSet.isEmpty()) {
						allDataSet = dataSet;
					} else {
						allDataSet = retainAll(allDataSet, dataSet);
					}
				}
			}
			return buildQFilter(allDataSet, ctrlField); // 返回当前的allDataSet,需要适应多个 dataSet 存在逻辑运算的情况
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * 根据已有策略列表，生成数据
	 * @param entity
	 * @param formId
	 * @param ctrlField
	 * @return
	 */
	public Set<Long> getDataByStrategyList(DynamicObject entity, String formId, String ctrlField) {
		// Same combination as getF7QFilterByStrategyList, but returns the id set instead of a
		// filter; checkData calls it once per row.
		try {
			if (null == entity || StringUtils.isBlank(formId) || StringUtils.isBlank(ctrlField)) {
				return Collections.emptySet();
			}
			List<DynamicObject> strategyDymList = loadDataCtrlStrategyList(formId, ctrlField);
			if (CollectionUtils.isEmpty(strategyDymList)) {
				return Collections.emptySet();
			}
			Set<Long> allDataSet = new HashSet<>(4);
			for (DynamicObject strategyDym : strategyDymList) {
				Set<Long> dataSet = getDataByDataCtrl(entity, strategyDym);
				if (CollectionUtils.isNotEmpty(dataSet)) {
					if (allDataSet.isEmpty()) {
						allDataSet = dataSet;
					} else {
						allDataSet = retainAll(allDataSet, dataSet);
					}
				}
			}
			return allDataSet; // 返回当前的allDataSet,需要适应多个 dataSet 存在逻辑运算的情况
		} catch (Exception e) {
			log.error(e);
			return Collections.emptySet();
		}
	}

	private DynamicObject loadDataCtrlStrategy(Long id) {
		// Matches the strategy by id only when it is enabled; getDataByUser treats a null result
		// as no restriction.
		QFilter qFilter = new QFilter("id", QCP.equals, id);
		qFilter.and("enable", QCP.equals, Boolean.TRUE);
		return BusinessDataServiceHelper.loadSingleFromCache("msbd_datactrlstrategy",
				"bizbill,ctrlField,entryentity.leftbracket,entryentity.datactrlscheme,entryentity.rightbracket,entryentity.logic",
				qFilter.toArray());
	}

	/**
	 * 添加数据过滤filter
	 * 
	 * @param resultHandle
	 * @return
	 */
	public InvBizDataCtrlHelper addFilter(DataCtrlSchemeResultHandle resultHandle) {
		// Registers the handle under every scheme number it supports; a null handle or one without
		// numbers is ignored. Adding the same handle twice lists it twice, so it runs twice for
		// each scheme. Returns this for chaining.
		if (null == resultHandle || CollectionUtils.isEmpty(resultHandle.supportDataCtrlNum())) {
			return this;
		}
		for (String dataCtrlNum : resultHandle.supportDataCtrlNum()) {
			List<DataCtrlSchemeResultHandle> filterList = resultHandleMap.get(dataCtrlNum);
			if (filterList == null) {
				filterList = new ArrayList<>(4);
				resultHandleMap.put(dataCtrlNum, filterList);
			}
			filterList.add(resultHandle);
		}
		return this;
	}

	/**
	 * 按参数中的组织，获取应用参数中指定字段的值
	 * 
	 * @param dcSchemeParam
	 * @param scopeField
	 * @return
	 */
	public static String getAppParameterScope(Map<String, Object> dcSchemeParam, String scopeField) {
		// Takes the organization from "org", falling back to "auxorg", and returns "0" when
		// neither is present. The value may be a single Long or a collection of ids. Only the
		// first id is used to read scopeField from the application parameter, and the result is
		// cast to String.
		Object org = dcSchemeParam.get("org");
		if (org == null) {
			org = dcSchemeParam.get("auxorg");
			if (org == null) {
				return "0";
			}
		}

		List<Long> orgIds = new ArrayList<>();
		if (org instanceof Long) {
			orgIds.add((Long) org);
		} else {
			orgIds.addAll((Collection<? extends Long>) org);
		}

		Object appParameter = AppParameterHelper.getAppParameter("=9Q86DR2P+Q",
				"05", orgIds.get(0), scopeField);
		return (String) appParameter;

	}

	/**
	 * 传入组织与字段，获取指定数据
	 * 
	 * @param orgIds
	 * @param formId
	 * @param ctrlField
	 * @return
	 */
	public Set<Long> getDataByUser(List<Long> orgIds, String formId, String ctrlField) {
		try {
			// Expands the field and finds the enabled strategy the same way getDataByDataCtrl
			// does, but evaluates it against the current user instead of a bill. Blank input, no
			// strategy or an exception give the empty set.
			if (CollectionUtils.isEmpty(orgIds) || StringUtils.isBlank(formId) || StringUtils.isBlank(ctrlField)) {
				return Collections.emptySet();
			}
			// 如果字段未传递二级字段、需要根据上级字段的类型，动态拼出需要的字段
			ctrlField = getFullFiledPath(formId, ctrlField);
			// 加载数据控制策略
			DynamicObject strategyDym = loadDataCtrlStrategy(formId, ctrlField);
			if (null == strategyDym) {
				return Collections.emptySet();
			}
			return getDataByUser(orgIds, strategyDym.getLong("id"));
		} catch (Exception e) {
			log.error(e);
			return Collections.emptySet();
		}
	}

	/**
	 * 将未指定二级字段的字段，动态修改为对应的字段
	 * 
	 * @param entityKey
	 * @param ctrlField
	 * @return
	 */
	private String getFullFiledPath(String entityKey, String ctrlField) {
		// Returns dotted paths unchanged. Otherwise it finds the property and prefixes the names
		// of the entity types above it, stopping before the root bill type. A field inside an
		// entry gives entryname.field, a header field keeps its bare name, and a name with no
		// matching property comes back unchanged.
		if (ctrlField.contains(".")) {
			return ctrlField;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		// 通过查找属性的办法
		IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, ctrlField);
		if (null == property) {
			return ctrlField;
		}
		String field = property.getName();
		// 逐级拼接父级实体名称
		IDataEntityType entityType = property.getParent();
		while (null != entityType && null != (entityType.getParent())) {
			field = entityType.getName() + "." + field;
			entityType = entityType.getParent();
		}
		return field;
	}

	/**
	 * 根据当前用户与数据控制策略，获取指定数据
	 * 
	 * @param orgIds
	 * @param strategyId
	 * @return
	 */
	public Set<Long> getDataByUser(List<Long> orgIds, Long strategyId) {
		try {
			// Builds one parameter map from the current user: the given orgs, the user's operator
			// ids within the orgs' operator groups, those groups, and the user's departments.
			// auxorg and auxoperator repeat the same orgs and operators. If the user has no
			// matching operator record, the result is empty, meaning no restriction.
			Long userId = UserServiceHelper.getCurrentUserId();
			List<Long> operatorGrp = getOperatorGroupByOrg(orgIds);
			Set<Long> operatorIds = getOperatorIds(orgIds, userId, operatorGrp);
			if (operatorIds.isEmpty()) {
				return Collections.emptySet();
			}
			// 构造参数
			Map<String, Object> param = new HashMap<>(4);
			param.put("org", orgIds);
			param.put("operator", operatorIds);
			param.put("operatorgroup", operatorGrp);
			param.put("dept", UserServiceHelper.getAllDepartmentByUserId(userId));
			param.put("auxorg", orgIds);
			param.put("auxoperator", operatorIds);

			Map<String, Map<String, Object>> paramMap = new HashMap<>(4);
			// 构造参数
			DynamicObject strategyDym = loadDataCtrlStrategy(strategyId);
			if (null == strategyDym) {
				return Collections.emptySet();
			}
			DynamicObjectCollection entryRows = strategyDym.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryRow : entryRows) {
				// The same map object is stored under every scheme number of the strategy, so all
				// schemes see identical parameters.
				paramMap.put(entryRow.getString("datactrlscheme.number"), param);
			}
			return getDataByDataCtrl(paramMap, strategyDym);
		} catch (Exception e) {
			log.error(e);
			return Collections.emptySet();
		}
	}

	private Set<Long> getOperatorIds(List<Long> orgIds, Long userId, List<Long> operatorGrp) {
		// Selects the user's operator records with the group type code shown, limited to the given
		// groups when there are any. With no groups, the filter checks only the user and the type.
		QFilter qFilter = new QFilter("operatorid", QCP.equals, userId);
		qFilter.and(new QFilter("opergrptype", QCP.equals, "KCZ"));
		if (CollectionUtils.isNotEmpty(operatorGrp)) {
			qFilter.and(new QFilter("operatorgrpid", QCP.in, operatorGrp));
		}
		DynamicObjectCollection operators = QueryServiceHelper.query("bd_operator", "id", qFilter.toArray());
		if (operators.isEmpty()) {
			return Collections.emptySet();
		}
		Set<Long> operatorIds = new HashSet<>(operators.size());
		for (DynamicObject operator : operators) {
			operatorIds.add(operator.getLong("id"));
		}
		return operatorIds;
	}

	private List<Long> getOperatorGroupByOrg(List<Long> orgIdList) {
		// Collects the ids of enabled operator groups of the shown type that the orgs can use
		// under the base data rules and whose entries have enabled operators; returns an empty
		// list when there are none.
		QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgIdList, true);
		QFilter qFilter2 = new QFilter("operatorgrouptype", QCP.equals, "KCZ");
		qFilter2.and("enable", QCP.equals, "1");
		QFilter operatorFilter = new QFilter("entryentity.operator.enable", QCP.equals, "1");
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id",
				new QFilter[] { qFilter1, qFilter2, operatorFilter });

		if (map == null || map.isEmpty()) {
			return Collections.emptyList();
		}

		List<DynamicObject> list = new ArrayList<>(map.values());
		List<Long> operatorGroupList = new ArrayList<>(list.size());

		for (int i = 0; i < list.size(); i++) {
			operatorGroupList.add((Long) list.get(i).getPkValue());
		}

		return operatorGroupList;
	}

	/**
	 * 根据数据控制策略和单据数据，按数据控制方案编号构造参数
	 * 
	 * @param formId
	 * @param entity
	 * @param ctrlField
	 * @return
	 */
	private static Map<String, Map<String, Object>> buildParamsMap(String formId, DynamicObject entity,
			String ctrlField) {
		// Asks the strategy builder for the strategy's schemes and its bill-to-model field
		// mapping, then reads from the bill only the mapped fields that some scheme's input
		// conditions mention. Found values are written into the mapping's left and right maps in
		// place. Each scheme's own mapping then receives the model values and converts them into
		// that scheme's parameter map, keyed by scheme number. An unknown strategy gives an empty
		// map.
		Map<String, Map<String, Object>> paramsMap = new HashMap<>(4);
		CtrlStrategyInfo strategyInfo = CtrlStrategyBulider.bulid(formId, ctrlField);
		if (null == strategyInfo) {
			return Collections.emptyMap();
		}
		// 获取输入参数
		Map<String, CtrlSchemeInfo> ctrlSchemeCollList = strategyInfo.getCtrlSchemeColl();
		StringBuilder inputConditionSb = new StringBuilder();
		for (CtrlSchemeInfo schemeInfo : ctrlSchemeCollList.values()) {
			List<String> inputConditionList = schemeInfo.getInputConditionList();
			for (String inputCondition : inputConditionList) {
				inputConditionSb.append(inputCondition);
			}
		}
		// 获取当前dymanicobject 的实体
		IDataEntityType entityType = entity.getDataEntityType();
		// Climbs to the root bill type, which RowDataModel needs in order to resolve field paths
		// from any entry row.
		while (null != entityType.getParent()) {
			entityType = entityType.getParent();
		}

		ModelMapping mbMapping = strategyInfo.getMBMapping();
		for (Map.Entry<String, String> entry : mbMapping.getModelMapping().entrySet()) {
			String modelField = entry.getKey();
			String billField = entry.getValue();
			// A model field counts only if ",field," occurs in the joined condition text.
			if (inputConditionSb.indexOf("," + modelField + ",") == -1) {
				continue;
			}
			Object value = getValue((MainEntityType) entityType, entity, billField);
			if (ObjectUtils.isEmpty(value)) {
				continue; // 数据为空时，需要跳过，否则可能没数据
			}
			mbMapping.getRightValueMap().put(billField, value);
			mbMapping.getLeftValueMap().put(modelField, value);
		}

		Map<String, CtrlSchemeInfo> ctrlSchemeColl = strategyInfo.getCtrlSchemeColl();
		for (CtrlSchemeInfo schemeInfo : ctrlSchemeColl.values()) {
			ModelMapping meMapping = schemeInfo.getMEMapping();
			if (null == mbMapping.getLeftValueMap()) {
				continue;
			}
			meMapping.getLeftValueMap().putAll(mbMapping.getLeftValueMap());
			Map<String, Object> meRvMap = meMapping.convert2LVMap();
			paramsMap.put(schemeInfo.getNumber(), meRvMap);
		}

		return paramsMap;
	}

	/**
	 * 获取对应实体的所有继承实体类型ID，包含当前实体类型
	 * 
	 * @param entityKey
	 * @return 当前及所有父级的实体的name
	 */
	public static List<String> getEntityTypeList(String entityKey) {
		// Returns the form key first, then the names from its metadata inherit path taken from
		// last to first, leaving out names that start with "bos_". A form without metadata or
		// without an inherit path gives a one-item list. loadDataCtrlStrategy relies on this order
		// for precedence.
		List<String> entityTypeList = new ArrayList<>(4);
		entityTypeList.add(entityKey);
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		if (null != mainEntityType) {
			String inheritPath = mainEntityType.getInheritPath();
			if (StringUtils.isNotBlank(inheritPath)) {
				String[] parentEntityTypes = StringUtils.split(inheritPath, ",");
				for (int i = parentEntityTypes.length - 1; i >= 0; i--) { // 逆序添加继承路径中的父级实体
					String parentEntityTypeId = parentEntityTypes[i];
					MainEntityType parentType = EntityMetadataCache.getDataEntityTypeById(parentEntityTypeId);
					if (!parentType.getName().startsWith("bos_")) {
						entityTypeList.add(parentType.getName());
					}
				}
			}
		}
		return entityTypeList;
	}

	/**
	 * Reads the field through RowDataModel, with entity as the row context. A base data object
	 * becomes its id. A list, array or entry collection becomes a set of ids and plain values, and
	 * each entry row is read again recursively with the same path. Any other non-null value is
	 * returned as it is. For example, three entry rows whose material ids are 10, 10 and 12 give
	 * {10, 12}.
	 */
	private static Object getValue(MainEntityType mainEntityType, DynamicObject entity, String field) {
		Set<Object> valueSet = new HashSet<>(8);
		if (null == entity || StringUtils.isBlank(field)) {
			return null;
		}
		RowDataModel model = new RowDataModel(entity.getDataEntityType().getName(), mainEntityType);
		model.setRowContext(entity);

		Object val = model.getValue(field);
		if (val == null) {
			return null;
		}
		if (val instanceof DynamicObject) {
			return getPkId((DynamicObject) val);
		} else if (val instanceof DynamicObjectCollection) {
			DynamicObjectCollection entrys = (DynamicObjectCollection) val;
			for (DynamicObject entry : entrys) {
				Object entryVal = getValue(mainEntityType, entry, field);
				if (entryVal instanceof Collection<?>) {
					valueSet.addAll((Collection<?>) entryVal);
				} else if (null != entryVal) {
					valueSet.add(entryVal);
				}
			}
		} else if (val instanceof List) {
			List<?> list = (List<?>) val;
			for (Object item : list) {
				if (item instanceof DynamicObject) {
					valueSet.add(getPkId((DynamicObject) item));
				} else if (null != item) {
					valueSet.add(item);
				}
			}
		} else if (ObjectUtils.isArray(val)) {
			Object[] array = (Object[]) val;
			for (Object item : array) {
				if (item instanceof DynamicObject) {
					valueSet.add(getPkId((DynamicObject) item));
				} else if (null != item) {
					valueSet.add(item);
				}
			}
		} else {
			if (null != val) {
				return val;
			}
		}

		return valueSet;
	}

	private static Long getPkId(DynamicObject dym) {
		return dym.getLong("id");
	}

	/**
	 * Adds to the scheme whitelist; only buildLimitHelper calls it.
	 */
	private InvBizDataCtrlHelper addCheckNum(Set<String> supportDataCtrlNum) {
		checkNumList.addAll(supportDataCtrlNum);
		return this;
	}

	/**
	 * 根据字段，批量获取数据列表，判断数据是否满足条件
	 * 
	 * @param entityList
	 * @param formId
	 * @param ctrlField
	 * @return 结构为: 行序号：Map[控制字段数据ID，是否满足条件]
	 */
	public Map<Long, Map<Long, Boolean>> checkData(List<DynamicObject> entityList, String formId, String ctrlField) {
		// For each bill in the list, keyed by its index, records whether the control field's id is
		// in that bill's allowed set. Rows with no restriction are left out, as are rows whose
		// field value is neither a base data object nor a Long. The root type of the first bill is
		// used to read every row. An allowed set of {-1} makes the row false; allowed {5, 7} with
		// a row value of 9 gives row to {9: false}. Any exception returns an empty map.
		try {
			if (CollectionUtils.isEmpty(entityList) || StringUtils.isBlank(formId) || StringUtils.isBlank(ctrlField)) {
				return Collections.emptyMap();
			}

			// 获取当前dymanicobject 的实体
			IDataEntityType entityType = entityList.get(0).getDataEntityType();
			while (null != entityType.getParent()) {
				entityType = entityType.getParent();
			}
			MainEntityType mainEntityType = (MainEntityType) entityType;

			Map<Long, Map<Long, Boolean>> checkResultMap = new HashMap<>(entityList.size());

			for (int rowIdx = 0; rowIdx < entityList.size(); rowIdx++) {
				DynamicObject entity = entityList.get(rowIdx);
				// 根据单据获取满足条件的数据
				Set<Long> dataSet = getDataByStrategyList(entity, formId, ctrlField);
				if (dataSet.isEmpty()) {
					continue;
				}
				RowDataModel rowDataModel = new RowDataModel(entity.getDataEntityType().getName(), mainEntityType);
				rowDataModel.setRowContext(entity);
				Object value = rowDataModel.getValue(ctrlField);
				if (value instanceof DynamicObject) {
					Long pkId = (Long) ((DynamicObject) value).getPkValue();
					checkResultMap.put(Long.valueOf(rowIdx), Collections.singletonMap(pkId, dataSet.contains(pkId)));
				} else if (value instanceof Long) {
					Long pkId = (Long) value;
					checkResultMap.put(Long.valueOf(rowIdx), Collections.singletonMap(pkId, dataSet.contains(pkId)));
				}
			}
			return checkResultMap;
		} catch (Exception e) {
			log.error(e);
			return Collections.emptyMap();
		}
	}
}
