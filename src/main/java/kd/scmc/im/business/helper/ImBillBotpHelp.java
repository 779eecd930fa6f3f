/*
 * Post-processes bills produced by a bill conversion so that their defaults, amounts and row
 * fields are filled in. afterConcerts runs afterConvert on each bill. For a bill with entry rows,
 * afterConvert works in this order: setDefultVaule fills the bill type, business type and
 * inventory scheme (and, for three entity types, the exchange rate and quotation); reCalFields
 * picks a recalculation algorithm by target entity name; dealEntryScheme fills each row's owner,
 * keeper, inventory status and type from the scheme; finally each row gets its auxiliary unit and
 * quantity. dealEntryScheme dereferences the scheme that setDefultVaule guarantees or throws for,
 * so that step must come first.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.algorithm.SimpleAlgorithmForBotp;
import kd.scmc.im.business.algorithm.TaxAlgorithmForBotp;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.consts.InvSchemeConst;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

public class ImBillBotpHelp {

    /**
     * Keys of the map returned by getExchangeRateMap, read in handleExRateAndQuotation to get the
     * quote type and the rate from one lookup.
     */
    private static final String QUOTETYPE = "quoteType";

    private static final String EXCHANGERATE = "exchangeRate";

    /**
     * Number of the inventory status that setInvSchemeStatusIfNull replaces with the scheme's
     * default status.
     */
    private static final String SCHEME_ENABLE = "110";

    /**
     * 进行单据转换后，对单据重新计算
     */
    public static List<DynamicObject> afterConcerts(String tgtMainType, List<DynamicObject> bills) {
        // A null or empty list comes back as the same reference, so the result can be null.
        if (null == bills || bills.isEmpty()) {
            return bills;
        }
        // The result keeps input order, and each element is the input bill itself, changed in
        // place, because afterConvert returns its argument.
        List<DynamicObject> convertBills = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject afterConvertBill = afterConvert(tgtMainType, bill);
            convertBills.add(afterConvertBill);
        }
        return convertBills;
    }

    /**
     * 处理算法相关的业务
     * 
     * @param bill
     */
    public static DynamicObject afterConvert(String tgtMainType, DynamicObject bill) {
        if (null == bill) {
            return bill;
        }
        DynamicObjectCollection entrycols = bill.getDynamicObjectCollection("billentry");
        int size = entrycols.size();
        // A bill with no entry rows is returned untouched: no defaults, recalculation or errors.
        if (size > 0) {
            // 部分默认字段主表没有值，需要设置一下
            setDefultVaule(tgtMainType, bill);
            // 重新计算下
            reCalFields(bill, tgtMainType);
            // 处理分录方案
            DynamicObject invScheme = bill.getDynamicObject("invscheme");
            dealEntryScheme(bill, entrycols, invScheme);

            // The cache is shared by all rows of this bill in entryAuxptyQtyCalc and is rebuilt
            // for each bill.
            Map<String, String> cacheMap = new HashMap<>(size);
            for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                DynamicObject entry = entrycols.get(rowIndex);
                // 设置分录辅助单位
                setEntryAuxptyUnit(entry);
                // 设置分录辅助单位数量
                InvBillCalcHelper.entryAuxptyQtyCalc(entry, tgtMainType, cacheMap);
            }
        }
        return bill;
    }

    /**
     * 设置单据为空的字段默认值
     * 
     * @param tgtMainType
     * @param obj
     */
    public static void setDefultVaule(String tgtMainType, DynamicObject obj) {
        // The bill type falls back to the first entry of the map returned for the target entity,
        // which must not be empty, because next() is called unconditionally.
        Long billTypeId = obj.get("billtype") == null ? null : obj.getDynamicObject("billtype").getLong("id");
        if (billTypeId == null) {
            Map<Object, DynamicObject> desBillType = BillTypeHelper.getBillTypesByEntity(tgtMainType);
            billTypeId = desBillType.entrySet().iterator().next().getValue().getLong("id");
            obj.set("billtype", billTypeId);
        }

        DynamicObject bizType = obj.getDynamicObject("biztype");
        Long bizTypeId = bizType == null ? null : bizType.getLong("id");
        String bizTypeName = bizType == null ? null : bizType.getString("name");
        // Only a missing business type is looked up from the bill type; if none is found,
        // EMPTY_BIZTYPE is thrown, so no later step sees a null business type id.
        if (bizType == null) {
            bizType = BizTypeHelper.getBizTypeByBillType(tgtMainType, obj.getDynamicObject("billtype"));
            if (null != bizType) {
                bizTypeId = bizType.getLong("id");
                bizTypeName = bizType.getString("name");
                obj.set("biztype", bizType);
            }
            if (bizTypeId == null) {
                throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getEMPTY_BIZTYPE()));
            }
        }

        DynamicObject invScheme = obj.getDynamicObject("invscheme");
        // The scheme is found by target entity and business type id; if none exists, NO_INVSCHEME
        // is thrown, naming the entity and the business type name.
        if (invScheme == null) {
            invScheme = InvSchemeHelper.getInvSchemeByEntityAndBizType(tgtMainType, bizTypeId);
            if (invScheme == null) {
                throw new KDBizException(
                    CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_INVSCHEME(), tgtMainType, bizTypeName));
            }
            obj.set("invscheme", invScheme);
        }

        // Only purchase-in, purchase-receive and sales-out bills get exchange rate and quotation
        // defaults.
        if ("im_purinbill".equals(tgtMainType) || "im_purreceivebill".equals(tgtMainType)
            || "im_saloutbill".equals(tgtMainType)) {
            // 处理汇率和报价方式
            handleExRateAndQuotation(obj);
        }
    }

    /**
     * 处理汇率和报价方式
     *
     * @param obj
     */
    private static void handleExRateAndQuotation(DynamicObject obj) {
        DynamicObject currency = obj.getDynamicObject("currency");
        DynamicObject settleCurrency = obj.getDynamicObject("settlecurrency");
        Date exrateDate = obj.getDate("exratedate");
        DynamicObject exrateTable = obj.getDynamicObject("exratetable");
        Object quotation = obj.get("quotation");
        Object exRate = obj.get("exchangerate");

        boolean quotationNotNull = quotation != null;
        // A rate counts as present only when it is above zero, so a zero or negative rate is
        // refilled like a missing one. When the quotation and a positive rate are both set,
        // nothing changes.
        boolean exRateNotNull = exRate != null && BigDecimal.ZERO.compareTo((BigDecimal)exRate) < 0;
        if (quotationNotNull && exRateNotNull) {
            return;
        }

        // If any of the four lookup inputs is missing, both fields stay as they are.
        if (currency == null || settleCurrency == null || exrateDate == null || exrateTable == null)
            return;

        Long currencyId = (Long)currency.getPkValue();
        Long settleCurrencyId = (Long)settleCurrency.getPkValue();
        Long exrateTableId = (Long)exrateTable.getPkValue();

        // 报价方式有值时，按报价方式查询系统汇率
        if (quotationNotNull) {
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(settleCurrencyId, currencyId,
                exrateTableId, exrateDate, "1".equals(quotation));
            obj.set("exchangerate", exchangeRate);
            return;
        }

        Map<String, Object> exchangeRateMap =
            BaseDataServiceHelper.getExchangeRateMap(settleCurrencyId, currencyId, exrateTableId, exrateDate);
        // An empty lookup result leaves both fields unchanged.
        if (exchangeRateMap.size() == 0)
            return;

        Object quoteType = exchangeRateMap.get(QUOTETYPE);
        Object exchangeRate = exchangeRateMap.get(EXCHANGERATE);
        if (quoteType != null) {
            // The Boolean quote type is stored as "1" or "0", the same encoding the quotation
            // branch above reads.
            obj.set("quotation", (Boolean)quoteType ? "1" : "0");
        }
        // If the bill already had a positive rate, only the quotation is filled and the rate is
        // kept.
        if (!exRateNotNull)
            obj.set("exchangerate", exchangeRate);
    }

    /**
     * 处理单据的分录方案带的默认值
     * 
     * @param obj
     */
    public static void dealEntryScheme(DynamicObject obj, DynamicObjectCollection entrycoll, DynamicObject invScheme) {
        // Bills for which the factory gives no service get no row defaults.
        InvSchemeService service = getInvSchemeService(obj);
        if (service == null) {
            return;
        }
        // Reloads the scheme by primary key with every field in InvSchemeConst.getAllSelector();
        // the flags and defaults below are read from this copy, not from the bill's reference.
        invScheme = BusinessDataServiceHelper.loadSingleFromCache(invScheme.getPkValue(), "im_invscheme",
            InvSchemeConst.getAllSelector());
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");

        String ownerType = null;
        String keeperType = null;
        DynamicObject invStatus = null;
        DynamicObject defaltInvType = null;
        // Maps an inventory type id to a list whose index 0 is the owner type and index 1 is the
        // keeper type, as read in the loop below.
        Map<Long, List<String>> invTypeMap = new HashMap<>(16);
        if (isInUpdate) {
            ownerType = InvSchemeHelper.getDefaultOwnerType(invScheme);
            keeperType = InvSchemeHelper.getDefaultKeeperType(invScheme);
            invStatus = InvSchemeHelper.getDefaultInvStatus(invScheme);
            defaltInvType = InvSchemeHelper.getDefaltInvtype(invScheme);
            invTypeMap.putAll(InvSchemeHelper.getInvTypeMap(invScheme));
        }

        String outOwnerType = null;
        String outKeeperType = null;
        DynamicObject outInvStatus = null;
        DynamicObject defaultOutInvType = null;
        Map<Long, List<String>> outInvTypeMap = new HashMap<>(16);
        if (isOutUpdate) {
            outOwnerType = InvSchemeHelper.getDefaultOutOwnerType(invScheme);
            outKeeperType = InvSchemeHelper.getDefaultOutKeeperType(invScheme);
            outInvStatus = InvSchemeHelper.getDefaultOutInvStatus(invScheme);
            defaultOutInvType = InvSchemeHelper.getDefaltOutInvtype(invScheme);
            outInvTypeMap.putAll(InvSchemeHelper.getOutInvType(invScheme));
        }

        int size = entrycoll.size();
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            DynamicObject entry = entrycoll.get(rowIndex);
            // When a row already has an outbound inventory type, that type is kept, and its owner
            // and keeper types come from the map, or are null when the map does not list it.
            if (isOutUpdate) {
                // 出库状态默认值
                setValueIfNull(entry, "outinvstatus", outInvStatus);
                // 出库库存类型默认值
                DynamicObject outInvType = entry.getDynamicObject("outinvtype");
                if (null != outInvType) {
                    long outInvTypeId = outInvType.getLong("id");
                    List<String> outOwnerKeeperTypeList = outInvTypeMap.get(outInvTypeId);
                    if (null != outOwnerKeeperTypeList) {
                        outOwnerType = outOwnerKeeperTypeList.get(0);
                        outKeeperType = outOwnerKeeperTypeList.get(1);
                    } else {
                        outOwnerType = null;
                        outKeeperType = null;
                    }
                    defaultOutInvType = outInvType;
                }
                entry.set("outinvtype", defaultOutInvType);
                entry.set("outownertype", outOwnerType);
                entry.set("outkeepertype", outKeeperType);
                // 出库货主
                DynamicObject owner = entry.getDynamicObject("outowner");
                // An existing owner survives only if its entity type name equals the owner type;
                // otherwise the service supplies a default for this row index.
                owner = checkKeeperAndOwnerEqType(owner, outOwnerType);
                if (owner == null) {
                    Object defalutOutOwnerId = service.getDefalutOutOwner(outOwnerType, rowIndex);
                    entry.set("outowner_id", defalutOutOwnerId);
                }
                // 出库保管者
                DynamicObject keeper = entry.getDynamicObject("outkeeper");
                keeper = checkKeeperAndOwnerEqType(keeper, outKeeperType);
                if (keeper == null) {
                    Object defalutOutKeeperId = service.getDefalutOutKeeper(outKeeperType, rowIndex);
                    entry.set("outkeeper_id", defalutOutKeeperId);
                }
            }
            if (isInUpdate) {
                // 库存状态默认值
                setValueIfNull(entry, "invstatus", invStatus);
                // After the null and empty check, a status whose number equals SCHEME_ENABLE is
                // also replaced, provided the scheme has a default status.
                setInvSchemeStatusIfNull(entry, "invstatus", invStatus);
                // 库存类型默认值
                DynamicObject invType = entry.getDynamicObject("invtype");
                // Same rule as the outbound side: a row's own inventory type wins, and its owner
                // and keeper types come from invTypeMap, or are null when it is not listed there.
                if (null != invType) {
                    long invTypeId = invType.getLong("id");
                    List<String> ownerKeeperTypeList = invTypeMap.get(invTypeId);
                    if (null != ownerKeeperTypeList) {
                        ownerType = ownerKeeperTypeList.get(0);
                        keeperType = ownerKeeperTypeList.get(1);
                    } else {
                        ownerType = null;
                        keeperType = null;
                    }
                    defaltInvType = invType;
                }
                entry.set("invtype", defaltInvType);
                entry.set("ownertype", ownerType);
                entry.set("keepertype", keeperType);
                // 货主
                DynamicObject owner = entry.getDynamicObject("owner");
                owner = checkKeeperAndOwnerEqType(owner, ownerType);
                if (owner == null) {
                    Object defalutOwnerId = service.getDefalutOwner(ownerType, rowIndex);
                    entry.set("owner_id", defalutOwnerId);
                }
                // 保管者
                DynamicObject keeper = entry.getDynamicObject("keeper");
                keeper = checkKeeperAndOwnerEqType(keeper, keeperType);
                if (keeper == null) {
                    Object defalutKeeperId = service.getDefalutKeeper(keeperType, rowIndex);
                    entry.set("keeper_id", defalutKeeperId);
                }
            }
        }

    }

    /**
     * A null type with a non-null owner fails equals and clears the owner, so the caller then asks
     * the service for a default.
     */
    private static DynamicObject checkKeeperAndOwnerEqType(DynamicObject owner, String ownerType) {
        if (owner != null && !owner.getDataEntityType().getName().equals(ownerType)) {
            owner = null;
        }
        return owner;
    }

    /**
     * 获取库存方案服务
     * 
     * @param obj
     * @return
     */
    protected static InvSchemeService getInvSchemeService(DynamicObject obj) {
        InvSchemeService service = InvSchemeServiceFactory.getService(obj);
        return service;
    }

    /**
     * An empty string counts as missing like null; any other non-null value is kept.
     */
    private static void setValueIfNull(DynamicObject obj, String key, Object defaultValue) {
        Object value = obj.get(key);
        if (value == null) {
            obj.set(key, defaultValue);
            return;
        }
        if (value instanceof String) {
            if (StringUtils.isEmpty((String)value)) {
                obj.set(key, defaultValue);
            }
        }
    }

    /**
     * invscheme的值是启用的取默认值，其他的保留原值
     * 
     * @param obj
     * @param key
     * @param defaultValue
     */
    private static void setInvSchemeStatusIfNull(DynamicObject obj, String key, DynamicObject defaultValue) {
        DynamicObject value = obj.getDynamicObject(key);
        if (value == null) {
            obj.set(key, defaultValue);
            return;
        }
        String number = value.getString("number");
        if (SCHEME_ENABLE.equals(number) && defaultValue != null) {
            obj.set(key, defaultValue);
        }
    }

    /**
     * The algorithm is chosen by target entity name; bills without rows, and names not listed, are
     * left unchanged. name must not be null, because switch on a null String throws.
     */
    public static void reCalFields(DynamicObject obj, String name) {
        DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
        if (entrycols.size() > 0) {
            switch (name) {
                // 销售出库单、采购入库单等含税单据
                case "im_mdc_ominbill":
                case "im_saloutbill":
                case "im_purinbill":
                case "im_purreceivebill":
                case "im_mdc_omcmplinbill":
                case "im_ospurinbill":
                    TaxAlgorithmForBotp algo = new TaxAlgorithmForBotp(obj);
                    algo.reCalFields();
                    break;
                // 其他入库单、其他出库单、生产入库单、领料出库单、委外领料出库单
                case "im_otherinbill":
                case "im_otheroutbill":
                case "im_productinbill":
                case "im_materialreqoutbill":
                case "im_osmaterialreqoutbill":
                    SimpleAlgorithmForBotp simpleAlgo = new SimpleAlgorithmForBotp(obj);
                    simpleAlgo.reCalFields();
                    break;
                // 直接调拨单、调拨入库单、调拨出库单
                case "im_transdirbill":
                case "im_transinbill":
                case "im_transoutbill":
                    // Transfer bills use the simple algorithm, constructed with the extra argument
                    // "settlescurrency".
                    SimpleAlgorithmForBotp transAlgo = new SimpleAlgorithmForBotp(obj, "settlescurrency");
                    transAlgo.reCalFields();
                    break;
                default:
            }
        }

    }

    /**
     * 设置分录辅助单位
     * 
     * @param entrycoll
     */
    @Deprecated
    public static void setAuxptyUnit(DynamicObjectCollection entrycoll) {
        // Applies the single-row rule below to every row of the collection.
        for (DynamicObject entry : entrycoll) {
            setEntryAuxptyUnit(entry);
        }
    }

    public static void setEntryAuxptyUnit(DynamicObject entry) {
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        // A row without material is skipped, but a material whose masterid is missing throws
        // ERROR_MATERIAL_INV.
        if (materialInvInfo == null) {
            return;
        }

        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_INV()));
        }
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        if (auxptyUnit == null) {
            return;
        }
        DynamicObject billUnit2nd = entry.getDynamicObject("unit2nd");
        // unit2nd is filled from the master material's auxptyunit only when the row has none, so a
        // unit already on the row is never overwritten.
        if (billUnit2nd == null) {
            entry.set("unit2nd", auxptyUnit);
        }
    }

}
