/*
 * Entry points for matching stock against the selected rows of a bill entry. execMatchingFromView
 * reads the rows through the form view. It then either applies the results at once through
 * MatchingRuleOutCallBack.handleEntry or leaves them to a confirmation, which confirmCallBack
 * later applies or drops. getMatchingResultFromDynobj works out the same per-row results from bill
 * objects and returns them without touching any view.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;

public class MatchingRuleOutNewHelper {

    /**
     * 
     * <p>
     * 调用缺货匹配规则处理（通过监听单据体新增获取数据）
     * 
     * @param formPlugin 插件对象
     * @param formid 单据标识
     * @param entry 分录标识
     * @param operatekey 操作标识
     * @param view 视图图层对象
     * @param selectRows 选中行下标数据集合
     */
    public static void execMatchingFromView(IFormPlugin formPlugin, String formid, String entry, String operatekey, IFormView view,
        List<Integer> selectRows) {
        // With no selected rows, no loading message is shown and no matching runs.
        if (selectRows == null || selectRows.isEmpty()) {
            return;
        }
        // 添加加载界面
        String msg = ResManager.loadKDString("正在匹配库存，请稍候。", "ImBillEditPlugin_35", "scmc-im-formplugin");
        LocaleString info = new LocaleString(msg);
        // After the loading message, the view-based handler gets the results. Rows are applied
        // here only when there are results and showConfirmIfNeed returns false. When it returns
        // true, nothing is applied in this call.
        view.showLoading(info);
        // 走处理
        MatchingRuleOutHandler handler = new MatchingRuleOutHandlerFromView(formPlugin, formid, entry, operatekey, view, selectRows);
        // 获取规则匹配结果
        List<Map<String, Object>> entryInfoList = handler.getMatchingResult();
        // 重新设置匹配信息
        if (!entryInfoList.isEmpty() && !handler.showConfirmIfNeed(entryInfoList)) {
            // 直接处理分录
            MatchingRuleOutCallBack.handleEntry(view, formid, entry, operatekey, selectRows, entryInfoList);
        }
    }

    /**
     * 
     * <p>
     * 确认返回回调事件处理
     * 
     * @param view 视图图层对象
     * @param e 确认事件
     */
    public static void confirmCallBack(IFormView view, MessageBoxClosedEvent e) {
        // The message box's custom value holds the match state as JSON: entryInfoList, formid,
        // entry, operatekey and selectRows. If the value is empty, or entryInfoList is missing or
        // empty, nothing is done.
        String customValue = e.getCustomVaule();
        if (StringUtils.isNotEmpty(customValue)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> matchResult = (Map<String, Object>)SerializationUtils.fromJsonString(customValue, Map.class);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>)matchResult.get("entryInfoList");
            if (entryInfoList != null && !entryInfoList.isEmpty()) {
                // Yes applies the stored results to the view. Any other answer resets the match
                // information in the page cache.
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    // 获取参数
                    String formid = (String)matchResult.get("formid");
                    String entry = (String)matchResult.get("entry");
                    String operatekey = (String)matchResult.get("operatekey");
                    @SuppressWarnings("unchecked")
                    List<Integer> selectRows = (List<Integer>)matchResult.get("selectRows");
                    MatchingRuleOutCallBack.handleEntry(view, formid, entry, operatekey, selectRows, entryInfoList);
                } else {
                    // 否则清空缓存信息
                    MatchingRuleOutPageCache.resetMatchInfoPageCache(view);
                }

            }
        }
    }

    /**
     * 
     * <p>
     * 调用缺货匹配规则处理(非view进行数据读取，操作视图可以释放) 返回规则匹配结果，按行返回
     * 
     * @param formid 单据标识
     * @param entry 分录标识
     * @param operatekey 操作标识
     * @param billDynObj 单据实体对象
     * @param entriesDynObj 分录实体对象
     * @return 规则匹配结果
     */
    public static List<Map<String, Object>> getMatchingResultFromDynobj(String formid, String entry, String operatekey,
        DynamicObject billDynObj, DynamicObjectCollection entriesDynObj) {
        // Reads from the given bill and entry objects instead of a view, so no form has to stay
        // open. The results are returned as they are, with no confirmation and no rows changed.
        MatchingRuleOutHandler handler = new MatchingRuleOutHandlerFromDynobj(formid, entry, operatekey, billDynObj, entriesDynObj);
        List<Map<String, Object>> entryInfoList = handler.getMatchingResult();
        // 全部返回，根据需要走 handler.showConfirmIfNeed
        return entryInfoList;
    }
}
