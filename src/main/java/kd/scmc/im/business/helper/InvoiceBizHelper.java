/*
 * Keeps the invoice business type on inventory receipt bills in step with each row's deductible
 * rate, deductible amount and non-deductible amount. A list filter limits type selection to
 * enabled types of the current app's cloud. An empty type is filled from the supplier's invoice
 * category through a remote service, or else from a fixed default record. One rate rule is
 * repeated for whole-form type changes, single-row taxpayer changes and in-memory pushed bills:
 * taxpayer type "1" with either fixed type id copies the row's tax rate, and any other case gives
 * zero. handleAlgorithmSubmit applies that rule first and then derives the amounts, and
 * isPurInBillType gates every rate and amount step.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.consts.BigDecimalConstants;

/**
 * 发票业务类型帮助类
 */
public class InvoiceBizHelper {

    /** 默认发票业务类型（专票） */
    private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;
    /**
     * Second type id that, like DEFAULT_INVOICE_BIZ, lets a general-taxpayer row take its tax rate
     * as its deductible rate.
     */
    private static final Long PROFORMA_INVOICE_BIZ= 1571047306646894592L;

    /**
     * 发票业务类型选择过滤：启用且属于当前应用所在云
     * @param view
     * @param showParameter
     */
    public static void invoiceBizSelect(IFormView view, ListShowParameter showParameter) {
        String appId = view.getFormShowParameter().getAppId();
        QFilter qFilter = new QFilter("enable", "=", "1");
        // With no app id, or an app id the metadata cache does not know, only the enable condition
        // applies, so types from every cloud are listed.
        if(appId!=null) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            if (appInfo != null) {
                String bizCloudNumber = appInfo.getCloudNum();
                qFilter.and("mulbiz.fbasedataid.number", "=", bizCloudNumber);
            }
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 发票业务类型为空时默认给值(默认给专票)
     * @param bill 实体
     */
    public static void handleInvoiceBizNull(DynamicObject bill, String appId){
        // Acts only when the type is empty, so a value the user or a conversion already set is
        // never overwritten.
        DynamicObject invoiceBiz = bill.getDynamicObject("invoicebiztype");
        if (invoiceBiz == null){
            //默认专票
            DynamicObject defInvoice  = BusinessDataServiceHelper.loadSingle("bd_invoicebiztype", new QFilter("id", "=", DEFAULT_INVOICE_BIZ).toArray());
            DynamicObject supplier = bill.getDynamicObject("supplier");
            if (supplier!=null){
                DynamicObject invoiceType = (DynamicObject) supplier.get("invoicecategory");
                if (invoiceType!=null){
                    Long invoiceTypeId = invoiceType.getLong("id");
                    // Asks a remote service for the type that matches the supplier's invoice
                    // category id within the given app; a null reply falls back to the default
                    // record loaded above.
                    DynamicObject newInvoiceBiz  = (DynamicObject) DispatchServiceHelper.invokeBizService("mpscmm","msbd","CommonHelperService", "getInvoiceBizType", new Object[]{invoiceTypeId, appId});
                    if (newInvoiceBiz!=null){
                        bill.set("invoicebiztype", newInvoiceBiz);
                    }else{
                        bill.set("invoicebiztype", defInvoice);
                    }
                }else{
                    bill.set("invoicebiztype", defInvoice);
                }

            }else{
                bill.set("invoicebiztype", defInvoice);
            }
        }

    }

    /**
     * 发票业务类型变更，可抵扣税率联动设值
     * @param model dataModel
     * @param invoiceBiz 发票业务类型
     */
    public static void invoiceBizChange(IDataModel model, DynamicObject invoiceBiz){
        // Bills of other entities or of the excluded bill type keep their row values unchanged.
        boolean purInBillType = isPurInBillType(model.getDataEntity());
        if(purInBillType) {
            int rowCount = model.getEntryRowCount("billentry");
            for (int i = 0; i < rowCount; i++) {
                // The null check sits inside the loop so that clearing the type zeroes the
                // deductible rate on every row.
                if (invoiceBiz != null) {
                    Long invoiceBizId = invoiceBiz.getLong("id");
                    Object taxPayerType = model.getValue("taxpayertype", i);
                    // Taxpayer type is compared as the string "1", so null or any other value
                    // takes the zero branch.
                    if ("1".equals(taxPayerType) && (DEFAULT_INVOICE_BIZ.equals(invoiceBizId) || PROFORMA_INVOICE_BIZ.equals(invoiceBizId))) {
                        // 纳税人类型为一般纳税人,且发票业务类型为专票时,可抵扣率默认取税率
                        Object taxRate = model.getValue("taxrate", i);
                        model.setValue("deductiblerate", taxRate, i);
                    } else {
                        model.setValue("deductiblerate", BigDecimal.ZERO, i);
                    }
                } else {
                    model.setValue("deductiblerate", BigDecimal.ZERO, i);
                }
            }
        }
    }

    /**
     * 纳税人类型变更时，可抵扣税率联动设值
     * @param model dataModel
     * @param rowIndex 分录行
     */
    public static void taxPayerChange(IDataModel model,int rowIndex ){
        // Same rule as invoiceBizChange, but for one row, and it reads the type from the bill
        // instead of taking it as an argument.
        DynamicObject bill = model.getDataEntity();
        boolean purInBillType = isPurInBillType(bill);
        if(purInBillType) {
            DynamicObject invoiceBiz = bill.getDynamicObject("invoicebiztype");
            if (invoiceBiz != null) {
                Long invoiceBizId = invoiceBiz.getLong("id");
                Object taxPayerType = model.getValue("taxpayertype", rowIndex);
                if ("1".equals(taxPayerType) && (DEFAULT_INVOICE_BIZ.equals(invoiceBizId) || PROFORMA_INVOICE_BIZ.equals(invoiceBizId))) {
                    Object taxRate = model.getValue("taxrate", rowIndex);
                    model.setValue("deductiblerate", taxRate, rowIndex);
                } else {
                    model.setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
                }
            } else {
                model.setValue("deductiblerate", BigDecimal.ZERO, rowIndex);
            }
        }
    }

    /**
     * 下推参数处理，可抵扣率默认设值
     * @param bill
     */
    public static void handleDeductibleRateBotp(DynamicObject bill){
        boolean purInBillType = isPurInBillType(bill);
        if(purInBillType) {
            DynamicObject invoiceBiz = bill.getDynamicObject("invoicebiztype");
            // Unlike the form-model methods, an empty type leaves every row's deductible rate as
            // it was instead of zeroing it.
            if (invoiceBiz != null) {
                Long invoiceBizId = invoiceBiz.getLong("id");
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entrys) {
                    Object taxPayerType = entry.get("taxpayertype");
                    if ("1".equals(taxPayerType) && (DEFAULT_INVOICE_BIZ.equals(invoiceBizId) || PROFORMA_INVOICE_BIZ.equals(invoiceBizId))) {
                        // 纳税人类型为一般纳税人,且发票业务类型为专票时,可抵扣率默认取税率
                        Object taxRate = entry.get("taxrate");
                        // Sets the entry object directly rather than going through the data model,
                        // so no field-change handling runs for it.
                        entry.set("deductiblerate", taxRate);
                    } else {
                        // 可抵扣税率设为0
                        entry.set("deductiblerate", BigDecimal.ZERO);
                    }
                }
            }
        }

    }

    /**
     * 算法计算时提交 处理可抵扣率、不考虑成本金额
     * @param bill 采购入库单
     */
    public static void handleAlgorithmSubmit(DynamicObject bill){
        // 账面，结算获取金额精度
        int curAmountPrecision = getAmountPrecision(bill, "currency");
        // Both precisions are read before the bill-type gate and fall back to 2 when the currency
        // is empty.
        int settleAmountPrecision = getAmountPrecision(bill, "settlecurrency");
        // 下推参数处理: 可抵扣率默认设值
        InvoiceBizHelper.handleDeductibleRateBotp(bill);
        // Deductible rates have already been set at this point, because the amount loop below
        // reads deductiblerate from each row.
        boolean purInBillType = isPurInBillType(bill);
        if(!purInBillType)
            return;
        // 含税
        boolean isTax = bill.getBoolean("istax");
        // 汇率
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        // A missing exchange rate counts as 1, so conversion leaves the value unchanged apart from
        // rounding to local precision.
        if(null == exchangeRate)
            exchangeRate = BigDecimal.ONE;
        // 报价方式
        String quotation = bill.getString("quotation");
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entrys) {
            // 计算本币可抵扣金额 无税取结算金额 含税取价税合计再除以（1+税率）
            BigDecimal amount = entry.getBigDecimal("amount");
            BigDecimal deductibleRate = entry.getBigDecimal("deductiblerate");
            // Turns the percentage into a fraction; the scale grows by two so no digit is lost,
            // and mode 4 is half-up rounding. For example, 13.00 becomes 0.1300.
            deductibleRate=deductibleRate.divide(BigDecimalConstants.ONEHUNDRED,deductibleRate.scale()+2,4);
            BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax");
            BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
            BigDecimal deductibleAmt;
            if (isTax) {
                BigDecimal taxRate = entry.getBigDecimal("taxrate");
                taxRate=taxRate.divide(BigDecimalConstants.ONEHUNDRED,taxRate.scale()+2,4);
                // Tax-inclusive rows back the tax out of the total. For example, 113 × 0.13 ÷ (1 +
                // 0.13) = 13.00 at settlement precision.
                deductibleAmt = amountAndTax.multiply(deductibleRate).divide(taxRate.add(BigDecimalConstants.ONE), settleAmountPrecision, RoundingMode.HALF_UP);
            } else {
                // Tax-exclusive rows apply the rate directly. For example, 100 × 0.13 = 13.00.
                deductibleAmt = amount.multiply(deductibleRate).setScale(settleAmountPrecision, RoundingMode.HALF_UP);
            }
            // 按报价方式换算为本币
            if ("0".equals(quotation)) {
                // Quotation "0" multiplies by the exchange rate. For example, 13.00 × 7 = 91.00,
                // rounded to local-currency precision.
                deductibleAmt = deductibleAmt.multiply(exchangeRate).setScale(curAmountPrecision, RoundingMode.HALF_UP);
            } else if ("1".equals(quotation) && BigDecimal.ZERO.compareTo(exchangeRate) != 0) {
                // Quotation "1" divides by the rate. A zero rate, or any other quotation value,
                // keeps the settlement-currency figure as the local amount.
                deductibleAmt = deductibleAmt.divide(exchangeRate, curAmountPrecision, RoundingMode.HALF_UP);
            }
            // 本币可抵扣金额
            entry.set("curdeductibleamt", deductibleAmt);
            // 本位币不可抵扣金额=ROUND（本位币价税合计-本位币可抵扣金额，金额精度），纳税人类型为空时为0
            BigDecimal interCostAmt = curAmountAndTax.subtract(deductibleAmt).setScale(curAmountPrecision, RoundingMode.HALF_UP);
            Object taxPayerType = entry.get("taxpayertype");
            if(StringUtils.isBlank(taxPayerType)) {
                interCostAmt = BigDecimal.ZERO;
            }
            // The non-deductible amount is the local tax-inclusive total minus the converted
            // deductible amount. For example, 113 − 13 = 100 when the exchange rate is 1.
            entry.set("intercostamt", interCostAmt);
        }
    }

    /**
     * 获取账面、结算金额精度
     * @param bill
     * @param currencyField
     * @return
     */
    private static int getAmountPrecision(DynamicObject bill, String currencyField){
        // Amounts use 2 decimals when the bill has no currency.
        int amountPrecision = 2;
        DynamicObject currency = bill.getDynamicObject(currencyField);
        if (currency != null){
            amountPrecision = currency.getInt("amtprecision");
        }
        return amountPrecision;
    }

    /**
     * 获取单据类型
     * @param bill 实体
     * @return 是否为采购入库单
     */
    public static boolean isPurInBillType(DynamicObject bill){
        //采购入库单/委外采购入库单/外包代采入库单类型且单据类型不为FARM_BT_S单据类型
        String entityName = bill.getDynamicObjectType().getName();
        // Only these three receipt entities can qualify; any other entity returns false.
        if("im_purinbill".equals(entityName) || "im_ospurinbill".equals(entityName) || "im_mdc_ominbill".equals(entityName)){
            DynamicObject billType = bill.getDynamicObject("billtype");
            // A bill with no bill type is treated as not qualifying, so every caller skips its
            // rate and amount handling.
            if(billType == null)
                return false;
            //FARM_BT_S单据类型排除
            String billTypeNum = billType.getString("number");
            if(!"im_PurInBill_FARM_BT_S".equals(billTypeNum)){
                return true;
            }
        }
        return false;
    }

}
