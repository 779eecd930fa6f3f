/*
 * Key names and code values for request and response maps, such as orgId, bizType and uniqueKey,
 * together with the string codes those keys may carry.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * <p>
 * Title:ApiConstants.java
 * </p>
 * <p>
 * Description: API常量定义
 */

public class ApiConstants {

    // 是否采购
    public static final String CLASSTYPE = "classtype";
    /**
     * Values for the classtype key; CLASS_TYPE below is a separate key, "classType", because
     * string keys are case-sensitive.
     */
    public static final String SELF_PUR = "2";
    public static final String CENTER_PUR = "1";

    public static final String IS_MAL = "isMal";
    public static final String MAL_TRUE = "1";

    // 是否集中采购路径取物料类型true
    public static final String GATHER_PATH_TRUE = "true";

    public static final String BASE_DATA_TYPE = "baseDataType";
    /**
     * The baseDataType value whose name marks material.
     */
    public static final String BASE_DATA_TYPE_MAT = "2";

    public static final String ORG_ID = "orgId";

    public static final String BASE_DATA_ID = "baseDataId";

    public static final String BIZ_TYPE = "bizType";
    /**
     * The two listed values for bizType.
     */
    public static final String BIZ_TYPE_2 = "2";
    public static final String BIZ_TYPE_3 = "3";

    public static final String BILL_ID = "billId";

    public static final String ORG = "org";

    public static final String KIND = "kind";

    public static final String MATERIAL = "material";

    public static final String UNIQUE_KEY = "uniqueKey";

    public static final String VALUE = "value";

    public static final String SUCCESS = "success";

    public static final String DATA = "data";

    public static final String REQ_KIND = "reqKind";
    /**
     * Values for reqKind; the same letters mean other things in BalanceAdviseConstants and
     * MatchResultConstants, so each set applies only to its own key.
     */
    public static final String REQ_KIND_B = "B";
    public static final String REQ_KIND_A = "A";

    public static final String CLASS_TYPE = "classType";

    /**
     * These last three are lowercase field names, unlike the camelCase keys above.
     */
    public static final String ADJUSTED_QTY = "adjustedqty";

    public static final String PURE_DEMAND_QTY = "puredemandqty";

    public static final String SUPPLY_QTY = "supplyqty";
}
