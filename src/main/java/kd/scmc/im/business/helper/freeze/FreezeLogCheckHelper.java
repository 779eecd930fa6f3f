/*
 * Blocks an inventory balance update when the rows it touches match a recorded inventory freeze.
 * check4BalanceUpdate runs only for the balance table given by InvAccConst.getBalTb(). It loads
 * the freeze-ignore configurations and queries the balance rows being updated once. For each
 * configuration whose ignore rules do not cover the bills being updated, matchDimension reads that
 * configuration's freeze logs and narrows the balance rows by each log's dimensions. On the first
 * match it throws a KDBizException. The balance DataSet is shared across configurations, so every
 * reader works on a copy.
 */
package kd.scmc.im.business.helper.freeze;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.pojo.freeze.FreezeIgnore;
import kd.scmc.im.business.pojo.freeze.FreezeIgnoreExpression;
import kd.scmc.im.consts.InvAccConst;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * @Description 库存冻结共享辅助类
 */
public class FreezeLogCheckHelper {

    private static final Log log = LogFactory.getLog(FreezeLogCheckHelper.class);

    /**
     * Dimension columns present on both freeze logs and balance rows. Declared above the static
     * block because that block reads it during class initialisation.
     */
    private static final List<String> COMPARE_FIELDS = getCompareFields();
    /**
     * Columns for the msmod_freezelog query: the compare fields plus the freeze entity, bill
     * number and bill id.
     */
    private static final String FREEZE_LOG_FIELDS;
    /**
     * Columns for the balance query: the compare fields plus keycol, which links a balance row to
     * the update snapshot.
     */
    private static final String INVREALBALANCE_FIELDS;

    static {
        List<String> freezeLogFields = new ArrayList<>();
        freezeLogFields.addAll(COMPARE_FIELDS);
        freezeLogFields.add("freezeentity");
        freezeLogFields.add("freezebillno");
        freezeLogFields.add("freezebillid");
        FREEZE_LOG_FIELDS = StringUtils.join(freezeLogFields, ",");

        List<String> invrealbalanceFields = new ArrayList<>();
        invrealbalanceFields.addAll(COMPARE_FIELDS);
        invrealbalanceFields.add("keycol");
        INVREALBALANCE_FIELDS = StringUtils.join(invrealbalanceFields, ",");
    }


    private static List<String> getCompareFields() {
        List<String> fields = new ArrayList<>(4);
        fields.add("org");
        fields.add("ownertype");
        fields.add("owner");
        fields.add("keepertype");
        fields.add("keeper");
        fields.add("warehouse");
        fields.add("location");
        fields.add("invstatus");
        fields.add("invtype");
        fields.add("material");
        fields.add("auxpty");
        fields.add("lotnum");
        fields.add("producedate");
        fields.add("expirydate");
        fields.add("unit");
        fields.add("baseunit");
        fields.add("unit2nd");
        fields.add("project");
        fields.add("configuredcode");
        fields.add("tracknumber");
        return fields;
    }


    /**
     * 匹配维度
     *
     * @param providerEntityNumber 公共库存引擎实体
     * @param freezeEntityNumber 冻结实体
     * @param balanceDataSet 公共库存
     */
    private static void matchDimension(String providerEntityNumber,
                                       String freezeEntityNumber,
                                       DataSet balanceDataSet,
                                       BalanceUpdateArgs args) {

        //构建冻结记录的过滤条件
        QFilter freezeLogFilter = new QFilter("providerentity", "=", providerEntityNumber);
        // Only freeze logs for this balance table and the current configuration's freeze entity
        // are considered.
        freezeLogFilter.and("freezeentity", "=", freezeEntityNumber);
        // Narrowing by material, org and warehouse limits the freeze-log read to logs that can
        // match the balance rows.
        QFilter materielFilter = FreezeLogCheckHelper.generateFreezeLogFilter(balanceDataSet);

        DataSet freezeLogDataSet = QueryServiceHelper.queryDataSet(FreezeLogCheckHelper.class.getName(), "msmod_freezelog", FREEZE_LOG_FIELDS, freezeLogFilter.and(materielFilter).toArray(), null);
        try (DataSet ds1 = freezeLogDataSet) {
            while (ds1.hasNext()) {
                Row freezeLogDimension = ds1.next();
                // A fresh map per freeze log, since buildDimensionExpr fills it with that log's
                // placeholder values only.
                Map<String, Object> params = new HashMap<>(COMPARE_FIELDS.size());
                // 根据冻结的记录来过滤公共库存
                String dimensionExpr = buildDimensionExpr(freezeLogDimension, params);
                Set<String> keyCols = new HashSet<>(16);
                // Filtering a copy leaves balanceDataSet readable for the next freeze log and the
                // next configuration.
                try (DataSet tmpBalanceDataset = balanceDataSet.copy().filter(dimensionExpr, params)) {
                    while (tmpBalanceDataset.hasNext()) {
                        Row balanceRow = tmpBalanceDataset.next();
                        keyCols.add(balanceRow.getString("keycol"));
                    }
                }
                // No balance row shares this log's dimensions, so the log does not block the
                // update.
                if (keyCols.isEmpty()) {
                    continue;
                }

                // 获取快照中被冻结住的业务单据
                String updateEntityNumber =  args.getCtx().getEntityNumber();
                MainEntityType updateEntity = MetadataServiceHelper.getDataEntityType(updateEntityNumber);
                String entityName = updateEntity.getDisplayName().getLocaleValue();

                // 查询keyCol 对应的事物快照中被冻结的单据
                try (DataSet ds = args.getUpdatedSnapData(new String[]{"fbillno", "fbillname"}, null,
                        keyCols.toArray(new String[keyCols.size()]))) {
                    // Joins the bill numbers of snapshot rows whose keycol is a matched balance
                    // key. If none come back, the list is empty but the exception is still thrown.
                    StringJoiner stringJoiner = new StringJoiner(",");
                    String freezeBillNos;
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        String billno = row.getString("fbillno");
                        stringJoiner.add(billno);
                    }
                    freezeBillNos = stringJoiner.toString();
                    // Thrown on the first matching freeze log, so later logs and configurations
                    // are never examined. Try-with-resources closes both datasets as it
                    // propagates.
                    throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”“%2$s”冻结库存中，不允许库存更新。", "FreezeCheckHelper_0", "scmc-im-business", new Object[0]), entityName, freezeBillNos));
                }
            }
        }

    }

    /**
     * Collects the distinct non-null material, org and warehouse ids from a copy of the balance
     * rows. The copy keeps the caller's dataset unread.
     */
    private static QFilter generateFreezeLogFilter(DataSet balanceDataSet) {
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> materielIds = new HashSet<>(16);
        Set<Long> warehouseIds = new HashSet<>(16);
        try (DataSet ds = balanceDataSet.copy()) {
            Row row;
            while(ds.hasNext()) {
                row = ds.next();
                CollectionUtils.addIgnoreNull(materielIds, row.getLong("material"));
                CollectionUtils.addIgnoreNull(orgIds, row.getLong("org"));
                CollectionUtils.addIgnoreNull(warehouseIds, row.getLong("warehouse"));
            }
        }


        // Zero is added so freeze logs that leave a dimension at 0 still pass, consistent with
        // buildDimensionExpr treating 0 as match-all. With no balance rows, each set holds only 0.
        orgIds.add(0L);
        materielIds.add(0L);
        warehouseIds.add(0L);

        QFilter freezeLogFilter = new QFilter("material", "in", materielIds);
        freezeLogFilter.and("org", "in", orgIds);
        freezeLogFilter.and("warehouse", "in", warehouseIds);
        return freezeLogFilter;
    }

    /**
     * Requires equality on every compare field the freeze log sets and stores each value in params
     * under field + "_val". Example: org 100, material 200, lotnum "" and the rest empty give "1=1
     * and org=org_val and material=material_val" with org_val=100 and material_val=200.
     */
    private static String buildDimensionExpr(Row row, Map<String, Object> params) {
        StringJoiner joiner = new StringJoiner(" and ");
        // The 1=1 seed keeps the expression valid when the log sets no field; every balance row
        // then matches.
        joiner.add("1=1");
        for(String compareField : COMPARE_FIELDS) {
            Object value = row.get(compareField);
            // A blank string or Long zero means the log does not restrict that dimension. Nulls
            // likewise add no condition.
            if (value instanceof String && StringUtils.isBlank((String)value)) {
                continue;
            } else if (value instanceof Long && Objects.equals(0L, value)) {
                continue;
            } else if (ObjectUtils.isNotEmpty(value)) {
                String valueField = compareField + "_val";
                joiner.add(compareField + "=" + valueField);
                params.put(valueField, value);
            }
        }

        return joiner.toString();
    }


    /**
     * Expressions for other entities are ignored. An expression for the updating entity with no
     * filter JSON exempts it outright. Otherwise each stored condition becomes a QFilter through
     * the entity metadata, and the filters are joined with or. The update is exempt when at least
     * one of its bills satisfies them.
     */
    private static boolean isSkip(String updateEntityNumber, Set<Object> billIds,FreezeIgnore freezeIgnore){
        QFilter chain = null;
        for(FreezeIgnoreExpression freezeIgnoreExpression: freezeIgnore.getFreezeIgnoreExpressionList()){
            if(StringUtils.equals(freezeIgnoreExpression.getBizEntity().getNumber(),updateEntityNumber)){
                if(StringUtils.isBlank(freezeIgnoreExpression.getFilterJson())){
                    //如果没配置规则，说明这个单据是不管的
                    return true;
                }
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(freezeIgnoreExpression.getBizEntity().getNumber());
                CRCondition crCondition =
                        (CRCondition) SerializationUtils.fromJsonString(freezeIgnoreExpression.getFilterJson(), CRCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, crCondition.getFilterCondition());
                filterBuilder.buildFilter();
                QFilter filter = filterBuilder.getQFilter();
                chain = filter.or(chain);
            }
        }
        // No expression names the updating entity, so this configuration applies and the freeze
        // check runs.
        if(chain==null){
            return false;
        }
        // Restricting to billIds makes the existence query look only at the bills of this update.
        QFilter qFilter = new QFilter("id","in",billIds);
        qFilter = qFilter.and(chain);

        return QueryServiceHelper.exists(updateEntityNumber, qFilter.toArray());
    }

    /**
     * 检查是否被冻结
     *
     * @param args 检查参数
     */
    public static void check4BalanceUpdate(BalanceUpdateArgs args) {

        String providerEntityNumber = args.getRule().getBalanceTB().getName();
        log.info("FreezeCheckHelper -------------------- 新引擎进入冻结记录判断，entityName:{}", providerEntityNumber);
        if (!InvAccConst.getBalTb().equals(providerEntityNumber)) {
            return;
        }

        // 1、获取配置的被忽略冻结的业务单据（不检测被冻结的单据）
        List<FreezeIgnore> freezeIgnores = FreezeIgnoreHelper.load(providerEntityNumber);
        // Without any ignore configuration the loop below never runs, so no freeze check is done.
        if (CollectionUtils.isEmpty(freezeIgnores)) {
            log.info("FreezeCheckHelper -------------------- 无配置忽略冻结配置，跳过冻结记录检测");
            return;
        }

        // 2、获取本次待更新的公共库存
        QFilter balanceFilter = args.getUpdatingBalFs();
        String updateEntityNumber =  args.getCtx().getEntityNumber();
        // Reads the balance rows this update will change, with only the columns needed for
        // matching and the snapshot lookup.
        DataSet balanceDataSet = QueryServiceHelper.queryDataSet(FreezeLogCheckHelper.class.getName(), providerEntityNumber, INVREALBALANCE_FIELDS, balanceFilter.toArray(), null);
        try (DataSet ds = balanceDataSet) {
            // 3、遍历所有配置未忽略的业务单据与被冻结的单据进行比对
            for (FreezeIgnore freezeIgnore : freezeIgnores) {
                //判断是否需要跳过当前的比较
                if(isSkip(updateEntityNumber, args.getCtx().getBillIds(),freezeIgnore)){
                    continue;
                }
                // 4、匹配维度
                matchDimension(providerEntityNumber, freezeIgnore.getFreezeEntity().getNumber(), balanceDataSet, args);
            }
        }
        // Reached only when no configuration matched a freeze log.
        log.info("FreezeCheckHelper -------------------- 未冻结");
    }
}
