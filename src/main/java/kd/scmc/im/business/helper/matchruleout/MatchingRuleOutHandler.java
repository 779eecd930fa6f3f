/*
 * Allocates stock to the selected bill entry rows by outbound matching rules. For each row it
 * builds equality filters from the row's mapped fields and queries the real-time balance table,
 * joined with lot tracking and adjusted for reservations when those apply. It then sorts that
 * stock by the material's rule and splits the row's quantity across the sorted balance records.
 * extractMapparamFromCfg must run first, since it fills the column names and field maps every
 * later step reads; getOrderRules then fills the null and custom translation expressions used by
 * the selector and order-by builders. Leftover stock per balance is shared through
 * MatchingRuleOutPageCache when a view exists, or remainRecordQtyMapInner otherwise, so a later
 * row sees what earlier rows took. The result is one map per selected row, optionally enriched
 * with lot master file data, and showConfirmIfNeed turns shortages into a confirmation dialog.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.NoUpdateFieldsAnalysisHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.datactrl.WarehouseIsolateResultHandle;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.consts.InvqueryCfgConst;
import kd.scmc.sbs.business.reservation.ReserveHelper;
import kd.sdk.scmc.im.extpoint.IInvMatchruleoutExpand;

/**
 * The Type Matching rule out handler.
 */
public abstract class MatchingRuleOutHandler {

    private static final String IMAPP_ID = "=9Q86DR2P+Q";
    /**
     * Key of the filter entry collection on the configuration; getInvFilters reads the same key as
     * a literal.
     */
    public static final String FILTERENTRY = "filterentry";
    /**
     * Filter-entry property holding a serialized FilterCondition that is evaluated against the
     * bill header; an empty value counts as matched.
     */
    public static final String PREFILTERJSON_TAG = "prefilterjson_tag";
    /**
     * Filter-entry property holding a serialized FilterCondition applied to the balance table when
     * the pre-filter passes.
     */
    public static final String INVFILTERJSON_TAG = "invfilterjson_tag";
    /**
     * None of these is set by the constructor. formPlugin, selectRows, billDynObj and
     * entriesDynObj must be assigned before getMatchingResult runs. view and model may be null; a
     * null view suppresses tips and dialogs and moves leftover tracking to
     * remainRecordQtyMapInner.
     */
    protected IFormPlugin formPlugin;
    protected IFormView view;
    protected IDataModel model;
    protected List<Integer> selectRows;
    protected DynamicObject billDynObj;
    protected DynamicObjectCollection entriesDynObj;
    protected String formid;
    protected String entry;
    protected String operatekey;
    /**
     * Leftover stock per balance id. It is read and written only when view is null and must be
     * non-null then; reusing one map across calls lets successive rows see what earlier rows took.
     */
    protected Map<Long, BigDecimal> remainRecordQtyMapInner;
    /**
     * Configured balance quantity field. When it is avbqty2nd or qty2nd, matching runs on the
     * second unit.
     */
    private String proqtyfield;
    private String proqty2ndfield;
    /**
     * Row field listing fields the row must not update, stored as entry.field once extracted.
     */
    private String noupdateinvfields;
    protected String entryTable;
    private String orgCol;
    private String materialCol;
    private String wareHouseCol;
    private String qtyCol;
    private String qtyCol2nd;
    /**
     * Per-row quantity column, chosen in getMatchingResult between qtyCol and qtyCol2nd.
     * currentUnitCol and currentInvaccQtyCol switch with it and drive the allocation, the qty > 0
     * filter and the returned qtyCol.
     */
    private String currentQtyCol;
    /**
     * Bill column holding the other unit's quantity: the primary quantity when matching by the
     * second quantity, the second quantity otherwise. It is read only for materials with an
     * auxiliary unit.
     */
    private String dQtyCol;
    private String dUnitCol;
    private String unitCol;
    private String unitCol2nd;
    private String currentUnitCol;
    private String invaccQtyCol;

    private String invaccQtyCol2nd;
    private String currentInvaccQtyCol;
    private String lotnumCol;
    /**
     * Shortage policy. match skips the dialog, notmatch shows an information box, and any other
     * value asks OK/Cancel.
     */
    private String matchshortage;
    private Boolean saveshortagerow;

    private Boolean materialUseAuxUnit;

    private Boolean isAvbQty2nd;

    /**
     * Required bill fields, mapped to the label used when metadata gives no display name.
     */
    private Map<String/* srcbillcol */, String/* srcbillcolno */> notNullFields = new HashMap<>();
    /**
     * Pairs of balance column and bill column that become equality filters on the balance query.
     */
    private Map<String/* invacccol */, String/* srcbillcol */> filterFields = new HashMap<>();
    /**
     * Same shape as filterFields; these build the match-first subquery that flags balances to sort
     * before all others.
     */
    private Map<String/* invacccol */, String/* srcbillcol */> matchFirstFields = new HashMap<>();
    /**
     * Pairs of balance column and bill column copied into each result, in descending returnorder.
     * It is rebuilt for each row from currentUpdateFields because the per-row logic removes
     * quantity keys.
     */
    private Map<String/* invacccol */, String/* srcbillcol */> updateFields = new LinkedHashMap<>();
    private Map<String/* invacccol */, String/* srcbillcol */> currentUpdateFields = new LinkedHashMap<>();
    /**
     * Bill entry fields requested by extension plugins; their row values are returned as
     * expandNeedFieldValues.
     */
    private Set<String/* srcbillcol */> handleExpandNeedFields = new HashSet<>();

    /**
     * KSQL expressions keyed by rule order entry id that replace null dates with a bound. Built in
     * getOrderRules and read when selecting and ordering.
     */
    private Map<Long/* orderid */, String/* nulltranscolumn */> nulltransCases = new HashMap<>();
    /**
     * KSQL case expressions keyed by rule order entry id that map custom dropdown values to sort
     * ranks.
     */
    private Map<Long/* orderid */, String/* customtranscase */> customtransCases = new HashMap<>();
    /**
     * One entry per selected row, in selectRows order: null when all required fields are filled,
     * otherwise the message.
     */
    private List<String> errList;
    /**
     * Per material master id: hasAuxptyUnit, unitconvertdir, and the current row's isZero flag,
     * which is overwritten for each row.
     */
    private Map<Long, Map<String, Object>> materialInfo = new HashMap<>();

    /**
     * Balance quantity keys that are not selected directly; addBalanceSelectorSet replaces them
     * with aliased computed columns.
     */
    private final static List<String> RESERVE_QTYFIELDS = Arrays.asList("avbqty", "avbbaseqty", "avbqty2nd",
            "lockqty", "lockbaseqty", "lockqty2nd");
    /**
     * Quantity keys never copied from the balance row into results. Only the current quantity
     * column is written, and it gets the allocated amount.
     */
    private final static List<String> ALL_QTYFIELDS = Arrays.asList("avbqty", "avbbaseqty", "avbqty2nd", "qty",
            "baseqty", "qty2nd");
    /**
     * Prefix on every lot-tracking column so those columns cannot collide with balance columns
     * after the join.
     */
    private final static String LOTINTRK_PRE = "trk_";
    private final static String NULLTRANS_SUF = "_nulltrans";
    private final static String CUSTOMTRANS_SUF = "_customtrans";
    /**
     * Placeholder compared in place of a null overall-match value, so consecutive null rows count
     * as the same group.
     */
    private final static String NULL_STR = "**********";
    /**
     * Bounds substituted for null dates; getKsqlLimitValue picks which bound each case uses.
     */
    private final static String DATE_MIN_VALUE = "TO_DATE('1970-01-01')";
    private final static String DATE_MAX_VALUE = "TO_DATE('2999-12-31')";

    /**
     * Turns missing reservation sums from the left join into zero, so the additions in
     * calReverseQty never see null.
     */
    private final static String[] RESERVE_SP_FIELDS = {
            "case when spbaseqty is null then 0 else spbaseqty end as spbaseqty",
            "case when spqty is null then 0 else spqty end as spqty",
            "case when spqty2nd is null then 0 else spqty2nd end as spqty2nd"
    };

    private static final String FILED_INVID = "invid";

    /**
     * Stores the bill form id, entry key and operation key that select the inventory-query
     * configuration.
     */
    protected MatchingRuleOutHandler(String formid, String entry, String operatekey) {
        this.formid = formid;
        this.entry = entry;
        this.operatekey = operatekey;
    }

    /**
     * 获取行的配货结果信息
     *
     * @return the matching result
     */
    public List<Map<String, Object>> getMatchingResult() {
        // The configuration must be read first, because extractMapparamFromCfg fills every column
        // name and field map used below.
        DynamicObject cfg = getInvQueryCfg(formid, entry, operatekey);
        extractMapparamFromCfg(cfg);
        // With a view, the first row missing a required field stops the whole run. Without one,
        // each row's message is kept in errList and only that row is skipped later.
        String errMsg = checkNotNullFields();
        if (errMsg != null && view != null) {
            view.showTipNotification(errMsg);
            return Collections.emptyList();
        }
        // Rule id 0 is never loaded, so rows whose material has no rule resolve to null below and
        // yield an empty map.
        Map<Long/* ruleid */, MatchingRuleOutOrder> orderRules = getOrderRules();
        // An empty rule set ends the run only when there is a view. Without a view the loop still
        // runs and adds an empty map for each valid row.
        if (orderRules.isEmpty()) {
            if (view != null) {
                return Collections.emptyList();
            }
        }
        // Hands the row no-update field and the material field to NoUpdateFieldsAnalysisHelper;
        // this is skipped when no model is present.
        if (StringUtils.isNotEmpty(noupdateinvfields) && model != null) {
            NoUpdateFieldsAnalysisHelper.setNoUpdateFields(model, entry, getPure(materialCol),
                    getPure(noupdateinvfields));
        }
        getHandleExpandNeedFields();

        MatchingRuleOutPageCache.copyMatchInfoPageCache(view);

        // Configuration-level filters are built once and shared by every row.
        List<QFilter> invFilters = getInvFilters(cfg);
        // 获取行相关数据
        getMaterialInfo(selectRows);
        List<Map<String, Object>> entryInfoList = new ArrayList<>(selectRows.size());
        for (int i = 0; i < selectRows.size(); i++) {
            int index = selectRows.get(i);
            MatchingRuleOutPageCache
                    .deleteMatchInfoPageCache(index, view, entry);
            // errList is indexed by position in selectRows, not by entry row index.
            String entryErrMsg = errList.get(i);
            // 行上有必录字段为空，则不需要进行库存计算
            if (entryErrMsg != null) {
                entryInfoList.add(Collections.singletonMap("errMsg", entryErrMsg));
                continue;
            }
            Long entryId = this.getEntryId(index);
            // Organization and material are read as base data objects; rows missing them were
            // already caught by the required-field check if those fields are required.
            DynamicObject org = (DynamicObject) getEntryValue(orgCol, index);
            Long orgid = (Long) org.getPkValue();
            DynamicObject material = (DynamicObject) getEntryValue(materialCol, index);
            Long masterid = (Long) ((DynamicObject) material.get("masterid")).getPkValue();

            Long materialmasterid = (Long) material.getDynamicObject("masterid").getPkValue();
            BigDecimal inQty = (BigDecimal) getEntryValue(qtyCol, index);
            // A zero quantity makes matching fall back to the second-unit columns when matching by
            // the second quantity.
            boolean isZero = BigDecimal.ZERO.compareTo(inQty) == 0;
            materialUseAuxUnit = (Boolean) materialInfo.get(masterid).get("hasAuxptyUnit");
            // Restored from the per-configuration copy for each row, because the branches below
            // remove keys from updateFields.
            updateFields = new LinkedHashMap<>(currentUpdateFields);
            Map<String, Object> info = materialInfo.get(masterid);
            String unitConvertDir = (String) info.get("unitconvertdir");
            info.put("isZero",isZero);

            /****
             * 按辅助数量匹配时，若物料无辅助属性单位或数量为零，则用双计量的值去过滤
             */
            if(isAvbQty2nd && (!materialUseAuxUnit || isZero)) {
                currentQtyCol = qtyCol2nd;
                currentUnitCol = unitCol2nd;
                currentInvaccQtyCol = invaccQtyCol2nd;
                //去掉双计量的库存更新字段
                updateFields.remove("avbqty2nd");
                updateFields.remove("qty2nd");
            }else{
                currentQtyCol = qtyCol;
                currentUnitCol = unitCol;
                currentInvaccQtyCol = invaccQtyCol;
                //去掉辅助属性的计量库存更新字段
                if (materialUseAuxUnit){
                    // Only materials with an auxiliary unit drop fields here, depending on the
                    // unit conversion direction.
                    removeUpdateFields(unitConvertDir);
                }
            }
            BigDecimal qty = (BigDecimal) getEntryValue(currentQtyCol, index);
            BigDecimal dQty = BigDecimal.ZERO;
			// The other-unit quantity stays zero unless the material has an auxiliary unit and the
			// column is both mapped and filled.
			if (!StringUtils.isEmpty(dQtyCol) && materialUseAuxUnit) {
				if (getEntryValue(dQtyCol, index) != null) {
					dQty = (BigDecimal) getEntryValue(dQtyCol, index);
				}
			}
            // The unit must carry a precision, because getEntryAllInfoListMap rounds the returned
            // quantities to it.
            DynamicObject unit = (DynamicObject) getEntryValue(currentUnitCol, index);
            DynamicObject dUnit = null;
			if (materialUseAuxUnit && !StringUtils.isEmpty(dUnitCol)) {
				if (getEntryValue(dUnitCol, index) != null) {
					dUnit = (DynamicObject) getEntryValue(dUnitCol, index);
				}
			}
            // Lot and shelf-life flags decide, together with the rule, whether lot tracking joins
            // the stock query.
            boolean enableLot = material.getBoolean("enablelot");
            boolean enableShelflifemgr = material.getBoolean("enableshelflifemgr");

            // Zero stands for no rule; it is never a key in orderRules.
            Long ruleId = 0L;

            DynamicObject outboundrule = material.getDynamicObject("outboundrule");
            if (outboundrule != null) {
                ruleId = outboundrule.getLong("id");
            }
            MatchingRuleOutOrder orderRule = orderRules.get(ruleId);
            if (orderRule == null) {
                entryInfoList.add(Collections.emptyMap());
                continue;
            }
            // 业务批次相关
            boolean includeLotinTrack = orderRule.isIncludeLotinTrack();
            // Lot tracking is joined only when the rule sorts by a lot-tracking column and the
            // material uses lots or shelf life.
            boolean needCheckLotinTrack = includeLotinTrack && (enableLot || enableShelflifemgr);
            //当前单据不更新字段
            List<String> entryNoUpdateFieldValueList = Collections.emptyList();
            if (StringUtils.isNotEmpty(noupdateinvfields)) {
                // Fields named in the row's no-update list are left out of both the balance
                // filters and the returned values.
                String entryNoUpdateFieldValue = (String) getEntryValue(noupdateinvfields, index);
                entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
            }
            // 获取过滤条件
            List<QFilter> balanceFilters = buildBalanceFilters(filterFields, index, materialmasterid,
                    entryNoUpdateFieldValueList);


            // Configuration filters and plugin filters are appended to the row filters and passed
            // together as one filter array.
            balanceFilters.addAll(invFilters);

            //增加扩展过滤条件
            List<QFilter> extendFilters = getExtendFilters(index);
            balanceFilters.addAll(extendFilters);

            // Match-first filters ignore the no-update list, so they narrow by every filled
            // match-first field.
            List<QFilter> matchFirstFilters = buildBalanceFilters(matchFirstFields, index, materialmasterid,
                    Collections.emptyList());
            List<QFilter> lotintrkFilters = buildLotintrkFilters(needCheckLotinTrack, orgid, materialmasterid);
            //根据仓库隔离管控增加仓库过滤条件
            addWarehouseIsolateFilter(balanceFilters, orgid);
            // 获取库存信息
            try (DataSet invAccDataSet = getInvAccAndLotTrkDataSet(needCheckLotinTrack, orderRule, balanceFilters,
                    lotintrkFilters, matchFirstFilters)
            ) {
                Map<String, Object> entryMap = getEntryAllInfoListMap(invAccDataSet, index, entryId, qty, dQty, orgid,
                        material, unit, dUnit, orderRule, entryNoUpdateFieldValueList, needCheckLotinTrack);
                entryInfoList.add(entryMap);
            }
        }
        // Lot master file data is added only when the configuration updates a lot number field.
        if (lotnumCol != null) {
            addLotMainFileReturn(entryInfoList);
        }
        return entryInfoList;
    }

    //删掉不需要的库存更新字段
    private void removeUpdateFields(String unitConvertDir) {
        // Direction D drops the primary quantities when matching by the second quantity and drops
        // the second quantities otherwise; A drops only the former and B only the latter. Example:
        // direction B with proqtyfield avbqty removes avbqty2nd and qty2nd.
        if (("A".equals(unitConvertDir) || "D".equals(unitConvertDir)) && isAvbQty2nd) {
            updateFields.remove("avbqty");
            updateFields.remove("avbbaseqty");
            updateFields.remove("qty");
        } else if (("B".equals(unitConvertDir) || "D".equals(unitConvertDir)) && !isAvbQty2nd) {
            updateFields.remove("avbqty2nd");
            updateFields.remove("qty2nd");
        }
    }

    /**
     * Fills materialInfo once per material master id across the selected rows; rows without a
     * material are skipped.
     */
    private void getMaterialInfo(List<Integer> selectRows) {
        for (int i = 0; i < selectRows.size(); i++) {
            int index = selectRows.get(i);
            DynamicObject materialInv = (DynamicObject) getEntryValue(this.materialCol, index);
            if (materialInv == null) {
                continue;
            }
            DynamicObject material = (DynamicObject) materialInv.get("masterid");
            Long materialId = (Long) material.getPkValue();
            if (!materialInfo.containsKey(materialId)){
                Map<String, Object> info = new HashMap<>();
                // hasAuxptyUnit records only whether the master has an auxiliary unit set.
                DynamicObject auxptyUnit = (DynamicObject) material.get("auxptyunit");
                if (auxptyUnit != null) {
                    info.put("hasAuxptyUnit",true);
                }else{
                    info.put("hasAuxptyUnit",false);
                }
                info.put("unitconvertdir", material.get("unitconvertdir"));
                materialInfo.put(materialId, info);
            }
        }
    }

    private List<QFilter> getInvFilters(DynamicObject cfg) {
        // Pre-filters are compiled against the bill entity, and inventory filters against the
        // balance table entity.
        MainEntityType dataEntityType = (MainEntityType) billDynObj.getDataEntityType();
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(InvAccConst.getBalTb());
        DynamicObjectCollection filterEntries = cfg.getDynamicObjectCollection("filterentry");
        List<QFilter> invFilters = new ArrayList<>();
        for (DynamicObject filterEntry : filterEntries) {
            String preFilterJson = filterEntry.getString(PREFILTERJSON_TAG);
            // 预过滤条件为空时默认满足
            boolean matchPreFilter = true;
            if (StringUtils.isNotEmpty(preFilterJson)) {
                FilterCondition filterCondition = (FilterCondition) SerializationUtils
                        .fromJsonString(preFilterJson, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
                // Only the first script returned by buildFilterScript is evaluated.
                String filterScript = filterBuilder.buildFilterScript()[0];
                //先排除预过滤条件为空的数据行
                if (!StringUtils.isEmpty(filterScript)) {
                    // Each formula variable is read from the bill header object under the same
                    // name, and the script is then evaluated as an Excel-style formula that must
                    // yield a boolean.
                    String[] variables = FormulaEngine.extractVariables(filterScript);
                    Map<String, Object> params = new HashMap<>(variables.length);
                    for (String variable : variables) {
                        params.put(variable, billDynObj.get(variable));
                    }
                    matchPreFilter = (boolean) FormulaEngine.execExcelFormula(filterScript, params);
                }
            }
            // 单据字段满足预过滤，则生成库存主表过滤构造器
            if (matchPreFilter) {
                String invFilterJson = filterEntry.getString(INVFILTERJSON_TAG);
                if (StringUtils.isNotEmpty(invFilterJson)) {
                    FilterCondition invFilterCondition = (FilterCondition) SerializationUtils
                            .fromJsonString(invFilterJson, FilterCondition.class);
                    FilterBuilder builder = new FilterBuilder(balEntityType, invFilterCondition);
                    builder.buildFilter();
                    invFilters.add(builder.getQFilter());
                }
            }
        }
        return invFilters;
    }

    /**
     * 获取匹配配置
     *
     * @param billtype   业务单据类型
     * @param entry      业务单据界面分录编码
     * @param operatekey 操作标识
     * @return 批量匹配配置
     */
    public static Map<Object, DynamicObject> getInvQueryCfgs(String billtype, String entry, String operatekey) {
        // Loads, through the cached loader, only enabled configurations that match bill, entry and
        // operation.
        QFilter[] filters = new QFilter[]{
                new QFilter("srcbillobj", "=", billtype)
                        .and("srcbillentry", "=", entry)
                        .and("operatekey", "=", operatekey)
                        .and("enable", "=", "1")
        };
        // 使用单据标识、分录标识和操作标识过滤启用的配置。
        Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("im_invqueryconf", filters);
        return cfgs;
    }

    /**
     * Gets inv query cfg.
     *
     * @param billtype   the billtype
     * @param entry      the entry
     * @param operatekey the operatekey
     * @return the inv query cfg
     */
    public static DynamicObject getInvQueryCfg(String billtype, String entry, String operatekey) {
        // 获取匹配配置。
        Map<Object, DynamicObject> cfgs = getInvQueryCfgs(billtype, entry, operatekey);
        // Exactly one enabled configuration is required; none or several raise a business
        // exception.
        if (cfgs == null || cfgs.isEmpty()) {
            // 如果无匹配配置，抛出异常。
            throw new KDBizException(
                    String.format(ResManager.loadKDString("找不到用于匹配规则出库的库存查询配置。", "MatchingRuleOutHandler_0",
                                    "scmc-im-business"), billtype,
                            operatekey));
        } else if (cfgs.size() > 1) {
            // 如果有多个匹配配置，抛出异常。
            throw new KDBizException(
                    String.format(ResManager.loadKDString("配置了多个启用的用于匹配规则出库的库存查询配置，请禁用或删除多余的规则。",
                            "MatchingRuleOutHandler_1", "scmc-im-business"), billtype,
                            operatekey));
        }

        // 如果只有一个匹配配置，返回第一个配置。
        return cfgs.values().toArray(new DynamicObject[0])[0];
    }

    /**
     * 获取参数
     *
     * @param cfg 匹配配置
     */
    private void extractMapparamFromCfg(DynamicObject cfg) {
        // 匹配配置中的行上不更新字段。
        this.noupdateinvfields = cfg.getString("entrynoupdatefieldkey");
        // A non-empty key is prefixed with the entry key, e.g. entry billentry and key nofields
        // give billentry.nofields, so getEntryValue reads it from the row.
        if (StringUtils.isNotEmpty(noupdateinvfields)) {
            this.noupdateinvfields = new StringBuilder(this.entry).append('.').append(noupdateinvfields)
                    .toString();
        }
        // 获取匹配不足策略。
        this.matchshortage = cfg.getString("matchshortage");

        // Returned with each row map so the caller can decide whether to keep a row that is short
        // of stock.
        this.saveshortagerow = cfg.getBoolean("saveshortagerow");

        // 获取配置中的数量字段。
        this.proqtyfield = cfg.getString("proqtyfield");
        String unitField = "unit";
        String dUnitField = "unit2nd";
        isAvbQty2nd = false;
        this.proqty2ndfield = cfg.getString("proqty2ndfield");

        // Matching by a second quantity swaps the unit roles: the matching unit becomes unit2nd
        // and the other-unit column maps unit.
        if ("avbqty2nd".equals(proqtyfield) || "qty2nd".equals(proqtyfield)) {
            unitField = "unit2nd";
            dUnitField = "unit";
            isAvbQty2nd = true;
        }

        // 获取配置中的分录数据。
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
        // Collected first and sorted later, because updateFields must follow returnorder rather
        // than configuration order.
        List<Map<String, Object>> updateFieldList = new ArrayList<>(entries.size());
        // 遍历分录，处理不同情况。
        for (DynamicObject entry : entries) {
            // 匹配配置中的分录数据。
            boolean isFilterField = entry.getBoolean("qfilter");
            boolean isUpdateField = entry.getBoolean("update");
            boolean isNotNullField = entry.getBoolean("fieldmustinput");
            boolean isMatchFirstField = entry.getBoolean("fristout");
            String invacccol = entry.getString("invacccol");
            String srcbillcol = entry.getString("srcbillcol");
            String srcbillcolno = entry.getString("srcbillcolno");
            // 将对应的列提取出来
            if ("org".equals(invacccol)) {
                this.orgCol = srcbillcol;
            }
            if ("material".equals(invacccol)) {
                this.materialCol = srcbillcol;
            }

            if ("warehouse".equals(invacccol)) {
                this.wareHouseCol = srcbillcol;
            }
            // invaccQtyCol is the balance column itself; qtyCol is the bill column mapped to it.
            if (proqtyfield.equals(invacccol)) {
                this.invaccQtyCol = invacccol;
                this.qtyCol = srcbillcol;
            }
            if (!StringUtils.isEmpty(proqty2ndfield) && proqty2ndfield.equals(invacccol)) {
                this.invaccQtyCol2nd = invacccol;
                this.qtyCol2nd = srcbillcol;
            }
            if (unitField.equals(invacccol)) {
                this.unitCol = srcbillcol;
            }
            // When a second quantity field is configured, the bill column mapped to unit becomes
            // the unit used for the fallback to that field.
            if (!StringUtils.isEmpty(proqty2ndfield) && "unit".equals(invacccol)) {
                this.unitCol2nd = srcbillcol;
            }

            if (dUnitField.equals(invacccol)) {
                this.dUnitCol = srcbillcol;
            }
            // dQtyCol is the opposite unit's quantity: primary when matching by the second
            // quantity, second otherwise.
            if (isAvbQty2nd && ("avbqty".equals(invacccol) || "qty".equals(invacccol))) {
                this.dQtyCol = srcbillcol;
            }
            if (!isAvbQty2nd && ("avbqty2nd".equals(invacccol) || "qty2nd".equals(invacccol))) {
                this.dQtyCol = srcbillcol;
            }
            // 如果为必录字段，则记录下来。
            if (isNotNullField) {
                // Required, match-first and filter fields are recorded for header and entry fields
                // alike.
                notNullFields.put(srcbillcol, srcbillcolno);
            }
            // 如果为优先出库字段，则记录下来。
            if (isMatchFirstField) {
                matchFirstFields.put(invacccol, srcbillcol);
            }
            // 如果为过滤字段，则记录下来。
            if (isFilterField) {
                filterFields.put(invacccol, srcbillcol);
            }

            // Update fields must be entry fields. Header fields, which contain no dot, still serve
            // as filter, match-first or required fields above.
            if (srcbillcol.lastIndexOf('.') == -1) {
                // 表头字段跳过
                continue;
            }
            // 如果为更新字段，则记录下来。
            if (isUpdateField) {
                // Quantity fields are returned only if they are listed as outbound-rule quantity
                // fields. Second-unit quantities are added regardless, so the per-row logic can
                // remove them per material.
                if (InvqueryCfgConst.OUTRULEQTYFIELDS.contains(invacccol)
                        || !InvqueryCfgConst.ALLQTYFIELDS.contains(invacccol)) {
                    // 出库规则数量字段或非数量字段记录为更新字段
                    Map<String, Object> updateFieldMap = new HashMap<>(3);
                    updateFieldMap.put("invacccol", invacccol);
                    updateFieldMap.put("srcbillcol", srcbillcol);
                    updateFieldMap.put("returnorder", entry.getInt("returnorder"));
                    updateFieldList.add(updateFieldMap);

                    if ("lotnum".equals(invacccol)) {
                        this.lotnumCol = srcbillcol;
                    }
                }
                // A second-unit field that also passed the check above is added twice; the later
                // map put keeps a single key.
                if ("avbqty2nd".equals(invacccol) || "qty2nd".equals(invacccol)) {
                    Map<String, Object> updateFieldMap = new HashMap<>(3);
                    updateFieldMap.put("invacccol", invacccol);
                    updateFieldMap.put("srcbillcol", srcbillcol);
                    updateFieldMap.put("returnorder", entry.getInt("returnorder"));
                    updateFieldList.add(updateFieldMap);
                }
            }
        }
        // 根据返回顺序进行排序，降序
        updateFieldList.sort((field1, field2) -> {
            int order1 = (int) field1.get("returnorder");
            int order2 = (int) field2.get("returnorder");
            return order2 - order1;
        });
        // 将更新字段放入map
        for (Map<String, Object> updateFieldMap : updateFieldList) {
            String invacccol = (String) updateFieldMap.get("invacccol");
            String srcbillcol = (String) updateFieldMap.get("srcbillcol");
            updateFields.put(invacccol, srcbillcol);
        }
        // Kept as the untouched copy that getMatchingResult restores for each row.
        this.currentUpdateFields = new LinkedHashMap<>(updateFields);
    }

    private String checkNotNullFields() {
        // Display names come from the bill metadata, looked up by field key without the entry
        // prefix.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formid);
        errList = new ArrayList<>(selectRows.size());
        for (int i = 0; i < selectRows.size(); i++) {
            int index = selectRows.get(i);
            boolean existNull = false;
            // Missing header and entry fields are collected separately so the row number is added
            // only for entry fields, e.g. for index 2: head names, 不能为空。, 第3行, entry names, 不能为空。.
            Set<String> nullHeadFieldNames = new HashSet<>(notNullFields.size());
            Set<String> nullEntryFieldNames = new HashSet<>(notNullFields.size());
            for (Entry<String, String> notNullField : notNullFields.entrySet()) {
                String col = notNullField.getKey();
                Object value = getEntryValue(col, index);
                // A zero number or an empty string counts as missing; see isNullValue.
                if (!isNullValue(value)) {
                    continue;
                }
                String eCol = getPure(col);
                IDataEntityProperty colProp = entityType.findProperty(eCol);
                String colname = getPure(notNullField.getValue());
                if (colProp != null) {
                    // The localized display name replaces the configured label whenever the
                    // property is found.
                    colname = colProp.getDisplayName().getLocaleValue();
                }
                if (col.lastIndexOf('.') == -1) {
                    nullHeadFieldNames.add(colname);
                } else {
                    nullEntryFieldNames.add(colname);
                }
            }
            StringBuilder msgBuilder = new StringBuilder();
            if (!nullHeadFieldNames.isEmpty()) {
                existNull = true;
                msgBuilder.append(String.join("、", nullHeadFieldNames));
                msgBuilder.append(ResManager.loadKDString("不能为空。", "MatchingRuleOutHandler_2", "scmc-im-business"));
            }
            if (!nullEntryFieldNames.isEmpty()) {
                existNull = true;
                msgBuilder.append(String.format(
                        ResManager.loadKDString("第%s行", "MatchingRuleOutHandler_3", "scmc-im-business"), index + 1));
                msgBuilder.append(String.join("、", nullEntryFieldNames));
                msgBuilder.append(ResManager.loadKDString("不能为空。", "MatchingRuleOutHandler_2", "scmc-im-business"));
            }
            if (!existNull) {
                errList.add(null);
                continue;
            }
            errList.add(msgBuilder.toString());
            // With a view, the first failing row ends the check and leaves errList shorter than
            // selectRows; getMatchingResult then returns before reading it.
            if (view != null) {
                return msgBuilder.toString();
            }
        }
        return null;
    }

    private Map<Long/* ruleid */, MatchingRuleOutOrder> getOrderRules() {
        // Loads each distinct outbound rule of the selected materials once and turns its sort
        // entries into a MatchingRuleOutOrder. As a side effect it fills nulltransCases and
        // customtransCases.
        Set<Long> ruleIds = new HashSet<>(selectRows.size());
        for (int index: selectRows) {
            DynamicObject material = (DynamicObject) getEntryValue(this.materialCol, index);
            if (material == null) {
                continue;
            }
            DynamicObject outboundrule = material.getDynamicObject("outboundrule");
            if (outboundrule != null) {
                long ruleId = outboundrule.getLong("id");
                if (ruleId != 0) {
                    ruleIds.add(ruleId);
                }
            }
        }
        Map<Long, MatchingRuleOutOrder> orderRules = new HashMap<>(ruleIds.size());
        if (ruleIds.isEmpty()) {
            return orderRules;
        }
        // Rules are loaded through the cached loader, and the map key is the rule id used for
        // lookups in getMatchingResult.
        Map<Object, DynamicObject> matchoutRuleMap = BusinessDataServiceHelper.loadFromCache(ruleIds.toArray(),
                "bd_matchout_rule");
        for (Entry<Object, DynamicObject> matchoutRuleEntry : matchoutRuleMap.entrySet()) {
            Long ruleId = (Long) matchoutRuleEntry.getKey();
            DynamicObject matchoutRule = matchoutRuleEntry.getValue();
            MatchingRuleOutOrder ruleOrder = new MatchingRuleOutOrder(ruleId);
            ruleOrder.setRuleName(matchoutRule.getString("name"));
            DynamicObjectCollection orders = matchoutRule.getDynamicObjectCollection("entryentity");
            List<DynamicObject> orderAttrs = new ArrayList<>(orders.size());
            for (DynamicObject order : orders) {
                Integer seq = order.getInt("seq");
                String source = order.getString("source");
                String srccol = order.getString("srccol");
                String type = order.getString("type");
                Long orderId = order.getLong("id");
                // 判断是否包含业务批次维度
                if ("im_lotintrack".equals(source)) {
                    ruleOrder.setIncludeLotinTrack(true);
                }
                orderAttrs.add(order);

                // 根据校验值选项进行空转译。
                String valueouttype = order.getString("valueouttype");
                // B and C null handling applies only to date fields. For other types no nulltrans
                // column is made, and ordering uses the raw column.
                if ("B".equals(valueouttype) || "C".equals(valueouttype)) {
                    Class<?> propType = getFieldPropType(source, srccol);
                    if (Date.class == propType) {
                        String limitValue = getKsqlLimitValue(propType, type, valueouttype, srccol);
                        StringBuilder nullTranColBuilder = new StringBuilder();
                        // nulltrans列表达式
                        /**
                         * case when xxx is null then limitValue else xxx end [trk_]xxx_nulltrans
                         */
                        nullTranColBuilder.append("case when ").append(srccol).append(" is null then ")
                                .append(limitValue).append(" else ").append(srccol).append(" end ");
                        if ("im_lotintrack".equals(source)) {
                            nullTranColBuilder.append(LOTINTRK_PRE);
                        }
                        nullTranColBuilder.append(srccol).append(NULLTRANS_SUF);
                        String nullTranCol = nullTranColBuilder.toString();
                        nulltransCases.put(orderId, nullTranCol);
                    }
                }
                // 自定义内容下拉值需要做转译
                if ("custom".equals(type)) {
                    String customorder = order.getString("customorder");
                    if (!StringUtils.isBlank(customorder)) {
                        /**
                         * case xxx when 'a' then 0 when 'b' then 1 else 2 end [trk_]xxx_customtrans
                         */
                        Class<?> propType = getFieldPropType(source, srccol);
                        // Only string fields are ranked. For example, customorder a,b on srccol
                        // grade gives case grade when 'a' then 0 when 'b' then 1 else 2 end
                        // grade_customtrans, so unlisted values sort after all listed ones.
                        if (String.class == propType) {
                            // 下拉值规则：根据页面下拉值组织case - when语句
                            String[] customorderArray = customorder.split(",");
                            StringBuilder customColBuilder = new StringBuilder();
                            customColBuilder.append("case ").append(srccol);
                            // 按配置顺序递增编号
                            int i = 0;
                            for (String customorderItem : customorderArray) {
                                customColBuilder.append(" when '").append(customorderItem).append("' then ").append(i);
                                i++;
                            }
                            // 未知字段转一个唯一标记
                            customColBuilder.append(" else ").append(i).append(" end ");
                            if ("im_lotintrack".equals(source)) {
                                customColBuilder.append(LOTINTRK_PRE);
                            }
                            // 以字段名加后缀作为转译列别名
                            customColBuilder.append(srccol).append(CUSTOMTRANS_SUF);
                            String customTranCol = customColBuilder.toString();
                            customtransCases.put(orderId, customTranCol);
                        }
                    }
                }
                Boolean overallMatch = order.getBoolean("overallmatch");
                // Only the sort entry with seq 1 can request overall matching. Its column name,
                // prefixed for lot tracking, groups balance rows that are taken whole.
                if (seq == 1 && overallMatch) {
                    // 业务批次字段需要加上前缀
                    StringBuilder overallMatchColBuilder = new StringBuilder();
                    if ("im_lotintrack".equals(source)) {
                        overallMatchColBuilder.append(LOTINTRK_PRE);
                    }
                    overallMatchColBuilder.append(srccol);
                    ruleOrder.setOverallMatchCol(overallMatchColBuilder.toString());
                }
            }
            // Sort entries are put in ascending seq, which sets the order of the order-by keys in
            // getOrderBy.
            orderAttrs.sort((attr1, attr2) -> {
                Integer seq1 = attr1.getInt("seq");
                Integer seq2 = attr2.getInt("seq");
                return seq1 - seq2;
            });
            ruleOrder.setOrderAttrs(orderAttrs);
            orderRules.put(ruleId, ruleOrder);
        }
        return orderRules;
    }

    private void getHandleExpandNeedFields() {
        // DefaultMatchingRuleOutExpand is given as the default implementation; the callback adds
        // each non-null field list it receives.
        PluginProxy<IInvMatchruleoutExpand> pluginProxy = PluginProxy.create(new DefaultMatchingRuleOutExpand(),
                IInvMatchruleoutExpand.class, "SCMC_IM_INV_MATCHRULEOUT");
        pluginProxy.callAfter(plugin -> {
            List<String> fields = plugin.getHandleNeedFields(formid, entry);
            if (fields != null) {
                handleExpandNeedFields.addAll(fields);
            }
            return fields;
        });
    }

    /**
     * Resolves a dotted path from the source entity. A path ending in id through base data returns
     * Long at once, a flex property returns String, base data steps into its base entity for the
     * next key, and any other property returns its own type.
     */
    private Class<?> getFieldPropType(String source, String srccol) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(source);
        String[] keys = srccol.split("\\.");
        // keys[0]为首级字段
        IDataEntityProperty pro = mainType.findProperty(keys[0]);
        if (keys.length > 1) {
            // 从第二个开始取
            for (int i = 1; i < keys.length; i++) {
                if (pro instanceof BasedataProp) {
                    String propSubContent = keys[i];
                    if ("id".equals(propSubContent)) {
                        return Long.class;
                    }
                    if (pro instanceof FlexProp) {
                        return String.class;
                    }
                    MainEntityType type = MetadataServiceHelper
                            .getDataEntityType(((BasedataProp) pro).getBaseEntityId());
                    pro = type.findProperty(propSubContent);
                } else {
                    return pro.getPropertyType();
                }
            }
            return pro.getPropertyType();
        } else {
            return pro.getPropertyType();
        }
    }

    /**
     * Picks the bound that sorts nulls first for B and last for C in either direction: asc with B
     * yields the minimum date, desc with B the maximum, and C the reverse. Other types fall back
     * to the column name.
     */
    private String getKsqlLimitValue(Class<?> propType, String type, String valueouttype, String defaultCol) {
        if (Date.class == propType) {
            if ("asc".equals(type)) {
                if ("B".equals(valueouttype)) {
                    return DATE_MIN_VALUE;
                } else if ("C".equals(valueouttype)) {
                    return DATE_MAX_VALUE;
                }
            } else if ("desc".equals(type)) {
                if ("B".equals(valueouttype)) {
                    return DATE_MAX_VALUE;
                } else if ("C".equals(valueouttype)) {
                    return DATE_MIN_VALUE;
                }
            }
        }
        return defaultCol;
    }

    /**
     * Values that are empty, zero or on the row's no-update list produce no filter, which widens
     * the stock search for that column.
     */
    private List<QFilter> buildBalanceFilters(Map<String, String> filterFields, int index, Long materialmasterid,
                                              List<String> entryNoUpdateFieldValueList) {
        List<QFilter> filters = new ArrayList<>(filterFields.size());
        for (Entry<String, String> filterField : filterFields.entrySet()) {
            String srcbillcol = filterField.getValue();
            Object value = getEntryValue(srcbillcol, index);
            if (isNullValue(value) || entryNoUpdateFieldValueList.contains(getPure(srcbillcol))){
                continue;
            }
            // The material column filters on the master id passed in, not on the row material's
            // own id; other base data filters on its primary key.
            if (materialCol.equals(srcbillcol)) {
                value = materialmasterid;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            String invacccol = filterField.getKey();
            QFilter filter = new QFilter(invacccol, "=", value);
            filters.add(filter);
        }
        return filters;
    }

    /**
     * The value reader closes over the row index, so plugins read this row's fields by key.
     * Filters from all plugins are appended, and null or empty lists are skipped.
     */
    private List<QFilter> getExtendFilters(int index){

        List<QFilter> extendFilters = new ArrayList<>();

        PluginProxy<IInvMatchruleoutExpand> pluginProxy = PluginProxy.create(new DefaultMatchingRuleOutExpand(),
                IInvMatchruleoutExpand.class, "SCMC_IM_INV_MATCHRULEOUT");
        List<List<QFilter>> filterList = pluginProxy.callAfter(plugin -> plugin.getFilter(field -> getEntryValue(field,index), formid, entry));
        if (filterList != null && !filterList.isEmpty()) {
            for (List<QFilter> qFilters : filterList){
                if (qFilters != null && !qFilters.isEmpty()) {
                    extendFilters.addAll(qFilters);
                }
            }
        }
        return extendFilters;
    }

    /**
     * Lot-tracking records are narrowed to the row's organization and material master; there are
     * no filters when lot tracking is not checked.
     */
    private List<QFilter> buildLotintrkFilters(boolean needCheckLotinTrack, Long orgid, Long materialMasterid) {
        if (needCheckLotinTrack) {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("org", "=", orgid));
            filters.add(new QFilter("materialmaster", "=", materialMasterid));
            return filters;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Adds a warehouse IN filter from the user's warehouse isolation only when no warehouse filter
     * exists yet and a warehouse column is mapped. A null or empty result adds nothing.
     */
    private void addWarehouseIsolateFilter(List<QFilter> balanceFilters, Long orgid) {
        boolean hasWarehouseFilter = false;
        for (QFilter filter : balanceFilters) {
            String property = filter.getProperty();
            if (property.equals("warehouse")) {
                hasWarehouseFilter = true;
                break;
            }
        }
        if (hasWarehouseFilter || StringUtils.isBlank(wareHouseCol)) {
            return;
        }
        // 按仓库隔离管控得到仓库id
        Set<Long> warehouseIds = InvBizDataCtrlHelper.buildLimitHelper(new WarehouseIsolateResultHandle())
                .getDataByUser(Collections.singletonList(orgid), formid, wareHouseCol);
        // 非空则限定仓库范围
        if (warehouseIds != null && !warehouseIds.isEmpty()) {
            balanceFilters.add(new QFilter("warehouse", "in", warehouseIds));
        }
    }

    /**
     * Fills four selector sets: raw balance columns, computed or translated balance expressions,
     * nulltrans expressions evaluated in the balance query, and aliased lot-tracking columns. id
     * is always selected because the joins and the final sort use it.
     */
    private void getAllSelectors(boolean needCheckLotinTrack, MatchingRuleOutOrder orderRule,
                                 Set<String> balanceSelectorSet, Set<String> balanceTranSelectorSet,
                                 Set<String> balanceNullTranSelectorSet, Set<String> lotintrkSelectorSet) {
        balanceSelectorSet.add("id");
        for (Entry<String, String> matchFirstField : this.matchFirstFields.entrySet()) {
            addBalanceSelectorSet(balanceSelectorSet, balanceTranSelectorSet, matchFirstField.getKey());
        }
        for (Entry<String, String> updateField : this.updateFields.entrySet()) {
            addBalanceSelectorSet(balanceSelectorSet, balanceTranSelectorSet, updateField.getKey());
        }
        // These three columns are the join keys between balance rows and lot-tracking rows.
        if (needCheckLotinTrack) {
            // 如果包含业务批次维度，在这里补上批次、生产日期和保质期
            balanceSelectorSet.add("lotnum");
            balanceSelectorSet.add("producedate");
            balanceSelectorSet.add("expirydate");
            addLotintrkSelectorSet(lotintrkSelectorSet, "lotnumber");
            addLotintrkSelectorSet(lotintrkSelectorSet, "producedate");
            addLotintrkSelectorSet(lotintrkSelectorSet, "expirydate");
        }
        List<DynamicObject> orderAttrs = orderRule.getOrderAttrs();
        // A rule without sort entries still gets the match-first and update columns selected
        // above.
        if (orderAttrs.isEmpty()) {
            return;
        }
        for (DynamicObject orderAttr : orderAttrs) {
            String source = orderAttr.getString("source");
            String srccol = orderAttr.getString("srccol");
            String type = orderAttr.getString("type");
            Long orderId = orderAttr.getLong("id");

            // Columns from sources other than balance and lot tracking are not selected.
            if ("im_inv_realbalance".equals(source)) {
                addBalanceSelectorSet(balanceSelectorSet, balanceTranSelectorSet, srccol);
            } else {
                if ("im_lotintrack".equals(source) && needCheckLotinTrack) {
                    addLotintrkSelectorSet(lotintrkSelectorSet, srccol);
                }
            }
            String valueouttype = orderAttr.getString("valueouttype");
            if ("B".equals(valueouttype) || "C".equals(valueouttype)) {
                // 如果指定了空置类型，添加nulltrans列
                String nullTranCol = nulltransCases.get(orderId);
                if (nullTranCol != null) {
                    if ("im_inv_realbalance".equals(source)) {
                        balanceNullTranSelectorSet.add(nullTranCol);
                        balanceTranSelectorSet.add(srccol.concat(NULLTRANS_SUF));
                    } else if ("im_lotintrack".equals(source) && needCheckLotinTrack) {
                        lotintrkSelectorSet.add(nullTranCol);
                    }
                }
            }
            if ("custom".equals(type)) {
                String customTranCol = customtransCases.get(orderId);
                if (customTranCol != null) {
                    if ("im_inv_realbalance".equals(source)) {
                        balanceTranSelectorSet.add(customTranCol);
                    }
                    else if ("im_lotintrack".equals(source) && needCheckLotinTrack) {
                        lotintrkSelectorSet.add(customTranCol);
                    }
                }
            }
        }
    }

    /**
     * Reservation-sensitive quantities come from aliased columns of the computed dataset, e.g.
     * avbqty is selected as avbbqty as avbqty. avbbaseqty keeps its name but still comes from that
     * dataset, and all other keys are selected as they are.
     */
    private void addBalanceSelectorSet(Set<String> normalSet, Set<String> tranSet, String key) {
        if (RESERVE_QTYFIELDS.contains(key)) {
            switch (key) {
                case "avbqty":
                    tranSet.add(new StringBuilder("avbbqty as avbqty").toString());
                    break;
                case "avbbaseqty":
                    tranSet.add(key);
                    break;
                case "avbqty2nd":
                    tranSet.add(new StringBuilder("avbbtndqty as avbqty2nd").toString());
                    break;
                case "lockqty":
                    tranSet.add(new StringBuilder("reserveqty as lockqty").toString());
                    break;
                case "lockbaseqty":
                    tranSet.add(new StringBuilder("reservebaseqty as lockbaseqty").toString());
                    break;
                case "lockqty2nd":
                    tranSet.add(new StringBuilder("reserveunit2ndqty as lockqty2nd").toString());
                    break;
            }
        } else {
            normalSet.add(key);
        }
    }

    /**
     * Example: lotnumber becomes lotnumber as trk_lotnumber.
     */
    private void addLotintrkSelectorSet(Set<String> selectorSet, String key) {
        selectorSet.add(new StringBuilder(key).append(" as ").append(LOTINTRK_PRE).append(key).toString());
    }

    private DataSet getInvAccAndLotTrkDataSet(boolean needCheckLotinTrack, MatchingRuleOutOrder orderRule,
                                              List<QFilter> balanceFilters, List<QFilter> lotintrkFilters, List<QFilter> matchFirstFilters) {
        Set<String> balanceSelectorSet = new HashSet<>();
        Set<String> balanceTranSelectorSet = new HashSet<>();
        Set<String> balanceNullTranSelectorSet = new HashSet<>();
        Set<String> lotintrkSelectorSet = new HashSet<>();
        getAllSelectors(needCheckLotinTrack, orderRule, balanceSelectorSet, balanceTranSelectorSet,
                balanceNullTranSelectorSet, lotintrkSelectorSet);
        DataSet invAccDataSet = getInvAccDataSet(balanceSelectorSet, balanceTranSelectorSet, balanceNullTranSelectorSet,
                balanceFilters);
        // When match-first fields exist, a second balance query adds the row's filters to the
        // match-first filters. Through the left join, ids it returns get matchfirst 1 and all
        // others 0.
        boolean hasMatchFirst = false;
        if (!matchFirstFilters.isEmpty()) {
            hasMatchFirst = true;
            // This changes the list passed in, which getMatchingResult builds fresh for each row.
            matchFirstFilters.addAll(balanceFilters);
            DataSet matchFirstDataSet = QueryServiceHelper.queryDataSet(MatchingRuleOutNewHelper.class.getName(),
                    InvAccConst.getBalTb(), "id as matchfirstId", matchFirstFilters.toArray(new QFilter[matchFirstFilters.size()]), "");
            invAccDataSet = invAccDataSet
                    .leftJoin(matchFirstDataSet)
                    .on("id", "matchfirstId")
                    .select(invAccDataSet.getRowMeta().getFieldNames(),
                            new String[] { "case when matchFirstId is null then 0 else 1 end matchfirst" })
                    .finish();
        }
        // The inner join keeps only balances whose lot, production date and expiry date match the
        // newest tracking record of that combination; balances without such a record drop out.
        if (needCheckLotinTrack) {
            Set<Long> ids = getLotTrakIds(lotintrkFilters);
            QFilter idFilter = new QFilter("id", "in", ids);
            DataSet lotintrkDataSet = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), "im_lotintrack", String.join(",", lotintrkSelectorSet),
                            idFilter.toArray(), "")
                    .distinct();
            invAccDataSet = invAccDataSet
                    .join(lotintrkDataSet, JoinType.INNER)
                    .on("lotnum", "trk_lotnumber")
                    .on("producedate", "trk_producedate")
                    .on("expirydate", "trk_expirydate")
                    .select(invAccDataSet.getRowMeta().getFieldNames(), lotintrkDataSet.getRowMeta().getFieldNames())
                    .finish();
        }
        // Sorting happens last, so it can use the matchfirst flag and the joined lot-tracking
        // columns.
        List<String> orderbys = getOrderBy(orderRule, hasMatchFirst, needCheckLotinTrack);
        return invAccDataSet.orderBy(orderbys.toArray(new String[orderbys.size()]));
    }

    /**
     * Groups tracking records by lot, production date and expiry date, and keeps for each group
     * the id of the record with the latest biztime.
     */
    private Set<Long> getLotTrakIds(List<QFilter> lotintrkFilters) {
        Set<Long> ids = new HashSet<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_lotintrack",
                "id,biztime,lotnumber,producedate,expirydate", lotintrkFilters.toArray(new QFilter[lotintrkFilters.size()]), "");
        // 根据lotnumber、producedate、expirydate分组，取biztime最大的id
        dataSet = dataSet.groupBy(new String[] { "lotnumber", "producedate", "expirydate" }).maxP("biztime", "id")
                .finish();
        try {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        } finally {
            dataSet.close();
        }
        return ids;
    }

    private DataSet getInvAccDataSet(Set<String> balanceSelectorSet, Set<String> balanceTranSelectorSet,
                                     Set<String> balanceNullTranSelectorSet, List<QFilter> balanceFilters) {
        // Every balance entity field is queried, together with the requested columns and nulltrans
        // expressions, so reservation merging and the available-quantity computation have their
        // inputs; the final select narrows the columns.
        MainEntityType invaccEntityType = EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb());
        Set<String> allBalanceSelectorSet = new HashSet<>();
        allBalanceSelectorSet.addAll(invaccEntityType.getAllFields().keySet());
        allBalanceSelectorSet.addAll(balanceSelectorSet);
        allBalanceSelectorSet.addAll(balanceNullTranSelectorSet);
        DataSet balanceDataSet = QueryServiceHelper.queryDataSet(MatchingRuleOutNewHelper.class.getName(),
                InvAccConst.getBalTb(), String.join(",", allBalanceSelectorSet),
                balanceFilters.toArray(new QFilter[balanceFilters.size()]), "");
        // 合并预约量
        balanceDataSet = mergeReserveQty(balanceDataSet);

        Set<String> allResultSelectorSet = new HashSet<>(
                balanceSelectorSet.size() + balanceTranSelectorSet.size());
        allResultSelectorSet.addAll(balanceSelectorSet);
        // 添加nulltrans和custom标记
        allResultSelectorSet.addAll(balanceTranSelectorSet);
        // Drops balances with no positive quantity in the matching column, e.g. avbqty > 0.
        String qtyNotZerofilter = new StringBuilder(currentInvaccQtyCol).append(" > 0").toString();
        DataSet avbbaseqtyDataSet = ReserveHelper.getAvbbaseqty(balanceDataSet)
                .select(allResultSelectorSet.toArray(new String[allResultSelectorSet.size()]))
                .filter(qtyNotZerofilter);
        return avbbaseqtyDataSet;
    }

    /**
     * Example: with match-first fields, seq 1 producedate asc with B, and seq 2 custom grade, the
     * result is matchfirst desc, producedate_nulltrans asc, grade_customtrans asc, id asc.
     */
    private List<String> getOrderBy(MatchingRuleOutOrder orderRule, boolean hasMatchFirst,
                                    boolean needCheckLotinTrack) {
        List<DynamicObject> orderAttrs = orderRule.getOrderAttrs();
        List<String> orderbys = new ArrayList<>(orderAttrs.size() + 2);
        if (hasMatchFirst) {
            orderbys.add("matchfirst desc");
        }
        for (DynamicObject orderAttr : orderAttrs) {
            Long orderId = orderAttr.getLong("id");
            String source = orderAttr.getString("source");
            String srccol = orderAttr.getString("srccol");
            String type = orderAttr.getString("type");
            String valueouttype = orderAttr.getString("valueouttype");
            // Lot-tracking sort entries are dropped when no lot-tracking join took place, because
            // their columns do not exist.
            if ("im_lotintrack".equals(source) && !needCheckLotinTrack) {
                continue;
            }
            if ("im_lotintrack".equals(source)) {
                srccol = LOTINTRK_PRE.concat(srccol);
            }
            // Custom ordering always sorts its rank ascending, whatever type says. Without a
            // translation the entry adds no sort key.
            if ("custom".equals(type)) {
                String customTranCol = customtransCases.get(orderId);
                // 控件类型为custom，但未写order配置，等同于空
                if (customTranCol != null) {
                    srccol = srccol.concat(CUSTOMTRANS_SUF);
                    orderbys.add(new StringBuilder(srccol).append(' ').append("asc").toString());
                }
                continue;
            }
            if ("B".equals(valueouttype) || "C".equals(valueouttype)) {
                String nullTranCol = nulltransCases.get(orderId);
                if (nullTranCol != null) {
                    srccol = srccol.concat(NULLTRANS_SUF);
                }
            }
            // Any other entry sorts by its column, or by its nulltrans alias, in the configured
            // direction.
            orderbys.add(new StringBuilder(srccol).append(' ').append(type).toString());
        }
        // 最后加上id，保证查询结果稳定
        orderbys.add("id asc");
        return orderbys;
    }

    /**
     * invAccDataSet：排序后的数据集
     */
    private Map<String, Object> getEntryAllInfoListMap(DataSet invAccDataSet, int index, Long srcEntryId,
                                                       BigDecimal qty, BigDecimal dQty, Long orgid,
                                                       DynamicObject material, DynamicObject unit, DynamicObject dunit, MatchingRuleOutOrder orderRule,
                                                       List<String> entryNoUpdateFieldValueList, boolean needCheckLotinTrack) {
        // Walks the sorted stock and gives each balance row part of the row's quantity until none
        // is left. Returns the row's summary map, with one map per allocated balance under
        // entryInfo.
        Long materialid = (Long) material.getPkValue();
        DynamicObject materialmaster = material.getDynamicObject("masterid");
        Long materialmasterid = (Long) materialmaster.getPkValue();
        Long masterId = (Long) ((DynamicObject) material.get("masterId")).getPkValue();
        Map<String, Object> info = materialInfo.get(masterId);
        String unitConvertDir = (String) info.get("unitconvertdir");

        BigDecimal plusQty = qty;

        String overallMatchCol = orderRule.getOverallMatchCol();
        String preOverallMatchVal = null;
        String overallMatchVal = null;
        boolean needOverallMatch = false;
        if (overallMatchCol != null) {
            // Overall matching is ignored when its column comes from lot tracking and no lot join
            // took place.
            if (overallMatchCol.startsWith(LOTINTRK_PRE) && !needCheckLotinTrack) {
                needOverallMatch = false;
            } else {
                needOverallMatch = true;
            }
        }
        Map<String, Object> handleExpandNeedFieldValues = getHandleExpandNeedFieldValues(index);
        int seq = 0;
        List<Map<String, Object>> singleEntryInfoList = new ArrayList<>(16);
        for (Row row : invAccDataSet) {
            // Example without overall matching: quantity 10 against balances of 6 and 7 takes 6,
            // then takes 4 and records 3 left on that balance, then stops with plusQty 0.
            if (plusQty.compareTo(BigDecimal.ZERO) <= 0 && !needOverallMatch) {
                break;
            }
            Long invaccId = row.getLong("id");
            BigDecimal invaccQty = row.getBigDecimal(currentInvaccQtyCol);
            /** 优先取已匹配后剩余的库存数量 **/
            BigDecimal remainRecordQty = MatchingRuleOutPageCache.getRemainQtyByPageCache(view,invaccId);
            if (view == null){
                 remainRecordQty = remainRecordQtyMapInner.get(invaccId);
            }
            if (remainRecordQty != null){
                invaccQty = remainRecordQty;
            }
            // Balances used up by earlier rows are skipped.
            if (BigDecimal.ZERO.compareTo(invaccQty) >= 0) {
                continue;
            }
            boolean currentRowOverall = false;
            if (needOverallMatch) {
                Object overallMatchObj = row.get(overallMatchCol);
                if (overallMatchObj != null) {
                    overallMatchVal = overallMatchObj.toString();
                } else {
                    overallMatchVal = NULL_STR;
                }
                // Example with overall matching, quantity 10, balances A(x,6), B(x,7), C(y,5): A
                // and B are taken whole, leaving plusQty -3. C has a new value and no quantity is
                // left, so the loop stops.
                if (preOverallMatchVal == null || overallMatchVal.equals(preOverallMatchVal)
                        || plusQty.compareTo(BigDecimal.ZERO) > 0) {
                    // 如果值和上一个对应值相同，或者剩余数量大于0，则当前行仍然可以处理
                    currentRowOverall = true;
                }
                preOverallMatchVal = overallMatchVal;
            }
            if (plusQty.compareTo(BigDecimal.ZERO) <= 0 && !currentRowOverall) {
                break;
            }
            long entryId = srcEntryId;
            // The first allocation reuses the source entry id unless that id is 0; each later
            // allocation gets a new id from entryTable.
            if (entryId == 0L || seq > 0) {
                // 如果单据传入的主键id是0，或者已经添加了实际有效分录，则生成新的分录id，否则复用原有id
                entryId = getEntryId();
            }
            BigDecimal currentQty;
            // Overall-match rows always take the whole balance.
            if (plusQty.compareTo(invaccQty) < 0 && !currentRowOverall) {
                // 未匹配数量比当前行的库存可用少且非整体匹配时，单据分录取未匹配的数量
                currentQty = plusQty;
            } else {
                // 否则都应该单据分录取库存可用数量
                currentQty = invaccQty;
            }
            // invaccPlusQty is what the balance keeps after this allocation; it is zero whenever
            // the whole balance was taken.
            BigDecimal invaccPlusQty = invaccQty.subtract(currentQty);
            plusQty = plusQty.subtract(currentQty);
            Map<String, Object> singleEntryMap = putReturnEntryMap(row, invaccId, entryId, materialid, currentQty,
                    entryNoUpdateFieldValueList);
            singleEntryInfoList.add(singleEntryMap);
            // Passes the allocation and the leftover to the page cache; without a view the
            // leftover goes into remainRecordQtyMapInner instead.
            MatchingRuleOutPageCache.updateMatchPageCache(view, entryId, invaccId, currentQty, invaccPlusQty);
            if (view == null){
                remainRecordQtyMapInner.put(invaccId,invaccPlusQty);
            }
            seq++;
        }
        // Quantities are rounded half up to the unit precision. The other-unit quantity uses 0
        // decimals when no other unit is set.
        Integer precision = (Integer) unit.get("precision");
        Integer dPrecision = ( dunit == null ? 0 : (Integer) dunit.get("precision"));
        Map<String, Object> entryMap = new HashMap<>(10);
        entryMap.put("orgid", orgid);
        entryMap.put("materialmasterid", materialmasterid);
        entryMap.put("materialname", materialmaster.getString("name"));
        entryMap.put("rulename", orderRule.getRuleName());
        entryMap.put("qtyCol", getPure(currentQtyCol));
        entryMap.put("qty", qty.setScale(precision, RoundingMode.HALF_UP));
        entryMap.put("dQty", dQty.setScale(dPrecision, RoundingMode.HALF_UP));
        // plusQty is the unmatched remainder: positive for a shortage, negative when overall
        // matching took more than asked.
        entryMap.put("plusQty", plusQty.setScale(precision, RoundingMode.HALF_UP));
        entryMap.put("saveshortagerow", saveshortagerow);
        entryMap.put("expandNeedFieldValues", handleExpandNeedFieldValues);
        entryMap.put("entryInfo", singleEntryInfoList);
        entryMap.put("isUseAuxQty",materialUseAuxUnit);
        if(!StringUtils.isEmpty(dQtyCol)){
            entryMap.put("dQtyCol", getPure(dQtyCol));
        }
        entryMap.put("unitConvertDir",unitConvertDir);
        entryMap.put("qtyCol2nd",qtyCol2nd);
        // isZero is read back from materialInfo, where getMatchingResult stored it for this row.
        entryMap.put("isZero",info.get("isZero"));

        return entryMap;
    }

    /**
     * Reads each plugin-requested field from the current entry row and turns base data into its
     * primary key. Results are keyed by the field name without its prefix.
     */
    private Map<String, Object> getHandleExpandNeedFieldValues(int index) {
        Map<String, Object> handleExpandNeedFieldValues = new HashMap<>(handleExpandNeedFields.size());
        for (String field : handleExpandNeedFields) {
            Object fieldValue = getEntryValue(new StringBuilder(entry).append('.').append(field).toString(),
                    index);
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject) fieldValue).getPkValue();
            }
            handleExpandNeedFieldValues.put(getPure(field), fieldValue);
        }
        return handleExpandNeedFieldValues;
    }

    private Map<String, Object> putReturnEntryMap(Row row, Long invaccId, Long entryId, Long materialid,
                                                  BigDecimal currentQty,
                                                  List<String> entryNoUpdateFieldValueList) {
        /** 用LinkedHashMap保证更新顺序，默认按配置的returnorder排序 **/
        Map<String, Object> singleEntryMap = new LinkedHashMap<>(updateFields.size() * 2);
        singleEntryMap.put("entryId", entryId);
        singleEntryMap.put("invaccId", invaccId);
        for (Entry<String, String> updateField : updateFields.entrySet()) {
            String invacccol = updateField.getKey();
            String srcbillcol = getPure(updateField.getValue());
            // 物料、数量直接赋值，其它字段都从库存拿数
            if (entryNoUpdateFieldValueList.contains(srcbillcol)){
                continue;
            }
            // material gets the row's own material id, and the matching quantity column gets the
            // allocated amount. Other quantity fields are skipped; everything else is copied from
            // the balance row by its balance column name.
            if ("material".equals(invacccol)) {
                singleEntryMap.put(srcbillcol, materialid);
            } else if (currentInvaccQtyCol.equals(invacccol)) {
                singleEntryMap.put(srcbillcol, currentQty);
            }else {
                if (ALL_QTYFIELDS.contains(invacccol)) {
                    continue;
                }
                Object value = row.get(invacccol);
                singleEntryMap.put(srcbillcol, value);
            }
        }
        return singleEntryMap;
    }

    private void addLotMainFileReturn(List<Map<String, Object>> entryInfoList) {
        // Adds lot master file ids and return fields to allocated entries whose lot number is
        // filled, but only when lot master files are in use.
        boolean isUseLotMF = LotMainFileHelper.isUseLotMainFile();
        if (!isUseLotMF) {
            return;
        }
        String lotnumKey = getPure(lotnumCol);
        // 链接批次主档，创建批次构造器
        RowMeta lotRowMeta = new RowMeta(new Field[] {
                new Field("invaccId", DataType.LongType),
                new Field("entry_materialid", DataType.LongType),
                new Field("entry_orgid", DataType.LongType),
                new Field("entry_lotnum", DataType.StringType)
        });
        // Collects one row per allocated entry that has a lot number, carrying the balance id,
        // material master, organization and lot.
        DataSetBuilder lotDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(lotRowMeta);
        Set<String> lotnums = new HashSet<>();
        for (Map<String, Object> entryMap : entryInfoList) {
            // Empty maps (rows without a rule) and error rows carry no entryInfo and are skipped.
            if (entryMap.isEmpty() || entryMap.containsKey("errMsg")) {
                continue;
            }
            Long orgid = (Long) entryMap.get("orgid");
            Long materialmasterid = (Long) entryMap.get("materialmasterid");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> singleEntryInfoList = (List<Map<String, Object>>) entryMap.get("entryInfo");
            for (Map<String, Object> singleEntryMap : singleEntryInfoList) {
                Long invaccId = (Long) singleEntryMap.get("invaccId");
                String lotnum = (String) singleEntryMap.get(lotnumKey);
                if (lotnum == null || lotnum.isEmpty()) {
                    continue;
                }
                lotnums.add(lotnum);
                lotDsBuilder.append(new Object[] {
                        invaccId,
                        materialmasterid,
                        orgid,
                        lotnum
                });
            }
        }
        // No lot numbers means nothing to look up, so no service calls are made.
        if (lotnums.isEmpty()) {
            return;
        }
        // 得到批次主档配置
        @SuppressWarnings("unchecked")
        Set<DynamicObject> lotCfgs = (Set<DynamicObject>) DispatchServiceHelper.invokeBizService("mpscmm",
                "mscommon", "LotMainFileService", "getLotMainFileBillConfigByBillAndLotNum",
                new Object[] {
                        formid,
                        entry,
                        billDynObj,
                        lotnumCol
                });
        if (lotCfgs == null || lotCfgs.size() == 0) {
            return;
        }
        // Only the first returned configuration is used.
        DynamicObject lotCfg = new ArrayList<>(lotCfgs).get(0);
        String lotidCol = lotCfg.getString("lotidfield");
        // 获取对应的批次主档和父单据分录回写映射
        Long lottypeid = lotCfg.getDynamicObject("masterfiletype").getLong("id");
        Integer lotUnqCtrl = (Integer) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                "LotMainFileService", "getUnqctrl", new Object[] {});
        DynamicObject firstEntry;
        // The return-field mapping is requested with one sample entry: the first selected row in
        // the model, or the first entry object when there is no model.
        if (model != null) {
            firstEntry = model.getEntryRowEntity(entry, selectRows.get(0));
        } else {
            firstEntry = entriesDynObj.get(0);
        }
        @SuppressWarnings("unchecked")
        Map<String, String> lotMainFileReturnParamMaps = (Map<String, String>) DispatchServiceHelper.invokeBizService(
                "mpscmm", "mscommon", "LotMainFileService", "getReturnParamMapping",
                new Object[] {
                        billDynObj,
                        firstEntry,
                        lotidCol
                });
        // 第一步：链接批次数据集到构造后数据集，并链接批次主档获取批次id和回写字段信息
        DataSet lotEntryDataSet = lotDsBuilder.build();
        // Lot master columns to select are the fixed key columns plus every lot field in the
        // return mapping.
        Set<String> lotSelectorSet = new HashSet<>(4 + lotMainFileReturnParamMaps.size());
        lotSelectorSet.add("id");
        lotSelectorSet.add("number");
        lotSelectorSet.add("material");
        lotSelectorSet.add("createorg");
        lotSelectorSet.addAll(lotMainFileReturnParamMaps.keySet());
        DataSet lotMainFileDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_lot",
                String.join(",", lotSelectorSet),
                new QFilter("number", "in", lotnums).and("masterfiletype", "=", lottypeid).toArray(), "");
        JoinDataSet tempDataSet = lotEntryDataSet
                .join(lotMainFileDataSet)
                .on("entry_lotnum", "number")
                .on("entry_materialid", "material");
        // Uniqueness control codes 3 and 4 also match the lot's creating organization to the row's
        // organization.
        if (lotUnqCtrl == 3 || lotUnqCtrl == 4) {
            tempDataSet.on("entry_orgid", "createorg");
        }
        DataSet result = tempDataSet.select(lotMainFileDataSet.getRowMeta().getFieldNames(), new String[] { "invaccId" })
                .finish();
        Map<Long, Map<String, Object>> lotReturnMap = new HashMap<>();
        for (Row row : result ) {
            Map<String, Object> lotReturnAttrs = new HashMap<>(lotMainFileReturnParamMaps.size());
            Long invaccId = row.getLong("invaccId");
            Long lotid = row.getLong("id");
            // The lot id is stored under the lot id field name. If a balance matches several lots,
            // the last row read wins.
            lotReturnAttrs.put(getPure(lotidCol), lotid);
            for (Entry<String, String> returnEntry : lotMainFileReturnParamMaps.entrySet()) {
                String lotKey = returnEntry.getKey();
                String billKey = returnEntry.getValue();
                // 必须为分录字段，且排除批次主档map中的"number"键
                if (billKey.lastIndexOf('.') == -1 || "number".equals(lotKey)) {
                    continue;
                }
                lotReturnAttrs.put(getPure(billKey), row.get(lotKey));
            }
            lotReturnMap.put(invaccId, lotReturnAttrs);
        }
        // 第二步：将批次回写字段信息放到单据数据返回内
        for (Map<String, Object> entryMap : entryInfoList) {
            if (entryMap.isEmpty() || entryMap.containsKey("errMsg")) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> singleEntryInfoList = (List<Map<String, Object>>) entryMap.get("entryInfo");
            for (Map<String, Object> singleEntryMap : singleEntryInfoList) {
                Long invaccId = (Long) singleEntryMap.get("invaccId");
                Map<String, Object> lotReturnAttrs = lotReturnMap.get(invaccId);
                if (lotReturnAttrs == null) {
                    continue;
                }
                for (Entry<String, Object> lotReturnAttr : lotReturnAttrs.entrySet()) {
                    String lotReturnCol = lotReturnAttr.getKey();
                    Object lotReturnValue = lotReturnAttr.getValue();
                    // putIfAbsent keeps values already set from the balance row's update fields.
                    singleEntryMap.putIfAbsent(lotReturnCol, lotReturnValue);
                }
            }
        }

    }

    /**
     * 根据匹配不足时返回方式策略进行配货，再判断数量是否充足
     *
     * @param entryInfoList the entry info list
     * @return 是否为匹配不足做出选择
     */
    public boolean showConfirmIfNeed(List<Map<String, Object>> entryInfoList) {
        // 如果没有页面对象或者匹配不足选择不提示时
        if (view == null || "match".equals(matchshortage)) {
            return false;
        }
        // 如果所有行的未匹配数量都小于等于0，则不用提示
        boolean isEnough = true;
        // selectRowIndex follows positions in entryInfoList, which match selectRows one to one.
        // Error rows occur only without a view, and then this method has already returned.
        int selectRowIndex = 0;
        StringBuilder notEnoughMsgBuilder = new StringBuilder();
        for (Map<String, Object> entryInfo : entryInfoList) {
            if (entryInfo.isEmpty()) {
                selectRowIndex++;
                continue;
            }
            BigDecimal plusQty = (BigDecimal) entryInfo.get("plusQty");
            // Only a positive remainder counts as a shortage; negative remainders from overall
            // matching do not.
            if (plusQty.compareTo(BigDecimal.ZERO) > 0) {
                isEnough = false;
                int index = selectRows.get(selectRowIndex);
                String materialName = (String) entryInfo.get("materialname");
                String ruleName = (String) entryInfo.get("rulename");
                boolean isZero = (boolean)entryInfo.get("isZero");
                String notEnoughMsg = "";
                // This holds only when matching by the second quantity with a non-zero row
                // quantity. Rows with a zero quantity get the plain message.
                if(isAvbQty2nd && (!isAvbQty2nd || !isZero)) {
                    notEnoughMsg = String.format(
                            ResManager.loadKDString("第%1$d行的物料：%2$s %3$s，不足辅助数量为：%4$s。",
                                    "MatchingRuleOutHandler_8", "scmc-im-business"),
                            index + 1, materialName, ruleName, plusQty);
                }else{
                    notEnoughMsg = String.format(
                            ResManager.loadKDString("第%1$d行的物料：%2$s %3$s，不足数量为：%4$s。", "MatchingRuleOutHandler_4",
                                    "scmc-im-business"),
                            index + 1, materialName, ruleName, plusQty);
                }

                notEnoughMsgBuilder.append(notEnoughMsg).append("\n");
            }
            selectRowIndex++;
        }
        if (!isEnough) {
            // 如果存在库存不足，则提示
            ConfirmCallBackListener cb = new ConfirmCallBackListener("cb_matchruleout_new", formPlugin);
            Map<String, Object> matchResult = new HashMap<>(5);
            matchResult.put("formid", formid);
            matchResult.put("entry", entry);
            matchResult.put("operatekey", operatekey);
            matchResult.put("selectRows", this.selectRows);
            matchResult.put("entryInfoList", entryInfoList);
            // notmatch only informs the user; other policies let the user choose whether to match
            // the existing stock.
            if ("notmatch".equals(matchshortage)) {
                view.showConfirm(ResManager.loadKDString("以下物料库存不足", "MatchingRuleOutHandler_5", "scmc-im-business"),
                        notEnoughMsgBuilder.toString(), MessageBoxOptions.None, ConfirmTypes.Default, cb, null,
                        SerializationUtils.toJsonString(matchResult));
            } else {
                view.showConfirm(
                        ResManager.loadKDString("以下物料库存不足，是否按现有库存匹配？", "MatchingRuleOutHandler_6", "scmc-im-business"),
                        notEnoughMsgBuilder.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null,
                        SerializationUtils.toJsonString(matchResult));
            }
            // True tells the caller that a dialog is pending.
            return true;
        }
        return false;
    }

    /**
     * 如果包含'.'，则取出最后一个'.'后面的字符串
     *
     * @param value the value
     * @return pure value
     */
    protected static String getPure(String value) {
        // Example: billentry.material gives material; a name without dots is returned unchanged.
        int lastIndex = value.lastIndexOf('.');
        if (lastIndex != -1) {
            return value.substring(lastIndex + 1);
        } else {
            return value;
        }
    }

    /**
     * Null, empty strings and numeric zero all count as empty. 0.00 counts too, because compareTo
     * ignores scale.
     */
    private static boolean isNullValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof BigDecimal) {
            return BigDecimal.ZERO.compareTo((BigDecimal) value) == 0;
        }
        return false;
    }

    private long getEntryId() {
        // Needs entryTable to be set; returns a new id for that table.
        return DB.genLongId(entryTable);
    }

    private Long getEntryId(int index) {
        // Uses the position in entriesDynObj, so row indexes must match that collection.
        return (Long) ((DynamicObject) entriesDynObj.get(index)).getPkValue();
    }

    /**
     * 根据行索引和字段，获取行上的字段值
     *
     * @param fieldKey 字段
     * @param index    行索引
     * @return 行上字段值 entry value
     */
    protected abstract Object getEntryValue(String fieldKey, int index);

    /**
     * 合并预约量
     */
    private DataSet mergeReserveQty(DataSet balanceDataSet) {
        // Reservation merging runs only when the supply chain parameter is on and reservation rows
        // exist.
        if (!SupplyChainParameterHelper.getScmParam()) {
            return balanceDataSet;
        }
        // spqtyDataset - 结构 invid,spbaseqty,spqty,spqty2nd
        DataSet spDataSet = QueryServiceHelper.queryDataSet(MatchingRuleOutNewHelper.class.getName(),
                "msmod_reserve_bal_sp", "invid,baseqty as spbaseqty,qty as spqty ,qty2nd as spqty2nd",
                null, null);
        if (!spDataSet.hasNext()) {
            return balanceDataSet;
        }
        // 按invid汇总预约量
        spDataSet = spDataSet.groupBy(new String[] { FILED_INVID })
                .sum("spbaseqty")
                .sum("spqty")
                .sum("spqty2nd")
                .finish();
        String[] invaccFields = balanceDataSet.getRowMeta().getFieldNames();
        // 创建左关联的Dataset
        DataSet qty = balanceDataSet
                .join(spDataSet,JoinType.LEFT)
                .on("id", FILED_INVID)
                .select(invaccFields, RESERVE_SP_FIELDS)
                .finish();
        // 两种预约量 扣减
        return calReverseQty(qty);
    }

    /**
     * 扣减可用库存的预约量
     */
    private DataSet calReverseQty(DataSet qty) {
        // Adds the reserved quantities to the matching lock fields in place, e.g. lockbaseqty 5
        // with spbaseqty 2 yields 7; other fields pass through unchanged.
        String[] spFieldNames = qty.getRowMeta().getFieldNames();
        // 将锁定量字段替换为加上预约量的表达式
        for (int i = 0; i < spFieldNames.length; i++) {
            if ("lockqty".equals(spFieldNames[i])) {
                spFieldNames[i] = "(lockqty + spqty) AS lockqty";
            }
            if ("lockbaseqty".equals(spFieldNames[i])) {
                spFieldNames[i] = "(spbaseqty + lockbaseqty) AS lockbaseqty";
            }
            if ("lockqty2nd".equals(spFieldNames[i])) {
                spFieldNames[i] = "(spqty2nd + lockqty2nd) AS lockqty2nd";
            }
        }
        return qty.select(spFieldNames);
    }
}
