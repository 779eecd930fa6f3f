/*
 * Prepares the data for a balance-inventory adjustment view from match-detail records.
 * getMatchedPkEntryPks reloads the scheme and its field mapping and keeps the mapped demand fields
 * that are not part of matching. It passes each entry through MatchDimensionTransFunc with those
 * fields and returns the ids of entries whose matchdimension value equals that of the selected
 * entry. initAdjustmentData loads the given entries and groups them by a demand key and a supply
 * key. It writes one row per group into the model's demandentry and supplyentry, with summed
 * quantities. The four maps are instance state: getMatchDetailFields fills the scheme maps, and
 * initAdjustmentData fills the entry maps before they are read.
 */
package kd.scmc.im.business.balanceinv.workbench.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;

public class BalanceInvAdjustmentHelper {
    /**
     * Keys are scheme mapping field keys, including the entryentity. prefix, and values are
     * match-detail entry fields. buildMatchResultMap fills this map and getMatchDetailFields reads
     * it.
     */
    Map<String, String> demandMatchResultFieldMap = new HashMap<String, String>();
    Map<String, String> supplyMatchResultFieldMap = new HashMap<String, String>();

    /**
     * Keys are adjustment-view entry fields and values are match-detail entry fields.
     * buildSelectFieldStr uses each key as the query alias, so loaded columns carry the same names
     * as the model fields they are copied into.
     */
    Map<String, String> demandEntryMatchResultFieldMap = new HashMap<String, String>();
    Map<String, String> supplyEntryMatchResultFieldMap = new HashMap<String, String>();

    /**
     * 获取匹配明细中与当前选中行匹配维度一致的所有明细 ID
     */
    public Set<Long> getMatchedPkEntryPks(DynamicObject scheme, Long matchDetailPk, Long matchDetailEntryPk) {
        Set<Long> result = new HashSet<Long>(4);
        // Any missing argument yields an empty set without querying.
        if (scheme == null || matchDetailPk == null || matchDetailEntryPk == null) {
            return result;
        }
        // The passed scheme only needs a primary key. It is reloaded from cache with just the
        // mapping and match-entry properties read below.
        scheme = BusinessDataServiceHelper
                .loadSingleFromCache(scheme.getPkValue(), "balanceinv_scheme", "mappingdimen,matchentry.demandfieldkey");
        // 获取当前方案映射维度中未参与匹配的字段
        List<String> matchDetailFields = getMatchDetailFields(scheme);
        String selectFields = String.join(",", matchDetailFields);
        // Example: fields [entryentity.materiel, entryentity.auxpty] give
        // "entryentity.materiel,entryentity.auxpty,'' as matchdimension,entryentity.id". With no
        // fields the comma is skipped. The empty matchdimension column is filled by the map step
        // below.
        selectFields += (selectFields.isEmpty() ? "" : ",") + "'' as matchdimension,entryentity.id";
        // 去除安全库存记录中的数据
        QFilter filter = new QFilter("id", "=", matchDetailPk);
        // If the selected entry is itself a safety-stock row, it is filtered out, no target value
        // is found and the result is empty.
        filter.and("entryentity.demandbilltype", "!=", "invp_safestock_record");

        DataSet matchDetails = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "im_balanceinv_matchdetail", selectFields,
                        filter.toArray(), null);
        RowMeta rowMeta = matchDetails.getRowMeta();
        // The function is given the query's row meta and the same field list that was selected,
        // and it writes into the matchdimension column.
        matchDetails = matchDetails.map(new MatchDimensionTransFunc(rowMeta, matchDetailFields, "matchdimension"));
        ORM orm = ORM.create();
        // The rows are materialized once because they are scanned twice: first to find the target,
        // then to collect matches.
        DynamicObjectCollection matchDetailCollection = orm.toPlainDynamicObjectCollection(matchDetails);
        String targetMatchValue = null;
        // 遍历匹配明细，获取当前选中行对应的匹配字段
        for (DynamicObject matchDetail : matchDetailCollection) {
            Long entryId = matchDetail.getLong("entryentity.id");
            // compareTo compares the Long values; == would compare references and can fail for ids
            // outside the small-value cache.
            if (entryId.compareTo(matchDetailEntryPk) == 0) {
                targetMatchValue = matchDetail.getString("matchdimension");
                break;
            }
        }
        // The selected entry was not among the queried rows, so there is nothing to match against.
        if (targetMatchValue == null) {
            return result;
        }
        // 遍历匹配明细，获取与当前选中行对应的匹配字段一致的所有明细行 PK
        for (DynamicObject matchDetail : matchDetailCollection) {
            Long entryId = matchDetail.getLong("entryentity.id");
            String curRowMatchValue = matchDetail.getString("matchdimension");
            // The selected entry matches itself, so a found target always puts its own id in the
            // result. Rows with a null value never match.
            if (targetMatchValue.equals(curRowMatchValue)) {
                result.add(entryId);
            }
        }
        return result;
    }

    /**
     * 获取映射维度中未参与匹配的字段对应的匹配明细字段
     */
    private List<String> getMatchDetailFields(DynamicObject scheme) {
        // 方案中映射维度关联的字段
        DynamicObject mappingDimen = scheme.getDynamicObject("mappingdimen");
        // Reloads the field mapping with only its target object and column pairs.
        mappingDimen = BusinessDataServiceHelper
                .loadSingleFromCache(mappingDimen.getPkValue(), "sbs_billfieldmapping",
                        "targetobj,colsmap.targetobjcol,colsmap.sourcebillcol");
        DynamicObject targetObj = mappingDimen.getDynamicObject("targetobj");
        String demandColsMapKey = "";
        // Chooses which side of each column pair holds the demand bill field. When the target
        // object's number is balanceinv_demandbill, the demand key is in targetobjcol; otherwise
        // it is in sourcebillcol.
        if ("balanceinv_demandbill".equals(targetObj.getString("number"))) {
            demandColsMapKey = "targetobjcol";
        } else {
            demandColsMapKey = "sourcebillcol";
        }
        // 映射维度中需求单据一侧的所有字段
        DynamicObjectCollection colsMap = mappingDimen.getDynamicObjectCollection("colsmap");
        List<String> demandBillKeys = new ArrayList<String>(colsMap.size());
        for (DynamicObject col : colsMap) {
            String demandBillKey = col.getString(demandColsMapKey);
            demandBillKeys.add(demandBillKey);
        }
        // 移除方案中参与匹配的字段
        DynamicObjectCollection schemeMatchEntry = scheme.getDynamicObjectCollection("matchentry");
        // List.remove(Object) drops only the first occurrence, so a key listed twice in colsmap
        // leaves one copy behind.
        for (DynamicObject entry : schemeMatchEntry) {
            String demandFieldKey = entry.getString("demandfieldkey");
            demandBillKeys.remove(demandFieldKey);
        }
        // The map is refilled on every call. put overwrites equal keys, so repeated calls do not
        // grow it.
        buildMatchResultMap();
        List<String> matchDetailFields = new ArrayList<String>();
        // 使用剩余的字段与匹配结果字段进行映射
        for (String demandBillKey : demandBillKeys) {
            // Keys without a mapping are skipped. For example, entryentity.demandtype becomes
            // entryentity.demandkind, while a key absent from the map adds nothing.
            String matchDetailField = demandMatchResultFieldMap.get(demandBillKey);
            if (!StringUtils.isEmpty(matchDetailField)) {
                matchDetailFields.add("entryentity." + matchDetailField);
            }
        }
        return matchDetailFields;
    }

    /**
     * 构建方案维度映射中的真实字段与匹配（需求、供给维度）结果字段的映射关系
     */
    private void buildMatchResultMap() {
        // Keys must equal the strings read from colsmap exactly for the lookup in
        // getMatchDetailFields to succeed.
        demandMatchResultFieldMap.put("entryentity.material", "materiel");
        demandMatchResultFieldMap.put("entryentity.auxpty", "auxpty");
        demandMatchResultFieldMap.put("entryentity.demandorg", "demandorg");
        demandMatchResultFieldMap.put("entryentity.biztype", "biztype");
        demandMatchResultFieldMap.put("entryentity.demandtype", "demandkind");
        demandMatchResultFieldMap.put("entryentity.baseunit", "baseunit");
        demandMatchResultFieldMap.put("entryentity.billtype", "demandbilltype");
        demandMatchResultFieldMap.put("entryentity.billnumber", "demandbillno");
        demandMatchResultFieldMap.put("entryentity.billdate", "demanddate");
        demandMatchResultFieldMap.put("entryentity.billid", "demandbillid");
        demandMatchResultFieldMap.put("entryentity.billentryid", "demandentryid");
        demandMatchResultFieldMap.put("entryentity.billentryseq", "demandbillseq");
        demandMatchResultFieldMap.put("entryentity.ownerid", "demandowner");
        demandMatchResultFieldMap.put("entryentity.ownertype", "demandownertype");
        demandMatchResultFieldMap.put("entryentity.demandqty", "previousbaseqty");

        supplyMatchResultFieldMap.put("entryentity.originbaseqty", "srcsupplybaseqty");
        supplyMatchResultFieldMap.put("entryentity.invtype", "invstocktype");
        supplyMatchResultFieldMap.put("entryentity.supplyorgunit", "supplyorg");
        supplyMatchResultFieldMap.put("entryentity.billtype", "supplybilltype");
        supplyMatchResultFieldMap.put("entryentity.billnumber", "supplybillno");
        supplyMatchResultFieldMap.put("entryentity.billid", "supplybillid");
        supplyMatchResultFieldMap.put("entryentity.billentryid", "supplybillentryid");
        supplyMatchResultFieldMap.put("entryentity.billentryseq", "supplybillseq");
        supplyMatchResultFieldMap.put("entryentity.billdate", "supplybilldate");
        supplyMatchResultFieldMap.put("entryentity.material", "supplymateriel");
        supplyMatchResultFieldMap.put("entryentity.stock", "supplywarehouse");
        supplyMatchResultFieldMap.put("entryentity.stockindex", "supplylocation");
        supplyMatchResultFieldMap.put("entryentity.owner", "supplyowner");
        supplyMatchResultFieldMap.put("entryentity.owertype", "supplyownertype");
        supplyMatchResultFieldMap
                .put("entryentity.materialflexprops", "supplyauxpty");
        supplyMatchResultFieldMap.put("entryentity.stockorg", "supplyinvorg");
        supplyMatchResultFieldMap.put("entryentity.unit", "supplyunit");
        supplyMatchResultFieldMap.put("entryentity.assistunit", "supplyunit2nd");
        supplyMatchResultFieldMap.put("entryentity.stockstatus", "invstatus");
        supplyMatchResultFieldMap.put("entryentity.stocktype", "supplystoretype");
    }

    /**
     * 构建调整界面明细的字段与匹配明细字段的映射
     */
    private void buildAdjustmentMatchResultFieldMap() {
        // adjustbaseqty and matchbaseqty both alias the match-detail matchbaseqty column.
        // adjustbaseqty is the value summed per demand group.
        demandEntryMatchResultFieldMap.put("demandorg", "demandorg");
        demandEntryMatchResultFieldMap.put("demandbilltype", "demandbilltype");
        demandEntryMatchResultFieldMap.put("demandbillno", "demandbillno");
        demandEntryMatchResultFieldMap.put("demandbillrow", "demandbillseq");
        demandEntryMatchResultFieldMap.put("demandmaterial", "materiel");
        demandEntryMatchResultFieldMap.put("demandauxpty", "auxpty");
        demandEntryMatchResultFieldMap.put("demanddate", "demanddate");
        demandEntryMatchResultFieldMap.put("demandbaseunit", "baseunit");
        demandEntryMatchResultFieldMap.put("demandbaseqty", "previousbaseqty");
        demandEntryMatchResultFieldMap.put("matchbaseqty", "matchbaseqty");
        demandEntryMatchResultFieldMap.put("adjustbaseqty", "matchbaseqty");
        demandEntryMatchResultFieldMap.put("demandbillentryid", "demandentryid");

        // supplybaseqty also aliases matchbaseqty, which is what setEntryValue sums for each
        // supply group.
        supplyEntryMatchResultFieldMap.put("supplymaterial", "materiel");
        supplyEntryMatchResultFieldMap.put("supplyauxpty", "auxpty");
        supplyEntryMatchResultFieldMap.put("inventorytype", "invstocktype");
        supplyEntryMatchResultFieldMap.put("supplybaseunit", "baseunit");
        supplyEntryMatchResultFieldMap.put("supplybaseqty", "matchbaseqty");
        supplyEntryMatchResultFieldMap.put("supplybilltype", "supplybilltype");
        supplyEntryMatchResultFieldMap.put("supplybillno", "supplybillno");
        supplyEntryMatchResultFieldMap.put("supplybillrow", "supplybillseq");
        supplyEntryMatchResultFieldMap.put("supplybilldate", "supplybilldate");
        supplyEntryMatchResultFieldMap.put("supplyownertype", "supplyownertype");
        supplyEntryMatchResultFieldMap.put("supplyowner", "supplyowner");
        supplyEntryMatchResultFieldMap.put("supplyorg", "supplyorg");
        supplyEntryMatchResultFieldMap.put("supplyinvorg", "supplyinvorg");
        supplyEntryMatchResultFieldMap.put("supplywarehouse", "supplywarehouse");
        supplyEntryMatchResultFieldMap.put("supplylocation", "supplylocation");
        supplyEntryMatchResultFieldMap.put("supplyinvtype", "supplystoretype");
        supplyEntryMatchResultFieldMap.put("supplyinvstatus", "invstatus");
        supplyEntryMatchResultFieldMap.put("supplybillentryid", "supplybillentryid");
    }

    /**
     * 初始化调整界面数据
     */
    public void initAdjustmentData(IDataModel model, Long matchDetailPk, Set<Long> matchDetailEntryPks) {
        // This must run first, because loadMatchDetailData and getTargetEntryFields both read
        // these maps.
        buildAdjustmentMatchResultFieldMap();
        DataSet matchDetailDataSet = loadMatchDetailData(matchDetailPk, matchDetailEntryPks);
        ORM orm = ORM.create();
        DynamicObjectCollection matchDetailDataCollection = orm.toPlainDynamicObjectCollection(matchDetailDataSet);
        Map<String, List<DynamicObject>> demandDataMap = new HashMap<String, List<DynamicObject>>(
                matchDetailDataCollection.size());
        Map<String, List<DynamicObject>> supplyDataMap = new HashMap<String, List<DynamicObject>>(
                matchDetailDataCollection.size());
        for (DynamicObject matchDetailData : matchDetailDataCollection) {
            String demandMatchKey = matchDetailData.getString("demandmatchkey");
            String supplyMatchKey = matchDetailData.getString("supplymatchkey");
            String adviceType = matchDetailData.getString("advicetype");
            // Every row joins a demand group. Rows with a null key share one group, since HashMap
            // accepts a null key.
            demandDataMap.computeIfAbsent(demandMatchKey, k -> new ArrayList<DynamicObject>(4)).add(matchDetailData);
            // When all rows are of these types the supply map stays empty, and setEntryValue then
            // leaves supplyentry untouched.
            if (!"F".equals(adviceType) && !"A".equals(adviceType)) { // 建议类型为 F、A 的行不计入供给
                supplyDataMap.computeIfAbsent(supplyMatchKey, k -> new ArrayList<DynamicObject>(4))
                             .add(matchDetailData);
            }
        }

        setEntryValue(model, demandDataMap, "demandentry");
        setEntryValue(model, supplyDataMap, "supplyentry");
    }

    /**
     * 根据数据设置单据体属性
     */
    private void setEntryValue(IDataModel model, Map<String, List<DynamicObject>> matchDetailDataMap, String entryKey) {
        // An empty map returns before deleteEntryData, so existing rows in that entry are kept.
        if (matchDetailDataMap.isEmpty()) {
            return;
        }
        model.deleteEntryData(entryKey);
        // One row is created per group. Lists built by initAdjustmentData always hold at least one
        // row, so rowIndex ends at the map size.
        model.batchCreateNewEntryRow(entryKey, matchDetailDataMap.size());
        boolean isDemand = "demandentry".equals(entryKey);
        String summaryKey = isDemand ?
                "adjustbaseqty" :
                "supplybaseqty"; // 需要求和的字段
        List<String> targetEntryFields = getTargetEntryFields(isDemand);
        int rowIndex = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : matchDetailDataMap.entrySet()) {
            // Example: a demand group with adjustbaseqty 3, 5 and null sums to 8; null quantities
            // are skipped.
            BigDecimal summaryQty = BigDecimal.ZERO;
            List<DynamicObject> dataList = entry.getValue();
            if (dataList.isEmpty()) {
                continue;
            }
            for (DynamicObject data : dataList) {
                BigDecimal qty = data.getBigDecimal(summaryKey);
                if (qty == null) {
                    continue;
                }
                summaryQty = summaryQty.add(qty);
            }
            // Fields that are not summed are copied from the first row of the group.
            DynamicObject assignValueDym = dataList.get(0);

            for (String targetEntryField : targetEntryFields) {
                model.setValue(targetEntryField, assignValueDym.get(targetEntryField), rowIndex);
            }
            if (isDemand) {
                // Example: demandbaseqty 10 with a summed match of 8 writes 8 to adjustbaseqty and
                // matchbaseqty, and 2 to purdemandbaseqty.
                BigDecimal originDemandQty = assignValueDym.getBigDecimal("demandbaseqty");
                model.setValue("demandbaseqty", originDemandQty, rowIndex);
                // These calls overwrite the per-row values that the loop above copied, replacing
                // them with the group total.
                model.setValue("adjustbaseqty", summaryQty, rowIndex);
                model.setValue("matchbaseqty", summaryQty, rowIndex);
                model.setValue("purdemandbaseqty", originDemandQty.subtract(summaryQty), rowIndex); // 调整后采购需求量默认值为原始需求 - 匹配量
            } else {
                model.setValue("supplybaseqty", summaryQty, rowIndex);
            }
            rowIndex++;
        }
    }

    /**
     * 获取调整界面中需要赋值的目标字段
     */
    private List<String> getTargetEntryFields(boolean isDemand) {
        List<String> targetEntryFields = new ArrayList<String>(16);
        if (isDemand) {
            // HashMap key order is not fixed, so field assignment order follows no set sequence.
            targetEntryFields.addAll(demandEntryMatchResultFieldMap.keySet());
        } else {
            targetEntryFields.addAll(supplyEntryMatchResultFieldMap.keySet());
            // Both owner fields are removed and appended at the end so the required order holds
            // whatever order keySet returns.
            targetEntryFields.remove("supplyowner");
            targetEntryFields.remove("supplyownertype");
            targetEntryFields.add("supplyownertype"); // 供给所有者类型需要放在供给所有者之前设置
            targetEntryFields.add("supplyowner");
        }
        return targetEntryFields;
    }

    /**
     * 加载匹配明细中匹配的数据
     */
    private DataSet loadMatchDetailData(Long matchDetailPk, Set<Long> matchDetailEntryPks) {
        List<String> selectFields = buildSelectFieldStr(demandEntryMatchResultFieldMap);
        selectFields.addAll(buildSelectFieldStr(supplyEntryMatchResultFieldMap));
        String selectFieldStr = String.join(",", selectFields);
        // These placeholders are filled by the two map steps below.
        selectFieldStr += ", '' as demandmatchkey, '' as supplymatchkey"; // 需求、供给维度匹配字段
        selectFieldStr += ",entryentity.advicetype as advicetype";
        // 只查询指定的明细行
        QFilter filter = new QFilter("id", "=", matchDetailPk);
        // Only the listed entries of this one match-detail record are loaded.
        filter.and("entryentity.id", "in", matchDetailEntryPks);
        DataSet dataSet = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "im_balanceinv_matchdetail", selectFieldStr,
                        filter.toArray(), null);
        // The summed quantity fields are left out of the key fields, so rows that differ only in
        // quantity fall into the same group. demandbaseqty still stays in the demand key.
        Set<String> demandGroupByFields = new HashSet<String>(demandEntryMatchResultFieldMap.keySet());
        demandGroupByFields.remove("adjustbaseqty");
        demandGroupByFields.remove("matchbaseqty");
        Set<String> supplyGroupByFields = new HashSet<String>(supplyEntryMatchResultFieldMap.keySet());
        supplyGroupByFields.remove("supplybaseqty");

        // Both map steps use the row meta captured from the query, and each fills its own
        // placeholder column.
        RowMeta rowMeta = dataSet.getRowMeta();
        dataSet = dataSet.map(new MatchDimensionTransFunc(rowMeta, new ArrayList<String>(demandGroupByFields),
                "demandmatchkey"));
        dataSet = dataSet.map(new MatchDimensionTransFunc(rowMeta, new ArrayList<String>(supplyGroupByFields),
                "supplymatchkey"));
        return dataSet;
    }

    /**
     * 构建查询字段的名称
     */
    private List<String> buildSelectFieldStr(Map<String, String> fieldMap) {
        // One builder is reused and cleared after each field. Example: demandbillrow→demandbillseq
        // yields "entryentity.demandbillseq as demandbillrow".
        StringBuilder builder = new StringBuilder();
        List<String> selectFields = new ArrayList<String>(fieldMap.size());
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            String matchDetailDemandKey = entry.getValue();
            String adjustmentDemandKey = entry.getKey();
            builder.append("entryentity.").append(matchDetailDemandKey).append(" as ")
                   .append(adjustmentDemandKey);
            selectFields.add(builder.toString());
            builder.setLength(0);
        }
        return selectFields;
    }

}
