// Stand-in for the host platform's DropdownItem: one item of a toolbar item's dropdown.
package kd.bos.metadata.entity.commonfield;

public class DropdownItem {
	private final String key;
	private final String operationKey;

	public DropdownItem(String key, String operationKey) {
		this.key = key;
		this.operationKey = operationKey;
	}

	public String getKey() {
		return key;
	}

	public String getOperationKey() {
		return operationKey;
	}
}
