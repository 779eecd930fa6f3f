// Stand-in for the reservation app's InventorySearchResult: the outcome of a reservation call and
// the reservation records it made.
package kd.mpscmm.msbd.reserve.mservice;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class InventorySearchResult {
	private boolean success = true;
	private String errMsg;
	private DynamicObjectCollection col = new DynamicObjectCollection();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public DynamicObjectCollection getCol() {
		return col;
	}
}
