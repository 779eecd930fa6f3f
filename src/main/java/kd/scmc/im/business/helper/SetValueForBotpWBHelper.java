/*
 * Resets the downstream-tracking quantities on purchase-in and sales-out bill entry rows: each
 * done quantity (return, join-price, verify, and for sales-out also confirm) becomes zero, and
 * each remaining or unverified counterpart becomes the row's qty or baseqty. There are two ways
 * in. The IDataModel methods rewrite one row through model.setValue inside a beginInit/endInit
 * pair. The other callers pass DynamicObject entries to setValueByEntry or salOutSetValueByEntry,
 * which write straight to the entry. Extra VMI or entrust fields are reset only when the bill's
 * business type matches one of two constants.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bd.sbd.consts.BizTypeConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 拆分下推接口，为单据体字段赋值辅助类
 *
 */
public class SetValueForBotpWBHelper {

	/**
	 * 修改数量后更新表体默认值
	 * 
	 * @param model
	 * @param rowIndex
	 */
	public static void purInSetValueByQtyChange(IDataModel model, int rowIndex) {
		// Both quantities are read before init mode starts, so the remaining fields get the row's
		// current values.
		BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
		BigDecimal baseQty = (BigDecimal) model.getValue("baseqty", rowIndex);
		// The platform's init mode makes the setValue calls up to endInit skip per-field change
		// handling, so resetting these fields does not trigger other field logic.
		model.beginInit();
		model.setValue("returnbaseqty", BigDecimal.ZERO, rowIndex);
		model.setValue("returnqty", BigDecimal.ZERO, rowIndex);
		// Each remaining field mirrors its source quantity. For example, with qty 10 and baseqty
		// 20, returnqty becomes 0, remainreturnqty 10 and remainreturnbaseqty 20.
		model.setValue("remainreturnqty", qty, rowIndex);
		model.setValue("remainreturnbaseqty", baseQty, rowIndex);
		model.setValue("joinpriceqty", BigDecimal.ZERO, rowIndex);
		model.setValue("remainjoinpriceqty", qty, rowIndex);
		model.setValue("joinpricebaseqty", BigDecimal.ZERO, rowIndex);
		model.setValue("remainjoinpricebaseqty", baseQty, rowIndex);
		model.setValue("verifyqty", BigDecimal.ZERO, rowIndex);
		model.setValue("unverifyqty", qty, rowIndex);
		model.setValue("verifybaseqty", BigDecimal.ZERO, rowIndex);
		model.setValue("unverifybaseqty", baseQty, rowIndex);
		// The business type is a header value. When it is null or not one of the two VMI types,
		// the vmi settle fields keep their old values.
		DynamicObject bizType = (DynamicObject) model.getValue("biztype");
		if (bizType != null && (BizTypeConsts.BIZTYPE_PURINRETURN_VMI.equals(bizType.getPkValue())
				|| BizTypeConsts.BIZTYPE_PURIN_VMI.equals(bizType.getPkValue()))) {
			model.setValue("vmisettleqty", BigDecimal.ZERO, rowIndex);
			model.setValue("vmiremainsettleqty", qty, rowIndex);
			model.setValue("vmisettlebaseqty", BigDecimal.ZERO, rowIndex);
			model.setValue("vmiremainsettlebaseqty", baseQty, rowIndex);
		}
		model.endInit();
	}

	/**
	 * 采购入库单下推接口生成单据，设置表体默认值
	 *
	 * @param bill
	 */
	public static void purInSetValueByWabApi(IDataModel bill) {
		// The header creation-type marker is set before any entry is touched.
		bill.setValue("billcretype", "3");
        DynamicObject bizType = bill.getDataEntity().getDynamicObject("biztype");
        // If the bill has no business type, 0L is passed on to setValueByEntry for every row.
        Long bizTypePk = bizType == null ? 0L : ((DynamicObject) bizType).getLong("id");
        DynamicObjectCollection billEntry = (DynamicObjectCollection) bill.getValue("billentry");
        billEntry.forEach(entry -> {
            // 税率
            DynamicObject taxRateID = entry.getDynamicObject("taxrateid");
            if (taxRateID == null) {
                entry.set("taxrate", 0);
            } else {
                entry.set("taxrate", taxRateID.get("taxrate"));
            }
            setValueByEntry(entry, bizTypePk);
        });
	}

	/**
	 * 导入数据，设置表体字段的值
	 *
	 * @param bill
	 */
	public static void purInSetValueByImport(DynamicObject bill) {
        DynamicObject bizType = bill.getDynamicObject("biztype");
        Long bizTypePk = bizType == null ? 0L : bizType.getLong("id");
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billEntry) {
            // 集成业务辅助信息，不写
            String srcSystem = entry.getString("srcsystem");
            // Rows from EAS or NC keep their imported values; the other rows are still set.
            if ("EAS".equals(srcSystem) || "NC".equals(srcSystem)) {
                continue;
            }
            setValueByEntry(entry, bizTypePk);
        }
	}

    /**
     * Shared by the WAB push, import and copy paths. It writes to the entry object directly, so no
     * model change events fire. VMI fields are reset only when bizTypePk equals one of the two VMI
     * constants under Long.equals.
     */
    public static void setValueByEntry(DynamicObject entry, Long bizTypePk) {
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        BigDecimal qty = entry.getBigDecimal("qty");
        entry.set("returnbaseqty", BigDecimal.ZERO);
        entry.set("returnqty", BigDecimal.ZERO);
        entry.set("remainreturnqty", qty);
        entry.set("remainreturnbaseqty", baseQty);
        entry.set("joinpriceqty", BigDecimal.ZERO);
        entry.set("remainjoinpriceqty", qty);
        entry.set("joinpricebaseqty", BigDecimal.ZERO);
        entry.set("remainjoinpricebaseqty", baseQty);
        entry.set("verifyqty", BigDecimal.ZERO);
        entry.set("unverifyqty", qty);
        entry.set("verifybaseqty", BigDecimal.ZERO);
        entry.set("unverifybaseqty", baseQty);
        if (BizTypeConsts.BIZTYPE_PURINRETURN_VMI.equals(bizTypePk)
                || BizTypeConsts.BIZTYPE_PURIN_VMI.equals(bizTypePk)) {
            entry.set("vmisettleqty", BigDecimal.ZERO);
            entry.set("vmiremainsettleqty", qty);
            entry.set("vmisettlebaseqty", BigDecimal.ZERO);
            entry.set("vmiremainsettlebaseqty", baseQty);
        }
    }

	/**
	 * 复制生成采购入库单，表体字段默认值赋值
	 * 
	 * @param model
	 */
	public static void purInAfterCopyData(IDataModel model) {
        DynamicObject bizType = model.getDataEntity().getDynamicObject("biztype");
        Long bizTypePk = bizType == null ? 0L : ((DynamicObject) bizType).getLong("id");
        // getEntryEntity gives the live row objects, so setValueByEntry updates the copied bill's
        // rows in place.
        DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
        for (DynamicObject entry : entryEntity) {
            setValueByEntry(entry, bizTypePk);
        }
	}

	/**
	 * 字段值变化后更新表体默认值
	 *
	 * @param model
	 * @param rowIndex
	 */
	public static void salOutSetValueByPropChange(IDataModel model, int rowIndex) {
		// The business type's primary key is kept as an Object, and 0L is used when there is no
		// biztype. It is later compared with equals against the entrust constants.
		Object bizTypeId = model.getValue("biztype") == null ? 0L : ((DynamicObject) model.getValue("biztype")).getPkValue();
		BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
		BigDecimal baseQty = (BigDecimal) model.getValue("baseqty", rowIndex);
		model.beginInit();
		model.setValue("returnbaseqty", BigDecimal.ZERO, rowIndex);
		model.setValue("returnqty", BigDecimal.ZERO, rowIndex);
		model.setValue("remainreturnqty", qty, rowIndex);
		model.setValue("remainreturnbaseqty", baseQty, rowIndex);
		model.setValue("joinpriceqty", BigDecimal.ZERO, rowIndex);
		model.setValue("remainjoinpriceqty", qty, rowIndex);
		model.setValue("joinpricebaseqty", BigDecimal.ZERO, rowIndex);
		model.setValue("remainjoinpricebaseqty", baseQty, rowIndex);
		// Confirm quantities exist only on sales-out rows and are reset here like the other pairs.
		model.setValue("joincfmqty", BigDecimal.ZERO, rowIndex);
		model.setValue("joincfmbaseqty", BigDecimal.ZERO, rowIndex);
		model.setValue("remaincfmqty", qty, rowIndex);
		model.setValue("remaincfmbaseqty", baseQty, rowIndex);
		model.setValue("verifyqty", BigDecimal.ZERO, rowIndex);
		model.setValue("unverifyqty", qty, rowIndex);
		model.setValue("verifybaseqty", BigDecimal.ZERO, rowIndex);
		model.setValue("unverifybaseqty", baseQty, rowIndex);
		// These entrust constants come from the im module's own BizTypeConsts, not the class
		// imported at the top.
		if (kd.scmc.im.consts.BizTypeConsts.BIZTYPE_SALOUT_ENTRUST.equals(bizTypeId)
				|| kd.scmc.im.consts.BizTypeConsts.BIZTYPE_SALOUTRETURN_ENTRUST.equals(bizTypeId)) {
			model.setValue("entrustverifyqty", BigDecimal.ZERO, rowIndex);
			model.setValue("entrustunverifyqty", qty, rowIndex);
			model.setValue("entrustverifybaseqty", BigDecimal.ZERO, rowIndex);
			model.setValue("entrustunverifybaseqty", baseQty, rowIndex);
		}
		model.endInit();
	}

	/**
	 * 复制生成销售出库单，表体字段默认值赋值
	 *
	 * @param model
	 */
	public static void salOutAfterCopyData(IDataModel model) {
	    DynamicObject bizType = model.getDataEntity().getDynamicObject("biztype");
	    // A missing business type gives 0L, which is passed to salOutSetValueByEntry for every
	    // row.
	    Object bizTypeId = bizType == null ? 0L : bizType.getPkValue();
	    DynamicObjectCollection entryEntity = model.getEntryEntity("billentry");
	    for (DynamicObject entry : entryEntity) {
	        salOutSetValueByEntry(entry, bizTypeId);
        }
	}

	/**
	 * 导入数据，设置表体字段的值
	 *
	 * @param bill
	 */
	public static void salOutSetValueByImport(DynamicObject bill) {
        DynamicObject bizType = bill.getDynamicObject("biztype");
        Object bizTypeId = bizType == null ? 0L : bizType.getPkValue();
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entryEntity) {
            String srcSystem = entry.getString("srcsystem");
            // Rows from EAS or NC are skipped; later rows are still set.
            if ("EAS".equals(srcSystem) || "NC".equals(srcSystem)) {
                continue;
            }
            salOutSetValueByEntry(entry, bizTypeId);
        }
	}

    /**
     * This is the entry-level twin of salOutSetValueByPropChange. It resets the same fields in the
     * same way but writes to the DynamicObject without init mode or model events.
     */
    private static void salOutSetValueByEntry(DynamicObject entry, Object bizTypeId) {
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        entry.set("returnbaseqty", BigDecimal.ZERO);
        entry.set("returnqty", BigDecimal.ZERO);
        entry.set("remainreturnqty", qty);
        entry.set("remainreturnbaseqty", baseQty);
        entry.set("joinpriceqty", BigDecimal.ZERO);
        entry.set("remainjoinpriceqty", qty);
        entry.set("joinpricebaseqty", BigDecimal.ZERO);
        entry.set("remainjoinpricebaseqty", baseQty);
        entry.set("joincfmqty", BigDecimal.ZERO);
        entry.set("joincfmbaseqty", BigDecimal.ZERO);
        entry.set("remaincfmqty", qty);
        entry.set("remaincfmbaseqty", baseQty);
        entry.set("verifyqty", BigDecimal.ZERO);
        entry.set("unverifyqty", qty);
        entry.set("verifybaseqty", BigDecimal.ZERO);
        entry.set("unverifybaseqty", baseQty);
        if (kd.scmc.im.consts.BizTypeConsts.BIZTYPE_SALOUT_ENTRUST.equals(bizTypeId)
                || kd.scmc.im.consts.BizTypeConsts.BIZTYPE_SALOUTRETURN_ENTRUST.equals(bizTypeId)) {
            entry.set("entrustverifyqty", BigDecimal.ZERO);
            entry.set("entrustunverifyqty", qty);
            entry.set("entrustverifybaseqty", BigDecimal.ZERO);
            entry.set("entrustunverifybaseqty", baseQty);
        }
    }

    /**
     * The body is empty, so a call leaves formId, data and entryList as they were.
     */
    @Deprecated
    public static void setDiscountRatePrecision(String formId, DynamicObject data, DynamicObjectCollection entryList) {
    }
}
