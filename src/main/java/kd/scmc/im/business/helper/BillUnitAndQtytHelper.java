/*
 * Keeps an entry row's base quantity in step with its qty, auditqty and unit fields, and converts
 * quantities between the units of a material. A field change enters through setBizQtyAndUnit or
 * setBizQtyAndUnitWithAuditQty, which decide whether qty or auditqty is the basis. changeQty,
 * changeUnit or changeUnitByAuditQty then read the row's unit and base unit and pass them to
 * setBaseQtyValue, which converts through getDesQtyConv and writes baseqty back. Unit rates come
 * from BaseDataServiceHelper.getMUConv as numerator over denominator, optionally memoised in a
 * page cache or a caller's map, and getQty divides a base quantity by those rates to get
 * quantities in other units.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.utils.BigDecimalUtils;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

public class BillUnitAndQtytHelper{

	/**
	 * Records failures of the unit-conversion lookup in the three-argument getUnitRateConv.
	 */
	private final static Log log = LogFactory.getLog(BillUnitAndQtytHelper.class);


	/**
	 * Treats qty as the basis, so edits to auditqty leave baseqty alone.
	 */
	public static void setBizQtyAndUnit(IDataModel bill, int rowindex, String fieldName, Object newValue) {
		setBizQtyAndUnit(bill, rowindex, fieldName, newValue, false);
	}

	public static void setBizQtyAndUnitWithAuditQty(IDataModel bill, int rowindex, String fieldName, Object newValue) { // 按实发数进行基本数量计算
		setBizQtyAndUnit(bill, rowindex, fieldName, newValue, true);
	}

	/**
	 * isBaseAuditQty 为true 用实发作为基本数量的基准，false 为发货数量 默认为false
	 *
	 * @param bill
	 * @param rowindex
	 * @param fieldName
	 * @param newValue
	 * @param isBaseAuditQty
	 */
	private static void setBizQtyAndUnit(IDataModel bill, int rowindex, String fieldName, Object newValue,
			boolean isBaseAuditQty) {
		// 修改的是物料子页面的值
		DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material", rowindex);
		// Rows without a material, or whose material has no masterid, are left unchanged because
		// the conversion needs the master material.
		if (materialInvInfo == null)
			return;

		DynamicObject material = materialInvInfo.getDynamicObject("masterid");
		if (material == null)
			return;
		// 联动更新基本数量
		switch (fieldName) {
		// With the qty basis, changing qty to 5 recomputes baseqty from 5 in the row's unit, while
		// changing auditqty does nothing; with the auditqty basis the roles swap.
		case "qty":
		case "auditqty":
			// Only the field that is the basis recomputes the base quantity; the new value is taken
			// as the quantity in the row's current unit.
			if ("auditqty".equals(fieldName) == isBaseAuditQty)
				changeQty(bill, rowindex, (BigDecimal) newValue, material);
			break;
		// A new unit first rounds qty to that unit's precision, then recomputes baseqty in the new
		// unit from qty or, with the auditqty basis, from auditqty.
		case "unit":
			if (isBaseAuditQty)
				changeUnitByAuditQty(bill, rowindex, (DynamicObject) newValue, material);// 按实发数量更新基本数量
			else
				changeUnit(bill, rowindex, (DynamicObject) newValue, material);
			break;
		default:
			break;
		}
	}

	/**
	 * 发货数量(实发数量)修改时，同步修改基本数量
	 *
	 * @param bill
	 * @param rowindex
	 * @param qty
	 *            modified qty.
	 * @param material
	 */
	private static void changeQty(IDataModel bill, int rowindex, BigDecimal qty, DynamicObject material) {
		DynamicObject unit = (DynamicObject) bill.getValue("unit", rowindex);
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowindex);

		setBaseQtyValue(bill, rowindex, material, qty, baseUnit, unit);
	}

	/**
	 * 单位修改时，按单位精度处理发货数量，并同步修改基本数量
	 *
	 * @param bill
	 * @param rowindex
	 * @param unit
	 * @param material
	 */
	private static void changeUnit(IDataModel bill, int rowindex, DynamicObject unit, DynamicObject material) {
		// A cleared unit leaves qty and baseqty untouched.
		if (unit == null)
			return;
		BigDecimal qty = (BigDecimal) bill.getValue("qty", rowindex);
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowindex);
		// Rounding comes before the conversion, so baseqty is derived from the quantity that is
		// actually stored.
		qty = PrecisionAccountHelper.dealWithprecision(unit, qty);
		bill.setValue("qty", qty, rowindex);
		setBaseQtyValue(bill, rowindex, material, qty, baseUnit, unit);
	}

	/**
	 * 更新单位同步更新基本数量，按实发数作为基准
	 *
	 * @param bill
	 * @param rowindex
	 * @param unit
	 * @param material
	 */
	private static void changeUnitByAuditQty(IDataModel bill, int rowindex, DynamicObject unit,
			DynamicObject material) {
		if (unit == null)
			return;
		BigDecimal qty = (BigDecimal) bill.getValue("qty", rowindex);
		qty = PrecisionAccountHelper.dealWithprecision(unit, qty);
		bill.setValue("qty", qty, rowindex);
		// auditqty is converted as stored; only qty is rounded to the new unit's precision.
		BigDecimal auditQty = (BigDecimal) bill.getValue("auditqty", rowindex);
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowindex);
		setBaseQtyValue(bill, rowindex, material, auditQty, baseUnit, unit);
	}

	/**
	 * @param qty
	 * @param baseUnit
	 * @param unit
	 */
	private static void setBaseQtyValue(IDataModel bill, int rowindex, DynamicObject material, BigDecimal qty,
			DynamicObject baseUnit, DynamicObject unit) {
		String formId = bill.getDataEntityType().getName();
		// For the im_adjustbill, im_assembbill and im_disassemblebill forms a negative quantity is
		// clamped to zero before conversion, so -3 gives qty 0 and baseqty 0.
		boolean isTransBill = formId!=null && (formId.equals("im_adjustbill")|| formId.equals("im_assembbill") || formId.equals("im_disassemblebill"));
		if(isTransBill){
			qty = BigDecimal.ZERO.max(qty);
		}
		BigDecimal baseQty = getDesQtyConv(material, unit, qty, baseUnit);
	  	BigDecimalUtils.showBigDecimalErrorTip(bill, baseQty, "baseqty");
		// Both writes sit between beginInit and endInit; on the listed forms the qty write stores
		// the clamped value back to the row.
		bill.beginInit();
		if(isTransBill){
			bill.setValue("qty", qty, rowindex);
		}
		bill.setValue("baseqty", baseQty, rowindex);
		bill.endInit();
	}

	public static void showQtyErrorTip(BigDecimal qtyAmount) {
		CommonUtils.showQtyErrorTip(qtyAmount);
	}

	/**
	 * @param materialId
	 *            物料(母单据物料)
	 * @param srcUnitId
	 *            源单位（单据分录上单位）
	 * @param desUnitId
	 *            目标单位（基本单位(库存公共页签上)，计价单位（计价单位页签上面）
	 * @param pageCache
	 *            页面缓存
	 * @return 两个单位的换算率
	 */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId, IPageCache pageCache) {
		// Missing ids give zero without touching the cache. The key joins the ids as
		// unitRateCache__<material>_<src>_<des> with a doubled underscore. A blank cached string
		// counts as a miss, while a stored "0" is a hit, so a lookup that yielded zero is not
		// repeated for that page.
		if (materialId == null || srcUnitId == null || desUnitId == null)
			return Constants.ZERO;
		StringBuilder cachekeySb = new StringBuilder("unitRateCache_").append("_").append(materialId).append("_")
				.append(srcUnitId).append("_").append(desUnitId);
		String cachekey = cachekeySb.toString();
		String rateCache = pageCache.get(cachekey);

		if (StringUtils.isNotBlank(rateCache))
			return new BigDecimal(rateCache);

		BigDecimal unitRate = getUnitRateConv(materialId, srcUnitId, desUnitId);
		unitRate = unitRate == null ? BigDecimal.ZERO : unitRate;
		pageCache.put(cachekey, unitRate.toString());
		return unitRate;
	}

	/**
	 * Same lookup and key scheme as the page-cache overload, except that the computed rate is
	 * added to the caller's map.
	 */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId,
			Map<String, String> cacheMap) {
		if (materialId == null || srcUnitId == null || desUnitId == null)
			return Constants.ZERO;
		StringBuilder cachekeySb = new StringBuilder("unitRateCache_").append("_").append(materialId).append("_")
				.append(srcUnitId).append("_").append(desUnitId);
		String cachekey = cachekeySb.toString();
		String rateCache = cacheMap.get(cachekey);

		if (StringUtils.isNotBlank(rateCache))
			return new BigDecimal(rateCache);

		BigDecimal unitRate = getUnitRateConv(materialId, srcUnitId, desUnitId);
		unitRate = unitRate == null ? BigDecimal.ZERO : unitRate;
		cacheMap.put(cachekey, unitRate.toString());
		return unitRate;
	}

	/**
	 * 两个单位的换算率
	 *
	 * @param materialId
	 *            物料(母单据物料)
	 * @param srcUnitId
	 *            源单位（单据分录上单位）
	 * @param desUnitId
	 *            目标单位（基本单位(库存公共页签上)，计价单位（计价单位页签上面）
	 * @return 两个单位的换算率
	 */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
		// The rate is numerator divided by denominator of the material's conversion, to 10 decimal
		// places rounded half up, e.g. 12/1 gives 12.0000000000. Identical unit ids give 1 without
		// a lookup. A missing conversion, a zero numerator or any exception (including division by
		// a zero denominator, which is caught and logged) leaves the rate null, and null becomes
		// zero.
		BigDecimal unitRate = null;
		if (materialId != null && srcUnitId != null && desUnitId != null) {
			if (srcUnitId.longValue() == desUnitId.longValue()) {
				unitRate = Constants.ONE;
			} else {
				try {
					DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
					if (muConv != null) {
						if (muConv.getInt("numerator") != 0) {
							unitRate = new BigDecimal(muConv.getInt("numerator"))
									.divide(new BigDecimal(muConv.getInt("denominator")), 10, BigDecimal.ROUND_HALF_UP);
						}
					}

				} catch (Exception e) {
					log.error("获取两个单位的换算率出现异常", e);
				}
			}
		} else {
			unitRate = Constants.ZERO;
		}
		if (unitRate == null) {
			unitRate = Constants.ZERO;
		}
		return unitRate;
	}


	/**
	 * 根据物料和基本数量计算 采订货数量
	 *
	 * @return
	 */
	public static Map<String, Object> getQty(DynamicObject material, final BigDecimal baseQty, DynamicObject baseUnit,
			DynamicObject unit, BigDecimal unitRate, DynamicObject bizUnit, BigDecimal bizUnitRate,
			DynamicObject priceUnit, BigDecimal priceUnitRate) {
		// Each null unit is filled from the material's defaults (unit and bizUnit both from the
		// business unit). Each rate that is null or zero is looked up from that unit to the base
		// unit via the master material, while non-zero rates passed in are used as given. If
		// material or baseUnit is null, nothing is filled in.
		Map<String, Object> map = new HashMap<>();
		BigDecimal qty = Constants.ZERO;
		BigDecimal qtyBizUnit = Constants.ZERO;
		BigDecimal priceQty = Constants.ZERO;
		if (material != null && baseUnit != null) {
			final Long baseUnitId = (Long) baseUnit.getPkValue();
			final DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
			if (unit == null) {
				unit = MaterialHelper.getMaterialBizUnit(material);
			}
			if (unit != null) {
				if (unitRate == null || unitRate.compareTo(BigDecimal.ZERO) == 0) {
					unitRate = getUnitRateConv((Long) masterMaterial.getPkValue(), (Long) unit.getPkValue(),
							baseUnitId);
				}
			}
			if (bizUnit == null) {
				bizUnit = MaterialHelper.getMaterialBizUnit(material);
			}
			if (bizUnit != null) {
				if (bizUnitRate == null || bizUnitRate.compareTo(BigDecimal.ZERO) == 0) {
					bizUnitRate = getUnitRateConv((Long) masterMaterial.getPkValue(), (Long) bizUnit.getPkValue(),
							baseUnitId);
				}
			}
			if (priceUnit == null) {
				priceUnit = MaterialHelper.getMaterialPriceUnit(material);
			}

			if (priceUnit != null) {
				if (priceUnitRate == null || priceUnitRate.compareTo(BigDecimal.ZERO) == 0) {
					priceUnitRate = getUnitRateConv((Long) masterMaterial.getPkValue(), (Long) priceUnit.getPkValue(),
							baseUnitId);
				}
			}
		}
		// Each quantity is baseQty divided by its rate to 10 places, rounded half up, and a null
		// or zero rate leaves that quantity at zero; e.g. baseQty 24 with unitRate 12 gives qty
		// 2.0000000000.
		if (baseQty != null) {
			if (unitRate != null && unitRate.compareTo(BigDecimal.ZERO) != 0) {
				qty = baseQty.divide(unitRate, 10, BigDecimal.ROUND_HALF_UP);
			}
			if (bizUnitRate != null && bizUnitRate.compareTo(BigDecimal.ZERO) != 0) {
				qtyBizUnit = baseQty.divide(bizUnitRate, 10, BigDecimal.ROUND_HALF_UP);
			}
			if (priceUnitRate != null && priceUnitRate.compareTo(BigDecimal.ZERO) != 0) {
				priceQty = baseQty.divide(priceUnitRate, 10, BigDecimal.ROUND_HALF_UP);
			}
		}

		map.put("qty", qty);
		map.put("unit", unit);
		map.put("qtybizunit", qtyBizUnit);
		map.put("bizunit", bizUnit);
		map.put("bizunitrate", bizUnitRate);
		map.put("priceqty", priceQty);
		map.put("priceunit", priceUnit);
		map.put("priceunitrate", priceUnitRate);
		return map;
	}


	/**
	 * 获取源单位与目标单位的转换率和转换精度后的数量
	 *
	 * @param material
	 * @param srcUnit
	 * @param srcQty
	 * @param desUnit
	 * @return
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		// Zero is returned when any argument is null, srcQty is zero, no conversion exists, its
		// numerator is zero, or desUnit has an empty precisionaccount.
		if (material != null && srcUnit != null && desUnit != null && srcQty != null
				&& srcQty.compareTo(BigDecimal.ZERO) != 0) {
			// The same unit returns srcQty as is, without rounding to the unit's precision.
			if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
				return srcQty;
			}
			DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(),
					(Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
			if (muConv != null) {
				if (muConv.getInt("numerator") != 0) {
					int precision = desUnit.getInt("precision");
					String precisionAccount = desUnit.getString("precisionaccount");
					if (StringUtils.isNotEmpty(precisionAccount)) {
						// Multiplies before dividing, so only the final result is rounded, to
						// desUnit's precision with the rounding that PrecisionAccountEnum picks
						// from the parsed precisionaccount; e.g. 3 with 12/1 at precision 2 gives
						// 36.00.
						return srcQty.multiply(new BigDecimal(muConv.getInt("numerator"))).divide(
								new BigDecimal(muConv.getInt("denominator")), precision,
								PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
					}
				}
			}

		}
		return BigDecimal.ZERO;
	}
}
