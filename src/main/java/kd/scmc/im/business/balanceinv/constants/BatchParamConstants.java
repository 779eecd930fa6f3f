/*
 * Parameter keys for a batch calculation: organization, scheme, log and entry ids, match detail
 * id, debug flag, calculation number and rate, all as lowercase strings.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * <p>
 * Title:BatchParamConstants.java
 * </p>
 * <p>
 * Description: 批量运算参数
 */

public class BatchParamConstants {
    public static final String BALANCEORGID = "balanceorgid";
    public static final String BALANCEINVSCHEMEID = "balanceinvschemeid";
    public static final String CALLOGID = "callogid";
    /**
     * LOGENTRYIDS and ENTRYIDS are two distinct keys.
     */
    public static final String LOGENTRYIDS = "logentryids";
    public static final String ENTRYIDS = "entryids";
    public static final String MATCHDETAILID = "matchdetailid";
    public static final String DEBUGMODE = "debugmode";
    public static final String CALCULATENUM = "calculatenum";
    public static final String RATE = "rate";
}
