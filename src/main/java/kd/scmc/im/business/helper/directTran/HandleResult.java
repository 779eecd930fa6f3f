/*
 * Holds the result of a direct-shipment step as a success flag and an optional message; the
 * message stays null when the one-argument constructor is used.
 */
package kd.scmc.im.business.helper.directTran;

/**
 * 直运处理结果：是否成功及提示信息
 */
public class HandleResult {

    private boolean success;

    private String msg;

    public HandleResult(boolean success) {
        this.success = success;
    }

    public HandleResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
