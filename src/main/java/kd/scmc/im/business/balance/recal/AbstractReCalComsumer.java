/*
 * Base for one recalculation run: subclasses implement doUpdate and report through errorMsg and
 * succesCount, which start empty and at zero.
 */
package kd.scmc.im.business.balance.recal;

/**
 * 余额重算任务的执行者：成功数和错误信息交回消费者
 */
public abstract class AbstractReCalComsumer {
	protected final Long taskId;
	protected final StringBuilder errorMsg = new StringBuilder();
	protected int succesCount;

	protected AbstractReCalComsumer(Long taskId) {
		this.taskId = taskId;
	}

	public abstract void doUpdate();

	public StringBuilder getErrorMsg() {
		return errorMsg;
	}

	public int getSuccesCount() {
		return succesCount;
	}
}
