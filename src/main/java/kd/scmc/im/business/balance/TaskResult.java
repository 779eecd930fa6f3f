/*
 * Holds one organisation's task outcome: the org id, the number of messages published, and an
 * error text. Success means the error is null.
 */
package kd.scmc.im.business.balance;

import java.io.Serializable;

/**
 * 执行结果
 *
 */
public class TaskResult implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 库存组织
	 */
	private Long orgId;
	
	private int msgCount;

	/**
	 * 执行结果，null表示执行成功，非null则是错误信息
	 */
	private String error;

	public boolean isSuccess() {
		return error == null;
	}

	public TaskResult(Long orgId, int msgCount) {
		super();
		this.orgId = orgId;
		this.msgCount = msgCount;
	}

	public void setError(String msg) {
		this.error = msg;
	}

	public Long getOrgId() {
		return orgId;
	}

	public int getMsgCount() {
		return msgCount;
	}
}
