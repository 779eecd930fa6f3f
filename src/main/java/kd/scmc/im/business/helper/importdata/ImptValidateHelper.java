/*
 * Validates the fields of an imported inventory bill through static checks. Each check takes a
 * bill, an entry or single values, plus lookup data the caller loaded beforehand, such as id sets,
 * lists, or maps keyed by organisation or material. Every check builds its own ValidateResult and
 * records a ResManager message through setErrValResult when it fails. Some checks are layered:
 * checkAuxpty uses checkAuxptyByDecimal and isNumeric, and checkProduceDateAndExpiryDate runs
 * shelflifeHandle, which calls setDate. Several checks also write to the entity they inspect,
 * clearing unmanaged lot, date or location fields and filling shelf-life dates, operator group,
 * settle type, payment condition or tax rate. Later checks therefore see those changes.
 */
package kd.scmc.im.business.helper.importdata;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapperFactory;

/**
 * description: 库存单据导入模板的数据校验帮助类
 */
public class ImptValidateHelper {

    /**
     * Value of an aux-setup valueType that checkAuxpty treats as a choice from a value range. For
     * such a property, the imported id must appear in the preloaded auxptyValueRange set, and no
     * text checks are made.
     */
    private static final String AUXPTY_MANUAL_AUXPTY = "2";
    /**
     * Value of an aux-setup valueType that checkAuxpty skips entirely. Properties of this kind get
     * no range, number or length check in this class.
     */
    private static final String AUXPTY_MANUAL_BASE = "1";
    /** 批号最大长度 */
    private static final int LOTNUMBER_MAX_LENGTH = 50;
    /** 备注描述最大长度 */
    private static final int COMMENT_MAX_LENGTH   = 255;
    /**
     * Value of the material's calculationforenddate that setDate handles specially. Under it,
     * setDate refuses to derive a production date from an expiry date, and it rejects a derived
     * expiry date earlier than the production date.
     */
    private static final String CALFORENDDATERULE_2 = "2";

    /**
     * 校验是否必填（必填返回true非必填返回false）
     */
    public static boolean isCheck(String opKey, ExtendedDataEntity dataEntity) {
        boolean isCheck = false;
        DynamicObject billObj = dataEntity.getDataEntity();
        
        String   billCreType = billObj.getString("billcretype"); // 单据生成类型
        boolean isChargeOff = billObj.getBoolean("ischargeoff"); // 是否冲销
        // Worked cases for a "save" opKey: ischargeoff false with billcretype "3" gives true,
        // while billcretype "2" gives false. Any charge-off bill skips this branch whatever its
        // generation type.
        if (!isChargeOff && ("1".equals(billCreType) || "3".equals(billCreType))) {
            isCheck = true;
        }

        // Any opKey other than "save" makes the result true regardless of the bill. So false only
        // arises on a save of a charge-off bill, or of a bill whose generation type is neither "1"
        // nor "3".
        return isCheck || !"save".equals(opKey);
    }

    /**
     * 校验多语言字段长度，超过返回false，否则返回true
     *
     * @param txtData
     * @return
     */
    public static boolean checkLingualismTxtLen(Map<String, String> txtData, int limitLen) {
        // A null or empty map counts as within the limit, so an absent multilingual text passes
        // every caller's length check.
        if (txtData == null || txtData.isEmpty()) {
            return true;
        }
        // Only these three locale keys are measured; other locales in the map are ignored, and a
        // missing one passes. Example: with limit 255, a zh_CN text of 256 characters returns
        // false even when en_US is short, while exactly 255 passes.
        String txtCN = txtData.get("zh_CN");
        String txtTW = txtData.get("zh_TW");
        String txtEN = txtData.get("en_US");
        Boolean isTxtCN = (txtCN != null && txtCN.length() > limitLen);
        Boolean isTxtTW = (txtTW != null && txtTW.length() > limitLen);
        Boolean isTxtEN = (txtEN != null && txtEN.length() > limitLen);
        if (isTxtCN || isTxtTW || isTxtEN) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * 判断是否启用批号
     */
    public static boolean isEnableLot(DynamicObject materialStategyDym) {
        // A null strategy object means the feature is off. checkLotNumber therefore treats an
        // entry without a material as not lot-managed and clears its lot number.
        if (materialStategyDym == null) {
            return false;
        }
        // The flag is read from the strategy object passed in, which callers take from the entry's
        // material field, not from its master record.
        return materialStategyDym.getBoolean("enablelot");
    }

    /**
     * 判断是否启用保质期管理
     */
    public static boolean isEnableShelflifeMgr(DynamicObject materialStategyDym) {
        // A null strategy object means shelf life is not managed, which makes
        // checkProduceDateAndExpiryDate clear both dates.
        if (materialStategyDym == null) {
            return false;
        }
        return materialStategyDym.getBoolean("enableshelflifemgr");
    }

    /**
     * 判断是否启用辅助属性
     */
    public static boolean isEnableAuxpty(DynamicObject materialStategyDym) {
        if (materialStategyDym == null) {
            return false;
        }
        // Unlike the lot and shelf-life flags, this flag is read from the master record under
        // "masterid", which must be filled whenever the strategy object is.
        DynamicObject materialObj = materialStategyDym.getDynamicObject("masterid");
        return materialObj.getBoolean("isuseauxpty");
    }


    /**
     * 判断输入值是否为数字
     *
     * @param inputNum
     * @return
     */
    public static boolean isNumeric(String inputNum) {
        // Parsing with BigDecimal first rejects whatever BigDecimal refuses, including null, blank
        // text and surrounding spaces; those exceptions land in the catch and give false. The
        // regex then runs on the canonical toString form, not on the raw input.
        Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");
        String bigStr = null;
        try {
            // toString may switch to exponent form, which the pattern rejects. "1e3" becomes
            // "1E+3" and "0.00000001" becomes "1E-8", so both give false. "+5" becomes "5" and
            // ".5" becomes "0.5", and both pass.
            bigStr = new BigDecimal(inputNum).toString();
        } catch (Exception e) {
            return false;//异常说明包含非数字。
        }
        Matcher isNum = pattern.matcher(bigStr);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /***
     * 校验业务部门：是否存在
     *
     * @param billObj
     * @param bizDeptIds 业务部门字段
     * @return ValidateResult
     */
    public static ValidateResult checkBizDept(DynamicObject billObj, List<Long> bizDeptIds) {
        // Reads the header's bizorg and bizdept and delegates to checkbizDept, which holds all the
        // rules.
        DynamicObject bizOrg = billObj.getDynamicObject("bizorg");
        DynamicObject bizDept = billObj.getDynamicObject("bizdept");
        return checkbizDept(bizDeptIds, bizOrg, bizDept);
    }

    /**
     * 校验业务部门是否在组织下
     * @param bizDeptIds
     * @param bizOrg
     * @param bizDept
     * @return
     */
    public static ValidateResult checkbizDept(List<Long> bizDeptIds, DynamicObject bizOrg, DynamicObject bizDept) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // No department means nothing to check. The organisation number is read only after this
        // return, so a filled department requires a filled business organisation.
        if (bizDept == null) {
            return valResultInfo;
        }
        String   orgNum   = bizOrg.getString("number");
        Long bizDeptId = bizDept.getLong("id");
        // A null or empty id list turns the check off. A department fails only when a non-empty
        // list lacks its id, e.g. list [1, 2] with department 3.
        if (bizDeptIds != null && !bizDeptIds.isEmpty()
                && !bizDeptIds.contains(bizDeptId)) {
            String   bizDeptNum = bizDept.getString("number");
            String errMsg = String
                    .format(ResManager.loadKDString("业务组织“%1$s”下不存在业务部门“%2$s”。",
                            "ImptValidateHelperBizOrgCkDeptErr", 
                            "scmc-im-business", 
                            new Object[0]), orgNum, bizDeptNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /***
     * 校验移动原因：文本长度
     *
     * @param transfercauseData 移动原因字段（多语言）
     * @return ValidateResult
     */
    public static ValidateResult checkTransferCause(Map<String, String> transfercauseData) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // The 255 limit is written here and in the message text, separate from COMMENT_MAX_LENGTH,
        // so the two must be changed together.
        if (!checkLingualismTxtLen(transfercauseData, 255)) {
            String errMsg = String.format(
                    ResManager.loadKDString("移动原因内容不能超过255个字符。",
                            "ImptValidateHelperCkTransferCauseErr", 
                            "scmc-im-business", 
                            new Object[0]));
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /***
     * 校验币种:是否可用
     *
     * @param currency  币种字段
     * @return ValidateResult
     */
    public static ValidateResult checkCurrency(DynamicObject currency) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // A currency whose enable flag is false fails. The currency object itself must be filled,
        // since its flag is read directly.
        if (!currency.getBoolean("enable")) {
            String   currencyNum = currency.getString("number");
            String errMsg = String.format(
                    ResManager.loadKDString("币种“%s”不可用。",
                            "ImptValidateHelperCurrencyErr",
                            "scmc-im-business", 
                            new Object[0]),
                    currencyNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /***
     * 校验单价:取值范围
     *
     * @param price  单价字段
     * @return ValidateResult
     */
    public static ValidateResult checkPrice(BigDecimal price) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // The range is inclusive at both ends. 0 and 9999999999999 pass, while -0.01 and
        // 9999999999999.01 fail. Both comparisons use compareTo, so scale differences such as 5.0
        // versus 5.00 do not matter.
        BigDecimal maxValue = new BigDecimal("9999999999999");
        if (maxValue.compareTo(price) < 0 || BigDecimal.ZERO.compareTo(price) > 0) {
            String errMsg = ResManager.loadKDString("请输入取值范围为“0≤价格≤9999999999999”的单价。",
                    "ImptValidateHelperCkPriceErr", "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /***
     * 校验辅助属性
     *
     * @param entryObj 分录
     * @param materialInvInfo 物料库存信息
     * @return ValidateResult
     */
    public static ValidateResult checkAuxpty(DynamicObject entryObj, DynamicObject materialInvInfo,
                                             Map<String, Object> materialToAuxptys) {
        ValidateResult validateResult = new ValidateResult();
        // The material number and id come from the master record and serve as the lookup key into
        // every preloaded map below and as the name in messages.
        DynamicObject   materialObj   = materialInvInfo.getDynamicObject("masterid");
        String materialNum  = materialObj.getString("number");
        Long   materialId   = materialObj.getLong("id");
        // 是否启用辅助属性
        if (!isEnableAuxpty(materialInvInfo)) {
            return validateResult;
        }
        // This point is reached only when the material uses aux properties. An empty aux value on
        // the entry passes without any completeness check.
        DynamicObject auxpty = entryObj.getDynamicObject("auxpty");
        // 如果辅助属性为空穿透校验
        if (auxpty == null) {
            return validateResult;
        }
        // materialToAuxptys is a bundle preloaded by the caller under three keys.
        // materialToAuxptySize maps material id to property count, materialToAuxSetup maps
        // material id to per-property setup maps, and auxptyValueRange holds value-id sets.
        Map<Long, Integer> materialToAuxptySize = (Map<Long, Integer>) materialToAuxptys.get("materialToAuxptySize");
        Integer            auxptySizeObj        = materialToAuxptySize.get(materialId);
        // A material that uses aux properties but has no count, or a count of 0, goes to the else
        // branch. There it gets the "maintain aux properties" message instead of a value check.
        if (!materialToAuxptys.isEmpty() && auxptySizeObj != null && auxptySizeObj != 0) {
            Map<Long, List<Map<String, Object>>> materialToAuxSetup = (Map<Long, List<Map<String, Object>>>) materialToAuxptys
                    .get("materialToAuxSetup");
            String auxValue = auxpty.getString("value");
            try {
                // The entry's aux value is a JSON object keyed by flexfield. A parse IOException
                // is rethrown as KDBizException rather than returned as a result, so it stops the
                // caller instead of marking one row.
                Map<String, Object> imptAuxData = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
                int imptAuxSize = imptAuxData.size();
                int auxSizeOfMt = auxptySizeObj;
                // Counts must match exactly. Example: a material set up with 3 properties and
                // imported JSON with 2 keys gives the "incomplete" message. With 4 keys it gives
                // the "more than maintained" message. Only 3 keys reach the per-property loop.
                if (imptAuxSize < auxSizeOfMt) {
                    String errMsg = String.format(ResManager.loadKDString("物料“%s”启用了辅助属性，请输入完整的辅助属性值。", 
                            "ImptValidateHelperCkAuxptyErr",
                            "scmc-im-business", new Object[0]), materialNum);
                    validateResult.setErrValResult(errMsg);
                    return validateResult;
                } else if (imptAuxSize > auxSizeOfMt) {
                    String errMsg = ResManager.loadKDString("导入的辅助属性个数大于物料维护的辅助属性个数，请核对辅助属性信息或下载最新的导入模板重新导入。",
                            "ImptValidateHelperCkAuxptyUpdErr", "scmc-im-business", new Object[0]);
                    validateResult.setErrValResult(errMsg);
                    return validateResult;
                }

                List<Map<String, Object>> auxSetupList = materialToAuxSetup.get(materialId);
                // A material with no setup rows is checked by count only, so any JSON of the right
                // size passes.
                if (auxSetupList == null || auxSetupList.isEmpty()) {
                    return validateResult;
                }
                // Rows are checked in list order and the first failing row returns at once. At
                // most one aux-property message is therefore produced per entry, and later rows
                // are not examined.
                for (Map<String, Object> auxSetup : auxSetupList) {
                    Object valueTypeObj = auxSetup.get("valueType");
                    // Rows without valueType or flexfield cannot be matched to the JSON and are
                    // skipped rather than failed.
                    if (valueTypeObj == null) {
                        continue;
                    }
                    String valueType = String.valueOf(valueTypeObj);
                    if (AUXPTY_MANUAL_BASE.equals(valueType)) {// 基础录入
                        continue;
                    }
                    Object flexfieldObj = auxSetup.get("flexfield");
                    if (flexfieldObj == null) {
                        continue;
                    }
                    String flexfield = String.valueOf(flexfieldObj);
                    // For range-type properties the JSON value under the flexfield is the chosen
                    // value's id, cast to Long. A value of another numeric type would fail this
                    // cast.
                    if (AUXPTY_MANUAL_AUXPTY.equals(valueType)) {
                        // key:f7  value:10002
                        Long auxptyId = (Long) imptAuxData.get(flexfield);
                        Map<String, Map<String, Set<Long>>> auxptyValueRange = (Map<String, Map<String, Set<Long>>>) materialToAuxptys
                                .get("auxptyValueRange");
                        // Ranges are looked up under materialId + "_" + flexfield, then again by
                        // flexfield. Example: material 100 and flexfield "f7" read outer key
                        // "100_f7", then inner key "f7". A null set, or an id not in it, fails the
                        // entry.
                        Set<Long> values = auxptyValueRange.get(materialId + "_" + flexfield).get(flexfield);
                        if (values == null || !values.contains(auxptyId)) {
                            String errMsg = String.format(ResManager.loadKDString(
                                            "物料“%s”的辅助属性值范围不存在导入的值或导入的辅助属性值未启用，请检查辅助属性的值。",
                                            "ImptValidateHelperCkAuxptyValueRange",
                                            "scmc-im-business", new Object[0]),
                                    materialNum);
                            validateResult.setErrValResult(errMsg);
                            return validateResult;
                        }
                        // A range-type property that passed has no further text checks, so the
                        // loop moves to the next setup row.
                        continue;
                    }
                    Object valTypeObj = auxSetup.get("valType");
                    Object txtValObj = imptAuxData.get(flexfield);
                    // Rows without a valType, or with no imported value for their flexfield, are
                    // left unchecked.
                    if (txtValObj == null || valTypeObj == null) {
                        continue;
                    }
                    String valType = String.valueOf(valTypeObj);
                    String txtVal  = String.valueOf(txtValObj);
                    // A value containing "importprop=" is taken as coming from an outdated
                    // template. The import is rejected with a "download the latest template"
                    // message before any type check.
                    if (txtVal.contains("importprop=")) {// 值中带有importprop=说明导入模板已过期
                        String errMsg = String.format(
                                ResManager.loadKDString("辅助属性已更新，请下载最新的导入模板重新导入。",
                                        "ImptValidateHelperCkAuxptyUpdReImpt",
                                        "scmc-im-business", new Object[0]));
                        validateResult.setErrValResult(errMsg);
                        return validateResult;
                    }
                    Object auxptyNameObj = auxSetup.get("auxptyName");
                    // The label used in messages when the setup row carries no auxptyName.
                    String auxptyName = "Unknown";
                    if (auxptyNameObj != null) {
                        auxptyName = String.valueOf(auxptyNameObj);
                    }
                    // istrim must be present in every setup row reaching this point, since it is
                    // unboxed directly. When true, the text is trimmed before the numeric and
                    // length checks, so surrounding spaces are neither counted nor parsed.
                    boolean istrim = (Boolean) auxSetup.get("istrim");
                    if (istrim) {
                        txtVal = txtVal.trim();
                    }
                    // A failed decimal check ends the loop with its result; a passed one goes on to
                    // the next setup row.
                    if ("decimal".equals(valType)) {
                        ValidateResult decimalResult = checkAuxptyByDecimal(materialNum, auxSetup, txtVal, auxptyName);
                        if (!decimalResult.isSuccess()) {
                            return decimalResult;
                        }
                    } else if ("varchar".equals(valType)) {
                        Object length = auxSetup.get("length");
                        // A missing length, or a length of 0, means no limit. Example: length 10
                        // with an 11-character text fails. A value over 10 only because of
                        // trailing spaces passes when istrim is set.
                        if (length != null && (int) length != 0 && txtVal.length() > (int) length) {
                            String errMsg = String.format(
                                    ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”字符大小超过值最大长度，请重新输入。",
                                            "ImptValidateHelperCkAuxptyLenErr",
                                            "scmc-im-business", new Object[0]),
                                    materialNum, auxptyName);
                            validateResult.setErrValResult(errMsg);
                            return validateResult;
                        }
                    }
                }
            } catch (IOException e) {
                // Wraps the parse failure with its message into a business exception, so the
                // caller sees an error instead of a ValidateResult.
                throw new KDBizException(String.format(
                        ResManager.loadKDString("辅助属性值解析异常：%s。", "ImptValidateHelperAuxptyParseErr", "scmc-im-business", new Object[0]),
                        e.getMessage()));
            }
        } else {// 启用辅助属性但辅助属性值没有
            String errMsg = String.format(
                    ResManager.loadKDString("物料“%s”启用了辅助属性，请维护物料的辅助属性信息。",
                            "InvBillImptValidateCkAuxptyInfo",
                            "scmc-im-business", new Object[0]),
                    materialNum);
            validateResult.setErrValResult(errMsg);
            return validateResult;
        }
        return validateResult;
    }

    /**
     * 校验小数类型辅助属性值
     * @param materialNum
     * @param auxSetup
     * @param txtVal
     * @param auxptyName
     * @return
     */
    private static ValidateResult checkAuxptyByDecimal(String materialNum, Map<String, Object> auxSetup,
            String txtVal, String auxptyName) {
        ValidateResult validateResult = new ValidateResult();
        // Non-numeric text stops at the first message. See isNumeric for the exponent forms it
        // rejects, such as values below 0.000001.
        if (!isNumeric(txtVal)) {
            String errMsg = String.format(
                    ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不是数字类型，请重新输入。",
                            "ImptValidateHelperCkAuxptyNumErr",
                            "scmc-im-business", new Object[0]),
                    materialNum, auxptyName);
            validateResult.setErrValResult(errMsg);
            return validateResult;
        }
        BigDecimal inputDec = new BigDecimal(txtVal);
        Object     minValueObj = auxSetup.get("minValue");
        // A missing minValue defaults to 0, so with no minimum configured any negative input
        // fails. Bounds are compared as BigDecimal, so 1.50 against a minimum of 1.5 compares
        // equal and passes.
        Double minValue = 0d;
        if (minValueObj != null) {
            minValue = (Double) minValueObj;
        }
        BigDecimal decMinVal = BigDecimal.valueOf(minValue);
        if (inputDec.compareTo(decMinVal) < 0) {
            String errMsg = String.format(
                    ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不能小于设置的最小值，请重新输入。",
                            "ImptValidateHelperCkAuxptyMinErr",
                            "scmc-im-business", new Object[0]),
                    materialNum, auxptyName);
            validateResult.setErrValResult(errMsg);
            return validateResult;
        }
        Object maxValueObj = auxSetup.get("maxValue");
        // A missing maxValue also defaults to 0. With no maximum configured, any input above 0
        // fails here.
        Double maxValue = 0d;
        if (maxValueObj != null) {
            maxValue = (Double) maxValueObj;
        }
        BigDecimal decMaxVal = BigDecimal.valueOf(maxValue);
        if (inputDec.compareTo(decMaxVal) > 0) {
            String errMsg = String.format(
                    ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不能大于设置的最大值，请重新输入。",
                            "ImptValidateHelperCkAuxptyMaxErr",
                            "scmc-im-business", new Object[0]),
                    materialNum, auxptyName);
            validateResult.setErrValResult(errMsg);
            return validateResult;
        }
        // precision must be present in the setup row, since it is unboxed directly. It bounds the
        // character count of the integer part.
        int precision = (int) auxSetup.get("precision");
        int scale     = (int) auxSetup.get("scale");
        // 包含小数点时校验整数部分长度
        if (txtVal.contains(".")) {
            // Only the characters before the first "." are counted. Example: with precision 5,
            // "123456.1" has integer part "123456" of 6 characters and fails, while "12345.678"
            // passes.
            int indexOf = txtVal.indexOf(".");
            String integers = txtVal.substring(0, (indexOf));
            if (integers.length() > precision) {// 整数部分长度超过
                String errMsg = String.format(ResManager.loadKDString(
                                "物料“%1$s”的辅助属性值“%2$s”与整体精度不匹配，请重新输入。",
                                "ImptValidateHelperCkAuxptyPreciNotMatch",
                                "scmc-im-business", new Object[0]),
                        materialNum, auxptyName);
                validateResult.setErrValResult(errMsg);
                return validateResult;
            }
        } else {// 不包含小数点时校验整体长度
            // Without a decimal point the whole text is measured, sign included. With precision 3,
            // "-123" (4 characters) fails and "123" passes.
            if (txtVal.length() > precision) {// 长度超过精度
                String errMsg = String.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”与整体精度不符，请重新输入。", 
                        "ImptValidateHelperCkAuxptyPreciErr",
                        "scmc-im-business", new Object[0]),
                        materialNum, auxptyName);
                validateResult.setErrValResult(errMsg);
                return validateResult;
            }
        }

        return validateResult;
    }

    /***
     * 校验数量,辅助数量
     *
     * @param qty 数量,基本单位
     * @param qtyunit2nd 数量,辅助单位
     * @return ValidateResult
     */
    public static ValidateResult checkQty(BigDecimal qty, BigDecimal qtyunit2nd) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        BigDecimal maxValue = new BigDecimal("9999999999999");
        String     errMsg;
        // The base quantity is checked first; when it fails, qtyunit2nd is not examined, so at
        // most one message results. Both values must lie in 0 to 9999999999999 inclusive, e.g. qty
        // 5 with qtyunit2nd -1 gives the secondary-quantity message.
        if (maxValue.compareTo(qty) < 0 || BigDecimal.ZERO.compareTo(qty) > 0) {
            errMsg = ResManager.loadKDString("请输入取值范围为“0≤数量≤9999999999999”的数量。",
                    "ImptValidateHelperCkQtyErr", "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
        } else if (maxValue.compareTo(qtyunit2nd) < 0 || BigDecimal.ZERO.compareTo(qtyunit2nd) > 0) {
            errMsg = ResManager.loadKDString("请输入取值范围为“0≤辅助数量≤9999999999999”的辅助数量。",
                    "ImptValidateHelperCkQty2ndErr", "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }
    
    
    /**
     * Mirror of checkQty for negative quantities. Both values must lie in -9999999999999 to 0
     * inclusive, base quantity first. Example: qty -5 passes, and qty 1 fails with the quantity
     * message before qtyunit2nd is looked at.
     */
    public static ValidateResult checkUnQty(BigDecimal qty, BigDecimal qtyunit2nd) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        BigDecimal minValue = new BigDecimal("-9999999999999");
        String     errMsg;
        if (minValue.compareTo(qty) > 0 || BigDecimal.ZERO.compareTo(qty) < 0) {
            errMsg = ResManager.loadKDString("请输入取值范围为“-9999999999999≤数量≤0”的数量。",
                    "ImptValidateHelperCkUnQtyErr", "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
        } else if (minValue.compareTo(qtyunit2nd) > 0 || BigDecimal.ZERO.compareTo(qtyunit2nd) < 0) {
            errMsg = ResManager.loadKDString("请输入取值范围为“-9999999999999≤辅助数量≤0”的辅助数量。",
                    "ImptValidateHelperCkUnQty2ndErr", "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /***
     * 校验计量单位(是否与基本单位有固定换算关系
     *
     * @param fixedConvUnits 与物料基本单位有固定换算关系的包装单位
     * @param unitId 包装单位id
     * @return ValidateResult
     */
    public static ValidateResult checkUnit(Set<Long> fixedConvUnits, Long unitId) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // A null set fails every unit, unlike several list checks below that skip when their list
        // is null.
        if (fixedConvUnits == null || !fixedConvUnits.contains(unitId)) {
            String errMsg = ResManager.loadKDString("计量单位必须与基本单位有固定换算关系。",
                    "ImptValidateHelperCkUnitErr", "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 验证批号信息：
     *
     * @param entryObj 单据分录
     * @return ValidateResult
     */
    public static ValidateResult checkLotNumber(DynamicObject entryObj) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息

        // Lot rules come from the entry's material field. Its master record is read only for the
        // message.
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        if (isEnableLot(materialInfo)) {
            DynamicObject materialObj = materialInfo.getDynamicObject("masterid");
            String materialNum = materialObj.getString("number");
            // 启用批号管理, 批号必填
            String lotNumber = (String) entryObj.get("lotnumber");
            // For a lot-managed material, an empty lot number fails. Otherwise a lot number longer
            // than LOTNUMBER_MAX_LENGTH fails, e.g. 51 characters; exactly 50 passes.
            if (StringUtils.isEmpty(lotNumber)) {
                String errMsg = String.format(ResManager.loadKDString("物料“%s”已启用批号管理，批号不允许为空。",
                        "ImptValidateHelperCkLotErr_1",
                        "scmc-im-business", new Object[0]), materialNum);
                valResultInfo.setErrValResult(errMsg);
            } else if (lotNumber.length() > LOTNUMBER_MAX_LENGTH) {
                String errMsg = String.format(ResManager.loadKDString("物料“%s”批号不能超过50个字符。",
                        "ImptValidateHelperCkLotErr_2", "scmc-im-business", new Object[0]), materialNum);
                valResultInfo.setErrValResult(errMsg);
            }
        } else {
            // When the material is not lot-managed, or the entry has no material, any imported lot
            // number is cleared. The entry is changed even though the result carries no error.
            entryObj.set("lotnumber", null);
        }
        return valResultInfo;
    }

    /**
     * 校验生产日期和到期日期
     *
     * @param entryObj 单据分录
     * @return ValidateResult
     */
    public static ValidateResult checkProduceDateAndExpiryDate(DynamicObject entryObj) {
        // Both dates are captured before shelflifeHandle runs. That method may overwrite one of
        // them on the entry, so it re-reads them afterwards.
        Date producedate = (Date) entryObj.getDate("producedate");
        Date expirydate = (Date) entryObj.getDate("expirydate");

        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        if (isEnableShelflifeMgr(materialInfo)) {
            return shelflifeHandle(entryObj, producedate, expirydate, materialInfo);
        } else {
            // Without shelf-life management both dates are cleared and the check passes, so
            // imported dates are dropped rather than reported.
            entryObj.set("producedate", null);
            entryObj.set("expirydate", null);
            return new ValidateResult();
        }
    }

    /**
     * 根据保质期补齐另一个日期
     *
     * @param entryObj 单据分录
     * @param date 生产日期或到期日期
     * @param validateResult validateResult
     * @param isProduceDate 是否计算的是到期日期
     */
    private static void setDate(DynamicObject entryObj, Date date, ValidateResult validateResult, boolean isProduceDate) {
        // Errors go into the caller's validateResult. On error the entry is left unchanged.
        // isProduceDate true means date is a production date and an expiry date is derived.
        DynamicObject materialInfo      = entryObj.getDynamicObject("material");
        DynamicObject materialObj       = materialInfo.getDynamicObject("masterid");
        String materialNum = materialObj.getString("number");
        String shelfLifeUnit = materialInfo.getString("shelflifeunit");
        int shelfLife = materialInfo.getInt("shelflife");
        String calculationForEndDate = materialInfo.getString("calculationforenddate");
        // Under rule CALFORENDDATERULE_2, deriving a production date backwards is refused. This
        // check runs before any calculation.
        if(!isProduceDate && CALFORENDDATERULE_2.equals(calculationForEndDate)){
            String errMsg = String.format(ResManager.loadKDString("物料“%s”保质期计算方式为“生产日期+保质期上个月的最后一天”，无法根据到期日期计算生产日期，请填写生产日期。",
                    "ImptValidateHelperCkProduceDateAndExpiryDate_2",
                    "scmc-im-business", new Object[0]), materialNum);
            validateResult.setErrValResult(errMsg);
            return;
        }
        // Shelf life is negated when going backwards: 12 is passed as 12 from a production date
        // and as -12 from an expiry date. The unit and rule go to ShelfLifeDateUtil unchanged.
        // Only under CALFORENDDATERULE_2 is a derived expiry earlier than the production date
        // rejected.
        Date result = ShelfLifeDateUtil.shelflifeDateCal(shelfLifeUnit, isProduceDate ? shelfLife : shelfLife * -1, date,
                calculationForEndDate);
        
        //小于生产日期不可用
        if(isProduceDate && result.before(date) && CALFORENDDATERULE_2.equals(calculationForEndDate)) {
        	String newExpiryDateStr = DateUtils.getDateString(result);
        	String newProduceDateStr = DateUtils.getDateString(date);
            String errMsg = String.format(ResManager.loadKDString("物料“%1$s”根据生产日期计算出的到期日期“%2$s”小于生产日期“%3$s”，"
            		+ "不允许录入，请确认物料库存信息保质期到期日计算方式和保质期设置。",
                    "ImptValidateHelperCkProduceDateAndExpiryDate_3",
                    "scmc-im-business", new Object[0]), materialNum, newExpiryDateStr, newProduceDateStr);
            validateResult.setErrValResult(errMsg);
            return;
        }
        // The derived date goes to the opposite field: a production date fills expirydate,
        // otherwise producedate is filled. Any value imported into that field is replaced.
        entryObj.set(isProduceDate ? "expirydate" : "producedate", result);
    }

    /***
     * 校验仓库:是否可用,是否是组织下的仓库
     *
     * @param entryObj 分录
     * @param warehouseIds 组织下可用仓库
     * @param org
     * @param isInitBill
     * @return ValidateResult
     */
    public static ValidateResult checkWarehouse(DynamicObject entryObj, Set<Long> warehouseIds, DynamicObject org,
            boolean isInitBill) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // The warehouse field must be filled, since its id is read before anything else.
        DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
        Long warehouseId = warehouse.getLong("id");
        // A null warehouseIds turns off both checks below, so any warehouse passes.
        if (warehouseIds != null) {// 权限管控
            String   warehouseNum = warehouse.getString("number");
            // Both the enable flag and status "C" are required. This check returns before the
            // membership check, so a call produces one message at most.
            if (!(warehouse.getBoolean("enable") && "C".equals(warehouse.getString("status")))) {// 仓库未启用||未审核
                String errMsg = String.format(
                        ResManager.loadKDString("仓库“%s”不可用，请检查仓库是否已审核或已启用。",
                                "ImptValidateHelperCkWarehouseErr_1", 
                                "scmc-im-business",
                                new Object[0]),
                        warehouseNum);
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }
            // Membership in warehouseIds is enforced only when isInitBill is false. An initial
            // bill with an enabled, status "C" warehouse passes even outside the set.
            if (!warehouseIds.contains(warehouseId) && !isInitBill) {// 业务单据时
                String   orgNum       = org.getString("number");
                String errMsg = String.format(
                        ResManager.loadKDString("仓库“%1$s”不是库存组织“%2$s”下已启用已初始化的仓库，请检查仓库设置。",
                                "ImptValidateHelperCkWarehouseErr_2", 
                                "scmc-im-business",
                                new Object[0]),
                        warehouseNum, orgNum);
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }
        }
        return valResultInfo;
    }
    
    /***
     * 校验仓库:是否可用,是否是组织下的仓库
     * 仓库字段由调用方指定
     *
     * @param entryObj 分录
     * @param warehouseIds 组织下可用仓库
     * @param org
     * @param isInitBill
     * @return ValidateResult
     */
    public static ValidateResult checkWarehouse(DynamicObject entryObj, Set<Long> warehouseIds, DynamicObject org,
            boolean isInitBill,String warehouseField) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // The rules are those of the four-argument overload; only the warehouse is read from the
        // field named by warehouseField.
        DynamicObject warehouse = entryObj.getDynamicObject(warehouseField);
        Long warehouseId = warehouse.getLong("id");
        if (warehouseIds != null) {// 权限管控
            String   warehouseNum = warehouse.getString("number");
            if (!(warehouse.getBoolean("enable") && "C".equals(warehouse.getString("status")))) {// 仓库未启用||未审核
                String errMsg = String.format(
                        ResManager.loadKDString("仓库“%s”不可用，请检查仓库是否已审核或已启用。",
                                "ImptValidateHelperCkWarehouseErr_1", 
                                "scmc-im-business",
                                new Object[0]),
                        warehouseNum);
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }
            if (!warehouseIds.contains(warehouseId) && !isInitBill) {// 业务单据时
                String   orgNum       = org.getString("number");
                String errMsg = String.format(
                        ResManager.loadKDString("仓库“%1$s”不是库存组织“%2$s”下已启用已初始化的仓库，请检查仓库设置。",
                                "ImptValidateHelperCkWarehouseErr_2", 
                                "scmc-im-business",
                                new Object[0]),
                        warehouseNum, orgNum);
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }
        }
        return valResultInfo;
    }
    
    /***
     * 校验仓位
     *
     * @param entryObj 分录
     * @param warehouse  仓库
     * @param locationField  仓位字段
     * @return ValidateResult
     */
    @Deprecated
    public static ValidateResult checkLocation(DynamicObject entryObj, DynamicObject warehouse,String locationField) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // For a warehouse without location management, the entry's "location" field is cleared and
        // the check passes.
        boolean        isOpenlocation = warehouse.getBoolean("isopenlocation");
        if (!isOpenlocation) {
            entryObj.set("location", null);
            return valResultInfo;
        }

        DynamicObject location     = entryObj.getDynamicObject(locationField);
        String warehouseNum = warehouse.getString("number");
        // An empty location passes in this overload, even when the warehouse manages locations.
        if (location == null) {
            return valResultInfo;
        }
        Long warehouseId = (Long) warehouse.getPkValue();
        Long locationId  = (Long) location.getPkValue();
        // Membership is resolved per call through WarehouseHelper, one lookup per entry. The
        // overload taking whIdToLocationIdsMap answers from preloaded data instead.
        boolean isContains = WarehouseHelper.containLocationInWarehouse(warehouseId, locationId);
        if (!isContains) {
            // The number in the message is read from the entry through the "location.number" path.
            String  locationNum = entryObj.getString("location.number");
            String errMsg = String.format(ResManager.loadKDString("仓位“%1$s”与仓库“%2$s”不匹配。",
                    "ImptValidateHelperCkLocatErr_2",
                    "scmc-im-business", new Object[0]), locationNum, warehouseNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }
    
    /***
     * 校验仓位--多仓位支持
     *
     * @param entryObj 分录
     * @param warehouse  仓库
     * @param locationField  仓位字段
     * @return ValidateResult
     */
    public static ValidateResult checkLocation(DynamicObject entryObj, DynamicObject warehouse,String locationField,Map<Long,Set<Long>> whIdToLocationIdsMap) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        boolean        isOpenlocation = warehouse.getBoolean("isopenlocation");
        //未开启仓位则赋值为空
        if (!isOpenlocation) {
            entryObj.set("location", null);
            return valResultInfo;
        }

        // The location is read from the caller-named field, and an empty one passes as in the
        // deprecated overload.
        DynamicObject location     = entryObj.getDynamicObject(locationField);
        String warehouseNum = warehouse.getString("number");
        if (location == null) {
            return valResultInfo;
        }
        Long warehouseId = (Long) warehouse.getPkValue();
        Long locationId  = (Long) location.getPkValue();
        // A warehouse absent from the preloaded map rejects every location. Example: with map {1:
        // {11, 12}}, warehouse 1 and location 13 fail, while location 12 passes.
        boolean contain = whIdToLocationIdsMap.get(warehouseId) != null && whIdToLocationIdsMap.get(warehouseId).contains(locationId);
        if (!contain) {
            String  locationNum = entryObj.getString("location.number");
            String errMsg = String.format(ResManager.loadKDString("仓位“%1$s”与仓库“%2$s”不匹配。",
                    "ImptValidateHelperCkLocatErr_2",
                    "scmc-im-business", new Object[0]), locationNum, warehouseNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /***
     * 校验仓位
     *
     * @param entryObj 分录
     * @param warehouse  仓库
     * @return ValidateResult
     */
    public static ValidateResult checkLocation(DynamicObject entryObj, DynamicObject warehouse) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        boolean        isOpenlocation = warehouse.getBoolean("isopenlocation");
        if (!isOpenlocation) {
            entryObj.set("location", null);
            return valResultInfo;
        }

        DynamicObject location     = entryObj.getDynamicObject("location");
        String warehouseNum = warehouse.getString("number");
        // Unlike the other two overloads, an empty location is an error here when the warehouse
        // manages locations.
        if (location == null) {
            String errMsg = String.format(
                    ResManager.loadKDString("仓库“%s”已开启仓位管理,请填写仓位信息。",
                            "ImptValidateHelperCkLocatErr_1",
                            "scmc-im-business", new Object[0]),
                    warehouseNum);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        Long warehouseId = (Long) warehouse.getPkValue();
        Long locationId  = (Long) location.getPkValue();
        boolean isContains = WarehouseHelper.containLocationInWarehouse(warehouseId, locationId);
        if (!isContains) {
            String  locationNum = entryObj.getString("location.number");
            String errMsg = String.format(ResManager.loadKDString(
                    "仓位“%1$s”与仓库“%2$s”不匹配。",
                    "ImptValidateHelperCkLocatErr_2",
                    "scmc-im-business", new Object[0]), locationNum,
                    warehouseNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /***
     * 校验库存类型:是否可用
     *
     * @param isInUpdate  是否是修改单据时
     * @param invType 库存类型
     * @param invTypeEntrys  默认方案中的库存类型分录
     * @param invSchemeNum
     * @return ValidateResult
     */
    public static ValidateResult checkInvType(boolean isInUpdate, DynamicObject invType,
            DynamicObjectCollection invTypeEntrys, String invSchemeNum) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息

        // Only a filled inventory type is checked, and only its enable flag; a null type passes.
        if (invType != null) {
            String   invTypeNum = invType.getString("number");
            boolean isEnableType = invType.getBoolean("enable");
            if (!isEnableType) {
                String   errMsg = String.format(
                        ResManager.loadKDString("编码为%s的库存类型不可用。",
                                "ImptValidateHelperCkInvTypeErr_3", 
                                "scmc-im-business",
                                new Object[0]),
                        invTypeNum);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }

    /***
     * 校验核算组织类型货主:是否在库存组织可用的核算组织中
     *
     * @param ownerType 货主类型
     * @param owner  核算组织
     * @param org 库存组织
     * @param accountOwners 核算组织列表
     * @return
     */
    public static ValidateResult checkOwner(String ownerType, DynamicObject owner, DynamicObject org,
            List<Object> accountOwners) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息

        // Only owners of type "bos_org" are checked. Other owner types, or a null owner, pass.
        if ("bos_org".equals(ownerType) && owner != null) {
            Object ownerId = owner.getPkValue();
            String ownerNum = owner.getString("number");
            String orgNum   = org.getString("number");
            // Here a null or empty list fails the owner, unlike checkDept, where an empty list
            // turns the check off.
            if (accountOwners == null || accountOwners.isEmpty() || !accountOwners.contains(ownerId)) {
                String   errMsg = String.format(
                        ResManager.loadKDString("库存组织“%1$s”下不存在核算组织类型货主“%2$s”，请检查该货主数据。",
                                "ImptValidateHelperCkOwnerErr", 
                                "scmc-im-business",
                                new Object[0]),
                        orgNum, ownerNum);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }

    /***
     * 校验货主:是否存在
     *
     * @param ownerType 货主类型
     * @param owner  经销商/供应商
     * @param org 库存组织
     * @param ownerIds 经销商/供应商列表
     * @param message 货主类型名称
     * @return
     */
    public static ValidateResult checkSupplierOrCustomerOwner(String ownerType, DynamicObject owner, DynamicObject org,
            List<Object> ownerIds, String message) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // Only customer or supplier owner types are checked, and a null owner passes. The caller's
        // message label is placed into the type-specific text.
        if ("bd_customer".equals(ownerType) || "bd_supplier".equals(ownerType)) {
            if (null != owner) {
                Object ownerId = owner.getPkValue();
                String ownerNum = owner.getString("number");
                String orgNum = org.getString("number");
                // A null or empty id list fails any filled owner, as in checkOwner.
                if (ownerIds == null || ownerIds.isEmpty() || !ownerIds.contains(ownerId)) {
                    String errMsg;
                    if ("bd_customer".equals(ownerType)) {
                        errMsg = String.format(
                                ResManager.loadKDString("库存组织“%1$s”中无编码为“%2$s”的客户类型“%3$s”，或已禁用/未审核。",
                                        "ImptValidateHelperCkOwnerErr_1", "scmc-im-business", new Object[0]),
                                orgNum, ownerNum, message);
                    } else {
                        errMsg = String.format(
                                ResManager.loadKDString("库存组织“%1$s”中无编码为“%2$s”的供应商类型“%3$s”，或已禁用/未审核。",
                                        "ImptValidateHelperCkOwnerErr_2", "scmc-im-business", new Object[0]),
                                orgNum, ownerNum, message);
                    }

                    valResultInfo.setErrValResult(errMsg);
                }
            }
        }
        return valResultInfo;
    }

    /**
     * 校验需求组织：要求是存在的组织
     *
     * @param billObj 单据对象
     * @param reqOrg 需求组织
     * @param bosOrgs 可用组织列表
     * @return ValidateResult
     */
    public static ValidateResult checkReqOrg(DynamicObject billObj, DynamicObject reqOrg, Set<Long> bosOrgs) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        DynamicObject   org          = billObj.getDynamicObject("org");
        Long orgId        = org.getLong("id");
        Long reqOrgId     = reqOrg.getLong("id");
        String   reqNum       = reqOrg.getString("number");

        // The check fails only when neither the requirement organisation nor the bill's org is in
        // bosOrgs. Example: bosOrgs {1}, bill org 1 and reqOrg 2 pass.
        if (!bosOrgs.contains(reqOrgId) && !bosOrgs.contains(orgId)) {// 必须是存在的组织
            String errMsg = String
                    .format(ResManager.loadKDString("编码为“%s”的需求组织不存在，请输入业务单元范围内的需求组织。",
                            "ImptValidateHelperCkReqOrgErr", 
                            "scmc-im-business",
                            new Object[0]), reqNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验业务类型：要求是指定单据的业务类型
     *
     * @param bizTypeIds 单据可用的业务类型
     * @param bizType 业务类型
     * @return ValidateResult
     */
    public static ValidateResult checkBizType(Set<Long> bizTypeIds, DynamicObject bizType) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // bizType must be filled. Its Long id is matched against the set of business types
        // available to the bill.
        Long bizTypeId    = bizType.getLong("id");

        if (!bizTypeIds.contains(bizTypeId)) {// 必须是单据可用的业务类型
            String   bizTypeNum = bizType.getString("number");
            String errMsg = String.format(
                    ResManager.loadKDString("业务类型“%s”与单据不匹配或禁用。",
                            "ImptValidateHelperCkBizTypeErr", 
                            "scmc-im-business",
                            new Object[0]),
                    bizTypeNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /***
     * 校验业务类型
     *
     * @param bizTypeIds 单据类型关联的业务类型
     * @param bizType 业务类型
     * @param billType
     * @return ValidateResult
     */
    public static ValidateResult checkBizType(List<Object> bizTypeIds, DynamicObject bizType, DynamicObject billType) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // The id is read as a raw Object and matched with List.contains, which uses equals. The
        // list must therefore hold ids of the same boxed type, since a Long does not equal an
        // Integer of the same value.
        Object bizTypeId    = bizType.get("id");

        if (!bizTypeIds.contains(bizTypeId)) {// 必须是单据类型关联的业务类型
            String   bizTypeNum = bizType.getString("number");
            String errMsg = String.format(
                    ResManager.loadKDString("业务类型“%1$s”不是单据类型“%2$s”关联的业务类型。",
                            "ImptValidateHelperCkBizTypeErr_1", 
                            "scmc-im-business",
                            new Object[0]),
                    bizTypeNum, billType.getString("number"));
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验备注：文本长度
     *
     * @param commentData 备注字段（多语言）
     * @return ValidateResult
     */
    public static ValidateResult checkComment(Map<String, String> commentData) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // Both the check and the message use COMMENT_MAX_LENGTH, so changing the constant changes
        // both together.
        if (!checkLingualismTxtLen(commentData, ImptValidateHelper.COMMENT_MAX_LENGTH)) {
            String errMsg = String.format(
                    ResManager.loadKDString("备注内容不能超过%s个字符。",
                            "ImptValidateHelperCkCommentErr", "scmc-im-business", new Object[0]),
                    ImptValidateHelper.COMMENT_MAX_LENGTH);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /***
     * 校验库管部门：必须是组织下的，未封存的
     *
     * @param billObj 库存组织
     * @param deptIds 组织下可用的库管部门
     * @return ValidateResult
     */
    public static ValidateResult checkDept(DynamicObject billObj, List<Long> deptIds) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        DynamicObject   org          = billObj.getDynamicObject("org");
        DynamicObject   dept         = billObj.getDynamicObject("dept");
        // A bill missing its org or dept passes.
        if (org == null || dept == null) {
            return valResultInfo;
        }
        String   orgNum  = org.getString("number");
        Long deptId  = dept.getLong("id");
        // A null or empty deptIds list turns the check off. Otherwise the dept id must be in it.
        if (deptIds != null && !deptIds.isEmpty()) {
            if (!deptIds.contains(deptId)) {
                String   deptNum = dept.getString("number");
                String errMsg = String.format(
                        ResManager.loadKDString("库存组织“%1$s”下不存在库管部门“%2$s”或该库管部门已被封存。",
                                "ImptValidateHelperCkDeptErr", 
                                "scmc-im-business",
                                new Object[0]),
                        orgNum, deptNum);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }
    
    
    /***
     * 校验采购部门：必须是组织下的，未封存的
     *
     * @param billObj 采购组织
     * @param deptIds 组织下可用的采购部门
     * @return ValidateResult
     */
    public static ValidateResult checkPurDept(DynamicObject billObj, List<Long> deptIds, String orgKey, String deptKey) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // Same rules as checkDept, but the organisation and department fields are named by orgKey
        // and deptKey.
        DynamicObject   org          = billObj.getDynamicObject(orgKey);
        DynamicObject   dept         = billObj.getDynamicObject(deptKey);
        if (org == null || dept == null) {
            return valResultInfo;
        }
        String   orgNum  = org.getString("number");
        Long deptId  = dept.getLong("id");
        if (deptIds != null && !deptIds.isEmpty()) {
            if (!deptIds.contains(deptId)) {
                String   deptNum = dept.getString("number");
                String errMsg = String.format(
                        ResManager.loadKDString("采购组织“%1$s”下不存在采购部门“%2$s”或该采购部门已封存。",
                                "ImptValidateHelperPurCkDeptErr", 
                                "scmc-im-business",
                                new Object[0]),
                        orgNum, deptNum);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }

    /***
     * 校验客户：必须是组织下的，未封存的
     *
     * @param billObj 库存组织
     * @param customers 组织下可用的客户
     * @return ValidateResult
     */
    public static ValidateResult checkCustomer(DynamicObject billObj, Set<Long> customers) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        DynamicObject   org          = billObj.getDynamicObject("org");
        String orgNum   = org.getString("number");
        DynamicObject customer = billObj.getDynamicObject("customer");
        // A missing customer yields id 0, which is never looked up, because the check requires a
        // filled customer. The org must be filled, and customers must be non-null when a customer
        // is present.
        Long customerId = customer == null ? 0L : customer.getLong("id");
        if (null != customer && !customers.contains(customerId)) {
            String   customerNum = customer.getString("number");
            String errMsg = String.format(
                    ResManager.loadKDString("库存组织“%1$s”下不存在客户“%2$s”。",
                            "ImptValidateHelperCkCustomerErr", 
                            "scmc-im-business",
                            new Object[0]),
                    orgNum, customerNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /***
     * 校验库存事务:必须是组织下的，未禁用的
     *
     * @param invscheme
     * @param invschemes
     * @return ValidateResult
     */
    @Deprecated
    public static ValidateResult checkInvschemes(DynamicObject invscheme, List<Long> invschemes) {
    	
    	// Returns an empty result, so every inventory scheme passes through this deprecated
    	// overload.
    	return new ValidateResult();
    }

    /***
     * 校验库存事务:必须是组织下的，未禁用的,业务类型对应
     *
     * @param invScheme 库存事务
     * @param bizTypeId 单据的业务类型id
     * @return ValidateResult
     */
    public static ValidateResult checkInvSchemes(DynamicObject invScheme, Long bizTypeId) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        boolean isValid = true;

        // 库存事务有效且和单据的业务类型匹配
        boolean enable = invScheme.getBoolean("enable");
        DynamicObjectCollection bizTypeEntry = invScheme.getDynamicObjectCollection("bitypeentry");
        Set<Long> invSchemeBizTypeIds = new HashSet<Long>(8);

        // Business-type ids are collected only from an enabled scheme. A disabled scheme leaves
        // the set empty and therefore fails whatever bizTypeId is.
        if (bizTypeEntry != null && !bizTypeEntry.isEmpty() && enable) {
            for (DynamicObject entry : bizTypeEntry) {
                Long entryBizTypeId = entry.getLong("biztype_id");
                invSchemeBizTypeIds.add(entryBizTypeId);
            }
        }
        // Example: an enabled scheme with entries for types 5 and 7. bizTypeId 7 passes, while 6
        // or null fails.
        if (!invSchemeBizTypeIds.contains(bizTypeId)) {
            isValid = false;
        }
        if (!isValid) {
            String invSchemeNum = invScheme.getString("number");
            String   errMsg      = String.format(
                    ResManager.loadKDString("库存事务“%s”与单据的业务类型不匹配或已禁用，请输入正确的库存事务。",
                            "ImptValidateHelperCkInvschemeErr", "scmc-im-business",
                            new Object[0]),
                    invSchemeNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /***
     * 校验可用主数据
     *
     * @param org 库存组织
     * @param material 物料
     * @param queryData 可用主数据
     * @return ValidateResult
     */
    public static ValidateResult checkAvailableMasterData(DynamicObject org, DynamicObject material,
            Map<Long, Set<Long>> queryData) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // An entry without material passes. material is the master record, whose id is matched.
        if (material == null) {
            return valResultInfo;
        }
        String orgNum = org.getString("number");
        Long orgId   = org.getLong("id");
        String masterNum = material.getString("number");
        Long masterId  = material.getLong("id");
        Set<Long> queryMasterIds = queryData.get(orgId);
        // An org with no entry in queryData is not restricted. Only when the map holds a set for
        // the org must the material's id be in it.
        if (queryMasterIds != null) {
            if (!queryMasterIds.contains(masterId)) {
                String errMsg = String.format(
                        ResManager
                                .loadKDString("组织“%1$s”无权使用物料“%2$s”。",
                                        "ImptValidateHelperCkAvailableMasterErr", 
                                        "scmc-im-business",
                                        new Object[0]),
                        orgNum, masterNum);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }

    /**
     * 校验库存组织是否启用
     * @param billObj 单据
     * @param startedInvOrgs 启用库存组织
     * @return 校验结果
     */
    public static ValidateResult checkStartedInvOrg(DynamicObject billObj, List<DynamicObject> startedInvOrgs) {
    	ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        DynamicObject orgDy = (DynamicObject) billObj.get("org");
        // Primary keys are compared as strings, so a key stored as Long on one side and as another
        // type on the other still matches, e.g. 100L and "100".
        String OrgPkValue = String.valueOf(orgDy.getPkValue());
        boolean isStartedInvOrg = false;
        // Every started-org row is scanned and rows without an org are skipped. An empty list
        // fails every bill.
        for(DynamicObject startedInvOrg : startedInvOrgs) {
        	DynamicObject startedInvOrgDy = (DynamicObject) startedInvOrg.get("org");
        	if(startedInvOrgDy == null) {
        		continue;
        	}
        	String startedInvOrgPkValue = String.valueOf(startedInvOrgDy.getPkValue());
            if(startedInvOrgPkValue.equals(OrgPkValue)) {
            	isStartedInvOrg = true;
            }
        }
        if (!isStartedInvOrg) {
            String   errMsg      = String.format(
                    ResManager.loadKDString("组织“%s”未启用库存。", 
                            "ImptValidateHelperCkOrgErr",
                            "scmc-im-business",
                            new Object[0]),
                    orgDy.getString("number"));
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验采购组织：采购组织必须委托了 库存组织
     * @param billObj 单据对象
     * @param invToPurOrgs 库存组织：采购组织
     * @return ValidateResult
     */
    public static ValidateResult checkBizOrg(DynamicObject billObj, Map<Long, List<Long>> invToPurOrgs) {
    	ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        DynamicObject org = (DynamicObject) billObj.get("org");
        Long pkValue =  Long.valueOf(String.valueOf(org.getPkValue()));
        // purOrgs is looked up before bizorg is examined. It is used only when bizorg is filled,
        // and must then be non-null.
        List<Long> purOrgs = invToPurOrgs.get(pkValue);
        DynamicObject bizOrg = (DynamicObject) billObj.get("bizorg");
        // An empty purchase organisation is allowed only when the first entry's srcsystem is
        // "EAS". The entry collection key comes from the BillFieldMapper for the bill's entity
        // name, and later entries are not inspected.
        if(bizOrg == null) {
        	// 来源于EAS的单据允许采购组织为空
        	String billKey = billObj.getDataEntityType().getName();
        	BillFieldMapper billFieldMapper = BillFieldMapperFactory.getBillFieldMapper(billKey);
        	String entryKey = billFieldMapper.getBillEntryKey();
        	DynamicObjectCollection entryObjs = billObj.getDynamicObjectCollection(entryKey);
        	if(entryObjs != null && !entryObjs.isEmpty()) {
        		DynamicObject entryObj = entryObjs.get(0);
        		String srcSystem = entryObj.getString("srcsystem");
        		if("EAS".equals(srcSystem)) {
        			return valResultInfo;
        		}
        	}
        	String errMsg = String.format(
                    ResManager.loadKDString("采购组织数据不存在或者不符合字段筛选条件。", 
                            "ImptValidateHelperCkBizOrgErr_1",
                            "scmc-im-business",
                            new Object[0])
                    );
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        Long bizOrgPk = Long.valueOf(String.valueOf(bizOrg.getPkValue()));
        // The purchase organisation must appear in the list mapped to the bill's inventory org.
        // The message repeats the purchase-org number in two places.
        if (!purOrgs.contains(bizOrgPk)) {
        	String bizOrgNumber = bizOrg.getString("number");
        	String orgNumber = org.getString("number");
            String   errMsg      = String.format(
                    ResManager.loadKDString("业务单元协作设置中采购组织“%1$s”未委托库存组织“%2$s”，或采购组织“%3$s”没有采购职能。", 
                            "ImptValidateHelperCkBizOrgErr",
                            "scmc-im-business",
                            new Object[0]),
                    bizOrgNumber, orgNumber, bizOrgNumber);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    	
    }
    
    /**
     * 校验需求组织：需求组织必须委托了 采购组织
     * @param billObj 单据对象
     * @param entryObj 单据分录对象
     * @param purOrgToReqOrgs 采购组织：需求组织
     * @param purOrgKey 采购组织字段
     * @param reqOrgKey 需求组织字段
     * @return ValidateResult
     */
    public static ValidateResult checkEntryReqOrg(DynamicObject billObj, DynamicObject entryObj, Map<Object, Object> purOrgToReqOrgs, String purOrgKey, String reqOrgKey) {
    	ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        DynamicObject org = (DynamicObject) billObj.get(purOrgKey);
        Long pkValue =  Long.valueOf(String.valueOf(org.getPkValue()));
        // A null mapping turns the check off. The purchase organisation must still be filled,
        // since its key is computed first.
        if(purOrgToReqOrgs == null) {
        	return valResultInfo;
        }
        // Mapping values are cast to List<Long>, and the key is a Long rebuilt from the pk's
        // string form.
        List<Long> reqOrgs = (List<Long>) purOrgToReqOrgs.get(pkValue);
        
        DynamicObject reqOrg = (DynamicObject) entryObj.get(reqOrgKey);
        Long reqOrgPk = Long.valueOf(String.valueOf(reqOrg.getPkValue()));
        // A purchase organisation with no list, or an empty one, accepts any requirement
        // organisation, though reqOrg must be filled. Example: map {1: [2, 3]} with reqOrg 4
        // fails.
        if (reqOrgs != null && !reqOrgs.isEmpty() && !reqOrgs.contains(reqOrgPk)) {
        	String reqOrgNumber = reqOrg.getString("number");
        	String orgNumber = org.getString("number");
            String   errMsg      = String.format(
                    ResManager.loadKDString("业务单元协作设置中需求组织“%1$s”未委托采购组织“%2$s”或需求组织“%3$s”不是业务单元。", 
                            "ImptValidateHelperCkEntryReqOrgErr",
                            "scmc-im-business",
                            new Object[0]),
                    reqOrgNumber, orgNumber, reqOrgNumber);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    	
    }

    /**
     * 校验供应商：要求是存在的供应商
     *
     * @param billObj 单据对象
     * @param supplierIds 供应商
     * @return ValidateResult
     */
    public static ValidateResult checkSupplier(DynamicObject billObj, List<Object> supplierIds) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        DynamicObject supplier = billObj.getDynamicObject("supplier");

        // A missing supplier gets the id "", which an id list will not contain. Control then
        // reaches the else branch, which passes because supplier is null.
        Object supplierId = (supplier == null ? "" : supplier.getPkValue());
        
        boolean isSupplier = false; // 供应商是否存在
        if(supplierIds != null && supplierIds.contains(supplierId)) {
        	isSupplier = true;
        }
        // A known supplier is also checked against the business types that the comment below calls
        // VMI. A supplier without enablevmi fails for those types, while other types pass.
        if(isSupplier) {
        	Set<String> vMI = new HashSet<String>();
            vMI.add("130");
            vMI.add("1301");
            vMI.add("323");
            vMI.add("3231");
            // The bill's biztype must be filled whenever the supplier is known.
            DynamicObject bizType = billObj.getDynamicObject("biztype");
            String bizTypeNumber = bizType.getString("number");
            // 非VMI供应商不能使用VMI入库和VMI退货业务类型
            if (vMI.contains(bizTypeNumber)) {
                if(supplier != null && !supplier.getBoolean("enablevmi")) {
                	String supplierNumber = supplier.getString("number");
                	String errMsg = String.format(ResManager.loadKDString("供应商“%s”不可VMI。",
                            "ImptValidateHelperCkSupplierErr_0", "scmc-im-business", new Object[0]),
                            supplierNumber);
                    valResultInfo.setErrValResult(errMsg); 
                }
            }
        }else {
        	DynamicObject org = billObj.getDynamicObject("org");
        	// For an unknown supplier the check passes when org or supplier is absent; otherwise
        	// it reports that the org cannot use the supplier.
        	if(org == null || supplier == null) {
        		return valResultInfo;
        	}
        	String orgNumber = org.getString("number");
        	String supplierNumber = supplier.getString("number");
        	String errMsg = String.format(
                     ResManager.loadKDString("库存组织“%1$s”不能使用供应商“%2$s”或供应商已被禁用。",
                             "ImptValidateHelperCkSupplierErr_1",
                             "scmc-im-business",
                             new Object[0]),
                     orgNumber, supplierNumber);
            valResultInfo.setErrValResult(errMsg); 
        }
        
        return valResultInfo;
    }
    
    /**
     * 校验供应商：要求是存在的供应商
     *
     * @param billObj 单据对象
     * @return ValidateResult
     */
    @Deprecated
    public static ValidateResult checkSupplier(DynamicObject billObj) {
        ValidateResult     valResultInfo = new ValidateResult();// 校验结果信息
        DynamicObject org           = billObj.getDynamicObject("org");
        Long     orgId         = org == null ? Long.valueOf(0L) : (Long) org.getPkValue();

        DynamicObject supplier = billObj.getDynamicObject("supplier");

        Object supplierId = (supplier == null ? Long.valueOf(0L) : billObj.getDynamicObject("supplier").getPkValue());
        
        // Existence is checked with one query per call. It requires a matching id, enable equal to
        // the ENABLE value, status "C", and BaseDataServiceHelper's base-data filter for
        // bd_supplier under the bill org. Id 0 is used when org or supplier is missing.
        QFilter filter = new QFilter("id", "=", supplierId);// 必须是固定的供应商，必须是启用的，必须是可用数据权限内
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        filter.and("status", "=", "C");
        filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgId));
        boolean exists = QueryServiceHelper.exists("bd_supplier", filter.toArray());
        if(exists) {
        	// The VMI rule here is the same as in the list overload.
        	Set<String> vMI = new HashSet<String>();
            vMI.add("130");
            vMI.add("1301");
            vMI.add("323");
            vMI.add("3231");
            DynamicObject bizType = billObj.getDynamicObject("biztype");
            String bizTypeNumber = bizType.getString("number");
            // 非VMI供应商不能使用VMI入库和VMI退货业务类型
            if (vMI.contains(bizTypeNumber)) {
                if(supplier != null && !supplier.getBoolean("enablevmi")) {
                	String supplierNumber = supplier.getString("number");
                	String errMsg = String.format(ResManager.loadKDString("供应商“%s”不可VMI。",
                            "ImptValidateHelperCkSupplierErr_0", "scmc-im-business", new Object[0]),
                            supplierNumber);
                    valResultInfo.setErrValResult(errMsg); 
                }
            }
        }else {
        	if(org == null || supplier == null) {
        		return valResultInfo;
        	}
        	String orgNumber = org.getString("number");
        	String supplierNumber = supplier.getString("number");
        	String errMsg = String.format(
                     ResManager.loadKDString("库存组织“%1$s”不能使用供应商“%2$s”或供应商已被禁用。",
                             "ImptValidateHelperCkSupplierErr_1",
                             "scmc-im-business",
                             new Object[0]),
                     orgNumber, supplierNumber);
            valResultInfo.setErrValResult(errMsg); 
        }
        
        return valResultInfo;
    }
    
    /**
     * 校验供应商：要求是存在的供应商
     *
     * @param billObj 单据对象
     * @param orgAndSupIds 组织：可用供应商
     * @return ValidateResult
     */
    public static ValidateResult checkSupplier(DynamicObject billObj, Map<Long, Set<Long>> orgAndSupIds) {
        ValidateResult     valResultInfo = new ValidateResult();// 校验结果信息
        DynamicObject org           = billObj.getDynamicObject("org");
        Long     orgId         = org == null ? Long.valueOf(0L) : (Long) org.getPkValue();

        DynamicObject supplier = billObj.getDynamicObject("supplier");

        // The supplier pk is cast to Long, so it must be a Long for the set lookup to work.
        Long supplierId = supplier == null ? Long.valueOf(0L) : (Long) billObj.getDynamicObject("supplier").getPkValue();
        
        // An org without an entry gets an empty set. Every filled supplier then fails, unless org
        // is missing, which passes in the else branch.
        Set<Long> supIds = orgAndSupIds.getOrDefault(orgId, new HashSet<Long>(0));
        
        if(supIds.contains(supplierId)) {
        	// The VMI rule here is the same as in the list overload.
        	Set<String> vMI = new HashSet<String>();
            vMI.add("130");
            vMI.add("1301");
            vMI.add("323");
            vMI.add("3231");
            DynamicObject bizType = billObj.getDynamicObject("biztype");
            String bizTypeNumber = bizType.getString("number");
            // 非VMI供应商不能使用VMI入库和VMI退货业务类型
            if (vMI.contains(bizTypeNumber)) {
                if(supplier != null && !supplier.getBoolean("enablevmi")) {
                	String supplierNumber = supplier.getString("number");
                	String errMsg = String.format(ResManager.loadKDString("供应商“%s”不可VMI。",
                            "ImptValidateHelperCkSupplierErr_0", "scmc-im-business", new Object[0]),
                            supplierNumber);
                    valResultInfo.setErrValResult(errMsg); 
                }
            }
        }else {
        	if(org == null || supplier == null) {
        		return valResultInfo;
        	}
        	String orgNumber = org.getString("number");
        	String supplierNumber = supplier.getString("number");
        	String errMsg = String.format(
                     ResManager.loadKDString("库存组织“%1$s”不能使用供应商“%2$s”或供应商已被禁用。",
                             "ImptValidateHelperCkSupplierErr_1",
                             "scmc-im-business",
                             new Object[0]),
                     orgNumber, supplierNumber);
            valResultInfo.setErrValResult(errMsg); 
        }
        
        return valResultInfo;
    }

    /**
     * 校验供应商：要求是存在的供应商
     *
     * @param supplier 供应商
     * @param key 供应商字段
     * @param supplierIds 可用供应商
     * @return ValidateResult
     */
    public static ValidateResult checkEnableSupplier(DynamicObject supplier, String key, 
    		List<Object> supplierIds) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // Unlike checkSupplier, a missing supplier gets id "" and is reported here, with an empty
        // number in the message.
        Object supplierId = (supplier == null ? "" : supplier.getPkValue());
        
        boolean isSupplier = false; // 供应商是否存在
        if(supplierIds != null && supplierIds.contains(supplierId)) {
        	isSupplier = true;
        }
        if(!isSupplier) {
        	String supplierNumber = supplier == null ?"":supplier.getString("number");
        	// The field key selects the supplier role named in the message: providersupplier,
        	// receivesupplier or invoicesupplier.
        	Map<String, String> nameMap = new HashMap<String, String>(4);
        	nameMap.put("providersupplier", ResManager.loadKDString("供货供应商", 
        			"ImptValidateHelperCkEnableSupplier_0", "scmc-im-business", new Object[0]));
        	nameMap.put("receivesupplier", ResManager.loadKDString("收款供应商", 
        			"ImptValidateHelperCkEnableSupplier_1", "scmc-im-business", new Object[0]));
        	nameMap.put("invoicesupplier", ResManager.loadKDString("出票供应商", 
        			"ImptValidateHelperCkEnableSupplier_2", "scmc-im-business", new Object[0]));
        	String supplierName = nameMap.get(key);
        	String errMsg = String.format(
                    ResManager
                            .loadKDString("编码为“%1$s”的%2$s是库存组织管控范围内的不可用的供应商。", 
                            		"ImptValidateHelperCkEnableSupplier",
                                    "scmc-im-business",
                                    new Object[0]),
                    supplierNumber, supplierName);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }
    
    /**
     * 校验作业组类型/业务组:校验作业组类型/业务组对应的可用业务员
     * @param operatorGrpType 作业组类型
     * @param billObj 单据对象
     * @param operatorGroupMapping 组织对应的作业组类型/业务组内可用的成员
     * @return ValidateResult
     */
    public static ValidateResult checkOperator(String operatorGrpType, DynamicObject billObj, Map<Long, Set<Long>> operatorGroupMapping) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        
        // Group type "KCZ" selects the header fields org, operator and operatorgroup. Any other
        // type selects bizorg, bizoperator and bizoperatorgroup.
        boolean isInv = "KCZ".equals(operatorGrpType);
        String orgString = isInv ? "org" : "bizorg";  
        String operatorString = isInv ? "operator" : "bizoperator"; 
        String operatorGroupString = isInv ? "operatorgroup" : "bizoperatorgroup"; 
        DynamicObject org = billObj.getDynamicObject(orgString);          // 组织
        DynamicObject operator = billObj.getDynamicObject(operatorString);  // 业务员
        DynamicObject operatorGroup = billObj.getDynamicObject(operatorGroupString);  // 作业组类型/业务组
        
        // The selected org field must be filled, since its number is read before any early return.
        String orgNum   = org.getString("number");
        
        // With both the operator and the group empty, there is nothing to check.
        if(operator == null && operatorGroup == null) {
        	return valResultInfo;
        }
        
        if (operator == null || operatorGroup == null) {
        	if(operator == null) {
        		// A group without an operator is cleared, and the check passes.
        		billObj.set(operatorGroupString, null);
        	} else {
        		boolean flag = false;
        		// For an operator without a group, the first group whose member set holds the
        		// operator id is written into the group field as that key. For an operator in
        		// several groups, the choice follows the mapping's iteration order.
        		for(Map.Entry<Long, Set<Long>> operatorGroupEntry : operatorGroupMapping.entrySet()) {
        			Set<Long> operators = operatorGroupEntry.getValue();
                	if(operators.contains(operator.getLong("id"))) {
                		billObj.set(operatorGroupString, operatorGroupEntry.getKey());
                		flag = true;
                		break;
                	}
        		}
        		// No group in the mapping holds the operator, so the message names the org and the
        		// operator's operatornumber.
        		if(!flag) {
        			// 当前组织“%1$s”下业务员“%2$s”不可用，或该业务员已失效。
        			String errMsg = String.format(
        					ResManager
    					.loadKDString("当前组织“%1$s”下业务员“%2$s”不可用，或该业务员已失效。", 
    							"ImptValidateHelperCkOperator_3",
    							"scmc-im-business",
    							new Object[0]),
        					orgNum, operator.getString("operatornumber"));
				            valResultInfo.setErrValResult(errMsg);
        		}
	            return valResultInfo;
        	}
        } else {
        	// With both filled, the group id must be a mapping key, or the group message results.
        	// Its member set must then contain the operator id.
        	Set<Long> operators = operatorGroupMapping.get(operatorGroup.getLong("id"));
        	if (operators == null) {
        		// 组织“%1$s”不可用业务组“%2$s”，业务组未启用或该业务组与业务组类型不匹配。
        		String errMsg = String.format(
            			     ResManager.loadKDString(
                             		"组织“%1$s”不可用业务组“%2$s”，业务组未启用或该业务组与业务组类型不匹配。",
                                    "ImptValidateHelperCkOperator_1",
                                    "scmc-im-business",
                                    new Object[0]),
                            orgNum, 
                            operatorGroup.getString("number"));
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        	}
        	if(!operators.contains(operator.getLong("id"))) {
    			// 当前业务组“%1$s”下不存在业务员“%2$s”，或该业务员已失效。
        		String errMsg = String.format(
    				ResManager
					.loadKDString("当前业务组“%1$s”下不存在业务员“%2$s”，或该业务员已失效。", 
							"ImptValidateHelperCkOperator_2",
							"scmc-im-business",
							new Object[0]),
    				operatorGroup.getString("number"), operator.getString("operatornumber"));
				        valResultInfo.setErrValResult(errMsg);
				        return valResultInfo;
    		}
        }
        return valResultInfo;
    }

    /**
     * 校验结算方式：结算方式必须是有效的，可用的
     *
     * @param billObj 单据对象
     * @param settleTypeMapping 结算方式名称-结算方式对象
     * @return ValidateResult
     */
    public static ValidateResult checkSettleType(DynamicObject billObj, Map<Object, DynamicObject> settleTypeMapping) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        DynamicObject supplier = billObj.getDynamicObject("supplier");
        DynamicObject settleType = billObj.getDynamicObject("settletype");
        
        // A missing settle type is filled from the supplier's settlementtypeid. settleType still
        // holds the imported value, so the mapping check runs only for an imported settle type.
        if(settleType == null && supplier != null) {
        	DynamicObject settlementType = supplier.getDynamicObject("settlementtypeid");
        	billObj.set("settletype", settlementType);
        }
        if (null != settleType) {
            Object pkValue = settleType.getPkValue();
            String   number  = settleType.getString("number");

            // A null mapping fails any imported settle type. Keys are primary keys, not names.
            if (settleTypeMapping == null || !settleTypeMapping.containsKey(pkValue)) {
                String errMsg = String
                        .format(ResManager.loadKDString("（供应商或导入的）结算方式“%s”不存在或已禁用。",
                                "ImptValidateHelperCkcheckSettleType", 
                                "scmc-im-business",
                                new Object[0]), number);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }

    /**
     * 校验付款条件：付款条件必须是有效的，可用的
     *
     * @param billObj 单据对象
     * @param payConditionMapping 付款条件名称-付款条件对象
     * @return ValidateResult
     */
    public static ValidateResult checkPayCondition(DynamicObject billObj,
            Map<Object, DynamicObject> payConditionMapping) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        
        DynamicObject supplier = billObj.getDynamicObject("supplier");
        DynamicObject payCondition = billObj.getDynamicObject("paycondition");
        
        // A missing payment condition is filled from the supplier's paycond. As with settle type,
        // the mapping check below runs only for an imported condition.
        if(payCondition == null && supplier != null) {
        	DynamicObject payCond = supplier.getDynamicObject("paycond");
        	billObj.set("paycondition", payCond);
        }
        
        if (null != payCondition) {
            Object pkValue = payCondition.getPkValue();
            String   number  = payCondition.getString("number");

            // A null mapping fails any imported condition. Lookup is by primary key.
            if (payConditionMapping == null || !payConditionMapping.containsKey(pkValue)) {
                String errMsg = String
                        .format(ResManager.loadKDString("付款条件“%s”不存在或已禁用。",
                                "ImptValidateHelperCkPayCondition", 
                                "scmc-im-business", new Object[0]),
                                number);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }

    /**
     * 校验税率：根据单据日期取对应的税率
     * @param billObj 单据对象
     * @param entryObj 分录对象
     * @param taxRateIdMapping 主键-单据日期有效日期内附加内容对象
     * @return ValidateResult
     */
    public static ValidateResult checkTaxRateId(DynamicObject billObj, DynamicObject entryObj,
            Map<Object, DynamicObject> taxRateIdMapping) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        // taxrateid must be filled on the entry, and taxRateIdMapping is keyed by its pk.
        Date bizTime =(Date)billObj.getDate("biztime");
        DynamicObject   taxRateId = entryObj.getDynamicObject("taxrateid");
        Object taxRateIdPk = taxRateId.getPkValue();
        DynamicObject taxRate = (DynamicObject) taxRateIdMapping.get(taxRateIdPk);
        // An id missing from the mapping passes and leaves taxrate untouched.
        if(taxRate != null) {
        	// 获取业务时间对应的税率
            Date activedate = taxRateId.getDate("activedate");
            Date expdate = taxRateId.getDate("expdate");
            Object taxrate = taxRateId.get("taxrate");
            // The window is read from the entry's taxrateid object. bizTime must be on or after
            // activedate, and on or before expdate when set; a null expdate means no end. Example:
            // window day 1 to day 10, bizTime day 10 passes, day 11 fails.
            if(activedate.compareTo(bizTime) > 0 || expdate != null && expdate.compareTo(bizTime)<0) {
            	String errMsg = ResManager.loadKDString("业务日期不在税率生效日期范围内。", 
            	        "ImptValidateHelperCkTaxRateId",
                        "scmc-im-business",
                        new Object[0]);
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }
            // Only after the date check passes is the rate copied onto the entry's taxrate field.
            entryObj.set("taxrate", taxrate); // 设置税率
        }
        
        return valResultInfo; 
        
    }

    /**
     * 校验项目：要求是存在的项目
     *
     * @param project 项目
     * @return ValidateResult
     */
    public static ValidateResult checkProject(DynamicObject project) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        if (null != project) {
            String status  = project.getString("status");
            boolean isValid = project.getBoolean("enable");

            // A project fails unless its status is "C" and its enable flag is true. A null project
            // passes.
            if (!"C".equals(status) || !isValid) {
                String proNum = project.getString("number");
                String   errMsg = String.format(
                        ResManager.loadKDString("项目号“%s”未审核或者未启用,请先审核或启用。",
                                "ImptValidateHelperCkProject_1", 
                                "scmc-im-business",
                                new Object[0]),
                        proNum);
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }
        }
        return valResultInfo;
    }

    /**
     * 保质期处理
     *
     * @param entryObj 分录
     * @param producedate 生产日期
     * @param expirydate 到期日期
     * @param materialInfo 物料信息（库存信息）
     * @return ValidateResult
     */
    private static ValidateResult shelflifeHandle(DynamicObject entryObj, Date producedate, Date expirydate, DynamicObject materialInfo) {
        ValidateResult valResultInfo = new ValidateResult();// 校验结果信息
        DynamicObject materialObj   = materialInfo.getDynamicObject("masterid");

        String materialNum = materialObj.getString("number");
        String caldirec    = materialInfo.getString("caldirection");

        // A blank calculation direction is treated as CALBOTH, so both dates may be derived.
        caldirec = StringUtils.isBlank(caldirec) ? CalDirectionEnum.CALBOTH.getValue() : caldirec;
        // CALNONE derives nothing, but the order check at the end still runs on the imported
        // dates.
        if (!caldirec.equals(CalDirectionEnum.CALNONE.getValue())) {// 不自动计算不填写值

            if (caldirec.equals(CalDirectionEnum.CALBOTH.getValue())) {// 根据生产日期或到期日求得另外一个

                // When both dates are imported, the production date wins. The expiry date is
                // recomputed from it and the imported one is replaced, unless setDate records an
                // error.
                if (producedate != null) {

                    setDate(entryObj, producedate, valResultInfo, true);
                } else if (expirydate != null) {

                    setDate(entryObj, expirydate, valResultInfo, false);
                }
            } else if (caldirec.equals(CalDirectionEnum.CALENDDATE.getValue())) {// 由生产日期推算到期日,根据生产日期求的到期日期

                // CALENDDATE fills only an empty expiry date. Two imported dates are kept as they
                // are.
                if (producedate != null && expirydate == null) {
                    // 只填写了生产日期，求得到期日期
                    setDate(entryObj, producedate, valResultInfo, true);

                }
            } else if (caldirec.equals(CalDirectionEnum.CALSTARTDATE.getValue())) {// 由到期日推算生产日期

                // CALSTARTDATE fills only an empty production date from the expiry date. setDate
                // refuses this under rule CALFORENDDATERULE_2.
                if (expirydate != null && producedate == null) {
                    // 到期日期不为空,生产日期为空，根据到期日期求得生产日期
                    setDate(entryObj, expirydate, valResultInfo, false);
                }
            }
        }

        // Both dates are re-read because setDate may have written one, so the order check sees
        // derived values. Equal dates pass; only a production date strictly after the expiry date
        // fails.
        producedate = entryObj.getDate("producedate");
        expirydate = entryObj.getDate("expirydate");
        if (producedate != null && expirydate != null && producedate.after(expirydate)) {
            String errMsg = String.format(
                    ResManager.loadKDString("生产日期不能大于到期日期。",
                            "InvBillImptShelflifeDateErr_4", 
                            "scmc-im-business",
                            new Object[0]),
                    materialNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }
}
