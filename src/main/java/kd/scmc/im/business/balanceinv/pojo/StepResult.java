/*
 * Carries the outcome of one processing step: a success flag, a count of processed records, a step
 * result code, a detail message and an elapsed-time string. A new instance starts as successful
 * with 0 records, the STEP_RESULT_A code, time "0" and no message, and each setter overwrites one
 * field independently.
 */
package kd.scmc.im.business.balanceinv.pojo;

import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;

/**
 * <p>
 * Module: 步骤执行结果集载体
 * </p>
 */
public class StepResult {
    /**
     * 执行结果
     */
    private Boolean success = true;
    /**
     * 处理数据量
     */
    private Integer processData = 0;
    /**
     * 阶段执行情况
     */
    private String stepResult = BalanceInvLogConstants.STEP_RESULT_A;
    /**
     * 执行结果备注信息
     */
    private String detailMsg;
    /**
     * 耗时
     */
    private String timeSpan = "0";

    /**
     * Returns the Boolean object, which is null if setSuccess was given null.
     */
    public Boolean isSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Integer getProcessData() {
        return processData;
    }

    public void setProcessData(Integer processData) {
        this.processData = processData;
    }

    public String getStepResult() {
        return stepResult;
    }

    public void setStepResult(String stepResult) {
        this.stepResult = stepResult;
    }

    public String getDetailMsg() {
        return detailMsg;
    }

    public void setDetailMsg(String detailMsg) {
        this.detailMsg = detailMsg;
    }

    public String getTimeSpan() {
        return timeSpan;
    }

    public void setTimeSpan(String timeSpan) {
        this.timeSpan = timeSpan;
    }

    /**
     * The text shows every field except timeSpan.
     */
    @Override
    public String toString() {
        return "StepResult{" +
                "success=" + success +
                ", processData='" + processData + '\'' +
                ", stepResult='" + stepResult + '\'' +
                ", detailMsg='" + detailMsg + '\'' +
                '}';
    }
}
