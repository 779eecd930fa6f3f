/*
 * Finds business types through their billentity rows, by form and bill type. It returns them
 * either as distinct ids or as the first matching record, loaded from cache.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型（bd_biztype）助手：业务类型的分录 billentity 列出它适用的单据（billform）和单据类型（billtype）
 */
public class BizTypeHelper {

    /**
     * 单据类型在该单据上可用的业务类型id
     */
    public static List<Object> getBizTypeIds(Object billTypeId, String formId) {
        QFilter filter = new QFilter("billentity.billform", "=", formId);
        filter.and("billentity.billtype", "=", billTypeId);
        List<Object> bizTypeIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_biztype", "id", filter.toArray(), "id")) {
            // A type with several matching billentity rows would come back once per row, so
            // duplicates are dropped here; ascending id order is kept.
            if (!bizTypeIds.contains(row.get("id"))) {
                bizTypeIds.add(row.get("id"));
            }
        }
        return bizTypeIds;
    }

    /**
     * 单据类型在该单据上的业务类型（第一个）；无则为null
     */
    public static DynamicObject getBizTypeByBillType(String entity, DynamicObject billType) {
        if (billType == null) {
            return null;
        }
        List<Object> bizTypeIds = getBizTypeIds(billType.getPkValue(), entity);
        // First means lowest id, given the query's id ordering; with no match the result is null.
        return bizTypeIds.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(bizTypeIds.get(0), "bd_biztype");
    }
}
