/*
 * Runs one workbench step and packs its outcome into a single StepResult. execute first loads the
 * shared BalanceInvContext into ctx. If the calculation has been stopped, or it has no status, the
 * step ends without running anything. Otherwise it runs beforeExecute, innerExecute and
 * afterExecute, and times the three calls. Subclasses report through setProcessData and the info,
 * warning and error builders; after the hooks, the builders decide the result code and form the
 * detail message. An exception from any hook is logged and turned into an error message instead of
 * leaving execute. The builders are never cleared, so text piles up across repeated execute calls
 * on one instance.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;
import kd.scmc.im.business.balanceinv.util.BalanceInvLogUtils;

public abstract class AbstractBalanceInvWorkBenchStep implements IBalanceInventoryStep {

	private static final Log logger = LogFactory.getLog(AbstractBalanceInvWorkBenchStep.class);
	
	/** 执行结果 **/
	private StepResult stepResult = new StepResult();
	
	/** 提示信息 **/
	private StringBuilder infoBuilder = new StringBuilder();
	
	/** 警告信息 **/
	private StringBuilder warnBuilder = new StringBuilder();
	
	/** 异常信息 **/
	private StringBuilder errBuilder = new StringBuilder();
	
	/** 参数 **/
	protected BalanceInvContext ctx;
	
	@Override
	public StepResult execute() {
		// ctx must be assigned before isUserStop and the hooks, all of which read it; until
		// execute runs it stays null.
		ctx = BalanceInvContext.get();
		
		// 点击中止计算，不处理后续步骤，直接返回
		if(isUserStop()) {
			// A stopped run skips the hooks and the timing, so this result carries no time span
			// and no detail message.
			stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_C);
			stepResult.setSuccess(false);
        } else {
        	// 记录开始时间
        	long startTime = System.currentTimeMillis();
        	
        	try {
        		
        		// 执行前
        		this.beforeExecute();
        		
        		// 执行
        		this.innerExecute();
        		
        		// 执行后
        		this.afterExecute();
        		
        	} catch (Exception e) {
        		logger.error(e);
        		// 增加错误提示
        		this.addErrorMessage(ResManager.loadKDString("出现未知错误，请与管理员联系。",
        				"BalanceInvStepExecutor_1", "scmc-im-business"));
        		// Debug mode adds the exception detail after the generic text.
        		if(ctx.getDebugMode()) {
        			this.addErrorMessage(BalanceInvExecuteHelper.getExceptionMessage(e));
        		}
			}
        	// 记录结束时间
        	long endTime = System.currentTimeMillis();
        	
        	// 换算为分钟
        	BigDecimal divisor = new BigDecimal("60000");
        	BigDecimal minuteLeft = new BigDecimal(String.valueOf(endTime - startTime));
        	// Elapsed milliseconds become minutes, rounded up to four decimals: 1500 ms gives
        	// 0.0250, and even 1 ms gives 0.0001.
        	BigDecimal minuteRight = minuteLeft.divide(divisor, 4, RoundingMode.UP);
        	// 返回结果
        	String timeSpan = minuteRight.toPlainString();
        	stepResult.setTimeSpan(timeSpan);
        	
        	// success is only ever set to false here, never to true.
        	if(errBuilder.length() > 0) {
        		stepResult.setSuccess(false);
        		stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_B);
        	}
        	// Warnings are checked after errors, so when both exist, code E replaces B while
        	// success stays false.
        	if(warnBuilder.length() > 0) {
        		stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
        	}
        	stepResult.setDetailMsg(this.getStepMsg());
        }
		
        return stepResult;
	}
	
	/**
	 * 明细信息
	 */
	public String getStepMsg() {
		// Text is joined in the order info, warnings, errors, with no separator; callers add their
		// own line breaks.
		return infoBuilder.toString() + warnBuilder.toString() + errBuilder.toString();
	}
	
	/**
	 * 当前步骤影响处理的数据量
	 */
	protected void setProcessData(int count) {
		stepResult.setProcessData(count);
	}
	
	/**
	 * 添加错误信息
	 */
	protected void addErrorMessage(String errStr) {
		errBuilder.append(errStr);
	}
	
	/**
	 * 添加警告信息
	 */
	protected void addWarnMessage(String warnStr) {
		warnBuilder.append(warnStr);
	}
	
	/**
	 * 添加提示信息
	 */
	protected void addInfoMessage(String infoStr) {
		infoBuilder.append(infoStr);
	}
	

	public void afterExecute() {
		
	}
	
	/**
	 * Holds each step's actual work; it reads ctx and reports only through the protected helpers.
	 */
	public abstract void innerExecute();

	public void beforeExecute() {
		return;
	}
	
	/**
	 * 是否中止计算
	 */
	private boolean isUserStop() {
		String calcNum = ctx.getCalcNum();
		String status = BalanceInvLogUtils.getBalanceInvStatus(calcNum);
		// A blank status counts as a stop, for example when no status has been recorded for this
		// calculation number.
		if(StringUtils.isBlank(status) || BalanceInvLogConstants.STATUS_USER_STOP.equals(status)) {
			return true;
		}
		return false;
	}
	
}
