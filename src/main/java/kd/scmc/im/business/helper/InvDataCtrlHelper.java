/*
 * Turns inventory data-control strategies into F7 query filters, sets of allowed data ids and
 * per-entity check results. Each public entry point loads an enabled msbd_datactrlstrategy record,
 * either by id or by form and control field across the form's inheritance chain. It builds a
 * bracketed scheme expression from the record's entry rows and derives per-scheme parameters from
 * the entity's field values. It then prunes every scheme whose registered DcSchemeFilter rejects
 * its parameters and passes the parameters and expression to DataCtrlServiceHelper. filterMap,
 * filled by the constructor and extended through addFilter, is the per-instance state these paths
 * share.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.datacontrol.business.builder.CtrlStrategyBulider;
import kd.mpscmm.msbd.datacontrol.business.helper.DataCtrlServiceHelper;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlStrategyInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.ModelMapping;
import kd.mpscmm.msbd.datacontrol.business.untils.ExpressionUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 库存数据管控助手类
 */
public class InvDataCtrlHelper {
    /**
     * Every public method catches all exceptions, logs them here and returns null, an empty
     * collection or false, so callers never see a failure directly.
     */
    private final Log log = LogFactory.getLog(InvDataCtrlHelper.class);

    /**
     * 数据方案过滤Map
     */
    private final Map<String, DcSchemeFilter> filterMap = new HashMap<>(4);

    /**
     * new时构造默认的过滤方案
     */
    public InvDataCtrlHelper() {
        // The default filters are registered per instance, so addFilter on one helper never
        // changes the pruning done by another.
        buildDefaultFilterMap();
    }

    /**
     * 按策略获取F7的Filter
     *
     * @param schemeParams 方案参数
     * @param dataCtrlStrategyId 数据管控策略id
     * @return 过滤条件
     */
    public QFilter getF7QFilterByStrategy(Map<String, Map<String, Object>> schemeParams, Long dataCtrlStrategyId) {
        // The result is null when the strategy id is missing or disabled, when every scheme is
        // pruned, or on any exception. filterExpression also removes the pruned schemes from
        // schemeParams, so the caller's map is changed in place before it reaches
        // getQfilterByScheme.
        try {
            DynamicObject strategyDym = loadDataCtrlStrategy(dataCtrlStrategyId);
            if (null == strategyDym) {
                return null;
            }
            // Passing null as the check list keeps every entry row of the strategy in the
            // expression.
            String expression = buildExpression(strategyDym, null);
            expression = filterExpression(schemeParams, expression);// 校验是否具备条件的数据方案
            if (StringUtils.isBlank(expression)) {
                return null;
            }
            log.info("schemeParams:{}", schemeParams);
            // The filter is built against the "id" property of the selectable data.
            return DataCtrlServiceHelper.getQfilterByScheme(schemeParams, "id", expression);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * 按策略获取对象ID
     *
     * @param schemeParams 方案参数
     * @param dataCtrlStrategyId 数据管控策略id
     * @return 管控数据
     */
    public Map<String, Set<Long>> getDataByStrategy(Map<String, Map<String, Object>> schemeParams, Long dataCtrlStrategyId) {
        // Runs the same load, build and prune sequence as the filter overload, but asks the
        // service for the controlled id sets; every failure path returns an immutable empty map.
        try {
            DynamicObject strategyDym = loadDataCtrlStrategy(dataCtrlStrategyId);
            if (null == strategyDym) {
                return Collections.emptyMap();
            }
            String expression = buildExpression(strategyDym, null);
            expression = filterExpression(schemeParams, expression);// 校验是否具备条件的数据方案
            if (StringUtils.isBlank(expression)) {
                return Collections.emptyMap();
            }
            return DataCtrlServiceHelper.getCtrlDataByScheme(schemeParams, expression);
        } catch (Exception e) {
            log.error(e);
            return Collections.emptyMap();
        }
    }

    /**
     * 直接获取单个管控字段的数据权限过滤条件
     *
     * @param entity 当前对象
     * @param formId 单据标识
     * @param ctrlField 管控字段
     * @return 过滤条件
     */
    public QFilter getF7QFilterByStrategy(DynamicObject entity, String formId, String ctrlField) {
        try {
            // A null entity or a blank form or field means no control, so callers receive null and
            // apply no extra filter.
            if (null == entity || StringUtils.isBlank(formId) || StringUtils.isBlank(ctrlField)) {
                return null;
            }

            // Strategies store the control field as a full path, for example "billentry.material",
            // so a short field name is expanded before the lookup.
            ctrlField = getFullFiledPath(formId, ctrlField);

            // Finds the strategy of this form, or of its nearest listed parent form when the form
            // itself has none.
            DynamicObject strategyDym = loadDataCtrlStrategy(formId, ctrlField);
            if (null == strategyDym) {
                return null;
            }
            // The strategy's bizbill may be a parent form, and scheme parameters are built against
            // that bill's configuration.
            String entityKey = strategyDym.getString("bizbill.number");
            Map<String, Map<String, Object>> dataCtrlSchemeParam = buildSchemeParams(entity, entityKey, ctrlField, null, null);
            // Delegates to the id overload, which reloads the same strategy from cache by its id.
            return getF7QFilterByStrategy(dataCtrlSchemeParam, strategyDym.getLong("id"));
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * 根据单据加载对应的数据管控策略，子单据优先取子单据的，没有取父单据的
     *
     * @param formId 单据标识
     * @param ctrlField 管控字段
     * @return 数据管控策略
     */
    private DynamicObject loadDataCtrlStrategy(String formId, String ctrlField) {
        // entityTypeList holds the form first, followed by its non-bos_ parents, and this order
        // sets the priority below.
        List<String> entityTypeList = getEntityTypeList(formId);
        QFilter qFilter = new QFilter("bizbill", "in", entityTypeList);
        qFilter.and("ctrlField", "=", ctrlField);
        qFilter.and("enable", "=", Boolean.TRUE);
        // loadFromCache returns the matching enabled strategies keyed by primary key; only the
        // listed fields are loaded.
        Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("msbd_datactrlstrategy", "bizbill,ctrlField,entryentity.leftbracket,entryentity.datactrlscheme,entryentity.rightbracket,entryentity.logic", qFilter.toArray());
        if (resultMap.isEmpty()) {
            return null;
        }

        // Strategies are keyed by bill number; if two enabled strategies share one bill, the one
        // iterated last is kept.
        Map<String, DynamicObject> dataCtrlMap = new HashMap<>(4);
        for (DynamicObject dataCtrlDym : resultMap.values()) {
            String bizbill = dataCtrlDym.getString("bizbill.number");
            dataCtrlMap.put(bizbill, dataCtrlDym);
        }

        // The first bill in entityTypeList that has a strategy wins. For a form B inheriting A,
        // where both have strategies, B's strategy is returned.
        for (String entityType : entityTypeList) {
            if (dataCtrlMap.containsKey(entityType)) {
                return dataCtrlMap.get(entityType);
            }
        }
        return null;
    }

    /**
     * 通过formid和管控字段查询对应的所有数据管控策略列表
     *
     * @param formId 单据标识
     * @param ctrlField 管控字段
     * @return 数据管控策略列表
     */
    private List<DynamicObject> loadDataCtrlStrategyList(String formId, String ctrlField) {
        // Unlike the single-strategy loader, this returns every enabled strategy along the
        // inheritance chain. It returns null rather than an empty list when nothing matches, and
        // callers test the result with CollectionUtils.isEmpty.
        List<String> entityTypeList = getEntityTypeList(formId);
        QFilter qFilter = new QFilter("bizbill", "in", entityTypeList);
        qFilter.and("ctrlField", "=", ctrlField);
        qFilter.and("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("msbd_datactrlstrategy", "bizbill,ctrlField,entryentity.leftbracket,entryentity.datactrlscheme,entryentity.rightbracket,entryentity.logic", qFilter.toArray());
        if (resultMap.isEmpty()) {
            return null;
        }

        return new ArrayList<>(resultMap.values());
    }

    /**
     * 通过entity和formid和管控字段查询权限，如果管控字段对应的数据管控策略不存在，则不管控
     *
     * @param entity 当前对象
     * @param formId 单据标识
     * @param ctrlField 管控字段
     * @return 过滤条件
     */
    public QFilter getF7QFilterByStrategyList(DynamicObject entity, String formId, String ctrlField) {
        // Combines every strategy found for the form and field: each one's pruned expression is
        // joined with "&" and their parameter maps are merged.
        try {
            if (null == entity || StringUtils.isBlank(formId) || StringUtils.isBlank(ctrlField)) {
                return null;
            }

            List<DynamicObject> strategyDymList = loadDataCtrlStrategyList(formId, ctrlField);
            if (CollectionUtils.isEmpty(strategyDymList)) {
                return null;
            }

            Map<String, Map<String, Object>> schemeParams = new HashMap<>();
            StringBuilder expressionFinal = new StringBuilder();
            for (DynamicObject strategyDym : strategyDymList) {
                String entityKey = strategyDym.getString("bizbill.number");
                // Parameters are built per strategy against that strategy's own bill.
                Map<String, Map<String, Object>> dataCtrlSchemeParam = buildSchemeParams(entity, entityKey, ctrlField, null, null);
                String expression = buildExpression(strategyDym, null);
                expression = filterExpression(dataCtrlSchemeParam, expression);// 校验是否具备条件的数据方案
                if (StringUtils.isBlank(expression)) {
                    continue;
                }
                // If two strategies produce params for the same scheme number, the later
                // strategy's map replaces the earlier one.
                schemeParams.putAll(dataCtrlSchemeParam);
                // Each surviving expression is appended after "&". Strategies giving "S1|S2" and
                // "S3" produce "&S1|S2&S3", and the leading "&" is removed below, leaving
                // "S1|S2&S3".
                expressionFinal.append("&").append(expression);
            }
            if (expressionFinal.length() == 0) {
                return null;
            }
            String expressionStr = expressionFinal.substring(1, expressionFinal.length());
            String qFilterProp = "id";
            // When the last segment of the control field is masterid, for example
            // "billentry.material.masterid", the filter targets masterid instead of id.
            String[] ctrlFieldSplit = ctrlField.split("\\.");
            if ("masterid".equals(ctrlFieldSplit[ctrlFieldSplit.length - 1])) {
                qFilterProp = "masterid";
            }
            return DataCtrlServiceHelper.getQfilterByScheme(schemeParams, qFilterProp, expressionStr);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    private DynamicObject loadDataCtrlStrategy(Long id) {
        // Only enabled strategies are loaded, so a disabled id yields null and every caller treats
        // that as no control.
        QFilter qFilter = new QFilter("id", "=", id);
        qFilter.and("enable", "=", Boolean.TRUE);
        return BusinessDataServiceHelper.loadSingleFromCache("msbd_datactrlstrategy", "bizbill,ctrlField,entryentity.leftbracket,entryentity.datactrlscheme,entryentity.rightbracket,entryentity.logic", qFilter.toArray());
    }

    /**
     * 构建查询条件表达式
     *
     * @param strategyDym 数据管控策略
     * @param checkSchemeNumList 需要校验的方案编码
     * @return 表达式，没有方案时为null
     */
    private String buildExpression(DynamicObject strategyDym, Set<String> checkSchemeNumList) {
        // Each entry row contributes left bracket, scheme number, right bracket and logic in row
        // order. Rows ("(", S1, "", "&") and ("", S2, ")", "") give "(S1&S2)".
        StringBuilder expression = new StringBuilder();
        DynamicObjectCollection entryRows = strategyDym.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryRow : entryRows) {
            String schemeNum = entryRow.getString("datactrlscheme.number");
            String leftbracket = entryRow.getString("leftbracket");
            String rightbracket = entryRow.getString("rightbracket");
            String logic = entryRow.getString("logic");
            // A row whose scheme is not in the check list is skipped entirely, including its
            // brackets and its logic operator.
            if (checkSchemeNumList != null && !checkSchemeNumList.contains(schemeNum)) {
                continue;
            }
            expression.append(leftbracket).append(schemeNum).append(rightbracket).append(logic);
        }
        String expressionStr = expression.toString();
        // Null signals that no row contributed, and callers treat a blank expression as no
        // control.
        if (0 == expressionStr.length()) {
            return null;
        }

        // Only one trailing operator is removed, so "S1&" becomes "S1". The builder and the string
        // have the same length here, so the builder's length gives a correct cut point.
        if (expressionStr.endsWith("&") || expressionStr.endsWith("|")) {
            expressionStr = expressionStr.substring(0, expression.length() - 1);
        }

        return expressionStr;
    }

    /**
     * 通用的过滤表达式的方法
     *
     * @param params 参数
     * @param expression 表达式
     * @return 新的表达式
     */
    private String filterExpression(Map<String, Map<String, Object>> params, String expression) {
        // With no filters registered, the expression and params pass through unchanged.
        if (filterMap.isEmpty()) {
            return expression;
        }

        Set<String> removeSchemeNumSet = new HashSet<>(4);

        // Only schemes that have parameters are checked. A scheme that appears in the expression
        // but has no parameters is never pruned here.
        for (Map.Entry<String, Map<String, Object>> entry : params.entrySet()) {
            String schemeNum = entry.getKey();
            Map<String, Object> paramVal = entry.getValue();
            DcSchemeFilter filter = filterMap.get(schemeNum);
            if (null == filter) {
                continue;
            }
            // A filter returning false marks the scheme for removal; a scheme with no registered
            // filter is always kept.
            if (!filter.filter(paramVal)) {
                // 需要移除
                removeSchemeNumSet.add(schemeNum);
            }
        }

        if (removeSchemeNumSet.isEmpty()) {
            return expression;
        }

        // The rejected scheme is removed from the caller's params map and from the expression
        // text. Callers then check whether the resulting expression is blank.
        for (String schemeNum : removeSchemeNumSet) {
            params.remove(schemeNum);
            expression = ExpressionUtils.removeString(expression, schemeNum);
        }

        return expression;
    }

    /**
     * 默认的过滤方法
     */
    private void buildDefaultFilterMap() {

        // 用户与仓库有效选项
        addFilter(new DcSchemeFilter() {
            // Registers a filter for the three warehouse scheme numbers that keeps a scheme only
            // when the org's fwarehouseisolate parameter is true or is not a Boolean.
            @Override
            public Set<String> supportDataCtrlNum() {
                return new HashSet<>(Arrays.asList("invop_wh_ctrl", "invop_auxwh_ctrl", "auxinvop_auxwh_ctrl"));
            }

            /**
             * 需要的参数：org，没有时取 auxorg
             */
            @Override
            public boolean filter(Map<String, Object> dcSchemeParam) {
                // The organisation comes from "org", then from "auxorg"; without either, the
                // scheme is rejected.
                Object org = dcSchemeParam.get("org");
                if (org == null) {
                    org = dcSchemeParam.get("auxorg");
                    if (org == null) {
                        return false;
                    }
                }

                // 查询参数
                List<Long> orgIds = new ArrayList<>();
                // The org value is either a single Long or a collection. An empty collection makes
                // get(0) throw, and the calling public method then logs the exception and returns
                // its empty result.
                if (org instanceof Long) {
                    orgIds.add((Long) org);
                } else {
                    orgIds.addAll((Collection<Long>) org);
                }
                // 查询系统参数
                AppParam appParam = new AppParam("=9Q86DR2P+Q", "05", orgIds.get(0), 0L);
                Object warehouseIsolate = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "fwarehouseisolate");
                if (warehouseIsolate instanceof Boolean) {
                    // A Boolean parameter decides directly; a missing or non-Boolean value keeps
                    // the scheme.
                    return (boolean) warehouseIsolate;
                }
                return true;
            }
        });

        // 用户与物料有效选项
        addFilter(new DcSchemeFilter() {
            // Covers the three material scheme numbers with the same org resolution, but it reads
            // fmaterialisolate; the local variable keeps its warehouse name.
            @Override
            public Set<String> supportDataCtrlNum() {
                return new HashSet<>(Arrays.asList("auxinvop_mat_ctrl", "invop_mat_ctrl", "invop_auxmat_ctrl"));
            }

            /**
             * 需要的参数：org，没有时取 auxorg
             */
            @Override
            public boolean filter(Map<String, Object> dcSchemeParam) {
                Object org = dcSchemeParam.get("org");
                if (org == null) {
                    org = dcSchemeParam.get("auxorg");
                    if (org == null) {
                        return false;
                    }
                }

                // 查询参数
                List<Long> orgIds = new ArrayList<>();
                if (org instanceof Long) {
                    orgIds.add((Long) org);
                } else {
                    orgIds.addAll((Collection<Long>) org);
                }
                // 查询系统参数
                AppParam appParam = new AppParam("=9Q86DR2P+Q", "05", orgIds.get(0), 0L);
                // True keeps the material scheme, false removes it, and any non-Boolean result
                // keeps it.
                Object warehouseIsolate = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "fmaterialisolate");
                if (warehouseIsolate instanceof Boolean) {
                    return (boolean) warehouseIsolate;
                }
                return true;
            }
        });
        // 系统参数 fpeoplescop 为 2 时保留
        addFilter(new DcSchemeFilter() {
            // Applies the fpeoplescop scope check to the three warehouse scheme numbers.
            @Override
            public Set<String> supportDataCtrlNum() {
                return new HashSet<>(Arrays.asList("auxinvop_auxwh_ctrl", "invop_auxwh_ctrl", "invop_wh_ctrl"));
            }

            /**
             * 需要的参数：org，没有时取 auxorg
             */
            @Override
            public boolean filter(Map<String, Object> dcSchemeParam) {
                // getAppParameterScope keeps the scheme only when the parameter equals the string
                // "2".
                return getAppParameterScope(dcSchemeParam, "fpeoplescop");
            }
        });
        // 系统参数 fmeterialscope 为 2 时保留
        addFilter(new DcSchemeFilter() {
            // Applies the fmeterialscope scope check to the listed warehouse and material
            // combination schemes.
            @Override
            public Set<String> supportDataCtrlNum() {
                return new HashSet<>(Arrays.asList("auxmat_auxwh_ctrl", "auxorg_auxwh_mat_ctrl", "auxorg_mat_auxwh_ctrl", "auxwh_auxmat_ctrl", "auxwh_mat_ctrl", "mat_auxwh_ctrl", "mat_wh_ctrl", "wh_mat_ctrl"));
            }

            /**
             * 需要的参数：org，没有时取 auxorg
             */
            @Override
            public boolean filter(Map<String, Object> dcSchemeParam) {
                // Keeps the scheme only when fmeterialscope equals "2" for the resolved
                // organisation.
                return getAppParameterScope(dcSchemeParam, "fmeterialscope");
            }
        });
    }

    /**
     * 数据方案过滤器
     */
    public interface DcSchemeFilter {
        /**
         * 支持的管控方案编码
         *
         * @return 返回的为支持的
         */
        Set<String> supportDataCtrlNum();

        /**
         * 对单个方案参数进行过滤
         *
         * @param dcSchemeParam 方案参数
         * @return 是否保留
         */
        default boolean filter(Map<String, Object> dcSchemeParam) {
            // The default keeps every parameter set, so a filter that overrides only
            // supportDataCtrlNum is registered but prunes nothing.
            return true;
        }
    }

    /**
     * 增加过滤器
     *
     * @param dcSchemeFilter 方案过滤器
     */
    public void addFilter(DcSchemeFilter dcSchemeFilter) {
        // A null filter, or one without scheme numbers, is ignored rather than registered.
        if (null == dcSchemeFilter || CollectionUtils.isEmpty(dcSchemeFilter.supportDataCtrlNum())) {
            return;
        }
        for (String dataCtrlNum : dcSchemeFilter.supportDataCtrlNum()) {
            // filterMap holds one filter per scheme number. Registering another filter for a
            // number replaces the earlier one, so registration order decides which check runs.
            filterMap.put(dataCtrlNum, dcSchemeFilter);
        }
    }

    /**
     * 查询范围参数
     *
     * @param dcSchemeParam 管控方案入参
     * @param scopeField 参数字段
     * @return 参数值是否为2
     */
    private boolean getAppParameterScope(Map<String, Object> dcSchemeParam, String scopeField) {
        // Organisation resolution matches the filters above: "org", then "auxorg", else reject.
        Object org = dcSchemeParam.get("org");
        if (org == null) {
            org = dcSchemeParam.get("auxorg");
            if (org == null) {
                return false;
            }
        }
        // 查询参数
        List<Long> orgIds = new ArrayList<>();
        if (org instanceof Long) {
            orgIds.add((Long) org);
        } else {
            orgIds.addAll((Collection<Long>) org);
        }
        // 查询系统参数
        Object appParameter = AppParameterHelper.getAppParameter("=9Q86DR2P+Q", "05", orgIds.get(0), scopeField);
        // equals compares against the String "2", so a value of any other type, or a missing
        // value, rejects the scheme.
        return "2".equals(appParameter);
    }

    /**
     * 通过用户权限查询下的操作组查询
     *
     * @param orgIds 组织
     * @param formId 单据标识
     * @param ctrlField 字段名称
     * @return 数据id
     */
    public Set<Long> getDataByUser(List<Long> orgIds, String formId, String ctrlField) {
        // Returns the ALLOW_DATA ids for the current user's KCZ operator groups in the given orgs
        // under the form's strategy. An empty set means nothing is allowed or an input was
        // missing.
        try {
            if (CollectionUtils.isEmpty(orgIds) || StringUtils.isBlank(formId) || StringUtils.isBlank(ctrlField)) {
                return Collections.emptySet();
            }

            Long userId = UserServiceHelper.getCurrentUserId();
            // With no operator group, the method returns the empty set immediately instead of
            // querying the control service.
            Set<Long> operatorIds = getOperatorIds(userId);
            if (operatorIds.isEmpty()) {
                return Collections.emptySet();
            }
            // One parameter map, holding the org list and the operator id set, is shared by every
            // scheme.
            Map<String, Object> param = new HashMap<>(4);
            param.put("org", orgIds);
            param.put("operator", operatorIds);

            // 补全字段路径
            ctrlField = getFullFiledPath(formId, ctrlField);

            Map<String, Map<String, Object>> paramMap = new HashMap<>(4);
            DynamicObject strategyDym = loadDataCtrlStrategy(formId, ctrlField);
            if (null == strategyDym) {
                return Collections.emptySet();
            }
            // Each entry row's scheme number maps to the same param object; repeated scheme
            // numbers collapse to one key.
            DynamicObjectCollection entryRows = strategyDym.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryRows) {
                paramMap.put(entryRow.getString("datactrlscheme.number"), param);
            }
            // Pruning in filterExpression removes keys from paramMap only, leaving the shared
            // param map untouched.
            Map<String, Set<Long>> resultMap = getDataByStrategy(paramMap, strategyDym.getLong("id"));
            return getDataResult(resultMap);
        } catch (Exception e) {
            log.error(e);
            return Collections.emptySet();
        }
    }

    /**
     * 获取完整的字段路径
     *
     * @param entityKey 实体标识
     * @param ctrlField 字段
     * @return 字段路径
     */
    private String getFullFiledPath(String entityKey, String ctrlField) {
        // Resolves the property on the form's main type and prefixes the name of each enclosing
        // entity except the root. A field "material" inside entry "billentry" becomes
        // "billentry.material", while a header field stays unchanged.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, ctrlField);
        if (null == property) {
            // An unknown field is returned exactly as given.
            return ctrlField;
        }
        String field = property.getName();
        IDataEntityType entityType = property.getParent();
        // The loop stops at the type whose parent is null, so the main entity's own name is never
        // prefixed.
        while (null != entityType && null != entityType.getParent()) {
            // 从字段开始往父对象补全字段名称
            field = entityType.getName() + "." + field;
            entityType = entityType.getParent();
        }
        return field;
    }

    /**
     * 通过用户权限查询下的操作组查询
     *
     * @param orgIds 组织
     * @param strategyId 数据管控策略
     * @return 数据id
     */
    public Set<Long> getDataByUser(List<Long> orgIds, Long strategyId) {
        // This variant skips input checks and loads the strategy directly by id rather than by
        // form and field; it then builds the same shared org and operator params.
        try {
            Long userId = UserServiceHelper.getCurrentUserId();
            Set<Long> operatorIds = getOperatorIds(userId);
            if (operatorIds.isEmpty()) {
                return Collections.emptySet();
            }
            Map<String, Object> param = new HashMap<>(4);
            param.put("org", orgIds);
            param.put("operator", operatorIds);

            Map<String, Map<String, Object>> paramMap = new HashMap<>(4);
            DynamicObject strategyDym = loadDataCtrlStrategy(strategyId);
            if (null == strategyDym) {
                return Collections.emptySet();
            }
            DynamicObjectCollection entryRows = strategyDym.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryRows) {
                paramMap.put(entryRow.getString("datactrlscheme.number"), param);
            }
            Map<String, Set<Long>> resultMap = getDataByStrategy(paramMap, strategyDym.getLong("id"));
            return getDataResult(resultMap);
        } catch (Exception e) {
            log.error(e);
            return Collections.emptySet();
        }
    }

    /**
     * 获取校验方案结果内的数据id
     *
     * @param resultMap 查询方案的结果
     * @return 数据id集合
     */
    private Set<Long> getDataResult(Map<String, Set<Long>> resultMap) {
        // Only the ALLOW_DATA entry of the service result is used; a null map or a missing key
        // gives an immutable empty set.
        if (null == resultMap) {
            return Collections.emptySet();
        }
        Set<Long> ids = resultMap.get("ALLOW_DATA");
        return null != ids ? ids : Collections.emptySet();
    }

    /**
     * 读取用户下的操作组
     *
     * @param userId 用户id
     * @return 操作组id集合
     */
    private Set<Long> getOperatorIds(Long userId) {
        // 只查询 KCZ 类型的业务组
        QFilter qFilter = new QFilter("operatorid", "=", userId);
        // Only operator groups of type KCZ that contain this user are counted.
        qFilter.and(new QFilter("opergrptype", "=", "KCZ"));
        // Only the id column is queried, and the returned set is never null, only possibly empty.
        DynamicObjectCollection operators = QueryServiceHelper.query("bd_operator", "id", qFilter.toArray());
        Set<Long> operatorIds = new HashSet<>(operators.size());
        if (operators.isEmpty()) {
            return operatorIds;
        }
        for (DynamicObject operator : operators) {
            operatorIds.add(operator.getLong("id"));
        }
        return operatorIds;
    }

    /**
     * 直接获取单个管控字段的管控的数据id
     *
     * @param entity 当前对象
     * @param formId 单据Id
     * @param ctrlField 管控字段
     * @return 数据id
     */
    public Set<Long> getDataByDataCtrl(DynamicObject entity, String formId, String ctrlField) {
        try {
            // There is no input guard here, so a null entity or blank form surfaces as an
            // exception that is logged, and the empty set is returned.
            ctrlField = getFullFiledPath(formId, ctrlField);

            DynamicObject strategyDym = loadDataCtrlStrategy(formId, ctrlField);
            if (null == strategyDym) {
                return Collections.emptySet();
            }
            String entityKey = strategyDym.getString("bizbill.number");
            Map<String, Map<String, Object>> schemeParams = buildSchemeParams(entity, entityKey, ctrlField, null, null);
            String expression = buildExpression(strategyDym, null);
            expression = filterExpression(schemeParams, expression);// 校验是否具备条件的数据方案
            if (StringUtils.isBlank(expression)) {
                return Collections.emptySet();
            }
            log.info("schemeParams:{}", schemeParams);
            // Calls the service directly with the strategy already loaded, instead of going
            // through getDataByStrategy, which would reload it by id.
            Map<String, Set<Long>> resultMap = DataCtrlServiceHelper.getCtrlDataByScheme(schemeParams, expression);

            return getDataResult(resultMap);
        } catch (Exception e) {
            log.error(e);
            return Collections.emptySet();
        }
    }

    /**
     * 构建管控参数
     *
     * @param entity 当前对象
     * @param formId 单据标识
     * @param ctrlField 管控字段
     * @param cacheMap 未使用
     * @param checkSchemeNumList 需要校验的方案编码
     * @return key：方案编码，value：方案参数
     */
    private Map<String, Map<String, Object>> buildSchemeParams(DynamicObject entity, String formId, String ctrlField, Map<String, Map<String, Set<Long>>> cacheMap, Set<String> checkSchemeNumList) {
        // Produces, for each scheme of the strategy built from formId and ctrlField, the parameter
        // map derived from the entity's current field values. It is empty when no strategy info
        // exists.
        Map<String, Map<String, Object>> paramsMap = new HashMap<>(4);
        CtrlStrategyInfo strategyInfo = CtrlStrategyBulider.bulid(formId, ctrlField);
        if (null == strategyInfo) {
            return paramsMap;
        }
        Map<String, CtrlSchemeInfo> ctrlSchemeCollList = strategyInfo.getCtrlSchemeColl();
        StringBuilder inputConditionSb = new StringBuilder();
        // The lookup below searches this text for "," plus the model field plus ",", so a model
        // field counts as used only when it appears wrapped in commas somewhere in the joined
        // input conditions.
        for (CtrlSchemeInfo schemeInfo : ctrlSchemeCollList.values()) {
            List<String> inputConditionList = schemeInfo.getInputConditionList();
            for (String inputCondition : inputConditionList) {
                inputConditionSb.append(inputCondition);
            }
        }

        String entityKey = entity.getDataEntityType().getName();

        // Climbs to the root object so RowDataModel is given the bill's main type even when entity
        // is an entry row.
        DynamicObject parent = entity;
        while (null != parent) {
            entityKey = parent.getDataEntityType().getName();
            parent = (DynamicObject) parent.getParent();
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        ModelMapping mbMapping = strategyInfo.getMBMapping();
        for (Map.Entry<String, String> entry : mbMapping.getModelMapping().entrySet()) {
            String modelField = entry.getKey();
            String billField = entry.getValue();
            // 不用查询无效的字段
            if (inputConditionSb.indexOf("," + modelField + ",") == -1) {
                continue;
            }
            Object value = getValue(mainEntityType, entity, billField);
            // Empty values are skipped and never reach any scheme's parameters.
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }
            // Values are written into the strategy info's own mapping maps, keyed by bill field on
            // the right and by model field on the left.
            mbMapping.getRightValueMap().put(billField, value);
            mbMapping.getLeftValueMap().put(modelField, value);
        }
        Map<String, CtrlSchemeInfo> ctrlSchemeColl = strategyInfo.getCtrlSchemeColl();
        for (CtrlSchemeInfo schemeInfo : ctrlSchemeColl.values()) {
            ModelMapping meMapping = schemeInfo.getMEMapping();
            // 无效数据或者不需要对比的数据方案
            if (null == mbMapping.getLeftValueMap() || (null != checkSchemeNumList && !checkSchemeNumList.contains(schemeInfo.getNumber()))) {
                continue;
            }
            // Each scheme receives all collected left values, and the map returned by
            // convert2LVMap becomes that scheme's parameters.
            meMapping.getLeftValueMap().putAll(mbMapping.getLeftValueMap());
            Map<String, Object> meRvMap = meMapping.convert2LVMap();
            paramsMap.put(schemeInfo.getNumber(), meRvMap);
        }
        return paramsMap;
    }

    /**
     * 构建管控参数
     *
     * @param entity 当前对象
     * @param numbers 方案编码
     * @param expression 表达式
     * @param checkSchemeNumList 需要校验的方案编码
     * @return key：方案编码，value：方案参数
     */
    private Map<String, Map<String, Object>> buildSchemeParams(DynamicObject entity, Set<String> numbers, String expression, Set<String> checkSchemeNumList) {
        // Same steps as the form-and-field overload, but the strategy info is built from scheme
        // numbers and an expression. enableCtrl passes one scheme number as both.
        Map<String, Map<String, Object>> paramsMap = new HashMap<>(4);
        CtrlStrategyInfo strategyInfo = CtrlStrategyBulider.bulid(numbers, expression);
        if (null == strategyInfo) {
            return paramsMap;
        }
        Map<String, CtrlSchemeInfo> ctrlSchemeCollList = strategyInfo.getCtrlSchemeColl();
        StringBuilder inputConditionSb = new StringBuilder();
        for (CtrlSchemeInfo schemeInfo : ctrlSchemeCollList.values()) {
            List<String> inputConditionList = schemeInfo.getInputConditionList();
            for (String inputCondition : inputConditionList) {
                inputConditionSb.append(inputCondition);
            }
        }

        String entityKey = entity.getDataEntityType().getName();

        // Walks up to the root object so the main type matches the bill even for entry rows.
        DynamicObject parent = entity;
        while (null != parent) {
            entityKey = parent.getDataEntityType().getName();
            parent = (DynamicObject) parent.getParent();
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        ModelMapping mbMapping = strategyInfo.getMBMapping();
        for (Map.Entry<String, String> entry : mbMapping.getModelMapping().entrySet()) {
            String modelField = entry.getKey();
            String billField = entry.getValue();
            // 不用查询无效的字段
            if (inputConditionSb.indexOf("," + modelField + ",") == -1) {
                continue;
            }
            Object value = getValue(mainEntityType, entity, billField);
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }
            mbMapping.getRightValueMap().put(billField, value);
            mbMapping.getLeftValueMap().put(modelField, value);
        }
        Map<String, CtrlSchemeInfo> ctrlSchemeColl = strategyInfo.getCtrlSchemeColl();
        for (CtrlSchemeInfo schemeInfo : ctrlSchemeColl.values()) {
            ModelMapping meMapping = schemeInfo.getMEMapping();
            // 无效数据或者不需要对比的数据方案
            if (null == mbMapping.getLeftValueMap() || (null != checkSchemeNumList && !checkSchemeNumList.contains(schemeInfo.getNumber()))) {
                continue;
            }
            meMapping.getLeftValueMap().putAll(mbMapping.getLeftValueMap());
            Map<String, Object> meRvMap = meMapping.convert2LVMap();
            paramsMap.put(schemeInfo.getNumber(), meRvMap);
        }
        return paramsMap;
    }

    /**
     * 获取当前和父对象的单据名称
     *
     * @param entityKey 实体标识
     * @return 当前单据在前，其后为父单据（不含bos_开头的）
     */
    private List<String> getEntityTypeList(String entityKey) {
        // Returns the form followed by its parents; parents whose names start with "bos_" are
        // dropped.
        List<String> entityTypeList = new ArrayList<>(4);
        entityTypeList.add(entityKey);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        if (null != mainEntityType) {
            String inheritPath = mainEntityType.getInheritPath();
            if (StringUtils.isNotBlank(inheritPath)) {
                String[] parentEntityTypes = StringUtils.split(inheritPath, ",");
                // inheritPath is a comma-separated list of entity ids read from its end. For form
                // B with path "idA,idX", the list is B, then idX's name, then idA's name.
                for (int i = parentEntityTypes.length - 1; i >= 0; i--) {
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
     * 一次校验多个实体的管控字段数据，相同入参的结果会复用
     *
     * @param entityList 多个实体
     * @param formId 单据标识
     * @param ctrlField 管控字段
     * @param checkSchemeNumList 需要校验的方案编码
     * @return key1:实体索引；key2:管控字段的ID，value: 是否可控
     */
    public Map<Long, Map<Long, Boolean>> checkData(List<DynamicObject> entityList, String formId, String ctrlField, Set<String> checkSchemeNumList) {
        // Keys the result by each entity's index in entityList. An index is absent when no scheme
        // applies to that entity or its control field holds no ids.
        try {
            if (CollectionUtils.isEmpty(entityList) || StringUtils.isBlank(formId) || StringUtils.isBlank(ctrlField)) {
                return Collections.emptyMap();
            }

            // The control field is used as given here, without the path expansion done by the
            // single-strategy methods.
            List<DynamicObject> strategyDymList = loadDataCtrlStrategyList(formId, ctrlField);
            if (CollectionUtils.isEmpty(strategyDymList)) {
                return Collections.emptyMap();
            }

            Map<Long, Map<Long, Boolean>> resultMap = new HashMap<>(entityList.size());
            String expression = null;
            // 缓存的key：入参和数据id，value 校验数据结果
            Map<String, Map<Long, Boolean>> resultCache = new HashMap<>();
            for (int i = 0; i < entityList.size(); i++) {
                DynamicObject entity = entityList.get(i);
                StringBuilder expressionFinal = new StringBuilder();
                Map<String, Map<String, Object>> dataCtrlSchemeParams = new HashMap<>();
                for (DynamicObject strategyDym : strategyDymList) {
                    String entityKey = strategyDym.getString("bizbill.number");
                    // The check list restricts both the parameters and the expression, so only the
                    // requested schemes are evaluated.
                    Map<String, Map<String, Object>> dataCtrlSchemeParam = buildSchemeParams(entity, entityKey, ctrlField, null, checkSchemeNumList);
                    expression = buildExpression(strategyDym, checkSchemeNumList);
                    expression = filterExpression(dataCtrlSchemeParam, expression);// 校验是否具备条件的数据方案
                    // A strategy is skipped when pruning emptied its expression or when it
                    // produced no parameters for this entity.
                    if (StringUtils.isBlank(expression) || dataCtrlSchemeParam.isEmpty()) {
                        continue;
                    }
                    dataCtrlSchemeParams.putAll(dataCtrlSchemeParam);
                    expressionFinal.append("&").append(expression);
                }
                if (expressionFinal.length() == 0) {
                    continue;
                }
                // Removes the leading "&" added in front of the first joined expression.
                expression = expressionFinal.substring(1, expressionFinal.length());

                // Ids are read from the entity's control field, for example the material id on one
                // row.
                Set<Long> dataIds = getDataIdEntrys(entity, ctrlField);
                if (dataCtrlSchemeParams.isEmpty() || dataIds.isEmpty()) {
                    continue;
                }
                // Entities with the same parameters, ids and expression produce the same key, so
                // the service is called once for them.
                String cacheKey = dataCtrlSchemeParams.toString().concat(dataIds.toString()).concat(expression);
                Map<Long, Boolean> checkMap = null;
                if (resultCache.containsKey(cacheKey)) {
                    checkMap = resultCache.get(cacheKey);
                    // On a cache hit, the same result map instance is stored under several
                    // indices, and changing one of them changes all of them.
                    resultMap.put((long) i, checkMap);
                } else {
                    // Each distinct key is sent to the service once per call; the cache lives only
                    // for this invocation.
                    checkMap = DataCtrlServiceHelper.checkDataByScheme(dataCtrlSchemeParams, dataIds, expression);
                    resultMap.put((long) i, checkMap);
                    resultCache.put(cacheKey, checkMap);
                }
            }

            return resultMap;
        } catch (Exception e) {
            log.error(e);
            return Collections.emptyMap();
        }
    }

    private Set<Long> getDataIds(DynamicObject entity, String ctrlField) {
        MainEntityType mainEntityType = (MainEntityType) entity.getDataEntityType();
        DynamicProperty property = RowDataModel.findProperty(mainEntityType, ctrlField);
        if (null == property) {
            return Collections.emptySet();
        }
        Object val = property.getValue(entity);
        if (val instanceof DynamicObject) {
            return Collections.singleton(((DynamicObject) val).getLong("id"));
        } else if (val instanceof DynamicObjectCollection) {
            DynamicObjectCollection collection = (DynamicObjectCollection) val;
            return collection.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * 判断当前管控字段是否管控
     * <p>
     * true：管控；false：不管控
     * </p>
     *
     * @param entity 当前实体
     * @param formId 单据标识
     * @param ctrlField 管控字段
     * @return 是否控制
     */
    public boolean enableCtrl(DynamicObject entity, String formId, String ctrlField) {
        // Returns true only when every entry row of every strategy for this form and field yields
        // a non-empty parameter map for the entity. It returns false when no strategy exists, on
        // the first empty map, or on any exception.
        try {
            if (null == entity || StringUtils.isBlank(formId) || StringUtils.isBlank(ctrlField)) {
                return false;
            }

            List<DynamicObject> strategyDymList = loadDataCtrlStrategyList(formId, ctrlField);
            if (CollectionUtils.isEmpty(strategyDymList)) {
                return false;
            }
            for (DynamicObject strategyDym : strategyDymList) {
                DynamicObjectCollection entryRows = strategyDym.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryRow : entryRows) {
                    String schemeNum = entryRow.getString("datactrlscheme.number");
                    // Builds parameters for that single scheme, passing its number both as the
                    // scheme set and as the expression.
                    Map<String, Map<String, Object>> dataCtrlSchemeParam = buildSchemeParams(entity, Collections.singleton(schemeNum), schemeNum, null);
                    if (null == dataCtrlSchemeParam) {
                        return false;
                    }
                    Map<String, Object> param = dataCtrlSchemeParam.get(schemeNum);
                    // The check is on the params returned for that single scheme.
                    if (MapUtils.isEmpty(param)) {
                        // One scheme with no parameters is enough to report the field as
                        // uncontrolled.
                        return false;
                    }
                    if (null == filterMap || filterMap.isEmpty()) {
                        continue;
                    }
                    DcSchemeFilter filter = filterMap.get(schemeNum);
                    if (null == filter) {
                        continue;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            log.error(e);
            return false;
        }
    }

    /**
     * 从单据上获取指定字段的值
     *
     * @param entity 当前对象
     * @param ctrlField 管控字段
     * @return 字段值对应的id集合
     */
    private Set<Long> getDataIdEntrys(DynamicObject entity, String ctrlField) {
        // Climbs to the root object so the control field is resolved against the bill's main type.
        String entityKey = "";
        DynamicObject parent = entity;
        while (null != parent) {
            entityKey = parent.getDataEntityType().getName();
            parent = (DynamicObject) parent.getParent();
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        // A control field the main type does not know yields no ids.
        DynamicProperty property = RowDataModel.findProperty(mainEntityType, ctrlField);
        if (null == property) {
            return Collections.emptySet();
        }
        // Through getPkId, getValue returns a Long for a single base-data value and a Set for
        // entries, lists or arrays. The Long and Set branches handle these results.
        Object val = getValue(mainEntityType, entity, ctrlField);
        if (val instanceof DynamicObject) {
            return Collections.singleton(((DynamicObject) val).getLong("id"));
        } else if (val instanceof DynamicObjectCollection) {
            DynamicObjectCollection collection = (DynamicObjectCollection) val;
            return collection.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        } else if (val instanceof Long) {
            HashSet<Long> objects = new HashSet<>();
            objects.add((Long) val);
            return objects;
        } else if (val instanceof Set) {
            // The set from getValue is returned as is; getPkId converts base-data items to Long
            // ids.
            return (Set<Long>) val;
        }
        return Collections.emptySet();
    }

    /**
     * 获取数据值
     *
     * @param mainEntityType 主实体类型
     * @param entity 当前对象
     * @param field 字段
     * @return 单个值或值集合
     */
    private Object getValue(MainEntityType mainEntityType, DynamicObject entity, String field) {
        // Evaluates the field with entity as the row context. A base-data object becomes its id,
        // entry collections are evaluated row by row and merged, and lists or arrays are converted
        // item by item. Any other value is returned as is.
        Set<Object> valueSet = new HashSet<>(8);
        if (null == entity || StringUtils.isBlank(field)) {
            return null;
        }
        // The model uses the entity's own type name as the row type together with the bill's main
        // type, which lets entry-row fields resolve.
        RowDataModel model = new RowDataModel(entity.getDataEntityType().getName(), mainEntityType);
        model.setRowContext(entity);
        Object val = model.getValue(field);
        if (val == null) {
            return null;
        }
        if (val instanceof DynamicObject) {
            return getPkId((DynamicObject) val, field);
        } else if (val instanceof DynamicObjectCollection) {
            DynamicObjectCollection entrys = (DynamicObjectCollection) val;
            for (DynamicObject entry : entrys) {
                // Each entry row becomes the row context in turn. Collection results are merged
                // one level deep, and null results are dropped.
                Object entryVal = getValue(mainEntityType, entry, field);
                if (entryVal instanceof Collection) {
                    valueSet.addAll((Collection) entryVal);
                } else if (null != entryVal) {
                    valueSet.add(entryVal);
                }
            }
        } else if (val instanceof List) {
            List list = (List) val;
            for (Object item : list) {
                if (item instanceof DynamicObject) {
                    valueSet.add(getPkId((DynamicObject) item, field));
                } else if (null != item) {
                    valueSet.add(item);
                }
            }
        } else if (ObjectUtils.isArray(val)) {
            Object[] array = (Object[]) val;
            for (Object item : array) {
                if (item instanceof DynamicObject) {
                    valueSet.add(getPkId((DynamicObject) item, field));
                } else if (null != item) {
                    valueSet.add(item);
                }
            }
        } else if (null != val) {
            return val;
        }
        // Collection inputs always end here, so an empty entry collection yields an empty set
        // rather than null.
        return valueSet;
    }

    /**
     * 取动态对象的主键id
     *
     * @param dym 动态对象
     * @param field 字段
     * @return 主键id
     */
    private Long getPkId(DynamicObject dym, String field) {
        // The id is read from the object's "id" property.
        return dym.getLong("id");
    }

}
