/*
 * Works out whether an inventory bill is negative from the receive/issue type on its transaction
 * scheme, with the charge-off flag reversing the answer. That result decides whether entry grid
 * columns are shown red or black. The file also rewrites chosen entry amounts as absolute values
 * and lists the bill fields whose settings mark them for inversion.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.consts.InvSchemeConst;

import org.apache.commons.lang3.StringUtils;

public class InverseBillHelper {

  private static final Log log = LogFactory.getLog(InverseBillHelper.class);

  public static void setNegativeColumnColor(IFormView view, String[] redColumns) {
    final IDataModel model = view.getModel();
    // Non-negative bills reset the columns to black, so a colour left over from an earlier
    // negative state is cleared.
    if (isNegativeBill(model)) {
      setRedColumn(view, redColumns);
    } else {
      cancelRedColumn(view, redColumns);
    }
  }

  /**
   * Null amounts are written as zero. The last argument of setValue is false on every write.
   */
  public static void setInverseValues(IDataModel model, String[] needInverseColumns) {

    final DynamicObjectCollection entrys = model.getEntryEntity("billentry");
    final int size = entrys.size();
    for (int i = 0; i < size; i++) {
      for (String column : needInverseColumns) {
        BigDecimal value = ((DynamicObject) entrys.get(i)).getBigDecimal(column);
        if (value == null) {
          value = BigDecimal.ZERO;
        }
        DataChangeHelper.setValue(model, column, value.abs(), i, false);
      }
    }
    // Clears the dirty flag so these writes alone do not mark the form as changed.
    model.setDataChanged(false);
  }

  public static boolean isNegativeBill(IDataModel model) {
    try {
      final DynamicObject invscheme = (DynamicObject) model.getValue("invscheme");
      final boolean caBill = (boolean) model.getDataEntity().getBoolean("ischargeoff");
      final boolean negativeBill = isNegativeBill(invscheme);
      // A charge-off reverses the scheme's direction: charging off a negative scheme gives a
      // non-negative bill, and the other way round. Any exception is logged and treated as not
      // negative.
      if (caBill) {
        return !negativeBill;
      } else {
        return negativeBill;
      }

    } catch (final Exception e) {
      log.warn(e);
    }
    return false;
  }

  public static boolean isNegativeBill(DynamicObject invscheme) {
    if (invscheme == null) {
      return false;
    }
    boolean isNegativeBill = false;
    // Reloads the scheme from cache with the full selector, because the given object may not carry
    // the transceivertype field.
    invscheme = BusinessDataServiceHelper
        .loadSingleFromCache(invscheme.getPkValue(),
            "im_invscheme", InvSchemeConst.getAllSelector());
    final DynamicObject transceiverType = invscheme.getDynamicObject("transceivertype");
    if (transceiverType == null) {
      throw new KDBizException(ResManager
          .loadKDString("当前库存事务未配置收发类型，请联系管理员。",
              "InverseBillHelper_0", "scmc-im-business",
              new Object[0]));
    }
    final String bizdirection = transceiverType.getString("bizdirection");
    if (StringUtils.isEmpty(bizdirection)) {
      throw new KDBizException(ResManager
          .loadKDString("当前库存事务的时收发类型未配置业务方向，请联系管理员。",
              "InverseBillHelper_1", "scmc-im-business",
              new Object[0]));

    }

    // Only the direction code "1" counts as negative; any other configured code gives false.
    if ("1".equals(bizdirection)) {
      isNegativeBill = true;
    }
    return isNegativeBill;
  }


  public static void setRedColumn(IFormView view, String[] redColumns) {
    String redColor = "#ff0000";
    setColumsColor(redColor, view, redColumns);
  }

  public static void cancelRedColumn(IFormView view, String[] redColumns) {
    String redColor = "#000000";
    setColumsColor(redColor, view, redColumns);
  }

  public static void setColumsColor(String redColor, IFormView view, String[] redColumns) {
    // Sets the "fc" property of each named column in the "billentry" grid.
    EntryGrid grid = view.getControl("billentry");
    for (String redColumn : redColumns) {
      grid.setColumnProperty(redColumn, "fc", redColor);
    }
  }


  /**
   * 获取控制页面的字段中isinverse是true的字段，作为"冲变"时需要反算的字段
   * 
   * @param billEntity
   * 
   * @return 冲变时需要反算的字段集合
   */
  public static String[] getNeedInverseColumns(String billEntity) {
    // Settings are keyed by field name, and only fields whose isinverse is Boolean true are kept.
    // The set removes duplicates, so the order of the returned array is not fixed.
    Map<String, Map<String, Object>> settingMap =
        ImBillFieldSettingHelper.getSetting(billEntity, "id,bill,entry.field,entry.isinverse");

    Set<String> needInverseColumnSet = new HashSet<String>();
    for (Map.Entry<String, Map<String, Object>> fieldSetting : settingMap.entrySet()) {
      Map<String, Object> setting = fieldSetting.getValue();
      Boolean isinverse = (Boolean) setting.get("isinverse");
      if (isinverse != null && isinverse) {
        needInverseColumnSet.add(fieldSetting.getKey());
      }
    }

    String[] needInverseColumns = needInverseColumnSet.toArray(new String[0]);
    return needInverseColumns;
  }

}
