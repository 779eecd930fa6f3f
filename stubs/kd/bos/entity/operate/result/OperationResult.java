// Stand-in for the host platform's OperationResult: whether an operation succeeded, its message
// and the primary keys it handled.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean success = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	// the bill numbers of the bills handled, by primary key; the errors, one per message
	private java.util.Map<Object, String> billNos = new java.util.HashMap<>();
	private List<IOperateInfo> errorInfos = new ArrayList<>();

	public java.util.Map<Object, String> getBillNos() {
		return billNos;
	}

	/** The stand-in keeps errors and validation messages together. */
	public List<IOperateInfo> getAllErrorInfo() {
		return errorInfos;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errorInfos;
	}

	/** Records an error about the bill with this primary key; the operation then fails. */
	public void addErrorInfo(Object pkValue, String message) {
		success = false;
		errorInfos.add(new IOperateInfo() {
			public Object getPkValue() {
				return pkValue;
			}

			public String getMessage() {
				return message;
			}
		});
	}
}
