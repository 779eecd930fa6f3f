/*
 * Static checks for the header and entry values of an imported inventory bill. They cover
 * organisation, department, customer, inventory transaction, currency, price and quantity ranges,
 * units, locations, inventory type and status, owner, multilingual text length and auxiliary
 * property values. The class holds no state: callers load the allowed id sets and maps beforehand
 * and pass them into each check. Most checks return a fresh GeneralValResultInfo and call
 * setErrValResult with a localized message only on failure. checkAuxpty instead returns a flag
 * map, built either inline or by getCheckAuxErrResult, and delegates decimal values to
 * checkAuxptyByDecimal.
 */
package kd.scmc.im.business.helper.impt;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.pojo.GeneralValResultInfo;

/**
 * 用于单据导入引入的校验类
 */
@Deprecated
@SuppressWarnings("deprecation")
public class ImptValidateHelper {

	/**
	 * 校验多语言文本长度
	 * 
	 * @param txtData
	 *            数据包
	 * @param limitlen
	 *            长度限制
	 * @return boolean
	 */
	public static boolean checkLingualismTxtLen(Map<String, String> txtData, int limitlen) {
		// A null or empty map counts as valid. Only the zh_CN, zh_TW and en_US entries are
		// examined, and any other locale key is ignored.
		if (txtData == null || txtData.isEmpty()) {
			return true;
		}
		String txtCN = txtData.get("zh_CN");
		String txtTW = txtData.get("zh_TW");
		String txtEN = txtData.get("en_US");

		// 中文简体校验
		Boolean isTxtCN = true;
		if (txtCN == null
				|| txtCN.length() <= limitlen) {
			isTxtCN = false;
		}
		// 中文繁体校验
		Boolean isTxtTW = true;
		if (txtTW == null
				|| txtTW.length() <= limitlen) {
			isTxtTW = false;
		}
		// 英文校验
		Boolean isTxtEN = true;
		if (txtEN == null
				|| txtEN.length() <= limitlen) {
			isTxtEN = false;
		}
		// A single over-length locale is enough to fail the whole map.
		if (isTxtCN || isTxtTW || isTxtEN) {
			return false;
		}

		return true;
	}

	/**
	 * 校验启用批号
	 * 
	 * @param materialStategyDym
	 * @return boolean
	 */
	public static boolean isEnableLot(DynamicObject materialStategyDym) {

		// A missing material strategy is treated as lot numbers not enabled, so callers need no
		// null check.
		if (materialStategyDym == null) {
			return false;
		}

		return materialStategyDym.getBoolean("enablelot");
	}

	/**
	 * 校验启用保质期
	 * 
	 * @param materialStategyDym
	 * @return boolean
	 */
	public static boolean isEnableShelflifeMgr(DynamicObject materialStategyDym) {
		// A null strategy reads as shelf-life management disabled.
		if (materialStategyDym == null) {
			return false;
		}

		return materialStategyDym.getBoolean("enableshelflifemgr");
	}

	/**
	 * 校验数字格式
	 * 
	 * @param inputNum
	 * @return boolean
	 */
	public static boolean isNumeric(String inputNum) {
		// The pattern allows an optional minus sign, digits, and at most one dot followed by
		// optional digits. It has no exponent part.
		Pattern pattern = Pattern.compile("-?" + "[0-9]+\\.?[0-9]*");

		String bigStr;
		try {
			// Parsing first rejects non-numbers, including null, through the caught exception. The
			// pattern is then matched against BigDecimal.toString, not the raw input. So "+5"
			// becomes "5" and passes, while "1E+10" or "0.0000001" (printed as "1E-7") keep
			// exponent notation and fail.
			bigStr = new BigDecimal(inputNum).toString();
		} catch (Exception e) {
			return false;
		}
		Matcher isNum = pattern.matcher(bigStr);
		if (isNum.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 校验库管部门
	 * 
	 * @param billObj
	 * @param bizDeptIds
	 *            service层数据包
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkBizDept(DynamicObject billObj, List<Long> bizDeptIds) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// A missing inventory organisation is reported before the department is looked at.
		DynamicObject org = billObj.getDynamicObject("org");
		if (org == null) {
			String errMsg = ResManager.loadKDString("请录入库存组织。", "ImptValidateHelperOrgtErr",
					"scmc-im-business", new Object[0]);
			valResultInfo.setErrValResult(errMsg);

			return valResultInfo;
		}
		String orgNum = org.getString("number");
		DynamicObject bizDept = billObj.getDynamicObject("bizdept");
		// A missing department becomes id 0, but the membership test below runs only when a
		// department is present.
		Long bizDeptId = bizDept == null ? 0 : bizDept.getLong("id");
		if (bizDept != null) {

			// A null bizDeptIds list skips the check. An empty list rejects every department.
			if (bizDeptIds != null && !bizDeptIds.contains(bizDeptId)) {
				String bizDeptNum = bizDept.getString("number");
				String errMsg = String.format(
						ResManager.loadKDString("库存组织“%1$s”下不存在库管部门“%2$s”或该库管部门已被封存。",
								"ImptValidateHelperCkDeptErr", "scmc-im-business", new Object[0]),
						orgNum, bizDeptNum);
				valResultInfo.setErrValResult(errMsg);
			}
		}

		return valResultInfo;
	}

	/**
	 * 校验移动原因
	 * 
	 * @param transfercauseData
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkTransferCause(Map<String, String> transfercauseData) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// Uses the same 255-character limit per locale as checkComment.
		if (!checkLingualismTxtLen(transfercauseData, 255)) {
			String errMsg = String.format(
					ResManager.loadKDString("移动原因内容不能超过255个字符。", "ImptValidateHelperCkTransferCauseErr",
							"scmc-im-business", new Object[0]));
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		return valResultInfo;
	}

	/**
	 * 校验币种
	 * 
	 * @param currency
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkCurrency(DynamicObject currency) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();

		// The currency must be non-null. Only its enable flag decides the result.
		boolean isCurrencyEnable = currency.getBoolean("enable");
		if (!isCurrencyEnable) {
			String currencyNum = currency.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("币种“%s”不可用。", "ImptValidateHelperCurrencyErr",
							"scmc-im-business", new Object[0]),
					currencyNum);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		return valResultInfo;
	}

	/**
	 * 校验单价
	 * 
	 * @param price
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkPrice(BigDecimal price) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		BigDecimal maxValue = new BigDecimal("999999999999");
		// The range check is not symmetric. Zero passes, any negative fails, and a price equal to
		// 999999999999 already fails because of the <= comparison.
		if (maxValue.compareTo(price) <= 0 || BigDecimal.ZERO.compareTo(price) > 0) {
			String errMsg = ResManager.loadKDString("请输入取值范围为“0≤价格≤9999999999999”的单价。",
					"ImptValidateHelperCkPriceErr", "scmc-im-business", new Object[0]);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		return valResultInfo;
	}

	/**
	 * 校验辅助属性
	 * 
	 * @param entryObj
	 * @param proKeyToAuxInfo
	 * @param materialToAuxptySize
	 * @return Map
	 */
	public static Map<String, Object> checkAuxpty(DynamicObject entryObj, Map<String, Object> proKeyToAuxInfo,
			Map<Long, Integer> materialToAuxptySize, Map<Long, List<Map<String, Object>>> materialToAuxSetup) {

		Map<String, Object> checkResult = new HashMap<>();

		DynamicObject materialStategy = entryObj.getDynamicObject("material");
		DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
		boolean isuseauxpty = materialObj.getBoolean("isuseauxpty");
		// The check is skipped, returning success, when the material does not use auxiliary
		// properties or when proKeyToAuxInfo is empty. Its contents are otherwise not read.
		if (isuseauxpty && !proKeyToAuxInfo.isEmpty()) {
			Long materialId = materialObj.getLong("id");
			String materialNum = materialObj.getString("number");
			DynamicObject auxpty = entryObj.getDynamicObject("auxpty");
			// The auxiliary property value is stored as JSON text and is parsed into a map keyed
			// by flex field. A parse IOException becomes a KDBizException below.
			String auxValue = auxpty.getString("value");
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> imptAuxData = (HashMap<String, Object>) JSONUtils.cast(auxValue, HashMap.class);

				// 校验 辅助属性 数量
				int imptAuxSize = imptAuxData.size();
				// Unboxing requires materialToAuxptySize to hold an entry for this material
				// whenever this branch runs.
				int auxSizeOfMt = materialToAuxptySize.get(materialId);

				// A count mismatch fails with isPBreak false. The per-field failures further down
				// go through getCheckAuxErrResult and set isPBreak true.
				if (imptAuxSize != auxSizeOfMt) {
					String errMsg = String.format(ResManager.loadKDString("物料“%s”启用了辅助属性，请输入完整的辅助属性值。",
							"ImptValidateHelperCkAuxptyErr", "scmc-im-business", new Object[0]),
							materialNum);
					checkResult.put("isSuccess", Boolean.FALSE);
					checkResult.put("isNext", Boolean.TRUE);
					checkResult.put("isPBreak", Boolean.FALSE);
					checkResult.put("errMsg", errMsg);
					return checkResult;
				}

				List<Map<String, Object>> auxSetupList = materialToAuxSetup.get(materialId);
				// When the material has no setup rows, the count check alone decides the result.
				if (auxSetupList == null || auxSetupList.isEmpty()) {
					checkResult.put("isSuccess", Boolean.TRUE);
					checkResult.put("isNext", Boolean.FALSE);
					checkResult.put("isPBreak", Boolean.FALSE);
					return checkResult;
				}

				for (Map<String, Object> auxSetup : auxSetupList) {

					String valType = String.valueOf(auxSetup.get("valType"));
					String valueType = String.valueOf(auxSetup.get("valueType"));
					String flexfield = String.valueOf(auxSetup.get("flexfield"));
					String txtVal = String.valueOf(imptAuxData.get(flexfield));

					// A valueType "3" value whose text contains "importprop=" is rejected, asking
					// for a fresh import template, before any type check runs.
					if ("3".equals(valueType) && StringUtils.isNotEmpty(txtVal) && txtVal.contains("importprop=")) {
						String errMsg = String.format(
								ResManager.loadKDString("辅助属性已更新，请下载最新的导入模板重新导入。",
										"ImptValidateHelperCkAuxptyUpdReImpt",
										"scmc-im-business", new Object[0]));
						return getCheckAuxErrResult(errMsg);
					}

					String auxptyName = String.valueOf(auxSetup.get("auxptyName"));

					// 根据设置的去空格
					boolean istrim = (boolean) auxSetup.get("istrim");
					if (istrim && StringUtils.isNotEmpty(txtVal)) {
						txtVal = txtVal.trim();
					}

					// 校验 小数类型
					if ("decimal".equals(valType) && StringUtils.isNotEmpty(txtVal)) {
						// The helper returns an empty map on success and a filled error map on
						// failure. Only a non-empty map stops the loop.
						checkResult = checkAuxptyByDecimal(materialNum, auxSetup, txtVal, auxptyName);
						if (!checkResult.isEmpty()) {
							return checkResult;
						}
						// 校验 文本类型
					} else if ("varchar".equals(valType) && StringUtils.isNotEmpty(txtVal)) {

						Object length = auxSetup.get("length");

						// A length of 0 means no limit. For example, with length 10, an
						// 11-character value fails.
						if (length != null && txtVal.length() > (int) length && (int) length != 0) {
							String errMsg = String.format(
									ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”字符大小超过值最大长度，请重新输入。",
											"ImptValidateHelperCkAuxptyLenErr",
											"scmc-im-business", new Object[0]),
									materialNum, auxptyName);
							return getCheckAuxErrResult(errMsg);
						}

					}

				}

				// Reached only after every setup row passed. Rows with other value types, or empty
				// text, are not checked.
				checkResult.put("isSuccess", Boolean.TRUE);
				checkResult.put("isNext", Boolean.FALSE);
				checkResult.put("isPBreak", Boolean.FALSE);
				return checkResult;

			} catch (IOException e) {
				throw new KDBizException(
						String.format(
								ResManager.loadKDString("辅助属性值解析异常：%s。", "ImptValidateHelperAuxptyParseErr",
										"scmc-im-business", new Object[0]),
								e.getMessage()));
			}
		}
		checkResult.put("isSuccess", Boolean.TRUE);
		checkResult.put("isNext", Boolean.FALSE);
		checkResult.put("isPBreak", Boolean.FALSE);
		return checkResult;
	}

	private static Map<String, Object> checkAuxptyByDecimal(String materialNum, Map<String, Object> auxSetup,
			String txtVal, String auxptyName) {
		// Runs isNumeric first so that the BigDecimal constructor below cannot throw on this text.
		if (!isNumeric(txtVal)) {
			String errMsg = String
					.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不是数字类型，请重新输入。",
							"ImptValidateHelperCkAuxptyNumErr", "scmc-im-business", new Object[] {}),
							materialNum, auxptyName);
			return getCheckAuxErrResult(errMsg);
		}

		BigDecimal inputDec = new BigDecimal(txtVal);
		// minValue and maxValue must be stored as Double in the setup row, or the cast fails.
		// BigDecimal.valueOf uses the Double's decimal string, so 1.5 compares as exactly 1.5.
		Double minValue = (Double) auxSetup.get("minValue");
		BigDecimal decMinVal = BigDecimal.valueOf(minValue);
		if (inputDec.compareTo(decMinVal) < 0) {
			String errMsg = String.format(
					ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不能小于设置的最小值，请重新输入。",
							"ImptValidateHelperCkAuxptyMinErr", "scmc-im-business", new Object[0]),
					materialNum, auxptyName);
			return getCheckAuxErrResult(errMsg);
		}

		Double maxValue = (Double) auxSetup.get("maxValue");
		BigDecimal decMaxVal = BigDecimal.valueOf(maxValue);
		if (inputDec.compareTo(decMaxVal) > 0) {
			String errMsg = String.format(
					ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不能大于设置的最大值，请重新输入。",
							"ImptValidateHelperCkAuxptyMaxErr", "scmc-im-business", new Object[0]),
					materialNum, auxptyName);
			return getCheckAuxErrResult(errMsg);
		}

		int precision = (int) auxSetup.get("precision");
		int scale = (int) auxSetup.get("scale");
		// Precision limits only the characters before the dot, and a leading minus sign counts as
		// one. With precision 3, "123.45" passes, "1234" fails, and "-123" fails because it is 4
		// characters long.
		if (txtVal.contains(".")) {

			int dotIndex = txtVal.indexOf(".");
			String integers = txtVal.substring(0, dotIndex);

			if (integers.length() > precision) {
				String errMsg = String.format(
						ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”与整体精度不符，请重新输入。",
								"ImptValidateHelperCkAuxptyPreciErr", "scmc-im-business",
								new Object[0]),
						materialNum, auxptyName);
				return getCheckAuxErrResult(errMsg);
			}
		} else if (txtVal.length() > precision) {
			String errMsg = String
					.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”与整体精度不符，请重新输入。",
							"ImptValidateHelperCkAuxptyPreciErr", "scmc-im-business", new Object[0]),
							materialNum, auxptyName);
			return getCheckAuxErrResult(errMsg);
		}
		inputDec = inputDec.setScale(scale, RoundingMode.DOWN);

		return new HashMap<>();
	}

	/**
	 * Shared failure shape for per-field auxiliary errors: not successful, continue to next, and
	 * isPBreak set.
	 */
	private static Map<String, Object> getCheckAuxErrResult(String errMsg) {
		Map<String, Object> checkResult;
		checkResult = new HashMap<>();
		checkResult.put("isSuccess", Boolean.FALSE);
		checkResult.put("isNext", Boolean.TRUE);
		checkResult.put("isPBreak", Boolean.TRUE);
		checkResult.put("errMsg", errMsg);
		return checkResult;
	}

	/**
	 * 校验数量及辅助数量
	 * 
	 * @param qty
	 * @param qtyunit2nd
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkQty(BigDecimal qty, BigDecimal qtyunit2nd) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		BigDecimal maxValue = new BigDecimal("999999999999");
		// Only an upper bound is checked, and a value equal to 999999999999 passes. Negative
		// quantities are not rejected here.
		if (maxValue.compareTo(qty) < 0) {
			String errMsg = ResManager.loadKDString("请输入取值范围为“0≤数量≤9999999999999”的数量。", "ImptValidateHelperCkQtyErr",
					"scmc-im-business", new Object[0]);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		// The secondary quantity is checked only after the main quantity passed, so at most one
		// message is returned.
		if (maxValue.compareTo(qtyunit2nd) < 0) {
			String errMsg = ResManager.loadKDString("请输入取值范围为“0≤辅助数量≤9999999999999”的辅助数量。",
					"ImptValidateHelperCkQty2ndErr", "scmc-im-business", new Object[0]);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		return valResultInfo;
	}

	/**
	 * 校验计量单位
	 * 
	 * @param fixedConvUnits
	 * @param unitId
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkUnit(Set<Long> fixedConvUnits, Long unitId) {

		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// A null or empty set of fixed-conversion units rejects every unit.
		if (fixedConvUnits == null || fixedConvUnits.isEmpty() || !fixedConvUnits.contains(unitId)) {
			String errMsg = String.format(ResManager.loadKDString("计量单位必须与基本单位有固定换算关系。",
					"ImptValidateHelperCkUnitErr", "scmc-im-business", new Object[0]));
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		return valResultInfo;
	}

	/**
	 * 校验仓位
	 * 
	 * @param entryObj
	 * @param warehouse
	 * @param outLocation
	 * @return GeneralValResultInfo
	 */
	@Deprecated
	public static GeneralValResultInfo checkLocation(DynamicObject entryObj, DynamicObject warehouse,
			String outLocation) {

		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();

		// A missing warehouse or an unset location (null or 0) passes without any check.
		if (warehouse == null) {
			return valResultInfo;
		}

		boolean isOpenlocation = warehouse.getBoolean("isopenlocation");
		Long locationId = entryObj.getLong(outLocation);
		String warehouseNum = warehouse.getString("number");
		if (locationId == null || locationId.equals(0L)) {
			return valResultInfo;
		}

		// Any location on a warehouse without location management is an error, even before
		// matching is tried.
		if (!isOpenlocation) {
			String errMsg = String.format(ResManager.loadKDString("仓库“%1s”未启用仓位管理,请检查后重新导入。",
					"ImptValidateHelperCkLocatErr_3", "scmc-im-business", new Object[0]),
					warehouseNum);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		Long warehouseId = (Long) warehouse.getPkValue();
		// Membership is looked up through WarehouseHelper on each call. The overload below reads
		// it from a preloaded map instead.
		boolean isContains = WarehouseHelper.containLocationInWarehouse(warehouseId, locationId);
		if (!isContains) {
			String locationNum = entryObj.getString("location.number");
			String errMsg = String.format(ResManager.loadKDString("仓位“%1$s”与仓库“%2$s”不匹配。",
					"ImptValidateHelperCkLocatErr_2", "scmc-im-business", new Object[0]),
					locationNum, warehouseNum);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		return valResultInfo;
	}
	
	/**
	 * 校验仓位
	 * 
	 * @param entryObj
	 * @param warehouse
	 * @param outLocation
	 * @param whIdToLocationIdsMap
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkLocation(
			DynamicObject entryObj, 
			DynamicObject warehouse,
			String outLocation, 
			Map<Long, Set<Long>> whIdToLocationIdsMap) {
		
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();

		if (warehouse == null) {
			return valResultInfo;
		}

		boolean isOpenlocation = warehouse.getBoolean("isopenlocation");
		Long locationId = entryObj.getLong(outLocation);
		String warehouseNum = warehouse.getString("number");
		if (locationId == null || locationId.equals(0L)) {
			return valResultInfo;
		}

		if (!isOpenlocation) {
			String errMsg = String.format(ResManager.loadKDString("仓库“%1s”未启用仓位管理,请检查后重新导入。",
					"ImptValidateHelperCkLocatErr_3", "scmc-im-business", new Object[0]),
					warehouseNum);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		Long warehouseId = (Long) warehouse.getPkValue();
		// A warehouse with no entry in whIdToLocationIdsMap fails for any set location, the same
		// as a location missing from its set.
		boolean isContains = whIdToLocationIdsMap.get(warehouseId) != null 
				&& whIdToLocationIdsMap.get(warehouseId).contains(locationId);
		if (!isContains) {
			String locationNum = entryObj.getString("location.number");
			String errMsg = String.format(ResManager.loadKDString("仓位“%1$s”与仓库“%2$s”不匹配。",
					"ImptValidateHelperCkLocatErr_2", "scmc-im-business", new Object[0]),
					locationNum, warehouseNum);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		return valResultInfo;
	}

	/**
	 * 校验库存类型
	 * 
	 * @param invType
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkInvType(DynamicObject invType) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();

		// A missing inventory type passes. Only a present but disabled type is an error.
		if (invType != null) {
			boolean isEnableType = invType.getBoolean("enable");
			String invTypeNum = invType.getString("number");
			if (!isEnableType) {
				String errMsg = String.format(ResManager.loadKDString("编码为%s的库存类型不可用。", "ImptValidateHelperCkInvTypeErr_3",
						"scmc-im-business", new Object[0]), invTypeNum);
				valResultInfo.setErrValResult(errMsg);
				return valResultInfo;
			}
		}

		return valResultInfo;
	}

	/**
	 * 校验库存状态
	 * 
	 * @param invStatus
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkInvStatus(DynamicObject invStatus) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();

		// A missing inventory status passes. Only a disabled one is rejected.
		if (invStatus != null) {
			boolean isEnableStatus = invStatus.getBoolean("enable");
			String invStatusNum = invStatus.getString("number");
			if (!isEnableStatus) {
				String errMsg = String.format(ResManager.loadKDString("编码为%s的库存状态不可用。",
						"ImptValidateHelperCkInvStatusErr", "scmc-im-business", new Object[0]),
						invStatusNum);
				valResultInfo.setErrValResult(errMsg);
				return valResultInfo;
			}
		}
		return valResultInfo;
	}

	/**
	 * 校验货主
	 * 
	 * @param ownerType
	 * @param owner
	 * @param org
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkOwner(DynamicObject billObj, String ownerType, DynamicObject owner,
			DynamicObject reqOrg, DynamicObject org, List<Object> accountOwners, String billType) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// Only owners of type bos_org are validated. Any other owner type, or a null owner,
		// passes.
		if ("bos_org".equals(ownerType) && owner != null) {
			Object ownerId = owner.getPkValue();
			String ownerNum = owner.getString("number");
			String orgNum = org == null ? "" : org.getString("number");

			if ("im_purinbill".equals(billType)) {
				Map<String, Object> orgMap = new HashMap<>(16);
				if (org != null) {
					// For purchase inbound bills the owner must be the company that
					// getCompanyByOrg returns for the inventory organisation. If org is null the
					// map stays empty, its "id" is null, and the owner comparison below fails.
					orgMap = OrgUnitServiceHelper.getCompanyByOrg((Long) org.getPkValue(), false, true);
				}
				// A null company map is reported with the same message as a mismatched company.
				if (orgMap == null) {
					String errMsg = String.format(ResManager.loadKDString("库存组织“%1$s”下不存在核算组织类型货主“%2$s”，请检查该货主数据。",
							"ImptValidateHelperCkOwnerErr", "scmc-im-business", new Object[0]),
							orgNum, ownerNum);
					valResultInfo.setErrValResult(errMsg);
					return valResultInfo;
				}

				if (!owner.getPkValue().equals(orgMap.get("id"))) {
					String errMsg = String.format(ResManager.loadKDString("库存组织“%1$s”下不存在核算组织类型货主“%2$s”，请检查该货主数据。",
							"ImptValidateHelperCkOwnerErr", "scmc-im-business", new Object[0]),
							orgNum, ownerNum);
					valResultInfo.setErrValResult(errMsg);
					return valResultInfo;
				}

			} else {
				// For other bill types the owner passes if it is in accountOwners or if its number
				// equals the organisation's number. Either condition alone is enough.
				if ((accountOwners == null || accountOwners.isEmpty() || !accountOwners.contains(ownerId))
						&& !orgNum.equals(ownerNum)) {
					String errMsg = String.format(ResManager.loadKDString("库存组织“%1$s”下不存在核算组织类型货主“%2$s”，请检查该货主数据。",
							"ImptValidateHelperCkOwnerErr", "scmc-im-business", new Object[0]),
							orgNum, ownerNum);
					valResultInfo.setErrValResult(errMsg);
					return valResultInfo;
				}
			}
		}

		return valResultInfo;
	}

	/**
	 * 校验需求组织
	 * 
	 * @param billObj
	 * @param reqOrg
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkReqOrg(DynamicObject billObj, DynamicObject reqOrg, Set<Long> bosOrgs) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// Both the bill's org and reqOrg must be non-null. The check passes when either id is in
		// bosOrgs.
		DynamicObject org = billObj.getDynamicObject("org");
		Long orgId = org.getLong("id");
		Long reqOrgId = reqOrg.getLong("id");
		String reqNum = reqOrg.getString("number");
		if (!bosOrgs.contains(reqOrgId) && !bosOrgs.contains(orgId)) {
			String errMsg = String.format(
					ResManager.loadKDString("编码为“%s”的需求组织不存在，请输入业务单元范围内的需求组织。",
							"ImptValidateHelperCkReqOrgErr", "scmc-im-business", new Object[0]),
					reqNum);
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		return valResultInfo;
	}

	/**
	 * 校验业务类型
	 * 
	 * @param bizTypeIds
	 * @param bizType
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkBizType(Set<Long> bizTypeIds, DynamicObject bizType) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();

		// A missing business type passes. A present one must have its id in bizTypeIds, which must
		// then be non-null.
		if (bizType == null) {
			return valResultInfo;
		}

		Long bizTypeId = bizType.getLong("id");
		if (!bizTypeIds.contains(bizTypeId)) {
			String bizTypeNum = bizType.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("业务类型“%s”与单据不匹配或禁用。", "ImptValidateHelperCkBizTypeErr",
							"scmc-im-business", new Object[0]),
					bizTypeNum);

			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		return valResultInfo;
	}

	/**
	 * 校验备注
	 * 
	 * @param commentData
	 *            多语言数据包
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkComment(Map<String, String> commentData) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		if (!checkLingualismTxtLen(commentData, 255)) {
			// The limit 255 is passed into the message so the text matches the
			// checkLingualismTxtLen limit used above.
			String errMsg = String.format(ResManager.loadKDString("备注内容不能超过%s个字符。", "ImptValidateHelperCkCommentErr",
					"scmc-im-business", new Object[0]), 255);
			valResultInfo.setErrValResult(errMsg);

			return valResultInfo;
		}

		return valResultInfo;
	}

	/**
	 * 校验库管部门
	 * 
	 * @param billObj
	 * @param deptIds
	 *            service层数据包
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkDept(DynamicObject billObj, List<Long> deptIds) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		DynamicObject org = billObj.getDynamicObject("org");
		// Unlike checkBizDept, a missing organisation is not an error here. The message simply
		// shows an empty organisation number.
		String orgNum = org == null ? "" : org.getString("number");
		DynamicObject dept = billObj.getDynamicObject("dept");
		Long deptId = dept == null ? 0 : dept.getLong("id");
		if (dept != null) {
			// A null deptIds list skips validation. A non-empty result only records the message
			// and falls through to the return.
			if (deptIds != null && !deptIds.contains(deptId)) {
				String deptNum = dept.getString("number");
				String errMsg = String.format(
						ResManager.loadKDString("库存组织“%1$s”下不存在库管部门“%2$s”或该库管部门已被封存。",
								"ImptValidateHelperCkDeptErr", "scmc-im-business", new Object[0]),
						orgNum, deptNum);
				valResultInfo.setErrValResult(errMsg);

			}
		}

		return valResultInfo;
	}

	/**
	 * 校验客户
	 * 
	 * @param billObj
	 * @param customers
	 *            service层数据包
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkCustomer(DynamicObject billObj, Set<Long> customers) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// The organisation must be present, because its number is read without a null guard.
		DynamicObject org = billObj.getDynamicObject("org");
		String orgNum = org.getString("number");
		DynamicObject customer = billObj.getDynamicObject("customer");
		Long customerId = customer == null ? 0 : customer.getLong("id");
		// A missing customer passes. A present one requires a non-null customers set that contains
		// its id.
		if (customer != null && !customers.contains(customerId)) {
			String customerNum = customer.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("库存组织“%1$s”下不存在客户“%2$s”。", "ImptValidateHelperCkCustomerErr",
							"scmc-im-business", new Object[0]),
					orgNum, customerNum);
			valResultInfo.setErrValResult(errMsg);
		}

		return valResultInfo;
	}

	/**
	 * 校验库存事务
	 * 
	 * @param invscheme
	 * @param invschemes
	 * @return GeneralValResultInfo
	 */
	public static GeneralValResultInfo checkInvschemes(DynamicObject invscheme, List<Long> invschemes) {
		GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
		// Unlike most checks here, a missing inventory transaction is itself an error.
		if (invscheme == null) {
			String errMsg = String.format(ResManager.loadKDString("库存事务不能为空。", "ImptValidateHelperCkInvschemeEmpty",
					"scmc-im-business", new Object[0]));
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}
		Long invschemeId = invscheme.getLong("id");
		// A null or empty allowed list accepts any inventory transaction. Only a non-empty list
		// that lacks the id fails.
		if (invschemes != null && !invschemes.isEmpty() && !invschemes.contains(invschemeId)) {
			String invschemeNum = invscheme.getString("number");
			String errMsg = String.format(
					ResManager.loadKDString("库存事务“%s”与单据的业务类型不匹配或已禁用，请输入正确的库存事务。",
							"ImptValidateHelperCkInvschemeErr", "scmc-im-business", new Object[0]),
					invschemeNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}
}
