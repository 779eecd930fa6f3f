/*
 * Names the inventory-plan initialization contents, each with a stored name and a description.
 */
package kd.scmc.im.enums;

/**
 * 库存计划初始化内容：name存于初始化记录的inittype，value为其说明inittext
 */
public enum InitContextEnum {
	ResModule("ResModule", "资源登记"), AlgoModule("AlgoModule", "计算方案与业务计划"), ExceptionMsg("ExceptionMsg", "例外信息");

	private final String name;
	private final String value;

	InitContextEnum(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 按名称取初始化内容，找不到时返回null
	 */
	public static InitContextEnum fromName(String name) {
		// Scans linearly, calling equals on each stored name, so the match is case-sensitive and a
		// null or unknown name returns null.
		for (InitContextEnum e : values()) {
			if (e.name.equals(name)) {
				return e;
			}
		}
		return null;
	}
}
