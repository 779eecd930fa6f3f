/*
 * Field keys and status codes for the im_balanceinv_log entity. Header fields describe one
 * balancing run and entryentity rows record each step. STATUS holds one of the STATUS_* codes and
 * STEP_RESULT one of the STEP_RESULT_* codes.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * 平衡利库运算日志
 */
public class BalanceInvLogConstants {
    public static final String ENTITY_NUM = "im_balanceinv_log";
    // 表头
    public static final String BALANCE_ORG = "balanceorg";// 利库组织
    public static final String CAL_NUM = "calcnum";// 运算编号
    public static final String SCHEME = "scheme";// 利库方案
    public static final String STATUS = "status";// 运算状态
    public static final String START_TIME = "starttime";
    public static final String END_TIME = "endtime";
    public static final String PROCESS_RATE = "processrate";// 进度
    public static final String TIME_SPAN = "timespan";// 耗时（分钟）
    public static final String EXECUTOR = "executor";// 执行人
    public static final String EXECUTE_IP = "executeip";// 执行IP
    // 步骤分录
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String CAL_STEP = "calstep";// 运算步骤（im_balanceinv_step）
    public static final String PROCESS_DATA = "processdata";// 处理数据量
    /**
     * Per-step duration, result code and detail message.
     */
    public static final String STEP_TIME_SPAN = "steptimespan";
    public static final String STEP_RESULT = "stepresult";
    public static final String DETAIL_MSG = "detailmsg";
    public static final String DETAIL_MSG_TAG = "detailmsg_tag";
    // 运算状态
    public static final String STATUS_RUNNING = "A";// 运行中
    public static final String STATUS_SUCCESS = "B";// 成功
    public static final String STATUS_FAIL = "C";// 失败
    public static final String STATUS_USER_STOP = "D";// 用户中止
    // 步骤结果
    public static final String STEP_RESULT_A = "A";// 成功
    public static final String STEP_RESULT_B = "B";// 失败
    public static final String STEP_RESULT_C = "C";// 中止，未执行
    public static final String STEP_RESULT_E = "E";// 部分成功
}
