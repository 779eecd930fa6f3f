/*
 * Fills inventory bill rows with data from the cost accounting service, through two public entry
 * points. setImBillCalCost picks a cost configuration for each row by filter formula and fetches
 * that configuration's cost records in batches. It copies the mapped fields onto the rows and
 * saves the bills. queryPrice works from exactly one unit-cost configuration: it narrows the bills
 * by org and a row filter script, builds per-row query parameters from the cost field mapping, and
 * asks the price service for unit costs. It then converts currency, rounds, writes the price and
 * formula-derived amounts, and saves only when told the bills came from the database. Rows are
 * keyed by entry id, or by "seq" when modelType is "bill", and every step of queryPrice uses the
 * same key.
 */
package kd.scmc.im.business.helper.calcost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.calcost.filter.QueryPriceOrgFilter;
import kd.scmc.im.consts.QueryCalCostConst;

/**
 * Stateless holder of static methods; every call works only on its own local maps and sets, so
 * concurrent calls share no state here.
 */
public class CalCostHelper {
    /**
     * Field list of im_costpriceconf: the row filter formula, the target entry key, the accounting
     * options and the cost-record-to-bill-field mapping rows; the load in setImBillCalCost passes
     * the same list inline.
     */
    private static final String SELECT_PROPERTIES = "number, enable, billentrykey, filterformula_tag, filterjson_tag, "
            + "iscostmainaccount, accounttype, costaccount, "
            + "costcolsmapentry.costrecordfield, costcolsmapentry.costrecordfieldkey, "
            + "costcolsmapentry.imbillfield, costcolsmapentry.imbillfieldkey";

    /**
     * Field list of im_priceconf: the price target field, exchange-rate settings, amount formulas
     * and applicable orgs; the load in queryPrice passes the same list inline.
     */
    private static final String PRICE_SELECT_PROPERTIES = "number, enable, billentrykey, priceobject, "
            + "billfilterscript_tag, pricefieldkey, exratedatefieldkey, exratetable, "
            + "amountcalentry, amountcalentry.amountfieldkey, amountcalentry.formulascript_tag, "
            + "orgentry, orgentry.org, orgentry.isincludesuborg";

    /**
     * Batch size for getSplitIdList, used both for loading bills and for sending entry ids to the
     * cost record service.
     */
    private static final int SPLIT_NUMS = 1000;

    /**
     * Expects param to hold "billIds" (a Set of Long), "entityName" and "operationKey". Throws
     * when there is no config, when all configs are disabled, when any bill has no matching row,
     * or when no cost values come back. Otherwise the matched bills are updated in one save at the
     * end.
     */
    public static void setImBillCalCost(Map<String,Object> param) {
        Set<Long> billIds = (Set)param.get("billIds");
        String entityName = (String)param.get("entityName");
        String operationKey = (String)param.get("operationKey");
        // Configs are chosen by bill entity and operation; unlike queryPrice, disabled ones are
        // loaded too and filtered out below so that a distinct message can be raised.
        QFilter qFilter = (new QFilter("imbill", "=", entityName)).and("operation", "=", operationKey);

        DynamicObject[] costConfigs = BusinessDataServiceHelper.load("im_costpriceconf", "number, enable, billentrykey, filterformula_tag, filterjson_tag, iscostmainaccount, accounttype, costaccount, " +
                        "costcolsmapentry.costrecordfield, costcolsmapentry.costrecordfieldkey, costcolsmapentry.imbillfield, costcolsmapentry.imbillfieldkey", qFilter.toArray());
        // No configuration at all for this entity and operation is an error, not a no-op.
        if (costConfigs.length == 0) {
            throw new KDBizException(ResManager.loadKDString("库存单据未配置获取成本配置，获取成本失败。", "CalCostHelper_0", "scmc-im-business", new Object[0]));
        } else {
            // Only enabled configs take part in matching; if every loaded config is disabled, the
            // method throws instead of doing nothing.
            Set<DynamicObject> enableCostConfigs = new HashSet(16);

            for (DynamicObject costConfig : costConfigs) {
                boolean enable = costConfig.getBoolean("enable");
                if (enable) {
                    enableCostConfigs.add(costConfig);
                }
            }

            if (enableCostConfigs.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("库存单据的成本配置已被禁用，获取成本失败。", "CalCostHelper_1", "scmc-im-business", new Object[0]));
            } else {
                // Bills are read in batches of 1000 ids; for example, 2500 ids become three cache
                // loads of 1000, 1000 and 500, merged into one map keyed by bill pk.
                List<List<Long>> splitIdList = getSplitIdList(billIds);
                Map<Object, DynamicObject> allDataEntityMap = new HashMap(16);
                Iterator splitIdIterator = splitIdList.iterator();

                while(splitIdIterator.hasNext()) {
                    List<Long> idList = (List)splitIdIterator.next();
                    // loadFromCache returns a map keyed by pk, so putAll cannot duplicate a bill
                    // across batches.
                    Map<Object, DynamicObject> dataEntityMap = BusinessDataServiceHelper.loadFromCache(idList.toArray(), entityName);
                    allDataEntityMap.putAll(dataEntityMap);
                }

                // entryConfigMap maps each matching row pk to its winning config; matchDymS and
                // unMatchDymS split the bills by whether any row matched.
                Map<Long, DynamicObject> entryConfigMap = new HashMap(16);
                Set<DynamicObject> matchDymS = new HashSet(16);
                Set<DynamicObject> unMatchDymS = new HashSet(16);
                Iterator configIterator = enableCostConfigs.iterator();

                // Every enabled config is tried against every row. Because isMatchEntry keeps the
                // config with the larger pk, the outcome does not depend on the HashSet iteration
                // order.
                while(configIterator.hasNext()) {
                    DynamicObject costConfig = (DynamicObject)configIterator.next();
                    String filterFormula = costConfig.getString("filterformula_tag");
                    String billEntryKey = costConfig.getString("billentrykey");
                    Iterator<Entry<Object, DynamicObject>> dataEntityIterator = allDataEntityMap.entrySet().iterator();

                    while(dataEntityIterator.hasNext()) {
                        Entry<Object, DynamicObject> dataEntityMap = dataEntityIterator.next();
                        DynamicObject dataEntity = dataEntityMap.getValue();
                        MainEntityType entityType = (MainEntityType)dataEntity.getDataEntityType();
                        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
                        Iterator entryIterator = entrys.iterator();

                        while(entryIterator.hasNext()) {
                            DynamicObject entry = (DynamicObject)entryIterator.next();
                            // When the config targets "afterentity", its sub-rows under each
                            // billentry row are tested instead of the billentry row itself.
                            if ("afterentity".equals(billEntryKey)) {
                                DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection(billEntryKey);
                                Iterator afterEntryIterator = afterEntrys.iterator();

                                while(afterEntryIterator.hasNext()) {
                                    DynamicObject afterEntry = (DynamicObject)afterEntryIterator.next();
                                    isMatchEntry(afterEntry, costConfig, entityType, filterFormula, entryConfigMap);
                                }
                            } else {
                                isMatchEntry(entry, costConfig, entityType, filterFormula, entryConfigMap);
                            }
                        }
                    }
                }

                // This is a live view of entryConfigMap's keys, so it must not be modified through
                // the removeAll call below.
                Set<Long> matchEntryIds = entryConfigMap.keySet();
                Iterator<Entry<Object, DynamicObject>> dataEntityIterator = allDataEntityMap.entrySet().iterator();

                while(dataEntityIterator.hasNext()) {
                    Entry<Object, DynamicObject> dataEntityMap = dataEntityIterator.next();
                    DynamicObject dataEntity = dataEntityMap.getValue();
                    Set<Long> billEntryIds = new HashSet(16);
                    DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
                    Iterator entryIterator = entrys.iterator();

                    while(entryIterator.hasNext()) {
                        DynamicObject entry = (DynamicObject)entryIterator.next();
                        billEntryIds.add(entry.getLong("id"));
                        // Only entry types that declare an "afterentity" property have sub-rows;
                        // their ids are pooled with the top-level row ids, so a match on either
                        // level counts.
                        if (entry.getDataEntityType().getProperties().containsKey("afterentity")) {
                            DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
                            Iterator afterEntryIterator = afterEntrys.iterator();

                            while(afterEntryIterator.hasNext()) {
                                DynamicObject afterEntry = (DynamicObject)afterEntryIterator.next();
                                billEntryIds.add(afterEntry.getLong("id"));
                            }
                        }
                    }

                    // removeAll returns true as soon as one of the bill's row ids is in the
                    // matched set. A bill counts as unmatched when none of its rows matched, and
                    // also when it has no rows at all.
                    if (!billEntryIds.removeAll(matchEntryIds)) {
                        unMatchDymS.add(dataEntity);
                    } else {
                        matchDymS.add(dataEntity);
                    }
                }

                // Any unmatched bill stops the whole call, with all unmatched bill numbers listed
                // in a single message.
                if (!unMatchDymS.isEmpty()) {
                    StringBuilder billNums = new StringBuilder();
                    Iterator unMatchIterator = unMatchDymS.iterator();

                    while(unMatchIterator.hasNext()) {
                        DynamicObject unMatchDym = (DynamicObject)unMatchIterator.next();
                        billNums.append(unMatchDym.getString("billno")).append(",");
                    }

                    // Drops the trailing comma, so "A,B," becomes "A,B"; this set is never empty
                    // here, so a comma is always present.
                    billNums.deleteCharAt(billNums.lastIndexOf(","));
                    throw new KDBizException(String.format(ResManager.loadKDString("“%s”不在成本配置的数据范围，获取成本失败。", "CalCostHelper_3", "scmc-im-business", new Object[0]), billNums));
                }

                // Inverts row to config into config to row ids, so that each config sends one cost
                // query for all of its rows.
                Map<DynamicObject, Set<Long>> configEntryMap = getConfigEntryMap(entryConfigMap);
                Map<Object, Map<String, Object>> allImBillValueMap = new HashMap(16);
                Iterator<Entry<DynamicObject, Set<Long>>> configEntryIterator = configEntryMap.entrySet().iterator();

                while(configEntryIterator.hasNext()) {
                    Entry<DynamicObject, Set<Long>> configEntrys = configEntryIterator.next();
                    DynamicObject costConfig = configEntrys.getKey();
                    Set<Long> entryIds = configEntrys.getValue();
                    costConfig.getString("billentrykey");
                    DynamicObjectCollection costColsMapEntryS = costConfig.getDynamicObjectCollection("costcolsmapentry");
                    // A config without field mapping rows has nothing to copy, so its rows are
                    // skipped without querying costs.
                    if (costColsMapEntryS.isEmpty()) {
                        continue;
                    }

                    Map<String, String> colsMap = getColsMap(costColsMapEntryS);
                    // The cost service is called with the config's accounting options and the
                    // matched row ids, in batches of 1000.
                    List<Map<String, Object>> costFieldMapList = getCostFieldMapList(entityName, costConfig, entryIds);
                    if (!costFieldMapList.isEmpty()) {
                        Map<Object, Map<String, Object>> imBillValueList = getImBillValueList(colsMap, costFieldMapList);
                        // The results are keyed by business entry id. If two configs return the
                        // same id, the later one in the iteration overwrites the earlier.
                        allImBillValueMap.putAll(imBillValueList);
                    }
                }

                // Fails if the service returned nothing usable for any config, even when rows
                // matched.
                if (allImBillValueMap.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("查询的核算成本为空。", "CalCostHelper_2", "scmc-im-business", new Object[0]));
                }

                // For entity types in this list, the "afterentity" sub-rows are also filled, since
                // cost results may be keyed by sub-row ids.
                List<String> transformBills = QueryCalCostConst.getTransformBill();
                Iterator matchIterator = matchDymS.iterator();

                while(matchIterator.hasNext()) {
                    DynamicObject matchDym = (DynamicObject)matchIterator.next();
                    DynamicObjectCollection entryS = matchDym.getDynamicObjectCollection("billentry");
                    setBillEntryField(entityName, entryS, allImBillValueMap);
                    // The top-level rows are filled first; sub-rows of transform bills follow,
                    // each looked up by its own pk.
                    if (transformBills.contains(entityName)) {
                        Iterator entryIterator = entryS.iterator();

                        while(entryIterator.hasNext()) {
                            DynamicObject entry = (DynamicObject)entryIterator.next();
                            DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
                            setBillEntryField(entityName, afterEntrys, allImBillValueMap);
                        }
                    }
                }

                // Only bills that had at least one matched row reach this point and are persisted.
                SaveServiceHelper.update(matchDymS.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Expects "billIds", "entityName", "operationKey", "modelType", "bill" and "fromDatabase".
     * With modelType "bill" it prices the one in-memory bill passed in, keying rows by seq;
     * otherwise it loads the bills by id and keys rows by id. It writes to the database only when
     * fromDatabase is Boolean.TRUE.
     */
    public static void queryPrice(Map<String, Object> param) {
        Set<Long> billIds = (Set)param.get("billIds");
        String entityName = (String)param.get("entityName");
        String operationKey = (String)param.get("operationKey");
        String modelType = (String)param.get("modelType");
        DynamicObject bill = (DynamicObject)param.get("bill");
        Object fromDatabase = param.get("fromDatabase");
        // The query already limits the result to enabled configs, so the later enable check only
        // guards against the loaded value.
        QFilter qFilter = (new QFilter("imbill", "=", entityName)).and("operation", "=", operationKey).and("enable", "=", "1");
        DynamicObject[] priceConfigs = BusinessDataServiceHelper.load("im_priceconf", "number, enable, billentrykey, priceobject, " +
                        "billfilterscript_tag, pricefieldkey, exratedatefieldkey, exratetable, " +
                        "amountcalentry, amountcalentry.amountfieldkey, amountcalentry.formulascript_tag, " +
                        "orgentry, orgentry.org, orgentry.isincludesuborg", qFilter.toArray());
        if (priceConfigs.length == 0) {
            throw new KDBizException(ResManager.loadKDString("未配置获取单位成本配置，获取单位成本失败。", "CalCostHelper_4", "scmc-im-business", new Object[0]));
        } else if (priceConfigs.length > 1) {
            throw new KDBizException(ResManager.loadKDString("获取单位成本配置不唯一，请检查配置。", "CalCostHelper_8", "scmc-im-business", new Object[0]));
        } else {
            DynamicObject priceConfig = priceConfigs[0];
            boolean enable = priceConfig.getBoolean("enable");
            if (!enable) {
                throw new KDBizException(ResManager.loadKDString("获取单位成本配置已被禁用，获取单位成本失败。", "CalCostHelper_5", "scmc-im-business", new Object[0]));
            } else if (billIds.isEmpty()) {
                return;
            } else {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
                DynamicObject[] bills = null;
                // In "bill" mode the passed-in bill object is used directly, so changes land on
                // the caller's instance.
                if ("bill".equals(modelType)) {
                    bills = new DynamicObject[]{bill};
                } else {
                    bills = BusinessDataServiceHelper.load(billIds.toArray(), entityType);
                }
                // Keeps only the bills whose org the config applies to; the later steps see just
                // these bills.
                List<DynamicObject> applyOrgBills = QueryPriceOrgFilter.filterByApplyOrg(entityType, priceConfig, bills);

                // Rows passing the config's filter script; the list holds seq values in "bill"
                // mode and ids otherwise, matching the key used by buildPriceParam and
                // calSetEntryPrice.
                List<Long> matchEntryIds = matchEntry(entityType, applyOrgBills, priceConfig, modelType);
                String billEntryKey = priceConfig.getString("billentrykey");
                // Throws if any bill with rows has none in matchEntryIds, so every bill priced
                // below has at least one matched row or no rows.
                Set<DynamicObject> matchDymS = filterBill(entityType, applyOrgBills, matchEntryIds, billEntryKey, modelType);
                // Builds one parameter map per matched row, keyed the same way as matchEntryIds.
                Map<Long, Map<String, Object>> priceParam = preparePriceParam(entityName, entityType, billEntryKey, matchDymS, modelType, matchEntryIds);
                String priceObject = priceConfig.getString("priceobject");
                // The price service returns a map keyed by the same row id or seq. Each value
                // holds at least "price" (BigDecimal) and "currency" (Long), which
                // calSetEntryPrice reads.
                Map<Object, Map<String, Object>> costPriceResult = (Map)DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostPriceService", "getPrice4ExtSys", new Object[]{priceObject, priceParam});
                if (costPriceResult != null && !costPriceResult.isEmpty()) {
                    // Resolves the top-level entry to walk. When the configured key is a
                    // sub-entry, its rows are reached through each parent row.
                    String entryKey = getEntryKey(entityType, billEntryKey);
                    Iterator matchIterator = matchDymS.iterator();

                    while(matchIterator.hasNext()) {
                        DynamicObject matchDym = (DynamicObject)matchIterator.next();
                        DynamicObjectCollection entrys = matchDym.getDynamicObjectCollection(entryKey);
                        Iterator entryIterator = entrys.iterator();

                        while(entryIterator.hasNext()) {
                            DynamicObject entry = (DynamicObject)entryIterator.next();
                            // entryKey differs from billEntryKey only when the configured target
                            // is a sub-entry, and in that case the sub-rows are priced.
                            if (!entryKey.equals(billEntryKey)) {
                                DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection(billEntryKey);
                                Iterator afterEntryIterator = afterEntrys.iterator();

                                while(afterEntryIterator.hasNext()) {
                                    DynamicObject afterEntry = (DynamicObject)afterEntryIterator.next();
                                    calSetEntryPrice(entityType, matchDym, afterEntry, priceConfig, costPriceResult, modelType);
                                }
                            } else {
                                calSetEntryPrice(entityType, matchDym, entry, priceConfig, costPriceResult, modelType);
                            }
                        }
                    }

                    // Callers that pass in-memory bills leave fromDatabase unset and save the
                    // bills themselves, if at all.
                    if (Boolean.TRUE.equals(fromDatabase)) {
                        SaveServiceHelper.update((DynamicObject[])matchDymS.toArray(new DynamicObject[0]));
                    }

                } else {
                    // A null or empty service result is an error, even though matching rows
                    // existed.
                    throw new KDBizException(ResManager.loadKDString("查询的单位成本为空。", "CalCostHelper_9", "scmc-im-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Walks the same one- or two-level structure as filterBill and preparePriceParam, and runs the
     * config's filter script on each target row. It returns the keys of the passing rows in bill
     * and row order; the list is empty if nothing passes.
     */
    private static List<Long> matchEntry(MainEntityType entityType, List<DynamicObject> applyOrgBills, DynamicObject priceConfig, String modelType) {
        String filterScript = priceConfig.getString("billfilterscript_tag");
        String billEntryKey = priceConfig.getString("billentrykey");
        List<Long> matchEntryIds = new ArrayList(16);
        String entryKey = getEntryKey(entityType, billEntryKey);
        Iterator billIterator = applyOrgBills.iterator();

        while(billIterator.hasNext()) {
            DynamicObject bill = (DynamicObject)billIterator.next();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryKey);
            Iterator entryIterator = entrys.iterator();

            while(entryIterator.hasNext()) {
                DynamicObject entry = (DynamicObject)entryIterator.next();
                // Sub-entry case: only the sub-rows are tested, never the parent rows.
                if (!entryKey.equals(billEntryKey)) {
                    DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection(billEntryKey);
                    Iterator afterEntryIterator = afterEntrys.iterator();

                    while(afterEntryIterator.hasNext()) {
                        DynamicObject afterEntry = (DynamicObject)afterEntryIterator.next();
                        if (isMatch(afterEntry, entityType, filterScript)) {
                            // The kind of key collected here must match what filterBill,
                            // buildPriceParam and calSetEntryPrice read, since all of them compare
                            // with this list.
                            if ("bill".equals(modelType)) {
                                matchEntryIds.add(afterEntry.getLong("seq"));
                            } else {
                                matchEntryIds.add(afterEntry.getLong("id"));
                            }
                        }
                    }
                } else if (isMatch(entry, entityType, filterScript)) {
                    if ("bill".equals(modelType)) {
                        matchEntryIds.add(entry.getLong("seq"));
                    } else {
                        matchEntryIds.add(entry.getLong("id"));
                    }
                }
            }
        }

        return matchEntryIds;
    }

    /**
     * Maps a configured entry key to the top-level entry to iterate. A plain entry key comes back
     * unchanged; a sub-entry key comes back as its parent entry's name.
     */
    private static String getEntryKey(MainEntityType entityType, String billEntryKey) {
        IDataEntityProperty property = entityType.findProperty(billEntryKey);
        // A key that isn't a SubEntryProp, including one not found on the type, is used as-is.
        if (!(property instanceof SubEntryProp)) {
            return billEntryKey;
        } else {
            IDataEntityType parentEntry = property.getParent();
            // The sub-entry's parent must itself be an entry; anything deeper than two levels
            // throws.
            if (!(parentEntry instanceof EntryType)) {
                throw new KDBizException(ResManager.loadKDString("获取单位成本配置中配置的“单据体”层级超过二级，获取单位成本失败。", "CalCostHelper_12", "scmc-im-business", new Object[0]));
            } else {
                return parentEntry.getName();
            }
        }
    }

    /**
     * Splits the bills by whether any of their target rows is in matchEntryIds. If any bill with
     * rows matched none, it throws with all such bill numbers; otherwise it returns the matched
     * bills as a set.
     */
    private static Set<DynamicObject> filterBill(MainEntityType entityType, List<DynamicObject> applyOrgBills, List<Long> matchEntryIds, String billEntryKey, String modelType) {
        Set<DynamicObject> matchDymS = new HashSet(16);
        Set<DynamicObject> unMatchDymS = new HashSet(16);
        String entryKey = getEntryKey(entityType, billEntryKey);
        Iterator billIterator = applyOrgBills.iterator();

        while(billIterator.hasNext()) {
            DynamicObject bill = (DynamicObject)billIterator.next();
            List<Long> billEntryIds = new ArrayList(16);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryKey);
            Iterator entryIterator = entrys.iterator();

            while(entryIterator.hasNext()) {
                DynamicObject entry = (DynamicObject)entryIterator.next();
                if (!entryKey.equals(billEntryKey)) {
                    DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection(billEntryKey);
                    Iterator afterEntryIterator = afterEntrys.iterator();

                    while(afterEntryIterator.hasNext()) {
                        DynamicObject afterEntry = (DynamicObject)afterEntryIterator.next();
                        // Collects all target row keys, whether matched or not, so the removeAll
                        // test below can detect an overlap.
                        if ("bill".equals(modelType)) {
                            billEntryIds.add(afterEntry.getLong("seq"));
                        } else {
                            billEntryIds.add(afterEntry.getLong("id"));
                        }
                    }
                } else if ("bill".equals(modelType)) {
                    billEntryIds.add(entry.getLong("seq"));
                } else {
                    billEntryIds.add(entry.getLong("id"));
                }
            }

            // A bill with no target rows is kept as matched, because the isEmpty check exempts it.
            // For example, a bill with rows keyed 1 and 2, with only 2 in matchEntryIds, is
            // matched.
            if (!billEntryIds.removeAll(matchEntryIds) && !billEntryIds.isEmpty()) {
                unMatchDymS.add(bill);
            } else {
                matchDymS.add(bill);
            }
        }

        // A single failing bill aborts the whole pricing call.
        if (!unMatchDymS.isEmpty()) {
            StringBuilder billNums = new StringBuilder();
            Iterator unMatchIterator = unMatchDymS.iterator();

            while(unMatchIterator.hasNext()) {
                DynamicObject unMatchDym = (DynamicObject)unMatchIterator.next();
                billNums.append(unMatchDym.getString("billno")).append(",");
            }

            billNums.deleteCharAt(billNums.lastIndexOf(","));
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不符合单位成本配置的规则启用条件，获取单位成本失败。", "CalCostHelper_6", "scmc-im-business", new Object[0]), billNums));
        } else {
            return matchDymS;
        }
    }

    /**
     * entryKey here is the configured key, which may name a sub-entry. The service mapping gives,
     * per bill field, the set of cost fields it feeds, and this is inverted to map each cost field
     * to its bill field. Header values are then merged into each matched row's parameters.
     */
    private static Map<Long, Map<String, Object>> preparePriceParam(String entityName, MainEntityType entityType, String entryKey, Set<DynamicObject> matchDymS, String modelType, List<Long> matchEntryIds) {
        Map<Long, Map<String, Object>> priceParam = new HashMap(16);
        if (matchDymS.isEmpty()) {
            return priceParam;
        } else {
            Set<String> entities = new HashSet(1);
            entities.add(entityName);
            // The mapping comes from the cost service for this entity; without any mapping, no
            // price query can be formed, so the method throws.
            Map<String, Map<String, Set<String>>> resultMapping = (Map)DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostPriceService", "getBizBillField2CalBillFields", new Object[]{entities});
            if (resultMapping != null && resultMapping.size() != 0) {
                // entryName is the top-level entry to walk, while entryKey stays the configured
                // target, which may be a sub-entry.
                String entryName = getEntryKey(entityType, entryKey);
                Map<String, Set<String>> fieldMap = (Map)resultMapping.get(entityName);
                // A cost field key fed by several bill fields keeps whichever bill field is put
                // last.
                Map<String, String> headFieldMap = new HashMap(fieldMap.size());
                Map<String, String> entryFieldMap = new HashMap(fieldMap.size());

                // Sort the mapped cost fields into header fields and entry fields by their parent entity
                for (Entry<String, Set<String>> fieldKeys : fieldMap.entrySet()) {
                    String billFieldKey = fieldKeys.getKey();
                    Set<String> costFieldKey = fieldKeys.getValue();
                    if (costFieldKey != null && !costFieldKey.isEmpty()) {
                        // Classification is by the property's parent: fields on the bill header go
                        // to headFieldMap, fields on the configured target entry go to
                        // entryFieldMap, and fields on other entries are dropped.
                        IDataEntityProperty findProperty = entityType.findProperty(billFieldKey);
                        String parentKey = findProperty.getParent().getName();
                        if (StringUtils.isEmpty(parentKey)) {
                            continue;
                        }
                        if (parentKey.equals(entityName)) {
                            costFieldKey.forEach((v) -> {
                                String s = (String)headFieldMap.put(v, billFieldKey);
                            });
                        } else if (parentKey.equals(entryKey)) {
                            costFieldKey.forEach((v) -> {
                                String s = (String)entryFieldMap.put(v, billFieldKey);
                            });
                        }
                    }
                }

                // Header values are read once per bill and shared by all of that bill's rows.
                Iterator matchIterator = matchDymS.iterator();

                while(matchIterator.hasNext()) {
                    DynamicObject matchDym = (DynamicObject)matchIterator.next();
                    Map<String, Object> headParamValue = getParamValue(matchDym, headFieldMap);
                    DynamicObjectCollection entrys = matchDym.getDynamicObjectCollection(entryName);
                    Iterator entryIterator = entrys.iterator();

                    while(entryIterator.hasNext()) {
                        DynamicObject entry = (DynamicObject)entryIterator.next();
                        // As in matchEntry, only sub-rows get parameters when the target is a
                        // sub-entry.
                        if (!entryName.equals(entryKey)) {
                            DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection(entryKey);
                            Iterator afterEntryIterator = afterEntrys.iterator();

                            while(afterEntryIterator.hasNext()) {
                                DynamicObject afterEntry = (DynamicObject)afterEntryIterator.next();
                                buildPriceParam(entityName, priceParam, entryFieldMap, headParamValue, afterEntry, modelType, matchEntryIds);
                            }
                        } else {
                            buildPriceParam(entityName, priceParam, entryFieldMap, headParamValue, entry, modelType, matchEntryIds);
                        }
                    }
                }

                return priceParam;
            } else {
                String failReason = ResManager.loadKDString("未配置核算字段映射配置，无法进行成本查询。", "CalCostHelper_7", "scmc-im-business", new Object[0]);
                throw new KDBizException(failReason);
            }
        }
    }

    /**
     * Looks up the row's service result by id, or by seq in "bill" mode. It writes the converted
     * and rounded price into the configured price field, then evaluates each amount formula on the
     * row and writes the result. A row with no result is left unchanged.
     */
    private static void calSetEntryPrice(MainEntityType mainEntityType, DynamicObject bill, DynamicObject entry, DynamicObject priceConfig, Map<Object, Map<String, Object>> costPriceResult, String modelType) {
        long id = entry.getLong("id");
        // The key used here must be the same one that was sent in the price parameters.
        if ("bill".equals(modelType)) {
            id = entry.getLong("seq");
        }

        Map<String, Object> priceResult = (Map)costPriceResult.get(id);
        // A missing or empty result for this row is skipped silently rather than treated as an
        // error.
        if (priceConfig != null && priceResult != null && !priceResult.isEmpty()) {
            BigDecimal price = (BigDecimal)priceResult.get("price");
            long currencyId = (Long)priceResult.get("currency");
            String exRateDateFieldKey = priceConfig.getString("exratedatefieldkey");
            DynamicObject exrateTable = priceConfig.getDynamicObject("exratetable");
            String priceFieldKey = priceConfig.getString("pricefieldkey");
            priceFieldKey = getSplitFieldKey(priceFieldKey);
            // The main currency's amount ("ap") and price ("pp") precisions are defaults, replaced
            // below when the price field is tied to a currency on the bill.
            Map<String, Object> mainCurrencyFmt = FmtInfoUtils.getMainCurrencyFmt();
            int amtPrecision = (Integer)mainCurrencyFmt.get("ap");
            int pricePrecision = (Integer)mainCurrencyFmt.get("pp");
            // Any dotted prefix was stripped above, so the property is looked up by its last
            // segment on the row's own type; a missing field throws.
            PriceProp priceProp = (PriceProp)entry.getDataEntityType().getProperties().get(priceFieldKey);
            if (priceProp == null) {
                String failReason = ResManager.loadKDString("单位成本回填字段不存在，获取单位成本失败。", "CalCostHelper_10", "scmc-im-business", new Object[0]);
                throw new KDBizException(failReason);
            } else {
                String controlPropName = priceProp.getControlPropName();
                long tarCurrencyId = 0L;
                // The price field's control property names a currency field read from the bill
                // header. Without it, the target currency id stays 0 and the default precisions
                // apply.
                if (controlPropName != null) {
                    DynamicObject tarCurrency = bill.getDynamicObject(controlPropName);
                    if (tarCurrency != null) {
                        tarCurrencyId = tarCurrency.getLong("id");
                        amtPrecision = tarCurrency.getInt("amtprecision");
                        pricePrecision = tarCurrency.getInt("priceprecision");
                    }
                }

                RowDataModel rowDataModel = new RowDataModel(entry.getDataEntityType().getName(), mainEntityType);
                rowDataModel.setRowContext(entry);
                // Conversion happens only when both the rate-date field and the rate table are
                // configured; otherwise the service price is written in its own currency.
                if (StringUtils.isNotBlank(exRateDateFieldKey) && exrateTable != null) {
                    Date exRateDate = bill.getDate(exRateDateFieldKey);
                    long exRateTableId = exrateTable.getLong("id");
                    // Same currency needs no rate. Otherwise a missing rate for that date throws
                    // rather than writing an unconverted price.
                    if (currencyId != tarCurrencyId) {
                        BigDecimal exRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, currencyId, tarCurrencyId, exRateDate);
                        if (exRate == null) {
                            String failReason = ResManager.loadKDString("未查询到有效汇率，获取单位成本失败。", "CalCostHelper_11", "scmc-im-business", new Object[0]);
                            throw new KDBizException(failReason);
                        }

                        // For example, a price of 12.3456 with a rate of 7.1 gives 87.65376.
                        price = price.multiply(exRate);
                    }
                }

                // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 87.65376 at a price precision of
                // 4 becomes 87.6538.
                price = price.setScale(pricePrecision, 4);
                rowDataModel.setValue(priceFieldKey, price);
                // Amount formulas are evaluated only after the price has been written to the row,
                // in the configured order.
                DynamicObjectCollection amountCalEntrys = priceConfig.getDynamicObjectCollection("amountcalentry");
                DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
                Iterator amountCalIterator = amountCalEntrys.iterator();

                while(amountCalIterator.hasNext()) {
                    DynamicObject amountCalEntry = (DynamicObject)amountCalIterator.next();
                    String amountFieldKey = amountCalEntry.getString("amountfieldkey");
                    String amountFieldKeySplit = getSplitFieldKey(amountFieldKey);
                    String formulaScript = amountCalEntry.getString("formulascript_tag");
                    BigDecimal expressionValue = (BigDecimal)getExpressionValue(entry, mainEntityType, formulaScript);
                    IDataEntityProperty amountFieldPro = (IDataEntityProperty)properties.get(amountFieldKeySplit);
                    // Only currency amount fields are rounded, half-up to the amount precision;
                    // other field types get the formula value unrounded.
                    if (amountFieldPro instanceof AmountProp) {
                        expressionValue = expressionValue.setScale(amtPrecision, 4);
                    }

                    rowDataModel.setValue(amountFieldKeySplit, expressionValue);
                }

            }
        }
    }

    /**
     * Adds a parameter map for the row only when its key is in matchEntryIds. Header values go in
     * first and the row's own values overwrite any shared key. "entityobject" carries the bill
     * entity name.
     */
    private static void buildPriceParam(String entityName, Map<Long, Map<String, Object>> priceParam, Map<String, String> entryFieldMap, Map<String, Object> headParamValue, DynamicObject entry, String modelType, List<Long> matchEntryIds) {
        long id = entry.getLong("id");
        if ("bill".equals(modelType)) {
            id = entry.getLong("seq");
        }

        // This is a linear scan of the list, once per row.
        if (matchEntryIds.contains(id)) {
            Map<String, Object> entryPriceParam = new HashMap(4);
            entryPriceParam.putAll(headParamValue);
            Map<String, Object> entryParamValue = getParamValue(entry, entryFieldMap);
            entryPriceParam.putAll(entryParamValue);
            entryPriceParam.put("entityobject", entityName);
            priceParam.put(id, entryPriceParam);
        }

    }

    /**
     * Runs the filter formula with the given row active and casts the outcome to Boolean; the
     * method returns a primitive, so the formula must yield a non-null Boolean.
     */
    private static boolean isMatch(DynamicObject entry, MainEntityType type, String filterFormula) {
        RowDataModel rowDataModel = new RowDataModel(entry.getDataEntityType().getName(), type);
        ExpressionParameter preConditionParam = new ExpressionParameter(filterFormula, rowDataModel);
        preConditionParam.setFcunLib(FunctionManage.get());
        preConditionParam.setActiveRow(entry);
        // The value is evaluated against the row's own entity type within the bill type, so field
        // names in the formula resolve on that row.
        Boolean isMatch = (Boolean)CalcExprHelper.getExpressionValue(preConditionParam);
        return isMatch;
    }

    /**
     * Same evaluation as isMatch, but returns the raw value; calSetEntryPrice casts it to
     * BigDecimal for amount fields.
     */
    private static Object getExpressionValue(DynamicObject entry, MainEntityType type, String filterFormula) {
        RowDataModel rowDataModel = new RowDataModel(entry.getDataEntityType().getName(), type);
        ExpressionParameter preConditionParam = new ExpressionParameter(filterFormula, rowDataModel);
        preConditionParam.setFcunLib(FunctionManage.get());
        preConditionParam.setActiveRow(entry);
        Object valObj = CalcExprHelper.getExpressionValue(preConditionParam);
        return valObj;
    }

    /**
     * Turns each cost record result into a map from bill field to value, keyed by the result's
     * "bizbillentryid". Cost fields missing from a result are stored as null, and a later result
     * with the same entry id replaces an earlier one.
     */
    private static Map<Object, Map<String, Object>> getImBillValueList(Map<String, String> colsMap, List<Map<String, Object>> costFieldMapList) {
        Map<Object, Map<String, Object>> imBillValueList = new HashMap(16);
        Set<String> costRecordFields = colsMap.keySet();
        Iterator costFieldIterator = costFieldMapList.iterator();

        while(costFieldIterator.hasNext()) {
            Map<String, Object> costFieldResultMap = (Map)costFieldIterator.next();
            Map<String, Object> imBillValueMap = new HashMap(16);
            Object bizBillEntryId = costFieldResultMap.get("bizbillentryid");
            // Every mapped cost field is copied, and the map value names the bill field that will
            // receive it.
            costRecordFields.forEach((field) -> {
                imBillValueMap.put(colsMap.get(field), costFieldResultMap.get(field));
            });
            imBillValueList.put(bizBillEntryId, imBillValueMap);
        }

        return imBillValueList;
    }

    /**
     * Keeps only the last dotted segment of both keys; for example, "entry.actualcost" mapped to
     * "billentry.amount" becomes "actualcost" to "amount". Two mapping rows with the same cost
     * field collapse into one.
     */
    private static Map<String, String> getColsMap(DynamicObjectCollection costColsMapEntryS) {
        Map<String, String> colsMap = new HashMap(16);
        Iterator colsMapEntryIterator = costColsMapEntryS.iterator();

        while(colsMapEntryIterator.hasNext()) {
            DynamicObject costColsMapEntry = (DynamicObject)colsMapEntryIterator.next();
            String costRecordFieldKey = costColsMapEntry.getString("costrecordfieldkey");
            String imBillFieldKey = costColsMapEntry.getString("imbillfieldkey");
            String[] costRecordFieldKeySplits = costRecordFieldKey.split("\\.");
            String costRecordFieldKeySplit = costRecordFieldKeySplits[costRecordFieldKeySplits.length - 1];
            String[] imBillFieldKeySplits = imBillFieldKey.split("\\.");
            String imBillFieldKeySplit = imBillFieldKeySplits[imBillFieldKeySplits.length - 1];
            colsMap.put(costRecordFieldKeySplit, imBillFieldKeySplit);
        }

        return colsMap;
    }

    /**
     * Builds the cost record query from the config's main-account flag and its optional cost
     * account and book type, each pk or null. It queries in batches of 1000 entry ids and
     * concatenates the results.
     */
    private static List<Map<String, Object>> getCostFieldMapList(String entityName, DynamicObject costConfig, Set<Long> entryIds) {
        boolean isCostMainAccount = costConfig.getBoolean("iscostmainaccount");
        DynamicObject accountType = costConfig.getDynamicObject("accounttype");
        DynamicObject costAccount = costConfig.getDynamicObject("costaccount");
        List<List<Long>> splitIdList = getSplitIdList(entryIds);
        Map<String, Object> paramMap = new HashMap(16);
        paramMap.put("bizentitynumber", entityName);
        paramMap.put("ismainaccount", isCostMainAccount);
        // A missing cost account or book type is passed as null rather than left out of the map.
        paramMap.put("costaccountids", costAccount == null ? null : costAccount.getPkValue());
        paramMap.put("booktypeids", accountType == null ? null : accountType.getPkValue());
        List<Map<String, Object>> allCostFieldList = new ArrayList(16);
        Iterator splitIdIterator = splitIdList.iterator();

        while(splitIdIterator.hasNext()) {
            List<Long> splitEntryIds = (List)splitIdIterator.next();
            // The same paramMap is reused, and only the id set is replaced on each batch, so the
            // other options stay identical across calls.
            Set<Object> splitEntryIdSet = new HashSet(splitEntryIds);
            paramMap.put("bizbillentryids", splitEntryIdSet);
            List<Map<String, Object>> costFieldMapList = queryCostField(paramMap);
            if (costFieldMapList != null) {
                allCostFieldList.addAll(costFieldMapList);
            }
        }

        return allCostFieldList;
    }

    /**
     * Remote call to the cost record service; a null return is tolerated by the caller.
     */
    private static List<Map<String, Object>> queryCostField(Map<String, Object> paramMap) {
        return (List)DispatchServiceHelper.invokeBizService("fi", "cal", "CostRecordCostUpdateService", "getRecordCost", new Object[]{paramMap});
    }

    /**
     * Groups row ids by the config object they matched; configs serve as map keys, and each
     * distinct object gets its own set.
     */
    private static Map<DynamicObject, Set<Long>> getConfigEntryMap(Map<Long, DynamicObject> matchEntryConfig) {
        Map<DynamicObject, Set<Long>> configEntryMap = new HashMap(16);
        Iterator<Entry<Long, DynamicObject>> entryConfigIterator = matchEntryConfig.entrySet().iterator();

        while(entryConfigIterator.hasNext()) {
            Entry<Long, DynamicObject> entryConfig = entryConfigIterator.next();
            Long entryId = entryConfig.getKey();
            DynamicObject costConfig = entryConfig.getValue();
            // The first row for a config creates its id set; later rows add to it.
            Set<Long> entryIds = configEntryMap.get(costConfig);
            if (entryIds == null) {
                entryIds = new HashSet(16);
                entryIds.add(entryId);
                configEntryMap.put(costConfig, entryIds);
            } else {
                entryIds.add(entryId);
            }
        }

        return configEntryMap;
    }

    /**
     * Records costConfig for the row when the formula matches. If another config already holds the
     * row, the one with the larger pk keeps it, and equal pks simply replace.
     */
    private static void isMatchEntry(DynamicObject entry, DynamicObject costConfig, MainEntityType entityType, String filterFormula, Map<Long, DynamicObject> entryConfigMap) {
        Long configPkValue = (Long)costConfig.getPkValue();
        if (isMatch(entry, entityType, filterFormula)) {
            Long matchEntryId = (Long)entry.getPkValue();
            // Rows are keyed by pk, so a sub-row and a top-level row never collide, provided their
            // pks differ.
            DynamicObject config = (DynamicObject)entryConfigMap.get(matchEntryId);
            if (config == null) {
                entryConfigMap.put(matchEntryId, costConfig);
            } else {
                Long configId = (Long)config.getPkValue();
                // On several matching configs, the one with the larger id wins
                if (configId <= configPkValue) {
                    entryConfigMap.put(matchEntryId, costConfig);
                }
            }
        }

    }

    /**
     * Copies the mapped cost values onto each row whose pk has a non-empty result; other rows are
     * left as they are.
     */
    private static void setBillEntryField(String entityNum, DynamicObjectCollection entryS, Map<Object, Map<String, Object>> imBillValueList) {
        Iterator entryIterator = entryS.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject entry = (DynamicObject)entryIterator.next();
            Object billEntryId = entry.getPkValue();
            Map<String, Object> imBillEntryValue = (Map)imBillValueList.get(billEntryId);
            if (imBillEntryValue != null && !imBillEntryValue.isEmpty()) {
                // Sets each bill field from its cost value, including nulls returned by the
                // service.
                imBillEntryValue.forEach(entry::set);
                // Material requisition issue bills also copy the written amount into
                // "remainpuramount", but only when the amount is non-null and non-zero.
                if ("im_materialreqoutbill".equals(entityNum)) {
                    BigDecimal amount = (BigDecimal)entry.get("amount");
                    if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                        entry.set("remainpuramount", amount);
                    }
                }
            }
        }
    }

    /**
     * Cuts the ids into consecutive sublists of at most SPLIT_NUMS, in the set's iteration order.
     * For example, 2500 ids give cycleNum 3 and remainNum 500, hence ranges 0–1000, 1000–2000 and
     * 2000–2500. An empty set gives no sublists.
     */
    private static List<List<Long>> getSplitIdList(Set<Long> billIdSet) {
        List<List<Long>> splitIdList = new ArrayList(16);
        List<Long> billIdList = new ArrayList(billIdSet);
        int size = billIdSet.size();
        // This ceiling division counts the batches; 2000 ids give 2.
        int cycleNum = (int)Math.ceil((double)size / SPLIT_NUMS);
        int remainNum = size % SPLIT_NUMS;
        int startIndex = 0;
        int endIndex = 0;

        for(int i = 0; i < cycleNum; ++i) {
            startIndex = endIndex;
            // Only the last batch may be short, and only when size isn't a multiple of SPLIT_NUMS;
            // with 2000 ids, remainNum is 0 and both batches take 1000.
            if (i == cycleNum - 1 && remainNum != 0) {
                endIndex = endIndex + remainNum;
            } else {
                endIndex += SPLIT_NUMS;
            }

            // subList returns views backed by the local copy billIdList, not by the caller's set.
            List<Long> subList = billIdList.subList(startIndex, endIndex);
            splitIdList.add(subList);
        }

        return splitIdList;
    }

    /**
     * Reads each mapped bill field from the object and stores it under its cost field key.
     * Reference values become their "id", after material sub-info records are swapped for their
     * master material. A null or empty map yields an empty map.
     */
    private static Map<String, Object> getParamValue(DynamicObject bill, Map<String, String> fieldMap) {
        if (fieldMap != null && fieldMap.size() != 0) {
            Map<String, Object> paramValMap = new HashMap(fieldMap.size());
            Iterator<Entry<String, String>> fieldMapIterator = fieldMap.entrySet().iterator();

            while(fieldMapIterator.hasNext()) {
                Entry<String, String> fieldMapEntry = fieldMapIterator.next();
                String calFieldKey = fieldMapEntry.getKey();
                String invFieldKey = fieldMapEntry.getValue();
                Object value = bill.get(invFieldKey);
                // Only reference values are converted; plain values, including null, are passed
                // through as read.
                if (value instanceof DynamicObject) {
                    DynamicObject dynaobject = (DynamicObject)value;
                    String materialEntity = dynaobject.getDataEntityType().getName();
                    // Material sub-info objects are resolved to their master material
                    switch(materialEntity) {
                    case "bd_materialinventoryinfo":
                    case "bd_materialpurchaseinfo":
                    case "bd_materialsalinfo":
                    case "bd_materialmftinfo":
                    case "bd_inspect_cfg":
                        dynaobject = dynaobject.getDynamicObject("masterid");
                        break;
                    default:
                        break;
                    }

                    // The service receives the referenced record's "id" instead of the object
                    // itself.
                    value = dynaobject.getLong("id");
                }

                paramValMap.put(calFieldKey, value);
            }

            return paramValMap;
        } else {
            // This is a fresh mutable map, so callers can putAll into their own maps as usual.
            return new HashMap(1);
        }
    }

    /**
     * Returns the last dotted segment of a field key, so "billentry.price" becomes "price" and a
     * key without dots comes back unchanged.
     */
    public static String getSplitFieldKey(String fieldKey) {
        String[] fieldKeySplits = fieldKey.split("\\.");
        // split drops trailing empty strings, so a key made only of dots splits to nothing, and
        // the original key is returned instead.
        return fieldKeySplits.length == 0 ? fieldKey : fieldKeySplits[fieldKeySplits.length - 1];
    }
}
