/*
 * Supports a balance-inventory run from start to finish. It opens a run log, records
 * demand-to-supply matches as match-result entries, and turns unmatched demand into advice bills
 * through bill conversion. It can also submit, audit and push those advices onward, and it places
 * or releases reservations. Run-level state is read from BalanceInvContext.get(): the scheme,
 * balance org, calculation number, debug flag and the current match-result bill. The matching,
 * advice and operation methods therefore expect the caller to have set that context up. Maps
 * passed in by callers act as per-run caches for org and unit lookups. Most conversion, save and
 * operation failures become text in a StepResult; the license check and reservation release throw
 * instead.
 */
package kd.scmc.im.business.balanceinv;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;
import kd.scmc.im.business.balanceinv.constants.ApiConstants;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.MatchInfo;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyPolicy;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.sdk.scmc.im.extpoint.IBalanceInvExpand;

/**
 * Holds no state besides the algorithm key and the logger. Run-level state comes from
 * BalanceInvContext and from cache maps that the caller owns and passes in.
 */
public class BalanceInvExecuteHelper {

    /**
     * The class name serves as the algorithm key for DataSet queries and as the logger name.
     */
    private static String ALGO = BalanceInvExecuteHelper.class.getName();
    private static Log logger = LogFactory.getLog(ALGO);

    /**
     * 创建利库日志单
     * 
     * @param param
     * @return
     */
    public static Long createBalanceInvLog(Map<String, Object> param) {
        // 判断是否拥有对应产品的许可
        checkLicense();
        // The license check above throws before anything is created. The log is then built in
        // memory and filled. It is marked running in the shared cache, and it is saved last; the
        // method returns its new id.
        Long balanceOrgId = (Long)param.get("balanceOrgId");
        DynamicObject calcLogInfo =
            BusinessDataServiceHelper.newDynamicObject(BalanceInvLogConstants.ENTITY_NUM);
        calcLogInfo.set(BalanceInvLogConstants.BALANCE_ORG, balanceOrgId);
        // Only enabled schemes of this balance org count, and the query is limited to one row.
        // When several are enabled, the scheme recorded is the first row returned. When none
        // exists, the scheme field is left empty.
        QFilter[] filterArr =
            new QFilter("balanceinvorg", "=", balanceOrgId).and("enable", "=", "1").toArray();
        // 获取利库组织关联的方案
        DynamicObjectCollection schemeCol = QueryServiceHelper.query("balanceinv_scheme", "id",
            filterArr, "", 1);
        if (schemeCol != null && !schemeCol.isEmpty()) {
            calcLogInfo.set(BalanceInvLogConstants.SCHEME, schemeCol.get(0).getLong("id"));
        }
        // The calculation number is a freshly generated long id held as text. It is stored on the
        // log and also used as the cache key for the running flag below.
        String calculateNum = genCalculateNum();
        calcLogInfo.set(BalanceInvLogConstants.CAL_NUM, calculateNum);
        calcLogInfo.set(BalanceInvLogConstants.STATUS, BalanceInvLogConstants.STEP_RESULT_A);
        calcLogInfo.set(BalanceInvLogConstants.START_TIME, TimeServiceHelper.now());
        RequestContext requestContext = RequestContext.get();
        calcLogInfo.set(BalanceInvLogConstants.EXECUTOR, requestContext.getCurrUserId());
        // A login IP longer than 50 characters is cut to its first 50 so it fits the log field.
        // Null or short values are stored unchanged.
        String loginIP = requestContext.getLoginIP();
        // 超过字段最大长度的情况，截取最大长度个字符
        if (!StringUtils.isEmpty(loginIP) && loginIP.length() > 50) {
            loginIP = loginIP.substring(0, 50);
        }
        calcLogInfo.set(BalanceInvLogConstants.EXECUTE_IP, loginIP);
        // 获取日志执行步骤
        QFilter filter = new QFilter("calctype", "=", "A");
        // Steps with calctype "A" are read ordered by step. Log entries therefore get seq 1, 2, 3
        // and so on in step order, and each entry points to one step id. The first argument is the
        // query's algorithm key.
        DynamicObjectCollection stepCol = QueryServiceHelper.query(
            "kd.scmc.im.business.balanceinv.BalanceInvLogHelper", "im_balanceinv_step",
            "id,step,name,implclass", filter.toArray(), "step");
        // 付值日志步骤
        DynamicObjectCollection logEntries =
            calcLogInfo.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY);
        int seq = 1;
        for (DynamicObject stepInfo : stepCol) {
            Long stepId = stepInfo.getLong("id");
            DynamicObject logEntry = logEntries.addNew();
            logEntry.set(BalanceInvLogConstants.CAL_STEP, stepId);
            logEntry.set("seq", seq++);
        }
        // 记录运行状态到缓存
        DistributeSessionlessCache sessionLessCache = getDistributeSessionlessCache();
        // The running flag is written before the save. If the save throws, this method does not
        // remove the flag for the calculation number.
        sessionLessCache.put(calculateNum, BalanceInvLogConstants.STATUS_RUNNING);
        // 保存利库日志
        Object[] logArr = SaveServiceHelper.save(new DynamicObject[] {calcLogInfo});
        // A single log is saved, so the first returned object is that log, and its generated id is
        // returned.
        return ((DynamicObject)logArr[0]).getLong("id");
    }

    /**
     * 获取分布式缓存，存放利库状态
     * 
     * @return
     */
    public static DistributeSessionlessCache getDistributeSessionlessCache() {
        // Every caller uses the same cache region, "balanceInventory". A flag written under a
        // calculation number is therefore visible to any other code that reads this region.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("balanceInventory");
    }

    /**
     * 生成利库执行唯一id
     * 
     * @return
     */
    public static String genCalculateNum() {
        // Borrows the id generator of the match-detail entity to get a unique long, returned as
        // its decimal text. For example, a generated 1234567890123 becomes "1234567890123".
        ORM orm = ORM.create();
        return orm.genLongId("im_balanceinv_matchdetail") + "";
    }

    /**
     * 操作错误消息
     * 
     * @param operateResult
     * @return
     */
    public static String getBillOperateErrorMsg(OperationResult operateResult) {
        // Output order is the overall message, if any, first. After it, for each failing bill,
        // comes its bill-number line when a number is known, followed by that bill's joined
        // messages.
        StringBuilder errorMsgBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(operateResult.getMessage())) {
            errorMsgBuilder.append(operateResult.getMessage()).append("\n");
        }
        // 输出每行数据的错误信息
        List<IOperateInfo> allErrorOrValidateInfo = operateResult.getAllErrorOrValidateInfo();
        Map<String, String> errorMap = getOperateErrorMsg(allErrorOrValidateInfo);
        Map<Object, String> billNos = operateResult.getBillNos();
        for (Map.Entry<String, String> error : errorMap.entrySet()) {
            // The map keys are primary keys turned into strings, so they are parsed back to long
            // to find the bill number. This requires numeric keys. A bill with no number gets its
            // messages without a heading line.
            if (!StringUtils.isEmpty(billNos.get(Long.parseLong(error.getKey())))) {
                errorMsgBuilder.append(ResManager.loadKDString("单据编号：", "BalanceInvExecuteHelper_0",
                    "scmc-im-business", new Object[0])).append(billNos.get(Long.parseLong(error.getKey())))
                    .append("\n");
            }
            errorMsgBuilder.append(error.getValue());
        }
        return errorMsgBuilder.toString();
    }

    /**
     * 获取错误消息
     * 
     * @param allErrorOrValidateInfo
     * @return key：单据Id，value：错误消息
     */
    public static Map<String, String> getOperateErrorMsg(List<IOperateInfo> allErrorOrValidateInfo) {
        // Messages are grouped by the primary key as a string, and several infos for one bill are
        // joined with a newline after each. For example, messages "a" and "b" for bill 7 give "7"
        // mapped to "a\nb\n". Null or empty input gives an empty map.
        Map<String, String> errorMap = new HashMap<>();
        if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()) {
            for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                Object billId = operateInfo.getPkValue();
                errorMap.putIfAbsent(billId.toString(), "");
                errorMap.put(billId.toString(), errorMap.get(billId.toString()) + operateInfo.getMessage() + "\n");
            }
        }
        return errorMap;
    }

    /**
     * 获取异常信息
     * 
     * @param e
     * @return
     */
    public static String getExceptionMessage(Throwable e) {
        // When a cause exists, it is printed instead of the exception itself: its toString, then
        // up to ten stack frames. After the tenth frame "..." is added and the loop stops. So
        // "..." appears whenever there are at least ten frames, even if the tenth was the last.
        StringBuilder builder = new StringBuilder();
        if (e.getCause() != null) {
            builder.append(e.getCause()).append("\n");
            int i = 0;
            for (StackTraceElement stackTraceElement : e.getCause().getStackTrace()) {
                builder.append(stackTraceElement).append("\n");
                if (++i >= 10) {
                    builder.append("...").append("\n");
                    break;
                }
            }
        } else {
            builder.append(e).append("\n");
            int i = 0;
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                builder.append(stackTraceElement).append("\n");
                if (++i >= 10) {
                    builder.append("...").append("\n");
                    break;
                }
            }
        }
        return builder.toString();
    }

    /**
     * 获取需求单据内物料id集合
     * 
     * @param entityNum
     * @param balanceScheme
     * @param entryIds
     * @return
     */
    public static Set<Long> getDemandMaterialIdSet(String entityNum, BalanceInventoryScheme balanceScheme,
        List<Long> entryIds) {
        // Uses the full demand filter, with data-source and demand-org conditions included. The
        // source bill's material field, found through the scheme mapping of
        // "entryentity.material", is both the selected column and the name it is read back by.
        // Duplicate materials collapse in the set.
        List<QFilter> demandFilter = getDemandFilter(entityNum, entryIds, balanceScheme, true);
        Map<String, String> target2SourceFieldMap =
            balanceScheme.getDemandModel().getTarget2SourceFieldMap(entityNum);
        String materialField = target2SourceFieldMap.get("entryentity.material");
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, entityNum, materialField,
            demandFilter.toArray(new QFilter[0]), "");
        Set<Long> materialIdSet = new HashSet<>(16);
        for (Row row : dataSet) {
            materialIdSet.add(row.getLong(materialField));
        }
        return materialIdSet;
    }

    /**
     * Returns conditions meant to be combined with and. Non-empty entry ids limit the query to
     * those rows under the entry key derived from the material mapping; null or empty ids add no
     * id limit.
     */
    public static List<QFilter> getDemandFilter(String entityNum, List<Long> entryIds,
        BalanceInventoryScheme balanceScheme, boolean filterDataSource) {
        List<QFilter> filterList = new ArrayList<>();
        // 需求数据源
        DemandModel demandModel = balanceScheme.getDemandModel();
        String entryField = getDemandEntryField(entityNum, balanceScheme);
        // 过滤主基础行id
        if (entryIds != null && !entryIds.isEmpty()) {
            QFilter idFilter = new QFilter(entryField + ".id", "in", entryIds);
            filterList.add(idFilter);
        }
        // With filterDataSource set, the model's data-source filter is added when present. An "in"
        // condition is then added on the mapped demand-org field, using the demand orgs that have
        // a supply policy in the scheme.
        if (filterDataSource) {
            // 过滤出需求数据源
            QFilter dataSourceFilter = demandModel.getDataSourceFilter(entityNum);
            if (dataSourceFilter != null) {
                filterList.add(dataSourceFilter);
            }
            // 过滤需求组织
            String demandOrgField =
                demandModel.getTarget2SourceFieldMap(entityNum).get("entryentity.demandorg");
            Set<Long> demandOrgIds = balanceScheme.getSupplyPolicyMap().keySet();
            QFilter demandOrgFilter = new QFilter(demandOrgField, "in", demandOrgIds);
            filterList.add(demandOrgFilter);
        }
        return filterList;
    }

    /**
     * 获取内存数据集中的数据对象值
     * 
     * @param rowMeta 内存数据集Meta对象
     * @param row 内存数据集行对象
     * @param field 字段名
     * @return
     */
    public static Object getValue(RowMeta rowMeta, Row row, String field) {
        // A field missing from the row meta yields null instead of failing, so callers can read
        // columns that only some data sources provide.
        if (rowMeta.getFieldIndex(field, false) < 0) {
            return null;
        }
        return row.get(field);
    }

    /**
     * 获取动态对象数据包中的数据对象值
     * 
     * @param dynamicObject 动态对象数据包
     * @param prop 字段名
     * @return
     */
    public static Object getValue(DynamicObject dynamicObject, String prop) {
        // A missing property yields null, and so does a present property holding null. Callers
        // cannot tell these two cases apart.
        if (!dynamicObject.containsProperty(prop)) {
            return null;
        }
        return dynamicObject.get(prop);
    }

    /**
     * Builds push arguments for one conversion. With isSave, the targets are pushed and saved in
     * one call. Otherwise they are only generated, and callers load them from the result and save
     * them themselves, as the advice and output methods here do.
     */
    public static ConvertOperationResult convertBill(String sourceEntity, String targetEntity,
        List<ListSelectedRow> selectedRows, String botpRuleId, boolean isSave) {
        ConvertOperationResult covertResult;
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setSelectedRows(selectedRows);
        pushArgs.setShowReport(true);
        pushArgs.setHasRight(false);
        pushArgs.setBuildConvReport(true);
        // A null rule id leaves the rule unset on the push arguments.
        if (botpRuleId != null) {
            pushArgs.setRuleId(botpRuleId);
        }
        if (isSave) {
            covertResult = ConvertServiceHelper.pushAndSave(pushArgs);
        } else {
            covertResult = ConvertServiceHelper.push(pushArgs);
        }
        return covertResult;
    }

    /**
     * Joins the overall message and the string form of the bill reports, each followed by a
     * newline. Returns an empty string when neither exists.
     */
    public static String getConvertErrorMsg(ConvertOperationResult result) {
        StringBuilder errorMsgBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(result.getMessage())) {
            errorMsgBuilder.append(result.getMessage()).append("\n");
        }
        // 生成成单错误信息
        if (result.getBillReports() != null && !result.getBillReports().isEmpty()) {
            errorMsgBuilder.append(result.getBillReports().toString()).append("\n");
        }
        return errorMsgBuilder.toString();
    }

    /**
     * 获取需求数据源单据映射的分录字段
     * 
     * @param entityNum
     * @param balanceScheme
     * @return
     */
    public static String getDemandEntryField(String entityNum, BalanceInventoryScheme balanceScheme) {
        // The entry key is the part before the first dot of the source field mapped to
        // "entryentity.material". For example, "billentry.material" gives "billentry", and a field
        // with no dot is returned whole. The mapping must contain that key.
        String entryField =
            balanceScheme.getDemandModel().getTarget2SourceFieldMap(entityNum).get("entryentity.material");
        if (entryField.contains(".")) {
            return entryField.split("\\.")[0];
        }
        return entryField;
    }

    /**
     * 获取需求单据的需求组织对应的库存组织，从只获取启用库存组织的需求
     * 
     * @param demandOrg 需求组织数据包或id
     * @param demandOrgCache 需求组织对应库存组织的缓存
     * @return
     */
    public static Long getDemandInvOrg(Object demandOrg, Map<Long, Long> demandOrgCache) {
        // Accepts a loaded org object or a Long id, and null gives null. Any other type fails the
        // cast.
        if (demandOrg == null) {
            return null;
        }
        Long demandOrgId = null;
        if (demandOrg instanceof DynamicObject) {
            demandOrgId = ((DynamicObject)demandOrg).getLong("id");
        } else {
            demandOrgId = (Long)demandOrg;
        }
        // Each resolved org is cached, including the 0L used when nothing is found. An org is
        // resolved at most once per cache map, and callers get 0L, not null, for orgs that cannot
        // be resolved.
        if (!demandOrgCache.containsKey(demandOrgId)) {
            Long demandInvOrgId = 0L;
            // 该需求组织为库存组织
            DynamicObject demandOrgInfo =
                BusinessDataServiceHelper.loadSingleFromCache(demandOrgId, "bos_org", "fisinventory");
            // The demand org counts as its own inventory org only when it is flagged as an
            // inventory org and NewInvOrgHelper reports it started. Otherwise its company's
            // relations are searched.
            if (demandOrgInfo.getBoolean("fisinventory") && NewInvOrgHelper.isStartInv(demandOrgId)) {
                demandInvOrgId = demandOrgId;
            } else {
                // 根据需求组织含税核算组织适用范围关系，查找库存组织
                Map<String, Object> result =
                    OrgUnitServiceHelper.getCompanyByOrg(demandOrgId, Boolean.FALSE, Boolean.TRUE);
                // Relations are queried from view type "10" to "05" in the "toorg" direction for
                // the company. The first relation flagged isDefault wins, else the first relation.
                // For example, [201, 202 default] gives 202, and [201, 202] with no default gives
                // 201.
                if (result != null) {
                    Long companyId = (Long)result.get("id");
                    OrgRelationParam param = new OrgRelationParam();
                    param.setOrgId(companyId);
                    param.setFromViewType("10");
                    param.setToViewType("05");
                    param.setDirectViewType("toorg");
                    Map<String, Object> orgRelationMap = OrgUnitServiceHelper.getOrgRelation(param);
                    List<Map<String, Object>> orgRelations =
                        (List<Map<String, Object>>)orgRelationMap.get("data");
                    if (orgRelations != null && !orgRelations.isEmpty()) {
                        Long defaultOrgId = null;
                        for (Map<String, Object> orgRelation : orgRelations) {
                            if (Boolean.TRUE.equals(orgRelation.get("isDefault"))) {
                                defaultOrgId = (Long)orgRelation.get("orgId");
                                break;
                            }
                        }
                        if (defaultOrgId == null) {
                            defaultOrgId = (Long)orgRelations.get(0).get("orgId");
                        }
                        demandInvOrgId = defaultOrgId;
                    }
                }
            }
            demandOrgCache.put(demandOrgId, demandInvOrgId);
        }
        return demandOrgCache.get(demandOrgId);
    }

    /**
     * 根据基本计量单位数量，获取物料单位数量
     * 
     * @param matchBaseQty
     * @param materialId
     * @param unitId
     * @param baseUnitId
     * @param unitPrecisionCache
     * @return
     */
    public static BigDecimal calculateQtyByBaseQty(BigDecimal matchBaseQty, long materialId, long unitId,
        long baseUnitId, Map<Long, Integer> unitPrecisionCache) {
        // Converts a base-unit quantity into the given unit: it divides by the material's
        // conversion rate and rounds half up to the unit's precision. For example, base 100, rate
        // 12 and precision 2 give 8.33.
        int unitPrecision = getUnitPrecision(unitId, unitPrecisionCache);
        // 根据物料id，基本计量单位id，计量单位id查询单位换算率
        BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv(materialId, unitId, baseUnitId);
        // A zero rate returns zero instead of dividing, which would otherwise throw.
        if (unitRate.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return matchBaseQty.divide(unitRate, unitPrecision, RoundingMode.HALF_UP);
    }

    /**
     * 获取计量单位精度，若没有获取到计量单位，默认使用10
     * 
     * @param unitId
     * @param unitPrecisionCache
     * @return
     */
    public static int getUnitPrecision(Long unitId, Map<Long, Integer> unitPrecisionCache) {
        // A null unit id falls back to 10 decimals without caching. A unit that cannot be loaded
        // also gets 10, and that value is cached so the load is not repeated.
        if (unitId == null) {
            return 10;
        }
        if (!unitPrecisionCache.containsKey(unitId)) {
            DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_measureunits",
                "precision");
            if (unit != null) {
                unitPrecisionCache.put(unitId, unit.getInt("precision"));
            } else {
                unitPrecisionCache.put(unitId, 10);
            }
        }
        return unitPrecisionCache.get(unitId);
    }

    /**
     * 增加匹配结果
     * 
     * @param demandBill 需求数据
     * @param supplyBill 供应数据
     * @param matchInfo 匹配信息
     * @param demandOrder 需求级次
     * @return
     */
    public static DynamicObject addMatchResultEntry(DynamicObject demandBill, DynamicObject supplyBill,
        MatchInfo matchInfo, int demandOrder) {
        // Requires an active BalanceInvContext. When the context holds a match-result bill, the
        // new row is appended to its entryentity. Otherwise a detached match entry is created and
        // linked to the context's match detail id through matchid.
        BalanceInvContext context = BalanceInvContext.get();
        BalanceInventoryScheme balanceScheme = context.getScheme();
        // 获取匹配结果的明细id
        Long matchDetailId = context.getMatchDetailId();
        DynamicObject newEntry;
        DynamicObject matchResultInfo = context.getMatchResultInfo();
        if (matchResultInfo != null) {
            // 新增匹配结果行
            newEntry = context.getMatchResultInfo().getDynamicObjectCollection("entryentity").addNew();
        } else {
            newEntry = ORM.create().newDynamicObject("im_balanceinv_matchentry");
            newEntry.set("matchid", matchDetailId);
        }
        if (newEntry == null) {
            return null;
        }
        // Each scheme map goes from source field name to result field name. A source field absent
        // from the bill writes null into its target through getValue, so the mapping never fails
        // on missing fields.
        Map<String, String> demandMatchResultFieldMap = balanceScheme.getDemandMatchResultFieldMap();
        Map<String, String> supplyMatchResultFieldMap = balanceScheme.getSupplyMatchResultFieldMap();
        // 需求字段赋值
        for (Map.Entry<String, String> demandMatchField : demandMatchResultFieldMap.entrySet()) {
            newEntry.set(demandMatchField.getValue(), getValue(demandBill, demandMatchField.getKey()));
        }
        // 供应字段赋值
        for (Map.Entry<String, String> supplyMatchField : supplyMatchResultFieldMap.entrySet()) {
            newEntry.set(supplyMatchField.getValue(), getValue(supplyBill, supplyMatchField.getKey()));
        }
        // The result's inventory org is the balance org. The quantities are copied from matchInfo
        // as given, with no unit conversion here.
        newEntry.set("invorg", context.getBalanceOrgId());
        newEntry.set("previousbaseqty", matchInfo.getOriginDemandBaseQty());
        newEntry.set("demandbaseqty", matchInfo.getCurrentDemandBaseQty());
        newEntry.set("matchbaseqty", matchInfo.getMatchBaseQty());
        newEntry.set("matchqty", matchInfo.getMatchQty());
        newEntry.set("matchqty2nd", matchInfo.getMatchQty2nd());
        newEntry.set("level", demandOrder);
        // The supply type comes from the orgs and owner type, and its sort level is stored with
        // it; for example "C" stores level 2.
        String supplyType = getSupplyType(demandBill, supplyBill);
        newEntry.set("supplytype", supplyType);
        newEntry.set("supplytypelevel", getSupplyTypeOrder(supplyType));
        // 安全库存不需要赋值以下逻辑
        String billType = demandBill.getString("entryentity.billtype");
        // Demand rows must carry entryentity.billtype, because equals is called on it. Safe-stock
        // demand leaves advice type and detail level unset.
        if (!billType.equals("invp_safestock_record")) {
            String invType = supplyBill.getString("entryentity.invtype");
            String supplyDetailOrder;
            String adviceType;
            // Supply with invtype "B" uses the pre-supply detail order and advice type "G". Any
            // other invtype uses the available-stock order and maps the supply type through
            // getBalanceAdviseType; for example, supply type "A" becomes advice "B".
            if ("B".equals(invType)) {
                supplyDetailOrder = getPreSupplyDetailOrder(balanceScheme, supplyBill,
                    demandBill.getLong("entryentity.demandorg"));
                adviceType = "G";
            } else {
                supplyDetailOrder = getSupplyDetailOrder(supplyBill);
                adviceType = getBalanceAdviseType(supplyType);
            }
            newEntry.set("advicetype", adviceType);
            newEntry.set("supplydetaillevel", supplyDetailOrder);
        }
        return newEntry;
    }

    /**
     * 获取供应类型
     * 
     * @param demandBill
     * @param supplyBill
     * @return
     */
    private static String getSupplyType(DynamicObject demandBill, DynamicObject supplyBill) {
        // The default is "A". Supplier-owned supply becomes "D", raised to "C" when the demand
        // org's company is among the orgs related to the supply's stock org. Other supply is "A"
        // when demand and supply org ids match and "B" otherwise. For example, demand org 10 with
        // supply org 10 gives "A", and with supply org 20 gives "B".
        String supplyType = "A";
        long demandOrgId = demandBill.getLong("entryentity.demandorg");
        long supplyOrgId = supplyBill.getLong("entryentity.supplyorgunit");
        String ownerType = supplyBill.getString("entryentity.owertype");
        // 是否供应商货主的供应
        if ("bd_supplier".equals(ownerType)) {
            supplyType = "D";
            Long supplyStockOrgId = supplyBill.getLong("entryentity.stockorg");
            if (supplyStockOrgId != null) {
                BalanceInvContext ctx = BalanceInvContext.get();
                // The company of each demand org is cached in the context, including null when
                // none is found. A null company is not queried again and can never lead to "C".
                if (!ctx.getDemandCompanyMap().containsKey(demandOrgId)) {
                    Map<String, Object> result =
                        OrgUnitServiceHelper.getCompanyByOrg(demandOrgId, Boolean.FALSE, Boolean.TRUE);
                    if (result != null && !result.isEmpty()) {
                        ctx.getDemandCompanyMap().put(demandOrgId, (Long)result.get("id"));
                    } else {
                        ctx.getDemandCompanyMap().put(demandOrgId, null);
                    }
                }
                // The stock org's related orgs, from view "10" to "05" in the "fromorg" direction
                // with includeSelf set, are cached as a set per stock org. Later demand rows
                // therefore reuse them without another service call.
                if (!ctx.getSupplyInvOrgCompanyMap().containsKey(supplyStockOrgId)) {
                    OrgRelationParam param = new OrgRelationParam();
                    param.setOrgId(supplyStockOrgId);
                    param.setFromViewType("10");
                    param.setToViewType("05");
                    param.setDirectViewType("fromorg");
                    param.setIncludeSelf(true);
                    List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
                    Set<Long> companyOrgs = new HashSet<>(bizRelationOrgIds);
                    ctx.getSupplyInvOrgCompanyMap().put(supplyStockOrgId, companyOrgs);
                }
                Long demandCompanyOrgId = ctx.getDemandCompanyMap().get(demandOrgId);
                Set<Long> supplyCompanyOrgs = ctx.getSupplyInvOrgCompanyMap().get(supplyStockOrgId);
                if (demandCompanyOrgId != null && supplyCompanyOrgs.contains(demandCompanyOrgId)) {
                    supplyType = "C";
                }
            }
        } else {
            // 是否自己物理仓直接配送
            if (demandOrgId == supplyOrgId) {
                supplyType = "A";
            } else {
                supplyType = "B";
            }
        }
        return supplyType;
    }

    /**
     * 获取供应类型级次
     * 
     * @param supplyType
     */
    private static Integer getSupplyTypeOrder(String supplyType) {
        // Ranks supply types for ordering results: A is 1, C is 2, B is 3 and D is 4. Any other
        // value is 0.
        switch (supplyType) {
            case "A":
                return 1;
            case "C":
                return 2;
            case "B":
                return 3;
            case "D":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * 获取可用仓库存的级次
     * 
     * @param supplyBill
     * @return
     */
    private static String getSupplyDetailOrder(DynamicObject supplyBill) {
        // Builds "invstatuspriority-priority-supplypriority-supplyorder". For example, values 1,
        // 2, -1 and 3 give "1-2-?-3".
        StringBuilder detailOrder = new StringBuilder();
        detailOrder.append(supplyBill.getInt("invstatuspriority"));
        detailOrder.append("-").append(supplyBill.getInt("priority"));
        detailOrder.append("-");
        // supplypriority prints "?" when the property is absent or is -1. supplyorder prints "?"
        // only when it is -1.
        if (getValue(supplyBill, "supplypriority") != null && supplyBill.getInt("supplypriority") != -1) {
            detailOrder.append(supplyBill.getInt("supplypriority"));
        } else {
            detailOrder.append("?");
        }
        detailOrder.append("-");
        if (supplyBill.getInt("supplyorder") != -1) {
            detailOrder.append(supplyBill.getInt("supplyorder"));
        } else {
            detailOrder.append("?");
        }
        return detailOrder.toString();
    }

    /**
     * 获取可用未来库存的级次
     * 
     * @param balanceScheme
     * @param supplyBill
     * @param demandOrg
     * @return
     */
    private static String getPreSupplyDetailOrder(BalanceInventoryScheme balanceScheme, DynamicObject supplyBill,
        Long demandOrg) {
        // Has the same four-slot shape as the available-stock order, but only slots two and four
        // are filled. Slot two is the stock org's storage order in the demand org's supply policy.
        // Slot four is the supply org's order in the demand org's supply relation. For example,
        // orders 2 and 1 give "?-2-?-1".
        StringBuilder detailOrder = new StringBuilder();
        detailOrder.append("?").append("-");
        // 仓库级次
        Long stockOrgId = supplyBill.getLong("entryentity.stockorg");
        // 默认未知
        String stockOrgOrder = "?";
        // A missing or zero stock org id, a missing policy, or an org missing from the storage map
        // keeps the slot at "?".
        if (stockOrgId != null && stockOrgId != 0) {
            SupplyPolicy supplyPolicy = balanceScheme.getSupplyPolicyMap().get(demandOrg);
            if (supplyPolicy != null && supplyPolicy.getStorageOrderMap().containsKey(stockOrgId)) {
                stockOrgOrder = String.valueOf(supplyPolicy.getStorageOrderMap().get(stockOrgId));
            }
        }
        detailOrder.append(stockOrgOrder).append("-");
        detailOrder.append("?").append("-");
        // 供应库存组织级次
        String supplyRelationOrder = "?";
        // The supply org is looked up in the supply relation of the demand org; with no relation
        // or no entry the slot stays "?".
        Long supplyOrgId = supplyBill.getLong("entryentity.supplyorgunit");
        SupplyRelation supplyRelation = balanceScheme.getSupplyRelationMap().get(demandOrg);
        if (supplyRelation != null && supplyRelation.getSupplyOrg2OrderMap().containsKey(supplyOrgId)) {
            supplyRelationOrder = String.valueOf(supplyRelation.getSupplyOrg2OrderMap().get(supplyOrgId));
        }
        detailOrder.append(supplyRelationOrder);
        return detailOrder.toString();
    }

    /**
     * 获取匹配规则分组字段值
     * 
     * @param matchEntryInfo
     * @return
     */
    public static String getMatchedGroupValue(DynamicObject matchEntryInfo) {
        // Builds a "$"-separated key that decides which match rows end up in the same group.
        // Without split rule fields in the scheme, a fixed field list is used. With split rule
        // fields, only those fields are used, in their configured order.
        BalanceInvContext context = BalanceInvContext.get();
        List<String> splitRuleFields = context.getScheme().getSplitRuleFields();
        StringBuilder matchedGroupValueSb = new StringBuilder();
        if (splitRuleFields.isEmpty()) {
            matchedGroupValueSb.append(matchEntryInfo.getString("advicetype")).append("$");
            matchedGroupValueSb.append(matchEntryInfo.getString("demandbilltype")).append("$");
            matchedGroupValueSb.append(matchEntryInfo.getString("demandorg")).append("$");
            matchedGroupValueSb.append(matchEntryInfo.getString("invorg")).append("$");
            matchedGroupValueSb.append(matchEntryInfo.getString("supplyorg")).append("$");
            // The supply owner joins the default key only for supply types "C" and "D". Rows of
            // other types with different owners can therefore still share a group.
            if ("C".equals(matchEntryInfo.getString("supplytype"))
                || "D".equals(matchEntryInfo.getString("supplytype"))) {
                matchedGroupValueSb.append(matchEntryInfo.getString("supplyowner")).append("$");
            }
            matchedGroupValueSb.append(matchEntryInfo.getString("biztype")).append("$");
            matchedGroupValueSb.append(matchEntryInfo.getString("demandkind")).append("$");
            matchedGroupValueSb.append(matchEntryInfo.getString("invstatus")).append("$");
        } else {
            for (String splitRuleField : splitRuleFields) {
                matchedGroupValueSb.append(matchEntryInfo.getString(splitRuleField)).append("$");
            }
        }
        return matchedGroupValueSb.toString();
    }

    /**
     * 增加无匹配结果
     * 
     * @param demandBill
     * @param demandOrder
     * @return
     */
    public static DynamicObject addNoSupplyMatchResultEntry(DynamicObject demandBill,
        BigDecimal originDemandBaseQty, BigDecimal curDemandBaseQty, int demandOrder) {
        // 可以单独使用此方法，需获取上下文
        BalanceInvContext context = BalanceInvContext.get();
        // Works like addMatchResultEntry for demand with no supply. Only demand fields are copied,
        // the match quantities stay unset, and a localised note that the demand turns into net
        // demand goes into extrainfo. Any caller with an active context can use it.
        DynamicObject newEntry;
        DynamicObject matchResultInfo = context.getMatchResultInfo();
        if (matchResultInfo != null) {
            // 新增匹配结果行
            newEntry = context.getMatchResultInfo().getDynamicObjectCollection("entryentity").addNew();
        } else {
            newEntry = ORM.create().newDynamicObject("im_balanceinv_matchentry");
            newEntry.set("matchid", context.getMatchDetailId());
        }
        if (newEntry == null) {
            return null;
        }
        Map<String, String> demandMatchResultFieldMap = context.getScheme().getDemandMatchResultFieldMap();
        // 需求字段赋值
        for (Map.Entry<String, String> matchField : demandMatchResultFieldMap.entrySet()) {
            newEntry.set(matchField.getValue(), getValue(demandBill, matchField.getKey()));
        }
        // Both the quantity before this pass and the remaining demand quantity are stored, so the
        // entry shows how much demand was left unmet.
        newEntry.set("invorg", context.getBalanceOrgId());
        newEntry.set("level", demandOrder);
        newEntry.set("previousbaseqty", originDemandBaseQty);
        newEntry.set("demandbaseqty", curDemandBaseQty);
        // 补充无匹配信息
        newEntry.set("extrainfo",
            ResManager.loadKDString("无匹配的供应数据，转净需求。", "BalanceInvExecuteHelper_1",
                "scmc-im-business", new Object[0]));
        return newEntry;
    }

    /**
     * 构建未匹配信息，目标源单分录id
     * 
     * @param demandBill
     * @param demandQty
     */
    public static UnMatchInfo buildUnMatchInfo(DynamicObject demandBill, BigDecimal demandQty) {
        // Copies the keys needed later to push the demand row into an advice. Each key is copied
        // only when present on the demand bill, and absent ones keep UnMatchInfo's defaults. No
        // match entry is attached here.
        UnMatchInfo unMatchInfo = new UnMatchInfo();
        unMatchInfo.setUnMatchQty(demandQty);
        // 生成建议对应源需求单据推式转单所需关键字信息，先存储，后续使用
        if (getValue(demandBill, "entryentity.billid") != null) {
            unMatchInfo.setBillId(demandBill.getLong("entryentity.billid"));
        }
        if (getValue(demandBill, "entryentity.billentryid") != null) {
            unMatchInfo.setEntryId(demandBill.getLong("entryentity.billentryid"));
        }
        if (getValue(demandBill, "entryentity.billentity") != null) {
            unMatchInfo.setDemandSrcBillEntityNum(demandBill.getString("entryentity.billentity"));
        }
        // 后续需求符合某种类型的加工
        if (getValue(demandBill, "entryentity.demandtype") != null) {
            unMatchInfo.setDemandKind(demandBill.getString("entryentity.demandtype"));
        }
        // 分组依据字段
        if (getValue(demandBill, "entryentity.biztype") != null) {
            unMatchInfo.setBizType(demandBill.getLong("entryentity.biztype"));
        }
        if (getValue(demandBill, "entryentity.balanceinvorg") != null) {
            unMatchInfo.setBalanceOrgId(demandBill.getLong("entryentity.balanceinvorg"));
        }
        if (getValue(demandBill, "entryentity.demandorg") != null) {
            unMatchInfo.setDemandOrgId(demandBill.getLong("entryentity.demandorg"));
        }
        if (getValue(demandBill, "entryentity.material") != null) {
            unMatchInfo.setMaterialId(demandBill.getLong("entryentity.material"));
        }
        if (getValue(demandBill, "entryentity.baseunit") != null) {
            unMatchInfo.setBaseUnitId(demandBill.getLong("entryentity.baseunit"));
        }
        return unMatchInfo;
    }

    /**
     * 根据匹配详情分录构建未匹配信息
     * 
     * @param matchDetailInfo
     * @param entityNumber
     * @return
     */
    public static UnMatchInfo buildUnMatchInfo(DynamicObject matchDetailInfo, String entityNumber) {
        // Reads the same keys from a match-detail entry under that entity's own names, for example
        // "materiel", and "invorg" as the balance org. The entry itself is kept, because
        // advice-type grouping later writes the advice type back into it.
        UnMatchInfo unMatchInfo = new UnMatchInfo();
        // 生成源单推式转单所需关键字信息
        unMatchInfo.setMatchEntryInfo(matchDetailInfo);
        // The remaining demand base quantity of the match entry becomes the unmatched quantity.
        unMatchInfo.setUnMatchQty(matchDetailInfo.getBigDecimal("demandbaseqty"));
        unMatchInfo.setBillId(matchDetailInfo.getLong("demandbillid"));
        unMatchInfo.setEntryId(matchDetailInfo.getLong("demandentryid"));
        unMatchInfo.setDemandSrcBillEntityNum(entityNumber);
        // 后续需求符合某种类型的加工
        unMatchInfo.setDemandKind(matchDetailInfo.getString("demandkind"));
        // 分组依据字段
        unMatchInfo.setBizType(matchDetailInfo.getLong("biztype"));
        unMatchInfo.setBalanceOrgId(matchDetailInfo.getLong("invorg"));
        unMatchInfo.setDemandOrgId(matchDetailInfo.getLong("demandorg"));
        unMatchInfo.setMaterialId(matchDetailInfo.getLong("materiel"));
        unMatchInfo.setBaseUnitId(matchDetailInfo.getLong("baseunit"));
        unMatchInfo.setAdviseType(matchDetailInfo.getString("advicetype"));
        return unMatchInfo;
    }

    /**
     * 根据采购目录，采购执行策略，需求汇总路径建议类型处理规则调用外部接口，获取建议类型
     * 
     * @param unMatchMapGByEntryId
     * @return
     */
    public static Map<String, List<UnMatchInfo>>
        getGroupedUnMatchInfoWithAdviseType(String entityNum, Map<Long, List<UnMatchInfo>> unMatchMapGByEntryId) {
        // Builds one request per unmatched row for the purchase-strategy and gather-path services,
        // plus the category service for safe-stock demand, and calls them in one trace span. A
        // plugin may then set the advice type per entry, with getUnMatchAdviseType as the
        // fallback. Finally rows are grouped by getUnMatchGroupValue. Empty input returns at once
        // without any call.
        if (unMatchMapGByEntryId.isEmpty()) {
            return new HashMap<>(0);
        }
        Boolean debugMode = BalanceInvContext.get().getDebugMode();
        // 构建参数
        List<Map<String, Object>> categoryParamList = new ArrayList<>();
        List<Map<String, Object>> purStrategyParamList = new ArrayList<>();
        List<Map<String, Object>> gatherPathParamList = new ArrayList<>();
        // 单唯一key，用与获取方法返回结果
        int uniqueKey = 0;
        // Every UnMatchInfo under every entry id gets its own requests, so an entry with two
        // unmatched rows sends two of each.
        for (List<UnMatchInfo> unMatchInfoList : unMatchMapGByEntryId.values()) {
            for (UnMatchInfo unMatchInfo : unMatchInfoList) {
                // 安全库存需要采购目录
                if ("invp_safestock_record".equals(entityNum)) {
                    Map<String, Object> categoryParamMap = new HashMap<>();
                    // 物料
                    categoryParamMap.put("baseDataType", "2");
                    // 组织
                    categoryParamMap.put("orgId", unMatchInfo.getBalanceOrgId());
                    // The category request's business type is "2" when the demand kind is "A" and
                    // "3" otherwise. The demand kind must be set, because equals is called on it.
                    categoryParamMap.put("baseDataId", unMatchInfo.getMaterialId());
                    // 业务类型，需求类型为A时传2，其他情况传3
                    categoryParamMap.put("bizType", unMatchInfo.getDemandKind().equals("A") ? "2" : "3");
                    categoryParamList.add(categoryParamMap);
                }
                // 采购执行策略
                Map<String, Object> purStrategyParamMap = new HashMap<>();
                purStrategyParamMap.put("baseDataType", "2");
                purStrategyParamMap.put("orgId", unMatchInfo.getBalanceOrgId());
                purStrategyParamMap.put("baseDataId", unMatchInfo.getMaterialId());
                purStrategyParamMap.put("billId", unMatchInfo.getBillId());
                purStrategyParamList.add(purStrategyParamMap);
                // 需求汇总路径
                Map<String, Object> gatherPathParamMap = new HashMap<>();
                gatherPathParamMap.put("org", unMatchInfo.getBalanceOrgId());
                gatherPathParamMap.put("kind", unMatchInfo.getDemandKind());
                gatherPathParamMap.put("material", unMatchInfo.getMaterialId());
                // Keys "0", "1", "2" and so on are assigned in iteration order and stored on each
                // UnMatchInfo. They are sent with the gather-path request so each reply can be
                // matched back to its row.
                unMatchInfo.setUniqueKey(uniqueKey + "");
                uniqueKey++;
                gatherPathParamMap.put("uniqueKey", unMatchInfo.getUniqueKey());
                gatherPathParamList.add(gatherPathParamMap);
            }
        }
        // Request parameters are logged only when the context is in debug mode.
        if (debugMode) {
            logger.info("调用采购目录接口的参数：\n" + categoryParamList);
            logger.info("调用采购执行策略接口的参数：\n" + purStrategyParamList);
            logger.info("调用需求汇总路径服务接口的参数：\n" + gatherPathParamList);
        }

        Map<String, Object> categoryResult = null;

        // The requirement-info map is only filled for requirement apply bills, and the category
        // result only for safe stock. At most one of them is non-null, and that decides which
        // branch getUnMatchAdviseType uses first.
        Map<Long, Map<String, String>> reqEntryInfoMap = null;
        Map<String, Object> purStrategyResult;
        Map<String, Object> gatherPathResult;
        // 调用采购目录、采购执行策略、需求汇总路径接口，返回对应结果
        try (EntityTraceSpan span = EntityTracer.create("BalanceInventoryOp", "outService")) {
            // For requirement apply bills, strategy info is fetched in one call, keyed by entry
            // id.
            if ("pm_requirapplybill".equals(entityNum)) {
                Set<Long> entryIds = new HashSet<>(unMatchMapGByEntryId.keySet());
                reqEntryInfoMap =
                    (Map<Long, Map<String, String>>)DispatchServiceHelper.invokeBizService("scm", "pssc",
                        "IPassReqBillService", "queryReqStrategyInfo", new Object[] {entryIds});
            }
            if ("invp_safestock_record".equals(entityNum)) {
                categoryResult =
                    (Map<String, Object>)DispatchServiceHelper.invokeBizService("bd", "pbd",
                        "ICategoryService", "batchGetPurChaseOrg", new Object[] {categoryParamList, entityNum});
                if (debugMode) {
                    logger.info("调用采购目录接口的返回值为:\n" + SerializationUtils.toJsonString(categoryResult));
                }
            }
            // The purchase-strategy and gather-path calls run for every entity type. The
            // gather-path service takes and returns JSON text.
            purStrategyResult = (Map<String, Object>)DispatchServiceHelper
                .invokeBizService("bd", "pbd", "ICategoryService", "matchPurChaseStrategy", new Object[] {
                    purStrategyParamList, entityNum});
            String resultJson = (String)DispatchServiceHelper.invokeBizService("scm", "pssc",
                "IReqGatherPathService", "queryReqGatherPath",
                new Object[] {SerializationUtils.toJsonString(gatherPathParamList)});
            if (debugMode) {
                logger.info("调用采购执行策略接口返回值为:\n" + SerializationUtils.toJsonString(purStrategyResult));
                logger.info("调用需求汇总路径服务接口返回值为:\n" + resultJson);
            }
            gatherPathResult =
                (Map<String, Object>)SerializationUtils.fromJsonString(resultJson, Map.class);
        }
        // 处理采购目录结果
        Map<String, Map<String, Object>> categoryMap = null;
        // A result is used only when its "success" entry is true, and the cast requires that entry
        // whenever a result map exists. Otherwise the category or strategy map stays null and that
        // source is skipped later.
        if (categoryResult != null && (boolean)categoryResult.get("success")) {
            categoryMap = (Map<String, Map<String, Object>>)categoryResult.get("data");
        }
        // 处理采购执行策略结果
        Map<String, Map<String, Object>> purStrategyMap = null;
        if (purStrategyResult != null && (boolean)purStrategyResult.get("success")) {
            purStrategyMap = (Map<String, Map<String, Object>>)purStrategyResult.get("data");
        }
        // 处理需求汇总路径结果
        Map<String, String> gatherPathMap = new HashMap<>();
        // When gather paths fail, the map stays empty, not null. Every row then reaches the
        // empty-path case and gets "A".
        if (gatherPathResult != null && (boolean)gatherPathResult.get("success")) {
            List<Map<String, String>> gatherPathList = (List<Map<String, String>>)gatherPathResult.get("data");
            // Replies are indexed by their echoed uniqueKey, so the order of the reply list does
            // not matter.
            for (Map<String, String> gatherPathValue : gatherPathList) {
                gatherPathMap.put(gatherPathValue.get("uniqueKey"), gatherPathValue.get("value"));
            }
        }
        // 获取利库建议类型
        Map<String, Set<Long>> billEntryMap = new HashMap<>();
        // The plugin sees all entry ids of this entity together with the scheme id.
        billEntryMap.put(entityNum, unMatchMapGByEntryId.keySet());
        Map<Long, String> entryIdTypeMap = new HashMap<>();
        BalanceInvContext context = BalanceInvContext.get();
        // Plugins registered for this extension point may supply advice types per entry id. Only
        // the first returned map is used.
        PluginProxy<IBalanceInvExpand> objectPluginProxy =
            PluginProxy.create(IBalanceInvExpand.class, "SCMC_IM_BALANCEINVEXPEND");
        List<Map<Long, String>> maps = objectPluginProxy.callReplace(expand -> expand
            .getEntryAdviseType(context.getScheme().getId(), billEntryMap));
        if (maps != null && !maps.isEmpty() && maps.get(0) != null) {
            entryIdTypeMap = maps.get(0);
        }
        Map<String, List<UnMatchInfo>> groupedUnMatchMap = new HashMap<>();
        for (List<UnMatchInfo> unMatchInfoList : unMatchMapGByEntryId.values()) {
            for (UnMatchInfo unMatchInfo : unMatchInfoList) {
                // 如果插件提供了获取建议类型的方法，需要通过插件获取为准
                Long entryId = unMatchInfo.getEntryId();
                // A plugin value wins for its entry. Entries it leaves blank, or all entries when
                // no map is returned, use the built-in rules.
                String adviseType = entryIdTypeMap.get(entryId);
                if (StringUtils.isEmpty(adviseType)) {
                    adviseType = getUnMatchAdviseType(unMatchInfo, categoryMap, purStrategyMap, gatherPathMap,
                        reqEntryInfoMap);
                }
                if (debugMode) {
                    logger.info("未匹配信息：" + unMatchInfo + "\n 获取的建议类型为：" + adviseType);
                }
                unMatchInfo.setAdviseType(adviseType);
                // Each UnMatchInfo here must carry a match entry, as built by the match-detail
                // overload of buildUnMatchInfo, because the advice type is written into it.
                unMatchInfo.getMatchEntryInfo().set("advicetype", adviseType);
                // Rows with equal keys share one list and later one conversion call, so a group
                // becomes one or more advice bills from a single push.
                String unMatchGroupValue = getUnMatchGroupValue(unMatchInfo);
                groupedUnMatchMap.putIfAbsent(unMatchGroupValue, new ArrayList<>());
                groupedUnMatchMap.get(unMatchGroupValue).add(unMatchInfo);
            }
        }
        return groupedUnMatchMap;
    }

    /**
     * Combines the advice type with either the default fields or the scheme's split fields into
     * one key per unmatched row.
     */
    private static String getUnMatchGroupValue(UnMatchInfo unMatchInfo) {
        BalanceInvContext context = BalanceInvContext.get();
        List<String> splitRuleFields = context.getScheme().getSplitRuleFields();
        StringBuilder groupValueSb = new StringBuilder();
        // The advice type always leads the key, so rows with different advice types never share a
        // group. For example, advice "A", balance org 100, demand org 200, kind "A", entity
        // pm_requirapplybill and biz type 5 give "A$100$200$A$pm_requirapplybill$5$".
        groupValueSb.append(unMatchInfo.getAdviseType()).append("$");
        if (splitRuleFields.isEmpty()) {
            // 利库组织
            groupValueSb.append(unMatchInfo.getBalanceOrgId()).append("$");
            // 需求组织
            groupValueSb.append(unMatchInfo.getDemandOrgId()).append("$");
            // 需求类型
            groupValueSb.append(unMatchInfo.getDemandKind()).append("$");
            // 源需求单据类型
            groupValueSb.append(unMatchInfo.getDemandSrcBillEntityNum()).append("$");
            // 业务类型
            groupValueSb.append(unMatchInfo.getBizType()).append("$");
        } else {
            // With split rule fields, the values come from the match entry, so the UnMatchInfo
            // must carry one.
            DynamicObject matchEntryInfo = unMatchInfo.getMatchEntryInfo();
            for (String splitRuleField : splitRuleFields) {
                groupValueSb.append(matchEntryInfo.getString(splitRuleField)).append("$");
            }
        }
        return groupValueSb.toString();
    }

    /**
     * 获取未匹配的利库建议类型
     * 
     * @param unMatchInfo
     * @param catorgyMap 采购目录
     * @param purStrategyMap 采购执行策略
     * @param gatherPathMap
     * @param reqEntryInfoMap 需求单据信息
     * @return
     */
    private static String getUnMatchAdviseType(UnMatchInfo unMatchInfo,
        Map<String, Map<String, Object>> catorgyMap, Map<String, Map<String, Object>> purStrategyMap,
        Map<String, String> gatherPathMap, Map<Long, Map<String, String>> reqEntryInfoMap) {
        // Sources are checked in a fixed order. Category data (safe stock) or requirement info
        // (requirement apply bills) can force "A". Then a purchase strategy whose isMal equals
        // ApiConstants.MAL_TRUE gives "A". Last, the gather path gives "A" when empty or "true"
        // and "F" otherwise. With no data at all the answer is "A", so "F" can only come from the
        // gather path.
        Boolean debugMode = BalanceInvContext.get().getDebugMode();
        // The category branch and the requirement branch exclude each other. When category data
        // exists, requirement info is not consulted.
        if (catorgyMap != null) {
            Map<String, Object> categoryValue = catorgyMap.get(unMatchInfo.getCategoryKey());
            if (debugMode) {
                logger.info("获取采购目录接口结果的键值：" + unMatchInfo.getCategoryKey() + ",结果：" + categoryValue);
            }
            // 空或组织内，分类类型BD_Category.classType 2：私用分类（组织内）
            if (categoryValue == null) {
                // A row with no category entry is treated as within the org and gets "A"; class
                // type "2" does the same.
                return "A";
            }
            // 组织内
            if ("2".equals(categoryValue.get("classtype"))) {
                return "A";
            }
        } else if (reqEntryInfoMap != null) {
            // Example: reqKind "C" with classType "1" passes on to the strategy check. If isMal is
            // not true and the gather path is "false", the result is "F". The same row with
            // reqKind "B" stops at "A".
            Long entryId = unMatchInfo.getEntryId();
            Map<String, String> reqEntryInfo = reqEntryInfoMap.get(entryId);
            // 需求信息为空、需求性质为空或B、分类类型为空或2时，返回A
            if (reqEntryInfo == null) {
                return "A";
            }
            String reqKind = reqEntryInfo.get("reqKind");
            String classType = reqEntryInfo.get("classType");
            if (StringUtils.isEmpty(reqKind) || "B".equals(reqKind)) {
                return "A";
            }
            if (StringUtils.isEmpty(classType) || "2".equals(classType)) {
                return "A";
            }
        }
        if (purStrategyMap != null) {
            Map<String, Object> purStrategyValue = purStrategyMap.get(unMatchInfo.getPurStrategyKey());
            if (debugMode) {
                logger.info("获取采购执行策略接口结果的键值：" + unMatchInfo.getPurStrategyKey() + ",结果："
                    + purStrategyValue);
            }
            // A strategy entry that is present must contain isMal, because toString is called on
            // it.
            if (purStrategyValue != null && ApiConstants.MAL_TRUE.equals(purStrategyValue.get("isMal").toString())) {
                return "A";
            }
        }
        // When the gather-path map exists, this branch always returns, so the final "A" is reached
        // only when the map is null.
        if (gatherPathMap != null) {
            String gatherPath = gatherPathMap.get(unMatchInfo.getUniqueKey());
            if (debugMode) {
                logger.info("获取需求汇总路径服务接口结果的键值：" + unMatchInfo.getUniqueKey() + ",结果：" + gatherPath);
            }
            // 为空，传入路径与预设路径匹配，匹配到为true，直接返回A,未匹配到F
            if (StringUtils.isEmpty(gatherPath)) {
                return "A";
            } else if ("true".equals(gatherPath)) {
                return "A";
            } else {
                return "F";
            }
        }
        return "A";
    }

    /**
     * 生成未匹配的净需求对应的利库建议单
     * 
     * @param balanceScheme
     * @param groupedUnMatchMap
     * @param demandOrgCache
     * @param purOrg2AccountOrgCache
     * @param purOrg2InvOrgCache
     * @param stepResult
     * @param entryIdUnMatchMap
     * @return
     */
    public static Set<Long> genUnMatchedBalanceAdvise(BalanceInventoryScheme balanceScheme,
        Map<String, List<UnMatchInfo>> groupedUnMatchMap, Map<Long, Long> demandOrgCache,
        Map<Long, Long> purOrg2AccountOrgCache, Map<Long, Long> purOrg2InvOrgCache, StepResult stepResult,
        Map<Long, List<UnMatchInfo>> entryIdUnMatchMap) {
        // Converts each group into advice bills without saving, finishes them in
        // handleAfterUnMatchAdviseConvert, counts them by advice type, and saves the group in its
        // own new transaction. Failures add text and set the step to E, and the loop goes on with
        // the next group. The ids returned are read from the converted advices before saving,
        // whether or not the save succeeded.
        Set<Long> adviseIdSet = new HashSet<>();
        // 根据分组调用单据转换，生成利库建议单
        String outPutResultEntity = balanceScheme.getDemandModel().getOutPutResultEntity();
        int centerPurCount = 0;
        int purCount = 0;
        StringBuilder stepErrorMsg = new StringBuilder();
        for (List<UnMatchInfo> unMatchInfoList : groupedUnMatchMap.values()) {
            if (unMatchInfoList == null || unMatchInfoList.isEmpty()) {
                continue;
            }
            // The group's source entity, conversion rule and entry key are taken from its first
            // row.
            String demandSrcBillEntityNum = unMatchInfoList.get(0).getDemandSrcBillEntityNum();
            String botpRuleId = balanceScheme.getDemandDsMap().get(demandSrcBillEntityNum);
            String demandEntryField = getDemandEntryField(demandSrcBillEntityNum, balanceScheme);
            List<ListSelectedRow> rowList = new ArrayList<>(unMatchInfoList.size());
            // 整理转单信息
            for (UnMatchInfo unMatchInfo : unMatchInfoList) {
                // There is one selected row per UnMatchInfo, addressed by bill id, entry key and
                // entry id.
                ListSelectedRow selectedRow = new ListSelectedRow();
                selectedRow.setPrimaryKeyValue(unMatchInfo.getBillId());
                selectedRow.setEntryEntityKey(demandEntryField);
                selectedRow.setEntryPrimaryKeyValue(unMatchInfo.getEntryId());
                rowList.add(selectedRow);
            }
            ConvertOperationResult covertResult =
                convertBill(demandSrcBillEntityNum, outPutResultEntity, rowList, botpRuleId, false);
            // A failed conversion records its error but still loads whatever targets the result
            // holds, so any partial output is finished and saved as well.
            if (!covertResult.isSuccess()) {
                String balanceInvMsg2 =
                    ResManager.loadKDString("利库建议", "BalanceInvExecuteHelper_2",
                        "scmc-im-business", new Object[0]);
                String balanceInvMsg3 = ResManager.loadKDString("转换失败：",
                    "BalanceInvExecuteHelper_3", "scmc-im-business", new Object[0]);
                stepErrorMsg.append(balanceInvMsg2).append(balanceInvMsg3);
                stepErrorMsg.append(getConvertErrorMsg(covertResult));
                stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
            }
            // 获取转单结果（未提交）
            MainEntityType balanceAdviseEntity =
                EntityMetadataCache.getDataEntityType(outPutResultEntity);
            // Loaded targets have their references resolved through loadRefence before their
            // fields are read.
            List<DynamicObject> balanceAdviseList = covertResult.loadTargetDataObjects(
                (objects, dataEntityType) -> BusinessDataServiceHelper.loadRefence(objects, dataEntityType),
                balanceAdviseEntity);
            for (DynamicObject balanceAdvise : balanceAdviseList) {
                adviseIdSet.add(balanceAdvise.getLong("id"));
                // Post-processing uses the group's first UnMatchInfo for header values such as the
                // advice type. Rows of one group share that advice type, because it leads the
                // group key.
                handleAfterUnMatchAdviseConvert(balanceScheme, unMatchInfoList.get(0), balanceAdvise,
                    demandOrgCache, purOrg2AccountOrgCache, purOrg2InvOrgCache, entryIdUnMatchMap);
                // Counting reads advicetype after post-processing has set it. "A" counts as
                // external purchase and "F" as central purchase; other types are not counted.
                String adviseType = balanceAdvise.getString("advicetype");
                switch (adviseType) {
                    case "A":
                        purCount++;
                        break;
                    case "F":
                        centerPurCount++;
                        break;
                    default:
                        break;
                }
            }
            // 保存未匹配的利库建议单
            try (TXHandle txHandle = TX.requiresNew()) {
                // The save is wrapped in its own try, so an exception only adds text and marks the
                // step. Stack details appear only in debug mode; otherwise a generic localised
                // message is shown.
                try {
                    OperationResult result = SaveServiceHelper.saveOperate("im_balanceinv_advice",
                        balanceAdviseList.toArray(new DynamicObject[0]), OperateOption.create());
                    if (!result.isSuccess()) {
                        String balanceInvMsg2 =
                            ResManager.loadKDString("利库建议", "BalanceInvExecuteHelper_2",
                                "scmc-im-business", new Object[0]);
                        String balanceInvMsg4 = ResManager.loadKDString("保存失败：",
                            "BalanceInvExecuteHelper_4", "scmc-im-business",
                            new Object[0]);
                        stepErrorMsg.append(balanceInvMsg2).append(balanceInvMsg4).append("\n");
                        stepErrorMsg.append(getBillOperateErrorMsg(result));
                        stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
                    }
                } catch (Exception e1) {
                    logger.error(e1);
                    String balanceInvMsg2 =
                        ResManager.loadKDString("利库建议", "BalanceInvExecuteHelper_2",
                            "scmc-im-business", new Object[0]);
                    String balanceInvMsg4 = ResManager.loadKDString("保存失败：",
                        "BalanceInvExecuteHelper_4", "scmc-im-business", new Object[0]);
                    stepErrorMsg.append(balanceInvMsg2).append(balanceInvMsg4).append("\n");
                    if (BalanceInvContext.get().getDebugMode()) {
                        stepErrorMsg.append(getExceptionMessage(e1));
                    } else {
                        stepErrorMsg.append(ResManager.loadKDString("出现未知错误，请与管理员联系。",
                            "BalanceInvStepExecutor_1", "scmc-im-business", new Object[0]));
                    }
                    stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
                }
            }
        }
        // The two counts and any collected errors are appended after the step's earlier detail
        // text.
        StringBuilder detailMsg = new StringBuilder();
        if (!StringUtils.isEmpty(stepResult.getDetailMsg())) {
            detailMsg.append(stepResult.getDetailMsg());
        }
        String balanceInvMsg5 =
            String.format(ResManager.loadKDString("生成的外购建议数量：%1$s条。", "BalanceInvExecuteHelper_5",
                "scmc-im-business", new Object[0]), purCount);
        String balanceInvMsg6 =
            String.format(ResManager.loadKDString("生成的集采建议数量：%1$s条。", "BalanceInvExecuteHelper_6",
                "scmc-im-business", new Object[0]), centerPurCount);
        detailMsg.append(balanceInvMsg5).append("\n").append(balanceInvMsg6).append("\n");
        detailMsg.append(stepErrorMsg);
        // Any error text marks the step E, even if the flag was already set inside the loop.
        if (!StringUtils.isEmpty(stepErrorMsg.toString())) {
            stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
        }
        stepResult.setDetailMsg(detailMsg.toString());
        // Processed data grows by the number of external-purchase and central-purchase advices.
        stepResult.setProcessData(stepResult.getProcessData() + purCount + centerPurCount);
        return adviseIdSet;
    }

    /**
     * 未匹配供应对应的利库建议单，赋值、保存、提交审核之前的处理，通过分录一对一消息
     * 
     * @param balanceScheme
     * @param unMatchInfo
     * @param balanceAdvise
     * @param demandOrgCache
     * @param purOrg2AccountOrgCache
     * @param purOrg2InvOrgCache
     * @param unMatchMapGByEntryId
     */
    private static void handleAfterUnMatchAdviseConvert(BalanceInventoryScheme balanceScheme,
        UnMatchInfo unMatchInfo, DynamicObject balanceAdvise, Map<Long, Long> demandOrgCache,
        Map<Long, Long> purOrg2AccountOrgCache, Map<Long, Long> purOrg2InvOrgCache,
        Map<Long, List<UnMatchInfo>> unMatchMapGByEntryId) {
        // Sets the header from the context and scheme. Entries are then reworked so that each
        // unmatched row of a source entry gets its own advice entry.
        ORM orm = ORM.create();
        // 赋值利库方案
        String adviceType = unMatchInfo.getAdviseType();
        // The org, scheme and calculation number are the same for every advice of the run.
        Long balanceOrgId = BalanceInvContext.get().getBalanceOrgId();
        balanceAdvise.set("org", orm.newDynamicObject("bos_org", balanceOrgId));
        balanceAdvise.set("balanceinvscheme",
            orm.newDynamicObject("balanceinv_scheme", balanceScheme.getId()));
        balanceAdvise.set("calculatenum", BalanceInvContext.get().getCalcNum());
        balanceAdvise.set("advicetype", adviceType);
        // A purchase advice ("A") clears the header supply org. Each of its entries then gets an
        // owner and a supply inventory org from handlePurAdvice.
        boolean isPurAdvice = "A".equals(adviceType);
        if (isPurAdvice) {
            balanceAdvise.set("supplyorg", 0);
        }
        MainEntityType orgEntityType = MetadataServiceHelper.getDataEntityType("bos_org");
        MainEntityType matEntityType = MetadataServiceHelper.getDataEntityType("bd_material");
        MainEntityType unitEntityType = MetadataServiceHelper.getDataEntityType("bd_measureunits");
        DynamicObjectCollection entries = balanceAdvise.getDynamicObjectCollection("entryentity");
        // Collects clones and adds them after the loop, because entries is being iterated.
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject entry : entries) {
            // 预测是否需要赋值库存组织
            DynamicObject demandInvOrg = entry.getDynamicObject("invorg");
            // The inventory org is filled only when conversion left it empty. A demand org that
            // cannot be resolved gives org id 0 (see getDemandInvOrg).
            if (demandInvOrg == null) {
                Long demandInvOrgId = getDemandInvOrg(entry.get("demandorg"), demandOrgCache);
                if (demandInvOrgId != null) {
                    entry.set("invorg", new DynamicObject(orgEntityType, demandInvOrgId));
                }
            }
            // 采购建议赋值货主和供货库存组织
            if (isPurAdvice) {
                handlePurAdvice(entry, balanceOrgId, purOrg2AccountOrgCache, purOrg2InvOrgCache);
            }
            // Every converted entry's demand entry id must be a key in the map, because its list
            // size is read directly.
            long demandSrcEntryId = entry.getLong("demandbillentryid");
            List<UnMatchInfo> entryMatchList = unMatchMapGByEntryId.get(demandSrcEntryId);
            int size = entryMatchList.size();
            for (int i = 0; i < size; i++) {
                // The first UnMatchInfo fills the converted entry itself, and each further one
                // works on a fresh clone. For example, rows of 5, 3 and 2 give the original with 5
                // and two clones with 3 and 2.
                if (i > 0) {
                    // 大于一条数量，复制源需求单分录其他信息，重新赋值
                    entry = (DynamicObject)OrmUtils.clone(entry, false, true);
                    newEntries.add(entry);
                }
                // Safe-stock sources take material and base unit from the group's first
                // UnMatchInfo, but only when conversion left them empty.
                if ("invp_safestock_record".equals(unMatchInfo.getDemandSrcBillEntityNum())) {
                    if (entry.get("material") == null) {
                        entry.set("material", new DynamicObject(matEntityType, unMatchInfo.getMaterialId()));
                    }
                    if (entry.get("baseunit") == null) {
                        entry.set("baseunit", new DynamicObject(unitEntityType, unMatchInfo.getBaseUnitId()));
                    }
                }
                // The plan start date is copied from the plan finish date. The advice, base and
                // remaining-in quantities all take the same unmatched quantity of the current row.
                Date finishDate = entry.getDate("planfinishdate");
                entry.set("planstartdate", finishDate);
                // 分录一对一，未匹配数量即为建议数量
                entry.set("adviseqty", entryMatchList.get(i).getUnMatchQty());
                entry.set("baseqty", entryMatchList.get(i).getUnMatchQty());
                entry.set("remaininbaseqty", entryMatchList.get(i).getUnMatchQty());
            }
        }
        // Clones go to the end of the collection, after all original entries.
        entries.addAll(newEntries);
    }

    /**
     * 根据利库方案中的参数，进行自动输出
     * 
     * @param adviseIdSet 利库建议单id
     * @param balanceScheme
     * @param stepResult
     */
    public static void autoOutPut(Set<Long> adviseIdSet, BalanceInventoryScheme balanceScheme,
        StepResult stepResult) {
        // For each output parameter with automatic audit on, picks this run's advices that pass
        // the parameter's filter, then submits and audits them. If automatic push is on, the
        // audited advices are converted into the configured target bill, which is saved and then
        // submitted or audited according to targetbillop.
        StringBuilder errorMsgBuilder = new StringBuilder();
        DynamicObjectCollection outPutParamColl = balanceScheme.getOutPutParamColl();
        Map<String, Integer> saveBillCountMap = new HashMap<>();
        Map<String, Integer> submitBillCountMap = new HashMap<>();
        Map<String, Integer> auditBillCountMap = new HashMap<>();
        // The submit count is the number of advices sent to submit. The audit count is the number
        // that submitted successfully and were then sent to audit.
        int adviseSubmitCount = 0;
        int adviseAuditCount = 0;
        for (DynamicObject outPutParam : outPutParamColl) {
            // With no advices left, every remaining parameter is skipped, but the summary is still
            // written.
            if (adviseIdSet == null || adviseIdSet.isEmpty()) {
                continue;
            }
            // 提交审核单据
            if (!outPutParam.getBoolean("autoaudittarget")) {
                continue;
            }
            // 获取满足过滤条件的输出
            QFilter idFilter = getOutPutFilter(adviseIdSet, outPutParam);
            // 利库建议单
            DynamicObjectCollection adviseCol =
                QueryServiceHelper.query(ALGO, "im_balanceinv_advice",
                    "id,billno,entryentity.id", idFilter.toArray(), "");
            // The query returns one row per advice entry. Ids go into a set, so an advice with
            // several entries is submitted once. Later, each entry becomes its own selected row
            // for conversion.
            Set<Long> needAuditIdSet = new HashSet<>();
            for (DynamicObject advise : adviseCol) {
                needAuditIdSet.add(advise.getLong("id"));
                // Picked ids are removed from the caller's set. Each advice is therefore handled
                // by the first matching parameter only, and later parameters cannot pick it again.
                adviseIdSet.remove(advise.getLong("id"));
            }
            if (needAuditIdSet.isEmpty()) {
                continue;
            }
            adviseSubmitCount += needAuditIdSet.size();
            StringBuilder msgBuilder = new StringBuilder();
            String balanceInvMsg2 = ResManager.loadKDString("利库建议", "BalanceInvExecuteHelper_2",
                "scmc-im-business", new Object[0]);
            String balanceInvMsg7 = ResManager.loadKDString("提交失败：", "BalanceInvExecuteHelper_7",
                "scmc-im-business", new Object[0]);
            msgBuilder.append(balanceInvMsg2);
            msgBuilder.append(balanceInvMsg7);
            // Audit runs only on ids whose submit succeeded.
            Set<Object> submitedIdSet =
                doBillOperation("submit", "im_balanceinv_advice", needAuditIdSet.toArray(),
                    msgBuilder.toString(), errorMsgBuilder);
            // The message builder is reused for each operation prefix and reset after each call.
            msgBuilder.setLength(0);
            adviseAuditCount += submitedIdSet.size();
            String balanceInvMsg8 =
                ResManager.loadKDString("审核失败：", "BalanceInvExecuteHelper_8",
                    "scmc-im-business", new Object[0]);
            msgBuilder.append(balanceInvMsg2);
            msgBuilder.append(balanceInvMsg8);
            Set<Object> auditedIdSet =
                doBillOperation("audit", "im_balanceinv_advice", submitedIdSet.toArray(),
                    msgBuilder.toString(), errorMsgBuilder);
            msgBuilder.setLength(0);
            // Nothing more happens for this parameter when no advice was audited or when automatic
            // push is off.
            if (auditedIdSet.isEmpty()) {
                continue;
            }
            if (!outPutParam.getBoolean("autoput")) {
                continue;
            }
            List<ListSelectedRow> rowList = new ArrayList<>(adviseCol.size());
            // 循环利库建议单
            for (DynamicObject advise : adviseCol) {
                // Entry rows of advices that failed submit or audit are left out of the push.
                if (!auditedIdSet.contains(advise.getLong("id"))) {
                    continue;
                }
                ListSelectedRow selectedRow = new ListSelectedRow();
                selectedRow.setBillNo(advise.getString("billno"));
                selectedRow.setPrimaryKeyValue(advise.getLong("id"));
                selectedRow.setEntryEntityKey("entryentity");
                selectedRow.setEntryPrimaryKeyValue(advise.getLong("entryentity.id"));
                rowList.add(selectedRow);
            }
            // 自动输出
            String targetEntityNum = outPutParam.getDynamicObject("targetputbill").getString("number");
            // The parameter must have both a target bill and a conversion rule set, as both are
            // read directly. The target's display name labels all later messages and counts.
            String targetBillName = MetadataServiceHelper.getDataEntityType(targetEntityNum)
                .getDisplayName().getLocaleValue();
            ConvertOperationResult result = convertBill("im_balanceinv_advice",
                targetEntityNum, rowList, outPutParam.getDynamicObject("autoputbotp").getString("id"), false);
            // A failed conversion adds an error, but any targets it produced are still loaded and
            // saved.
            if (!result.isSuccess()) {
                String balanceInvExecuteMsg3 =
                    ResManager.loadKDString("转换失败：", "BalanceInvExecuteHelper_3",
                        "scmc-im-business", new Object[0]);
                errorMsgBuilder.append(targetBillName).append(balanceInvExecuteMsg3).append("\n");
                errorMsgBuilder.append(getConvertErrorMsg(result));
            }
            // 获取转单结果（未提交）
            MainEntityType balanceAdviseEntity =
                EntityMetadataCache.getDataEntityType(targetEntityNum);
            List<DynamicObject> targetBillList = result.loadTargetDataObjects(
                (objects, dataEntityType) -> BusinessDataServiceHelper.loadRefence(objects, dataEntityType),
                balanceAdviseEntity);
            // 计算转单结果数量
            saveBillCountMap.putIfAbsent(targetBillName, 0);
            // Targets are counted per target bill name as soon as they are loaded, before the
            // save.
            saveBillCountMap.put(targetBillName,
                saveBillCountMap.get(targetBillName) + targetBillList.size());
            OperationResult saveResult = null;
            // The save runs in its own new transaction. An exception leaves saveResult null, and
            // the parameter ends there.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    saveResult = SaveServiceHelper.saveOperate(targetEntityNum,
                        targetBillList.toArray(new DynamicObject[0]), OperateOption.create());
                    if (!saveResult.isSuccess()) {
                        String balanceInvMsg4 =
                            ResManager.loadKDString("保存失败：", "BalanceInvExecuteHelper_4",
                                "scmc-im-business", new Object[0]);
                        errorMsgBuilder.append(targetBillName).append(balanceInvMsg4).append("\n");
                        errorMsgBuilder.append(getBillOperateErrorMsg(saveResult));
                    }
                } catch (Exception e1) {
                    logger.error(e1);
                    String balanceInvMsg4 =
                        ResManager.loadKDString("保存失败：", "BalanceInvExecuteHelper_4",
                            "scmc-im-business", new Object[0]);
                    errorMsgBuilder.append(targetBillName).append(balanceInvMsg4).append("\n");
                    if (BalanceInvContext.get().getDebugMode()) {
                        errorMsgBuilder.append(getExceptionMessage(e1));
                    } else {
                        errorMsgBuilder.append(ResManager.loadKDString("出现未知错误，请与管理员联系。",
                            "BalanceInvStepExecutor_1", "scmc-im-business", new Object[0]));
                    }
                }
            }
            if (saveResult == null) {
                continue;
            }
            // Only successfully saved ids continue, so a partial save still submits the bills that
            // were saved.
            List<Object> targetBillIds = saveResult.getSuccessPkIds();
            if (targetBillIds == null || targetBillIds.isEmpty()) {
                continue;
            }
            String billOp = outPutParam.getString("targetbillop");
            // targetbillop "B" submits the saved targets, and "C" submits and then audits those
            // that submitted. Any other value stops after saving.
            if (!billOp.equals("B") && !billOp.equals("C")) {
                continue;
            }
            submitBillCountMap.putIfAbsent(targetBillName, 0);
            submitBillCountMap.put(targetBillName,
                submitBillCountMap.get(targetBillName) + targetBillIds.size());
            msgBuilder.append(targetBillName).append(balanceInvMsg7);
            Set<Object> submitIdSet = doBillOperation("submit", targetEntityNum, targetBillIds.toArray(),
                msgBuilder.toString(), errorMsgBuilder);
            msgBuilder.setLength(0);
            // Audit needs both "C" and at least one successful submit.
            if (!billOp.equals("C") || submitIdSet == null || submitIdSet.isEmpty()) {
                continue;
            }
            auditBillCountMap.putIfAbsent(targetBillName, 0);
            auditBillCountMap.put(targetBillName,
                auditBillCountMap.get(targetBillName) + submitIdSet.size());
            msgBuilder.append(targetBillName).append(balanceInvMsg8);
            doBillOperation("audit", targetEntityNum, submitIdSet.toArray(), msgBuilder.toString(),
                errorMsgBuilder);
            msgBuilder.setLength(0);
        }
        // 拼接日志信息
        int processData = 0;
        // The step's processed data counts submitted advices and saved target bills. Submitted and
        // audited target bills appear only in the text.
        StringBuilder detailMsg = new StringBuilder();
        processData += adviseSubmitCount;
        detailMsg
            .append(String.format(ResManager.loadKDString("提交的利库建议数量：%1$s条。", "BalanceInvExecuteHelper_9",
                "scmc-im-business", new Object[0]), adviseSubmitCount))
            .append("\n");
        detailMsg
            .append(String.format(ResManager.loadKDString("审核的利库建议数量：%1$s条。", "BalanceInvExecuteHelper_10",
                "scmc-im-business", new Object[0]), adviseAuditCount))
            .append("\n");
        for (Map.Entry<String, Integer> saveBillCountEntry : saveBillCountMap.entrySet()) {
            processData += saveBillCountEntry.getValue();
            detailMsg.append(String.format(ResManager.loadKDString("保存的%1$s数量：%2$s条。",
                "BalanceInvExecuteHelper_11", "scmc-im-business", new Object[0]),
                saveBillCountEntry.getKey(), saveBillCountEntry.getValue())).append("\n");
        }
        for (Map.Entry<String, Integer> submitBillCountEntry : submitBillCountMap.entrySet()) {
            detailMsg.append(String.format(ResManager.loadKDString("提交的%1$s数量：%2$s条。",
                "BalanceInvExecuteHelper_12", "scmc-im-business", new Object[0]),
                submitBillCountEntry.getKey(), submitBillCountEntry.getValue())).append("\n");
        }
        for (Map.Entry<String, Integer> auditBillCountEntry : auditBillCountMap.entrySet()) {
            detailMsg.append(String.format(ResManager.loadKDString("审核的%1$s数量：%2$s条。",
                "BalanceInvExecuteHelper_13", "scmc-im-business", new Object[0]),
                auditBillCountEntry.getKey(), auditBillCountEntry.getValue())).append("\n");
        }
        detailMsg.append(errorMsgBuilder);
        // Any error text sets the step to E.
        if (!StringUtils.isEmpty(errorMsgBuilder.toString())) {
            stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
        }
        String errorMsg = detailMsg.toString();
        // The new text goes after any earlier detail text of the step.
        if (!StringUtils.isEmpty(stepResult.getDetailMsg())) {
            errorMsg = stepResult.getDetailMsg() + detailMsg;
        }
        stepResult.setDetailMsg(errorMsg);
        stepResult.setProcessData(stepResult.getProcessData() + processData);
    }

    /**
     * 根据配置的输出过滤条件，获取对应的过滤
     * 
     * @param adviseIdSet
     * @param outPutParam
     * @return
     */
    private static QFilter getOutPutFilter(Set adviseIdSet, DynamicObject outPutParam) {
        // The id limit is always applied. A non-empty filtervalue holds a serialized filter
        // condition, which is built against the advice entity and added to it.
        QFilter outPutFilter = new QFilter("id", "in", adviseIdSet);
        String filterJson = outPutParam.getString("filtervalue");
        if (!StringUtils.isEmpty(filterJson)) {
            FilterCondition filterCondition =
                (FilterCondition)SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            MainEntityType adviseEntityType =
                MetadataServiceHelper.getDataEntityType("im_balanceinv_advice");
            FilterBuilder builder = new FilterBuilder(adviseEntityType, filterCondition);
            builder.buildFilter();
            outPutFilter.and(builder.getQFilter());
        }
        return outPutFilter;
    }

    /**
     * 进行单据操作，返回成功的单据id
     * 
     * @param operate
     * @param entityNum
     * @param ids
     * @param message
     * @param errorMsgBuilder
     * @return
     */
    private static Set<Object> doBillOperation(String operate, String entityNum, Object[] ids,
        String message, StringBuilder errorMsgBuilder) {
        // Runs in its own new transaction, with the option variable "WF" set to "false".
        Set<Object> successIds = new HashSet<>();
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("WF", "false");
                OperationResult auditResult =
                    OperationServiceHelper.executeOperate(operate, entityNum, ids, operateOption);
                if (!auditResult.isSuccess()) {
                    errorMsgBuilder.append(message).append("\n");
                    errorMsgBuilder.append(getBillOperateErrorMsg(auditResult));
                }
                // Success ids are returned even when the result reports failures, so callers
                // continue with the part that worked. When an exception is thrown, the set stays
                // empty and an error line is added, with stack details only in debug mode.
                successIds.addAll(auditResult.getSuccessPkIds());
            } catch (Exception e1) {
                logger.error(e1);
                errorMsgBuilder.append(message).append("\n");
                if (BalanceInvContext.get().getDebugMode()) {
                    errorMsgBuilder.append(getExceptionMessage(e1));
                } else {
                    errorMsgBuilder.append(ResManager.loadKDString("出现未知错误，请与管理员联系。",
                        "BalanceInvStepExecutor_1", "scmc-im-business", new Object[0]));
                }
            }
        }
        return successIds;
    }

    /**
     * Uses reflection to read isMustInput from property classes that have it. A class without it,
     * or any reflection failure, counts as not required, and the failure is logged.
     */
    public static boolean isPropMustInput(IDataEntityProperty prop, Map<String, Boolean> propMustInputMap) {
        String propName = prop.getName();
        // The answer is cached by property name alone, so one map holds one answer per name.
        if (!propMustInputMap.containsKey(propName)) {
            boolean mustInput = false;
            try {
                Method method = prop.getClass().getMethod("isMustInput");
                if (method != null) {
                    Object result = method.invoke(prop);
                    mustInput = (boolean)result;
                }
            } catch (Exception e) {
                logger.error("获取字段是否必录出错", e);
            }
            propMustInputMap.put(propName, mustInput);
        }
        return propMustInputMap.get(propName);
    }

    /**
     * 获取需求单据跟踪关系信息
     * 
     * @param entityNumber 单据标识
     * @param entryKey 分录标识
     * @param billIdList 单据id集合
     * @param entryIdList 分录id集合
     * @return Map<Long, Map<String, Object>>，key:当前单据分录id，value:需求申请单信息{id:需求单id,entryid:需求单分录id,tarbillid:当前单据id,seq:分录序号}
     */
    public static Map<Long, Map<String, Object>> getEntryBFRowIdMap(String entityNumber, String entryKey,
        List<Long> billIdList, List<Long> entryIdList) {
        // 需求申请单分录ID集合
        Set<Long> entryIdSet = new HashSet<>(16);
        // 源需求申请单信息
        Map<Long, Map<String, Object>> entryIdSourceMap = new HashMap<>();
        // Follows the link-up nodes of the given rows. For each target entry it finds the
        // requirement apply bill row it came from, then adds that row's line number.
        OperateOption operateOption = OperateOption.create();
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber,
            entryKey, billIdList.toArray(new Long[0]), entryIdList.toArray(new Long[0]), operateOption);
        for (BFRowLinkUpNode bfRowLinkUpNode : bfRowLinkUpNodes) {
            BFRowId targetRowId = bfRowLinkUpNode.getRowId();
            Long targetEntryId = targetRowId.getEntryId();
            Long tarBillId = targetRowId.getBillId();
            // The source node is chosen among all ancestors of the row, not just its direct
            // source.
            List<BFRowLinkUpNode> allSourceNodes = bfRowLinkUpNode.findAllSourceNodes();
            // 从所有源节点中选取需求申请单节点
            BFRowLinkUpNode sourceNode = getSourceBillNode(allSourceNodes, "pm_requirapplybill");
            // Target entries with no requirement apply source get no map entry, so
            // buildReserveParam keeps their own demand keys.
            if (sourceNode != null) {
                Long billId = sourceNode.getRowId().getBillId();
                Long entryId = sourceNode.getRowId().getEntryId();
                // Nodes whose bill id equals their entry id are skipped and give no map entry.
                if (!billId.equals(entryId)) {
                    Map<String, Object> sourceInfo = new HashMap<>(16);
                    sourceInfo.put("id", billId);
                    sourceInfo.put("entryid", entryId);
                    sourceInfo.put("tarbillid", tarBillId);
                    entryIdSourceMap.put(targetEntryId, sourceInfo);
                    entryIdSet.add(entryId);
                }
            }
        }
        if (!entryIdSet.isEmpty()) {
            // 获取需求申请单的行号信息
            QFilter filter = new QFilter("billentry.id", "in", entryIdSet);
            // All line numbers come from one query over the collected entry ids.
            DataSet dataSet =
                QueryServiceHelper.queryDataSet(ALGO, "pm_requirapplybill", "billentry.id,billentry.seq",
                    filter.toArray(), "");
            Map<Long, Integer> entrySeqMap = new HashMap<>(16);
            for (Row row : dataSet) {
                Long entryId = row.getLong("billentry.id");
                Integer entrySeq = row.getInteger("billentry.seq");
                entrySeqMap.put(entryId, entrySeq);
            }
            for (Map<String, Object> sourceInfoMap : entryIdSourceMap.values()) {
                Object entryId = sourceInfoMap.get("entryid");
                // An entry id missing from the query leaves seq null in its source info.
                Integer seq = entrySeqMap.get(entryId);
                sourceInfoMap.put("seq", seq);
            }
        }
        return entryIdSourceMap;
    }

    /**
     * 从单据关联关系中选择需求申请单节点
     * 
     * @param allSourceNodes
     * @param entityNumber
     * @return
     */
    private static BFRowLinkUpNode getSourceBillNode(List<BFRowLinkUpNode> allSourceNodes,
        String entityNumber) {
        // Keeps the node with the lowest weight, and -1 means none has been found yet. For
        // example, weights 3, 1 and 1 pick the second node.
        BFRowLinkUpNode minNode = null;
        int minWeight = -1;
        for (BFRowLinkUpNode sourceNode : allSourceNodes) {
            TableDefine mainTableDefine =
                ConvertMetaServiceHelper.loadTableDefine(sourceNode.getRowId().getMainTableId());
            String sourceEntityNumber = mainTableDefine.getEntityNumber();
            if (entityNumber.equals(sourceEntityNumber)) {
                // 计算权重，权重越低优先级越高
                int weight = getNodeWeight(sourceNode);
                // 选择权重最低的需求申请单
                if (weight >= minWeight && minWeight != -1) {
                    // An equal weight is skipped, so the earlier node wins ties.
                    continue;
                }
                minWeight = weight;
                minNode = sourceNode;
            }
        }
        // Returns null when no node belongs to the given entity.
        return minNode;
    }

    /**
     * 计算权重，权重=源节点个数
     * 
     * @param node
     * @return
     */
    private static int getNodeWeight(BFRowLinkUpNode node) {
        // The weight is the number of all ancestors found by findAllSourceNodes, and zero for null
        // or empty.
        int weight = 0;
        List<BFRowLinkUpNode> allSourceNodes = node.findAllSourceNodes();
        if (allSourceNodes != null && !allSourceNodes.isEmpty()) {
            weight = allSourceNodes.size();
        }
        return weight;
    }

    /**
     * 检查利库产品许可
     */
    public static void checkLicense() {
        // 获取当前版本
        String version = LicenseServiceHelper.getProductVersion();
        // Product version "1.0" skips the check. Any other version throws KDBizException with the
        // service's message when group "PRO_BAL" has no license.
        if (!"1.0".equals(version)) {
            LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_BAL");
            if (!result.getHasLicense()) {
                throw new KDBizException(result.getMsg());
            }
        }
    }

    public static Map<String, Object> buildReserveParam(DynamicObject matchInfo,
        Map<Long, Map<String, Object>> entryIdSourceMap, boolean isPredict) {
        // The demand keys start as the match entry's own bill, entry and line number. They are
        // replaced by the source requirement apply row when the map has an entry for that entry
        // id.
        Map<String, Object> paramMap = new HashMap<>();
        Object billId = matchInfo.get("demandbillid");
        Object entryId = matchInfo.get("demandentryid");
        Object seq = matchInfo.get("demandbillseq");
        if (entryIdSourceMap != null && entryIdSourceMap.get(entryId) != null) {
            // 将需求信息替换为源需求申请单。
            Map<String, Object> sourceInfoMap = entryIdSourceMap.get(entryId);
            billId = sourceInfoMap.get("id");
            entryId = sourceInfoMap.get("entryid");
            seq = sourceInfoMap.get("seq");
        }
        // 需求
        paramMap.put("billId", billId);
        paramMap.put("billEntryId", entryId);
        paramMap.put("billEntrySeq", seq);
        // 供应
        paramMap.put("invId", matchInfo.get("supplybillid"));
        // The supply side, quantities, reserve org and material come straight from the match
        // entry. The supply inventory org is used as the reserve org.
        paramMap.put("invEntryId", matchInfo.get("supplybillentryid"));
        // 物料信息
        paramMap.put("baseQty", matchInfo.get("matchbaseqty"));
        paramMap.put("qty", matchInfo.get("matchqty"));
        paramMap.put("qty2nd", matchInfo.get("matchqty2nd"));
        // 预留锁定
        paramMap.put("org", matchInfo.get("supplyinvorg"));
        paramMap.put("material", matchInfo.get("materiel"));
        paramMap.put("isPredict", isPredict);
        return paramMap;
    }

    public static Map invokeReserveService(String demandEntityNum, String supplyEntityNum,
        List<Map<String, Object>> reserveParamList) {
        // 调用批量预留服务
        logger.info("传递给预留接口参数为：" + reserveParamList);
        // Calls the batch reserve service with the supply entity first, the demand entity second,
        // a false flag, and the params. The request and the JSON reply are both logged at info
        // level, and the reply is returned as a parsed map.
        String resultJson = (String)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
            "ReserveService", "reserveBatchFree",
            new Object[] {supplyEntityNum, demandEntityNum, false, reserveParamList});
        logger.info("给预留接口返回结果为：" + resultJson);
        Map reserveResult = (Map)SerializationUtils.fromJsonString(resultJson, Map.class);
        return reserveResult;
    }

    private static Long getAccountOrg(long orgId, Map<Long, Long> orgCacheMap) {
        // The company of each org is cached. 0L is stored when none is found, so the service is
        // asked only once per org.
        Long accountOrgId = orgCacheMap.get(orgId);
        if (accountOrgId == null) {
            Map<String, Object> orgMap =
                OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            if (orgMap != null) {
                accountOrgId = (Long)orgMap.get("id");
            } else {
                accountOrgId = 0L;
            }
            orgCacheMap.put(orgId, accountOrgId);
        }
        return accountOrgId;
    }

    /**
     * 处理外购建议类型的建议单分录数据
     * 
     * @param entry
     * @param balanceOrgId
     * @param purOrg2AccountOrgCache
     * @param purOrg2InvOrgCache
     */
    public static void handlePurAdvice(DynamicObject entry, Long balanceOrgId,
        Map<Long, Long> purOrg2AccountOrgCache, Map<Long, Long> purOrg2InvOrgCache) {
        // 赋值货主类型为组织，获取货主、供货库存组织
        entry.set("ownertype", "bos_org");
        // 采购组织
        DynamicObject purOrg = entry.getDynamicObject("purorg");
        // The owner type is always an org. Owner and supply inventory org both start at 0 and stay
        // 0 when no lookup finds an org.
        Long ownerId = 0L;
        Long supplyInvOrgId = 0L;
        // With a purchase org on the entry, both values come from it. Otherwise they come from the
        // balance org, using the rule for orgs that are not purchase orgs.
        if (purOrg != null) {
            long purOrgId = purOrg.getLong("id");
            ownerId = getAccountOrg(purOrgId, purOrg2AccountOrgCache);
            supplyInvOrgId = getSupplyInvOrg(purOrgId, purOrg2InvOrgCache, true);
        } else {
            ownerId = getAccountOrg(balanceOrgId, purOrg2AccountOrgCache);
            supplyInvOrgId = getSupplyInvOrg(balanceOrgId, purOrg2InvOrgCache, false);
        }
        MainEntityType orgEntityType = MetadataServiceHelper.getDataEntityType("bos_org");
        entry.set("owner", new DynamicObject(orgEntityType, ownerId));
        entry.set("supplyinvorg", new DynamicObject(orgEntityType, supplyInvOrgId));
    }

    /**
     * 根据采购组织和利库组织，获取供货库存组织
     * 
     * @param orgId
     * @param orgCacheMap
     * @param isPurOrg
     * @return
     */
    private static Long getSupplyInvOrg(long orgId, Map<Long, Long> orgCacheMap, boolean isPurOrg) {
        // The cache is keyed by org id alone, not by isPurOrg. The first lookup for an id
        // therefore fixes the answer for later calls with either flag.
        Long res = orgCacheMap.get(orgId);
        if (res == null) {
            DynamicObject demandOrgInfo =
                BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "fisinventory");
            // 是库存组织直接取
            if (demandOrgInfo.getBoolean("fisinventory")) {
                // An inventory org resolves to itself, whatever the flag.
                res = orgId;
            } else if (isPurOrg) {
                // 非库存组织且为采购组织，根据采购组织分配关系找库存组织，取第一个，如果有多个默认组织以默认组织为准
                OrgRelationParam param = new OrgRelationParam();
                // Relations are queried from view "02" to "05" in the "toorg" direction. The first
                // relation is kept unless a default exists, in which case the first default wins.
                // For example, [31, 32 default, 33 default] gives 32; an empty list gives 0.
                param.setOrgId(orgId);
                param.setFromViewType("02");
                param.setToViewType("05");
                param.setDirectViewType("toorg");
                Map<String, Object> orgRelationMap = OrgUnitServiceHelper.getOrgRelation(param);
                List<Map<String, Object>> orgRelations =
                    (List<Map<String, Object>>)orgRelationMap.get("data");
                if (orgRelations != null && !orgRelations.isEmpty()) {
                    Long defaultOrgId = (Long)orgRelations.get(0).get("orgId");
                    for (Map<String, Object> orgRelation : orgRelations) {
                        if (Boolean.TRUE.equals(orgRelation.get("isDefault"))) {
                            defaultOrgId = (Long)orgRelation.get("orgId");
                            break;
                        }
                    }
                    res = defaultOrgId;
                } else {
                    res = 0L;
                }
            } else {
                // 非库存组织且非采购组织，根据下属找库存组织，取第一个组织
                List<Long> idList = new ArrayList<>();
                idList.add(orgId);
                // Takes the first org returned among the subordinates of type "05", or 0 when
                // there are none.
                List<Long> list = OrgUnitServiceHelper.getAllSubordinateOrgs("05", idList, false);
                if (list != null && list.size() > 0) {
                    res = list.get(0);
                } else {
                    res = 0L;
                }
            }
            orgCacheMap.put(orgId, res);
        }
        return res;
    }

    /**
     * 根据方案id获取方案对象
     * 
     * @param schemeId
     * @return
     */
    public static DynamicObject getBalanceSchemeInfo(Long schemeId) {
        // Only an enabled scheme is returned; a disabled or missing scheme gives null.
        QFilter[] filterArr = new QFilter("id", "=", schemeId).and("enable", "=", "1").toArray();
        DynamicObject scheme =
            BusinessDataServiceHelper.loadSingleFromCache("balanceinv_scheme", filterArr);
        if (scheme == null) {
            return null;
        }
        // The demand and supply model references are replaced by fully loaded register objects, so
        // their data-source entries can be read.
        DynamicObject demandModel = BusinessDataServiceHelper.loadSingle(
            scheme.getDynamicObject("demandmodel").getLong("id"), "balanceinv_register");
        scheme.set("demandmodel", demandModel);
        DynamicObject supplyModel = BusinessDataServiceHelper.loadSingle(
            scheme.getDynamicObject("supplymodel").getLong("id"), "balanceinv_register");
        scheme.set("supplymodel", supplyModel);
        // Field-mapping ids from both models are collected into one set and loaded in a single
        // cached batch. Each entry's reference is then swapped for the loaded mapping.
        Set<Long> filedMapIdSet = new HashSet<>();
        DynamicObjectCollection demandEntries = demandModel.getDynamicObjectCollection("entryentityds");
        for (DynamicObject entry : demandEntries) {
            filedMapIdSet.add(entry.getDynamicObject("billfieldmap").getLong("id"));
        }
        DynamicObjectCollection supplyEntries = supplyModel.getDynamicObjectCollection("entryentityds");
        for (DynamicObject entry : supplyEntries) {
            filedMapIdSet.add(entry.getDynamicObject("billfieldmap").getLong("id"));
        }
        Map<Object, DynamicObject> fieldMap = BusinessDataServiceHelper.loadFromCache(filedMapIdSet.toArray(),
            "sbs_billfieldmapping");
        for (DynamicObject demandEntry : demandEntries) {
            long fieldMapId = demandEntry.getDynamicObject("billfieldmap").getLong("id");
            demandEntry.set("billfieldmap", fieldMap.get(fieldMapId));
        }
        for (DynamicObject supplyEntry : supplyEntries) {
            long fieldMapId = supplyEntry.getDynamicObject("billfieldmap").getLong("id");
            supplyEntry.set("billfieldmap", fieldMap.get(fieldMapId));
        }
        return scheme;
    }

    /**
     * 根据参数是否启用，判断是否需要进行预留
     *
     * @return
     */
    public static boolean getNeedReserve() {
        // Reads the supply chain parameter "PHLK001" as an on/off switch.
        return SupplyChainParameterHelper.getEnableScmParam("PHLK001");
    }

    /**
     * 获取建议类型
     *
     * @param supplyType
     * @return
     */
    public static String getBalanceAdviseType(String supplyType) {
        // Maps a supply type to an advice type: C stays C, D stays D, A becomes B and B becomes E.
        // Unknown types default to B.
        String adviseType = "B";
        switch (supplyType) {
            case "C":
                adviseType = "C";
                break;
            case "D":
                adviseType = "D";
                break;
            case "A":
                adviseType = "B";
                break;
            case "B":
                adviseType = "E";
                break;
            default:
                break;
        }
        return adviseType;
    }

    /**
     * 获取需要清除的匹配详情id
     * 
     * @param schemeId 利库方案id
     * @return
     */
    public static Set<Long> getNeedClearMatchDetail(Long schemeId) {
        // Selects match details of the scheme created by the current user whose calculation number
        // has no advice row; the left join finds none. Both values are bound as parameters.
        StringBuilder sql = new StringBuilder(100);
        sql.append(" SELECT A.FID FROM T_IM_BALINV_MATCHDETAIL A \n");
        sql.append(" LEFT JOIN T_IM_INVADVICE B ON A.FCALCULATENUM = B.FCALCULATENUM \n");
        sql.append(" WHERE A.FSCHEMEID = ? AND B.FID IS NULL AND A.FCREATORID = ?");
        MainEntityType entityType =
            MetadataServiceHelper.getDataEntityType("im_balanceinv_matchdetail");
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // The database route comes from the match-detail entity's route key, and the ids are read
        // from the first column.
        Set<Long> needDeleteIds =
            DB.query(DBRoute.of(entityType.getDBRouteKey()), sql.toString(), new Object[] {schemeId,
                currentUserId}, (ResultSet resultSet) -> {
                    Set<Long> ids = new HashSet<>(16);
                    while (resultSet.next()) {
                        ids.add(resultSet.getLong(1));
                    }
                    return ids;
                });
        return needDeleteIds;
    }

    /**
     * 释放本次执行预留出来的预留
     * 
     * @param entryIds
     */
    public static void releaseReserveRecord(Set<Long> entryIds) {
        // Null or empty input, or no linked pre-records, returns before any transaction is opened.
        if (entryIds == null || entryIds.isEmpty()) {
            return;
        }
        // Pre-records link a demand entry to a reserve record. Both the reserve ids and the
        // pre-record ids are collected.
        QFilter filter = new QFilter("billentryid", "in", entryIds);
        List<Object> reserveIdList = new ArrayList<>();
        Set<Object> idSet = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, "balanceinv_pre_record", "id,reserverecord",
            filter.toArray(), null)) {
            for (Row row : dataSet) {
                reserveIdList.add(row.getLong("reserverecord"));
                idSet.add(row.getLong("id"));
            }
        }
        if (reserveIdList.isEmpty()) {
            return;
        }
        // 查询预留信息
        TXHandle h = TX.required("balanceinv-remove-reserve-record");
        // Any exception marks the handle for rollback and is rethrown, and the finally block
        // closes the handle. If no reserve records load, the method returns early and the
        // pre-records stay.
        try {
            QFilter qFilter = new QFilter("id", "in", reserveIdList);
            DynamicObject[] col = BusinessDataServiceHelper.load("msmod_reserve_record",
                "id,base_qty,qty,qty2nd,expiredate,ispredict,bal_obj,reserve_scheme,bal_id,aggregateid,bill_obj,bill_id,bill_no,billentry_id,billentry_seq",
                qFilter.toArray());
            if (col == null || col.length < 1) {
                return;
            }

            List<DynamicObject> recordList = new ArrayList<>(col.length);
            // bal_obj 改为传递单据标识
            for (DynamicObject reserveRecord : col) {
                // The release helper gets bal_obj as the entity number string, and reserve_scheme
                // as its primary key when present. bal_obj must be set on every record.
                reserveRecord.set("bal_obj",
                    reserveRecord.getDynamicObject("bal_obj").getString("number"));
                if (reserveRecord.getDynamicObject("reserve_scheme") != null) {
                    // 预留方案改为传递主键值
                    reserveRecord.set("reserve_scheme", reserveRecord.getDynamicObject("reserve_scheme").getPkValue());
                }
                recordList.add(reserveRecord);
            }
            // 释放预留，不考虑供应单状态
            ReleaseHelper.rmReserveByRecordNotSup(recordList);
            // 删除本次预计入预留信息
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("balanceinv_pre_record"), idSet.toArray());
        } catch (Exception e) {
            // The delete happens only after the release call returns, so a failed release leaves
            // the pre-records in place.
            h.markRollback();
            logger.error("释放预计入预留失败", e);
            throw e;
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    public static String getStringFilter(List<QFilter> dataSetFilter) {
        // Combines all filters with and into one and returns its string; an empty list gives null.
        QFilter qFilter = null;
        for (QFilter filter : dataSetFilter) {
            if (qFilter == null) {
                qFilter = filter;
                continue;
            }
            qFilter = qFilter.and(filter);
        }
        return qFilter == null ? null : qFilter.toString();
    }

    public static String doReserve(List<DynamicObject> reserveMatchInfoList) {
        // 按需求单据分组
        BalanceInventoryScheme balanceScheme = BalanceInvContext.get().getScheme();
        // Groups match rows by demand bill type. Only requirement apply bill groups get
        // reservations, and other groups add nothing. Returns the error text, which is empty when
        // every batch succeeded.
        Map<String, List<DynamicObject>> groupedByEntity = reserveMatchInfoList.stream()
            .collect(Collectors.groupingBy(matchInfo -> matchInfo.getString("demandbilltype"), Collectors.toList()));
        StringBuilder errorMsg = new StringBuilder();
        for (Map.Entry<String, List<DynamicObject>> matchInfoEntry : groupedByEntity.entrySet()) {
            String demandEntityNum = matchInfoEntry.getKey();
            List<DynamicObject> matchInfoList = matchInfoEntry.getValue();
            List<Long> billIdList = new ArrayList<>(matchInfoList.size());
            List<Long> entryIdList = new ArrayList<>(matchInfoList.size());
            for (DynamicObject matchInfo : matchInfoList) {
                billIdList.add(matchInfo.getLong("demandbillid"));
                entryIdList.add(matchInfo.getLong("demandentryid"));
            }
            // 获取需求单据的分录字段
            String entryField = getDemandEntryField(demandEntityNum, balanceScheme);
            if ("pm_requirapplybill".equals(demandEntityNum)) {
                Map<Long, Map<String, Object>> entryIdSourceMap = getEntryBFRowIdMap(demandEntityNum,
                    entryField, billIdList, entryIdList);
                // 源需求分录id与当前需求单据id、分录id的关系，用于生成预计入预留关系
                Map<Long, String> srcReqBillId2CurBillId = new HashMap<>(16);
                // 总的预留参数，按供应单据类型分组
                Map<String, List<Map<String, Object>>> reserveParamList = new HashMap<>(16);
                // Rows without a supply bill type are skipped. Each remaining row's params use the
                // source requirement apply row when one is found.
                for (DynamicObject matchInfo : matchInfoList) {
                    String invType = matchInfo.getString("invstocktype");
                    String supplyBillType = matchInfo.getString("supplybilltype");
                    // 无供应单据类型的跳过
                    if (StringUtils.isEmpty(supplyBillType)) {
                        continue;
                    }
                    // 当前需求id，用于建立预计入预留关系
                    Object billId = matchInfo.get("demandbillid");
                    Object entryId = matchInfo.get("demandentryid");
                    boolean isPredict = "B".equals(invType);
                    // "B" in invstocktype sets isPredict. The map from source entry id to
                    // "billId-entryId" keeps the first current row, so later rows that point to
                    // the same source entry do not replace it.
                    Map<String, Object> param = buildReserveParam(matchInfo, entryIdSourceMap, isPredict);
                    // 源需求分录id
                    Long srcBillEntryId = (Long)param.get("billEntryId");
                    // 以源需求分录id为键，记录当前需求单据id和分录id
                    srcReqBillId2CurBillId.computeIfAbsent(srcBillEntryId, k -> billId + "-" + entryId);
                    // 按供应单据类型分组
                    reserveParamList.computeIfAbsent(supplyBillType, k -> new ArrayList<>()).add(param);
                }
                // Pre-records from all successful batches are collected here and saved together
                // below.
                List<DynamicObject> preSupplyRecordList = new ArrayList<>();
                // 调用预留，按供应类型
                for (Map.Entry<String, List<Map<String, Object>>> entry : reserveParamList.entrySet()) {
                    // 不考虑供应单据状态进行批量预留
                    InventorySearchResult result =
                        ReserveService.reserveBatchNotSup(entry.getKey(), "pm_requirapplybill", false,
                            entry.getValue());
                    // There is one batch call per supply bill type. Success turns the returned
                    // reserve records into pre-records, while failure adds a message and continues
                    // with the next type.
                    if (result.isSuccess()) {
                        preSupplyRecordList.addAll(createPreSupplyRecordObj(result.getCol(), srcReqBillId2CurBillId));
                    } else {
                        errorMsg.append(ResManager.loadKDString("预留失败：",
                            "BalanceInvGenMatchAdviseStep_3", "scmc-im-business",
                            new Object[0])).append("\n");
                        errorMsg.append(result.getErrMsg()).append("\n");
                    }
                }
                // 保存预计入预留关系
                if (preSupplyRecordList.size() > 0) {
                    // Saved once per demand group, after all of its batches have run.
                    SaveServiceHelper.save(preSupplyRecordList.toArray(new DynamicObject[0]));
                }
            }
        }
        return errorMsg.toString();
    }

    private static List<DynamicObject>
        createPreSupplyRecordObj(DynamicObjectCollection reserveRecordCol,
            Map<Long, String> srcReqBillId2CurBillId) {
        // Each returned reserve record gets one pre-record, and all of them share one creation
        // time.
        Date now = new Date();
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject reserveRecord : reserveRecordCol) {
            DynamicObject preSupplyRecord =
                BusinessDataServiceHelper.newDynamicObject("balanceinv_pre_record");
            preSupplyRecord.set("reserverecord", reserveRecord.getPkValue());
            Long reqBillId = 0L;
            Long reqBillEntryId = 0L;
            // 根据预留记录的源需求分录id找到对应的需求单据信息
            Long srcBillEntryId = reserveRecord.getLong("billentry_id");
            // The record's billentry_id, the source entry id, finds the "billId-entryId" text. For
            // example, "1001-2002" gives bill 1001 and entry 2002; when there is no match, both
            // stay 0.
            String reqBillInfo = srcReqBillId2CurBillId.get(srcBillEntryId);
            if (StringUtils.isNotEmpty(reqBillInfo)) {
                String[] billInfo = reqBillInfo.split("-");
                reqBillId = Long.valueOf(billInfo[0]);
                reqBillEntryId = Long.valueOf(billInfo[1]);
            }
            preSupplyRecord.set("billid", reqBillId);
            preSupplyRecord.set("billentryid", reqBillEntryId);
            preSupplyRecord.set("createdate", now);
            result.add(preSupplyRecord);
        }
        return result;
    }

}
