/*
 * Fills a form's bill from JSON rows for tail-difference adjustment, using the view and custom
 * parameters also passed to TailDiffAdjust. initEntryData maps each JSON row i onto bill entry row
 * i through the "colsmapping" parameter. Fields listed in "dateFields" are written directly onto
 * the entry as dates. Owner- and keeper-related fields are written last, with the type fields
 * before the values. initMainOrg sets the header org from the first row only.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 尾差调整类
 *
 */
public class TailDiffAdjustBillHelper extends TailDiffAdjust {

    private IFormView view;
    private Map<String, Object> customParams;

    public TailDiffAdjustBillHelper(IFormView view, Map<String, Object> customParams) {
        super(view, customParams);
        this.view = view;
        this.customParams = customParams;
    }

    /**
     * Assumes entry row i exists for every JSON row. Without a "colsmapping" parameter nothing is
     * written.
     */
    @Override
    protected void initEntryData(List rows) {
        IDataModel model = view.getModel();
        Object mappingObj = customParams.get("colsmapping");
        if (mappingObj == null) {
            return;
        }
        DynamicObjectCollection entryCollection = model.getDataEntity().getDynamicObjectCollection("billentry");
        @SuppressWarnings("unchecked")
        Map<String, String> colsMapping = (Map<String, String>) mappingObj;
        JSONArray dateKeySet = null;
        Object dateFields = customParams.get("dateFields");
        if (dateFields != null) {
            dateKeySet = (JSONArray) dateFields;
        }
        for(int i = 0; i < rows.size(); i++) {
            JSONObject rowJsonObject = (JSONObject) rows.get(i);
            // The list is rebuilt for each row. Type fields go to the front and owner or keeper
            // fields to the back. For example, the mapping order ownertype, owner, keepertype
            // becomes keepertype, ownertype, owner, so every type is written before any owner or
            // keeper value.
            LinkedList<String> multiCategoryFields = new LinkedList<String>();
            for (Map.Entry<String, String> colMapping : colsMapping.entrySet()) {
                String billKey = colMapping.getKey();
                String repoKey = colMapping.getValue();
                if(billKey == null) {
                    continue;
                }
                if("ownertype".equals(repoKey)||("keepertype".equals(repoKey))) {
                    multiCategoryFields.addFirst(billKey);
                }else if("owner".equals(repoKey)||("keeper".equals(repoKey))) {
                    multiCategoryFields.addLast(billKey);
                }else {
                    Object value = rowJsonObject.get(billKey);
                    String tarBillKey = billKey;
                    // A key such as "billentry.qty" becomes "qty" by dropping everything up to the
                    // first dot.
                    if(billKey.contains("billentry")) {
                        tarBillKey = billKey.substring(billKey.indexOf(".") + 1);
                    }
                    // The date check uses the full mapped key. A match is parsed with getDate and
                    // set directly on the entry object, skipping model.setValue.
                    if ((dateKeySet != null && dateKeySet.contains(billKey))
                            && (entryCollection != null && entryCollection.get(i) != null)) {
                        entryCollection.get(i).set(tarBillKey, ((JSONObject)rowJsonObject).getDate(billKey));
                    } else {
                        model.setValue(tarBillKey, value, i);
                    }
                }
            }
            for (String billKey : multiCategoryFields) {
                Object value = rowJsonObject.get(billKey);
                String tarBillKey = billKey;
                if(billKey.contains("billentry")) {
                    tarBillKey = billKey.substring(billKey.indexOf(".") + 1);
                }
                model.setValue(tarBillKey, value, i);
            }
        }
    }

    @Override
    protected void initMainOrg(List rows) {
        if(rows.isEmpty()) {
            return;
        }
        JSONObject rowJsonObject = (JSONObject) rows.get(0);
        if(rowJsonObject == null) {
            return;
        }
        Object org = rowJsonObject.get("org");
        view.getModel().setValue("org", org);

    }

}
