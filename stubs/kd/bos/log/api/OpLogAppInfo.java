// Stand-in for the host platform's OpLogAppInfo: one operation-log entry of an app, filled by the
// caller and written by ILogService.addLog.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
	private String bizObjID;
	private String bizAppID;
	private long userID;
	private Date opTime;
	private String opName;
	private String opNameText;
	private String opDesc;
	private String status = "1";

	public String getBizObjID() {
		return bizObjID;
	}

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public String getBizAppID() {
		return bizAppID;
	}

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public long getUserID() {
		return userID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	public Date getOpTime() {
		return opTime;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}

	public String getOpName() {
		return opName;
	}

	public String getOpNameText() {
		return opNameText;
	}

	/** The operation key and its display name. */
	public void setOpName(String opName, MultiLangEnumBridge name) {
		this.opName = opName;
		this.opNameText = name.loadKDString();
	}

	public String getOpDesc() {
		return opDesc;
	}

	public void setOpDesc(MultiLangEnumBridge desc) {
		this.opDesc = desc.loadKDString();
	}

	/** The description with each %s replaced by the next argument. */
	public void setOpDesc(MultiLangEnumBridge desc, String[] args) {
		this.opDesc = String.format(desc.loadKDString(), (Object[]) args);
	}

	public String getStatus() {
		return status;
	}

	@Override
	public void setOpDescription(String opDescription) {
		this.opDesc = opDescription;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
