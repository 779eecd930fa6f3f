/*
 * Holds the stored code for the enabled status; only the enabled value is defined.
 */
package kd.scmc.im.enums;

/**
 * 启用状态（enable）：1 可用，0 禁用
 */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
