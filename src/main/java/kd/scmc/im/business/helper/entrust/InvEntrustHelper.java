/*
 * Rewrites consignment sales-out or sales-return bills (im_saloutbill) so that each entry carries
 * the price, tax and settlement data of the sales-agency (sm_salesagency) entries it was settled
 * against, splitting an entry into one row per agency entry. salOutBillWriteBack rejects an empty
 * mapping, getSalOutBills finds the affected bills, and getSendOutEntrustMaps queries the agency
 * entries and fills a shared base-data cache. handleSalOutBill then uses both maps and that cache
 * to rewrite, re-save and report on each bill. The cache must be filled before handleSalOutBill
 * runs, because setSalOutProp and setSalOutEntryProp read it by entity name. Failures after the
 * input check are caught per bill and returned as status maps rather than thrown.
 */
package kd.scmc.im.business.helper.entrust;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.ImBillBotpHelp;
import kd.scmc.im.business.helper.PrecisionAccountHelper;
import kd.scmc.im.consts.InvschemeConsts;
import kd.scmc.im.enums.PrecisionAccountEnum;

public class InvEntrustHelper {
    protected static final Log logger = LogFactory.getLog(InvEntrustHelper.class);

    /**
     * Keys of the per-agency-entry maps that getSendOutEntrustMaps builds and the two set methods
     * read, plus the status and message keys and the S and E flags of the result maps; BIZTIME and
     * BOOKDATE serve both as map keys and as header field names.
     */
    private static String KEY_ENTRUSTENTRYID = "entrustEntryid", KEY_QTY = "qty",
            KEY_PRICE = "price", KEY_PRICEANDTAX = "priceandtax",
            KEY_TAXRATEID = "taxrateid", KEY_TAXRATE = "taxrate",
            KEY_DISCOUNTTYPE = "discounttype", KEY_DISCOUNTRATE = "discountrate",
            KEY_SETTLECURRENCY = "settlecurrency", KEY_EXRATETABLE = "exratetable",
            KEY_EXRATEDATE = "exratedate", KEY_EXCHANGERATE = "exchangerate",
            KEY_PAYMODE = "paymode", KEY_SETTLETYPE = "settletype", KEY_ISTAX = "istax",
            KEY_STATUS = "status", KEY_MSG = "msg", FLAG_SUCCESS = "S", FLAG_ERROR = "E",
            BIZTIME = "biztime", BOOKDATE = "bookdate";
    /**
     * Each alias here matches a name that getSendOutEntrustMaps reads back with row.get, and
     * bizdate is selected so it can stand in for a missing bookdate.
     */
    protected static final String SALAGENCY_SELECT = "billentry.id as salaencyEntryid,billentry.price as price,billentry.priceandtax as priceandtax,"
            + "billentry.taxrateid as taxrateid,billentry.taxrate as taxrate,billentry.discounttype as discounttype,"
            + "billentry.discountrate as discountrate,settlecurrency,exratetable,exratedate,exchangerate,paymode,"
            + "settletype,istax,bizdate,bookdate";

    /**
     * @param entrustMap
     *            key:寄售发货单(或寄售退货单)分录id,value:代销单分录id,分录出库或退货数量
     * @return key:出库单id,value:处理状态及信息
     * @throws KDException
     */
    public static Map<Long, Map<String, String>> salOutBillWriteBack(Map<Long, Map<Long, BigDecimal>> entrustMap) throws KDException {
        // This check on a null or empty mapping is the only failure that is thrown to the caller;
        // every later failure is reported per bill in the returned map.
        if (entrustMap == null || entrustMap.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "传入委托代销记录关系映射为空。",
                            "InvEntrustHelper_0",
                            "scmc-im-business",
                            new Object[0]));
        }
        logger.info("salOutBillWriteBack (entrustMap):" + entrustMap);
        // 1.获取寄售出库或寄售退货单信息
        Map<Long, Map<Long, Long>> salOutBillMap = getSalOutBills(entrustMap.keySet());
        logger.info("salOutBillWriteBack (salOutBillMap):" + salOutBillMap);
        // 2.获取委托代销单信息
        Map<String, Map<Object, DynamicObject>> basecache = new HashMap<>(4);
        // basecache is passed in empty and comes back holding bd_currency, bd_exratetable,
        // bd_settlementtype and bd_taxrate maps, which handleSalOutBill reads, so this call has to
        // come before it.
        Map<Long, List<Map<String, Object>>> sendOutEntrustMap = getSendOutEntrustMaps(entrustMap, basecache);
        logger.info("salOutBillWriteBack (sendOutEntrustMap):" + sendOutEntrustMap);
        // 3.处理寄售出库单
        return handleSalOutBill(salOutBillMap, sendOutEntrustMap, basecache);
    }

    private static Map<Long, Map<String, String>> handleSalOutBill(
            Map<Long, Map<Long, Long>> salOutBillMap,
            Map<Long, List<Map<String, Object>>> sendOutEntrustMap,
            Map<String, Map<Object, DynamicObject>> basecache) {
        // Holds one status map per bill returned by the load below; an id in salOutBillMap that
        // the load does not return gets no entry.
        Map<Long, Map<String, String>> resultMap = new HashMap<>(salOutBillMap.size());
        DynamicObject[] salOutBills = BusinessDataServiceHelper.load(
                salOutBillMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("im_saloutbill"));
        for (DynamicObject salOutBill : salOutBills) {
            Long salOutBillId = (Long) salOutBill.getPkValue();
            Map<Long, Long> salOutBillEntryMap = salOutBillMap.get(salOutBillId);
            // Any exception for this bill, including those from the validate methods, is caught
            // below, so the remaining bills are still processed.
            try {
                // Ⅰ校验寄售出库单
                validateSalOutBill(salOutBill);
                DynamicObjectCollection salOutBillEntries = salOutBill.getDynamicObjectCollection("billentry");
                List<DynamicObject> salOutBillSplitEntries = new ArrayList<>();
                Map<String, String> cacheMap = new HashMap<>(salOutBillEntries.size());
                // seq numbers rows across the whole bill, not per entry: if entry A splits over
                // two agency entries and entry B over one, A keeps 1, A's clone gets 2 and B gets
                // 3. Because seq starts at 1, seq == 1 also marks the first agency entry of the
                // bill.
                Long seq = 1L;
                for (DynamicObject salOutBillEntry : salOutBillEntries) {
                    Long salOutEntryId = (Long) salOutBillEntry.getPkValue();
                    // getSalOutBills maps each entry id to itself, so this returns the same id,
                    // which is also the send-out key of sendOutEntrustMap; an entry missing from
                    // the caller's mapping yields a null list, and the bill then ends with an
                    // error result.
                    Long sendOutEntryId = salOutBillEntryMap.get(salOutEntryId);
                    List<Map<String, Object>> entrustEntries = sendOutEntrustMap.get(sendOutEntryId);
                    // Ⅱ校验寄售出库单分录
                    validateSalOutBillEntry(salOutBillEntry, entrustEntries);
                    // The original base and second-unit quantities are read before any row is
                    // rewritten, because setSalOutEntryProp overwrites baseqty on the first row
                    // but still needs the originals to split qtyunit2nd in proportion.
                    BigDecimal oribaseQty = salOutBillEntry.getBigDecimal("baseqty");
                    BigDecimal ori2ndQty = salOutBillEntry.getBigDecimal("qtyunit2nd");
                    // 换算率缓存
                    Object material = salOutBillEntry.get("materialmasterid");
                    // materialmasterid may come back as a loaded object, a raw id or null, and
                    // null becomes 0 for the rate lookup.
                    Long materialmasterid;
                    if (material instanceof DynamicObject) {
                        materialmasterid = (Long) ((DynamicObject) material).getPkValue();
                    } else if (material == null) {
                        materialmasterid = 0L;
                    } else {
                        materialmasterid = (Long) material;
                    }
                    DynamicObject baseUnit = salOutBillEntry.getDynamicObject("baseunit");
                    DynamicObject unit = salOutBillEntry.getDynamicObject("unit");
                    // The base-to-unit rate is fetched once per entry and reused for every split
                    // of that entry; cacheMap is created per bill and passed to each lookup.
                    BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv(materialmasterid,
                            (Long) baseUnit.getPkValue(),
                            (Long) unit.getPkValue(), cacheMap);
                    for (int i = 0; i < entrustEntries.size(); i++) {
                        Map<String, Object> entrustEntry = entrustEntries.get(i);
                        // Ⅲ处理寄售出库单头
                        if (seq.longValue() == 1) {
                            setSalOutProp(salOutBill, entrustEntry, basecache);
                        }
                        // Ⅳ处理寄售出库单(拆行)
                        if (i == 0) {
                            setSalOutEntryProp(salOutBillEntry, entrustEntry, seq, oribaseQty, ori2ndQty, unitRate,
                                    basecache);
                        } else {
                            // Each further agency entry gets a clone of the row, whose quantities
                            // and prices are then overwritten. Clones are collected and appended
                            // only after the loop, so the collection being iterated is not
                            // modified during iteration.
                            DynamicObject salOutBillSplitEntry = (DynamicObject) OrmUtils.clone(salOutBillEntry, false,
                                    true);
                            setSalOutEntryProp(salOutBillSplitEntry, entrustEntry, seq, oribaseQty, ori2ndQty, unitRate,
                                    basecache);
                            salOutBillSplitEntries.add(salOutBillSplitEntry);
                        }
                        seq++;
                    }
                }
                // Ⅴ为保存分录集合添加新增拆行，此时单据生成完成。
                if (!salOutBillSplitEntries.isEmpty()) {
                    salOutBillEntries.addAll(salOutBillSplitEntries);
                    // 暂存，使分录产生id,便于后续操作
                    SaveServiceHelper.save(new DynamicObject[] { salOutBill });
                    salOutBill = BusinessDataServiceHelper.loadSingle(salOutBillId,
                            "im_saloutbill");
                }
                // Ⅵ迭代计算寄售单字段值
                ImBillBotpHelp.reCalFields(salOutBill, "im_saloutbill");
                // Ⅶ保存寄售单并记录处理状态
                Map<String, String> result = saveOperateSalOutBill(salOutBill);
                // saveOperateSalOutBill reports failures in its map instead of throwing, so both
                // outcomes are recorded here.
                resultMap.put(salOutBillId, result);
            } catch (Exception e) {
                Map<String, String> result = new HashMap<>(2);
                // A caught exception records status E with the exception message under this bill
                // id.
                result.put(KEY_STATUS, FLAG_ERROR);
                result.put(KEY_MSG, e.getMessage());
                resultMap.put(salOutBillId, result);
            }
        }
        return resultMap;
    }

    private static void validateSalOutBill(DynamicObject salOutBill) {
        // 校验单据状态
        if (!"A".equals(salOutBill.getString("billstatus"))) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "单据状态不是暂存。",
                            "InvEntrustHelper_1",
                            "scmc-im-business",
                            new Object[0]));
        }
    }

    private static void validateSalOutBillEntry(
            DynamicObject salOutBillEntry,
            List<Map<String, Object>> entrustEntries) {
        // 校验出库或退货数量
        BigDecimal oriQty = salOutBillEntry.getBigDecimal("baseqty");
        // The quantities assigned to this row are summed and compared with compareTo, so scale is
        // ignored: baseqty 10 with shares 4 and 6.00 passes, while shares 4 and 5 throw with the
        // row's seq.
        BigDecimal newQty = entrustEntries.stream()
                .map(item -> (BigDecimal) item.get(KEY_QTY))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (oriQty.compareTo(newQty) != 0) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString(
                            "行%s处理前后的数量不一致。",
                            "InvEntrustHelper_2",
                            "scmc-im-business",
                            new Object[0]),
                    salOutBillEntry.getLong("seq")));
        }
    }

    private static Map<String, String> saveOperateSalOutBill(DynamicObject salOutBill) {
        Map<String, String> result = new HashMap<>(2);
        try {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            // 操作成功是否弹出提示框
            option.setVariableValue("isshowmessage", "false");
            // 操作过程中的注册表单及提示对话框是否跳过，是否需要用户交互
            option.setVariableValue("ignoreinteraction", "true");
            // 校验失败后是否仍然保存
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("WF", "false");
            OperationResult opeResult = OperationServiceHelper.executeOperate(
                    "save",
                    "im_saloutbill",
                    new DynamicObject[] { salOutBill }, option);
            // On failure, the operation's summary message and every error and validation message
            // are appended, each followed by ';', into msg; success records only status S.
            if (!opeResult.isSuccess()) {
                StringBuilder sb = new StringBuilder();
                sb.append(opeResult.getMessage()).append(';');
                opeResult.getAllErrorInfo()
                        .forEach(info -> sb.append(info.getMessage()).append(';'));
                opeResult.getAllErrorOrValidateInfo()
                        .forEach(info -> sb.append(info.getMessage()).append(';'));
                result.put(KEY_STATUS, FLAG_ERROR);
                result.put(KEY_MSG, sb.toString());
            } else {
                result.put(KEY_STATUS, FLAG_SUCCESS);
            }
        } catch (Exception e) {
            // Exceptions from the operation call also become an E result, so callers always
            // receive a status map.
            result.put(KEY_STATUS, FLAG_ERROR);
            result.put(KEY_MSG, e.getMessage());
        }
        return result;
    }

    private static void setSalOutProp(
            DynamicObject salOutBill,
            Map<String, Object> entrustEntry,
            Map<String, Map<Object, DynamicObject>> basecache) {
        // Base-data objects come from the cache filled by getSendOutEntrustMaps, keyed by the ids
        // read from the agency bill; an id the cache map lacks sets null.
        salOutBill.set("settlecurrency",
                basecache.get("bd_currency").get(entrustEntry.get(KEY_SETTLECURRENCY)));
        salOutBill.set("exratetable",
                basecache.get("bd_exratetable").get(entrustEntry.get(KEY_EXRATETABLE)));
        salOutBill.set("exratedate", entrustEntry.get(KEY_EXRATEDATE));
        salOutBill.set("exchangerate", entrustEntry.get(KEY_EXCHANGERATE));
        salOutBill.set("paymode", entrustEntry.get(KEY_PAYMODE));
        salOutBill.set("settletype",
                basecache.get("bd_settlementtype").get(entrustEntry.get(KEY_SETTLETYPE)));
        salOutBill.set("istax", entrustEntry.get(KEY_ISTAX));
        salOutBill.set("biztime", entrustEntry.get(BIZTIME));
        // 记账日期取两者中较晚的日期
        Date salBookDate = salOutBill.getDate("bookdate");
        Date enTrustBookDate = (Date) entrustEntry.get(BOOKDATE);
        // With the sales-out bookdate on day 5 and the agency bookdate on day 8, day 8 is kept;
        // equal dates keep the bill's own. enTrustBookDate is already the agency bizdate when that
        // bill has no bookdate.
        if (enTrustBookDate.after(salBookDate)) {
            salOutBill.set("bookdate", enTrustBookDate);
        } else {
            salOutBill.set("bookdate", salBookDate);
        }
    }

    private static void setSalOutEntryProp(
            DynamicObject salOutBillEntry, Map<String, Object> entrustEntry, Long seq, BigDecimal oribaseQty,
            BigDecimal ori2ndQty, BigDecimal unitRate, Map<String, Map<Object, DynamicObject>> basecache) {
        // seq is the bill-wide counter from handleSalOutBill, so original and split rows get
        // consecutive numbers.
        salOutBillEntry.set("seq", seq);
        salOutBillEntry.set("price", entrustEntry.get(KEY_PRICE));
        salOutBillEntry.set("priceandtax", entrustEntry.get(KEY_PRICEANDTAX));
        salOutBillEntry.set("taxrateid",
                basecache.get("bd_taxrate").get(entrustEntry.get(KEY_TAXRATEID)));
        salOutBillEntry.set("taxrate", entrustEntry.get(KEY_TAXRATE));
        salOutBillEntry.set("discounttype", entrustEntry.get(KEY_DISCOUNTTYPE));
        salOutBillEntry.set("discountrate", entrustEntry.get(KEY_DISCOUNTRATE));
        // baseQty is this agency entry's share of the row, not the row's original quantity.
        BigDecimal baseQty = (BigDecimal) entrustEntry.get(KEY_QTY);
        // 按换算率由基本数量计算计量单位数量
        DynamicObject unit = salOutBillEntry.getDynamicObject("unit");
        // The unit quantity is baseQty times the base-to-unit rate, rounded by the unit's
        // precision rules: a share of 4 at rate 0.5 gives 2.
        BigDecimal qty = PrecisionAccountHelper.dealWithprecision(unit, baseQty.multiply(unitRate));
        DynamicObject unit2nd = salOutBillEntry.getDynamicObject("unit2nd");
        BigDecimal qty2nd = null;
        // 原单数量为零时避免除零
        if (unit2nd == null || oribaseQty.compareTo(BigDecimal.ZERO) == 0
                || ori2ndQty.compareTo(BigDecimal.ZERO) == 0) {
            qty2nd = BigDecimal.ZERO;
        } else {
            // The second-unit quantity is split in proportion to the original row: baseqty 10 and
            // qtyunit2nd 5 with a share of 4 give 5*4/10 = 2, rounded to unit2nd's precision with
            // the rounding mode looked up from its precisionaccount.
            qty2nd = ori2ndQty.multiply(baseQty).divide(oribaseQty, unit2nd.getInt("precision"),
                    PrecisionAccountEnum.getEnumByVal(unit2nd.getInt("precisionaccount")));
        }
        salOutBillEntry.set("baseqty", baseQty);
        salOutBillEntry.set("qty", qty);
        salOutBillEntry.set("qtyunit2nd", qty2nd);
        // Every remaining-return, remaining-price-join and unverified balance starts from the new
        // share, so each split row carries forward only its own quantity.
        salOutBillEntry.set("remainreturnbaseqty", baseQty);
        salOutBillEntry.set("remainreturnqty", qty);
        salOutBillEntry.set("remainjoinpricebaseqty", baseQty);
        salOutBillEntry.set("remainjoinpriceqty", qty);
        salOutBillEntry.set("unverifybaseqty", baseQty);
        salOutBillEntry.set("unverifyqty", qty);
        salOutBillEntry.set("entrustunverifybaseqty", baseQty);
        salOutBillEntry.set("entrustunverifyqty", qty);
        // 按单位材料成本重算材料成本
        BigDecimal baseMCost = salOutBillEntry.getBigDecimal("unitmaterialcost");
        // A missing unit material cost counts as zero; the cost is then multiplied by qty, the
        // unit quantity, not by baseQty.
        baseMCost = baseMCost == null ? new BigDecimal(BigInteger.ZERO) : baseMCost;
        salOutBillEntry.set("materialcost", baseMCost.multiply(qty));
    }

    private static Map<Long, Map<Long, Long>> getSalOutBills(Set<Long> sendOutBillEntryIds) {
        // 查询库存事务为委托代销出库或委托代销退货的出库单
        DynamicObject[] salOutBills = BusinessDataServiceHelper.load(
                "im_saloutbill",
                "id,billentry.id,billentry.srcbillentryid",
                new QFilter("invscheme", "in",
                        new Long[] { InvschemeConsts.INVSCHEM_ENTRUST_SALEOUT,
                                InvschemeConsts.INVSCHEM_ENTRUST_SALEOUT_BACK })
                                        .and("billentry.id", "in", sendOutBillEntryIds)
                                        .toArray());
        Map<Long, Map<Long, Long>> salOutBillMap = new HashMap<>(salOutBills.length);
        for (DynamicObject salOutBill : salOutBills) {
            Long salOutBillId = (Long) salOutBill.getPkValue();
            DynamicObjectCollection salOutBillEntries = salOutBill.getDynamicObjectCollection("billentry");
            Map<Long, Long> salOutBillEntryMap = new HashMap<>(salOutBillEntries.size());
            for (DynamicObject salOutBillEntry : salOutBillEntries) {
                Long salOutBillEntryId = (Long) salOutBillEntry.getPkValue();
                salOutBillEntryMap.put(salOutBillEntryId, salOutBillEntryId);
            }
            salOutBillMap.put(salOutBillId, salOutBillEntryMap);
        }
        return salOutBillMap;
    }

    private static Map<Long, List<Map<String, Object>>> getSendOutEntrustMaps(
            Map<Long, Map<Long, BigDecimal>> entrustMap,
            Map<String, Map<Object, DynamicObject>> basecache) {
        // 查询代销单分录信息，并缓存相关基础资料
        Map<Long, List<Map<String, Object>>> sendOutEntrustMap = new HashMap<>(entrustMap.size());
        // Union of the agency entry ids of every send-out entry; duplicates collapse, so one query
        // covers all of them.
        Set<Long> salaencyEntryids = new HashSet<>(entrustMap.size() * 20);
        for (Map.Entry<Long, Map<Long, BigDecimal>> entry : entrustMap.entrySet()) {
            salaencyEntryids.addAll(entry.getValue().keySet());
        }
        // 缓存基础资料信息
        Set<Long> currencyids = new HashSet<>();
        Set<Long> exratetableids = new HashSet<>();
        Set<Long> settlementtypeids = new HashSet<>();
        Set<Long> taxrateids = new HashSet<>();
        // 以代销单分录id为键，映射相关额外字段
        Map<Long, Map<String, Object>> salaencyEntryMap = new HashMap<>(salaencyEntryids.size());
        // try-with-resources closes the DataSet once its rows have been copied into plain maps.
        try (DataSet entrustSet = QueryServiceHelper.queryDataSet(
                InvEntrustHelper.class.getName(),
                "sm_salesagency",
                SALAGENCY_SELECT,
                new QFilter("billentry.id", "in", salaencyEntryids).toArray(),
                null)) {
            for (Row row : entrustSet) {
                Map<String, Object> salaencyEntryAttr = new HashMap<>(13);
                Long salaencyEntryid = row.getLong("salaencyEntryid");
                salaencyEntryAttr.put(KEY_PRICE, row.get("price"));
                salaencyEntryAttr.put(KEY_PRICEANDTAX, row.get("priceandtax"));
                salaencyEntryAttr.put(KEY_TAXRATEID, row.get("taxrateid"));
                salaencyEntryAttr.put(KEY_TAXRATE, row.get("taxrate"));
                salaencyEntryAttr.put(KEY_DISCOUNTTYPE, row.get("discounttype"));
                salaencyEntryAttr.put(KEY_DISCOUNTRATE, row.get("discountrate"));
                salaencyEntryAttr.put(KEY_SETTLECURRENCY, row.get("settlecurrency"));
                salaencyEntryAttr.put(KEY_EXRATETABLE, row.get("exratetable"));
                salaencyEntryAttr.put(KEY_EXRATEDATE, row.get("exratedate"));
                salaencyEntryAttr.put(KEY_EXCHANGERATE, row.get("exchangerate"));
                salaencyEntryAttr.put(KEY_PAYMODE, row.get("paymode"));
                salaencyEntryAttr.put(KEY_SETTLETYPE, row.get("settletype"));
                salaencyEntryAttr.put(KEY_ISTAX, row.get("istax"));
                salaencyEntryAttr.put(BIZTIME, row.get("bizdate"));
                // bookdate falls back to bizdate when the agency bill has none, which the date
                // comparison in setSalOutProp relies on.
                salaencyEntryAttr.put(BOOKDATE,
                        row.get("bookdate") == null ? row.get("bizdate") : row.get("bookdate"));
                // The ids collected here let each base-data type be loaded once below rather than
                // once per row.
                currencyids.add(row.getLong("settlecurrency"));
                exratetableids.add(row.getLong("exratetable"));
                settlementtypeids.add(row.getLong("settletype"));
                taxrateids.add(row.getLong("taxrateid"));
                salaencyEntryMap.put(salaencyEntryid, salaencyEntryAttr);
            }
        }
        // 加载基础资料信息
        Map<Object, DynamicObject> currencymap = BusinessDataServiceHelper
                .loadFromCache(currencyids.toArray(), "bd_currency");
        // Each map is stored under the entity name that setSalOutProp and setSalOutEntryProp use
        // as the cache key.
        basecache.put("bd_currency", currencymap);
        Map<Object, DynamicObject> exratetablemap = BusinessDataServiceHelper
                .loadFromCache(exratetableids.toArray(), "bd_exratetable");
        basecache.put("bd_exratetable", exratetablemap);
        Map<Object, DynamicObject> settlementtypemap = BusinessDataServiceHelper
                .loadFromCache(settlementtypeids.toArray(), "bd_settlementtype");
        basecache.put("bd_settlementtype", settlementtypemap);
        Map<Object, DynamicObject> taxratemap = BusinessDataServiceHelper
                .loadFromCache(taxrateids.toArray(), "bd_taxrate");
        basecache.put("bd_taxrate", taxratemap);
        // 以源单(委托代销发货、退货单)分录为键做为新映射基础
        for (Map.Entry<Long, Map<Long, BigDecimal>> entry : entrustMap.entrySet()) {
            // Each agency entry of this send-out entry becomes one map holding its id, the
            // caller's quantity and the queried attributes. The list follows the iteration order
            // of the caller's inner map, and its first element decides which agency entry stays in
            // the original row and, for the bill's first row, the header values.
            Long sendOutEntryId = entry.getKey();
            Map<Long, BigDecimal> salaencyEntries = entry.getValue();
            List<Map<String, Object>> newEntrustEntries = new ArrayList<>(salaencyEntries.size());
            for (Map.Entry<Long, BigDecimal> salaencyEntry : salaencyEntries.entrySet()) {
                Long salaencyEntryId = salaencyEntry.getKey();
                Map<String, Object> salaencyEntryAttr = salaencyEntryMap.get(salaencyEntryId);
                Map<String, Object> newEntrustEntryMap = new HashMap<>(15);
                newEntrustEntryMap.put(KEY_ENTRUSTENTRYID, salaencyEntryId);
                newEntrustEntryMap.put(KEY_QTY, salaencyEntry.getValue());
                // The attribute map has no entrustEntryid or qty key, so putAll keeps the two
                // values set above.
                newEntrustEntryMap.putAll(salaencyEntryAttr);
                newEntrustEntries.add(newEntrustEntryMap);
            }
            sendOutEntrustMap.put(sendOutEntryId, newEntrustEntries);
        }
        return sendOutEntrustMap;
    }
}
