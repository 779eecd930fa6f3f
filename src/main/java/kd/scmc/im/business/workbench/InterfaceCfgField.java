/*
 * Serializable settings holder that maps one interface field to a target bill field, with an
 * optional tab value used when the target field sits in an entry. It also carries three flags for
 * platform push: visible and locked start as true, and must-input starts as false. Only plain
 * getters and setters, with no checks on the values.
 */
package kd.scmc.im.business.workbench;

import java.io.Serializable;

/**
 * @Description 接口配置字段
 */
public class InterfaceCfgField implements Serializable {

    /**
     * 接口字段
     */
    private String interfaceField;

    /**
     * 目标单据字段
     */
    private String tarBillField;

    /**
     * （如果目标单据字段是分录字段）标识分录类型
     */
    private String tab;

    /**
     * 是否平台下推时可见
     */
    private boolean isShow = true;

    /**
     * 是否平台下推时锁定
     */
    private boolean isLock = true;

    /**
     * 是否平台下推时必录
     */
    private boolean isMustInput = false;

    public String getInterfaceField() {
        return interfaceField;
    }

    public void setInterfaceField(String interfaceField) {
        this.interfaceField = interfaceField;
    }

    public String getTarBillField() {
        return tarBillField;
    }

    public void setTarBillField(String tarBillField) {
        this.tarBillField = tarBillField;
    }

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    /**
     * The boolean getters and setters use the get/set prefix on the names show, lock and
     * mustInput, not the is prefix of the backing fields.
     */
    public boolean getShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        this.isShow = show;
    }

    public boolean getLock() {
        return isLock;
    }

    public void setLock(boolean lock) {
        this.isLock = lock;
    }

    public boolean getMustInput() {
        return isMustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.isMustInput = mustInput;
    }
}
