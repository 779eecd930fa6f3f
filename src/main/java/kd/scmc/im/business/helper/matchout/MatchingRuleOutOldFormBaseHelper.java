/*
 * Base for older bill form helpers. It holds the bill plugin and the isDrawBotp flag, and gives
 * subclasses the plugin's view, model and controls. It also turns dates into and out of yyyy-MM-dd
 * text and sends entry field writes through DataChangeHelper.
 */
package kd.scmc.im.business.helper.matchout;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.utils.BigDecimalUtils;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public abstract class MatchingRuleOutOldFormBaseHelper {


    private AbstractBillPlugIn plugin;

    private Boolean isDrawBotp = false;

    public MatchingRuleOutOldFormBaseHelper(AbstractBillPlugIn plugin, boolean isDrawBotp) {
        this.plugin = plugin;
        this.isDrawBotp = isDrawBotp;
    }

    protected AbstractBillPlugIn getPlugin() {
        return this.plugin;
    }


    protected boolean isDrawByBOTP() {
        return this.isDrawBotp;
    }

    protected IDataModel getModel() {
        return plugin.getView().getModel();
    }

    protected IFormView getView() {
        return plugin.getView();
    }

    /**
     * The cast is unchecked, so asking for the wrong control type gives a ClassCastException where
     * the caller assigns the result.
     */
    protected <T extends Control> T getControl(String key) {
        return (T) getView().getControl(key);
    }

    protected Date parseDate(String dateStr) {
        // Null or empty text gives null. Text that is not yyyy-MM-dd gives a KDBizException with a
        // localized message instead of a ParseException. A new formatter is made on each call.
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }

        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sd.parse(dateStr);
            return date;
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("日期转换错误，请联系管理员。", "ImBillEditPlugin_10", "scmc-im-formplugin"));
        }
    }

    /**
     * 
     * <p>
     * 设置单据体字段值
     * 
     */
    protected void setValue(String key, Object value, int rowIndex, boolean isTriggerChangeEvent) {
        // Before the write, any BigDecimal value is passed with its field key to
        // BigDecimalUtils.showBigDecimalErrorTip.
        if (value instanceof BigDecimal) {
            BigDecimalUtils.showBigDecimalErrorTip(getModel(), (BigDecimal) value, key);
        }
        DataChangeHelper.setValue(getModel(), key, value, rowIndex, isTriggerChangeEvent);
    }

    protected String getDateStr(Date date) {
        // A null date gives null. Otherwise the date is formatted with the same yyyy-MM-dd pattern
        // that parseDate reads, so the two methods reverse each other.
        if (date == null) {
            return null;
        }

        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sd.format(date);
        return dateStr;
    }
}
