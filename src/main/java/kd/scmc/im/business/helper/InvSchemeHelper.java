/*
 * Reads inventory scheme records. Getters return the inbound defaults and their out-prefixed
 * outbound counterparts. Two methods turn the inbound and outbound entries into maps from
 * inventory type to owner and keeper type; they share one builder that differs only by entry name
 * and field prefix. A query finds the enabled scheme for a bill and business type.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvSchemeConst;

/**
 * 库存事务（im_invscheme）助手：表头是入库（invtype、invstatus、ownertype、keepertype）和出库（out 前缀）的默认值，
 * 分录 entryentity 和 outentryentity 按库存类型给出货主类型和保管者类型
 */
public class InvSchemeHelper {

    public static DynamicObject getDefaltInvtype(DynamicObject invScheme) {
        return invScheme.getDynamicObject("invtype");
    }

    public static DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
        return invScheme.getDynamicObject("invstatus");
    }

    public static String getDefaultOwnerType(DynamicObject invScheme) {
        return invScheme.getString("ownertype");
    }

    public static String getDefaultKeeperType(DynamicObject invScheme) {
        return invScheme.getString("keepertype");
    }

    public static DynamicObject getDefaltOutInvtype(DynamicObject invScheme) {
        return invScheme.getDynamicObject("outinvtype");
    }

    public static DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
        return invScheme.getDynamicObject("outinvstatus");
    }

    public static String getDefaultOutOwnerType(DynamicObject invScheme) {
        return invScheme.getString("outownertype");
    }

    public static String getDefaultOutKeeperType(DynamicObject invScheme) {
        return invScheme.getString("outkeepertype");
    }

    /**
     * 入库库存类型id -> [货主类型, 保管者类型]
     */
    public static Map<Long, List<String>> getInvTypeMap(DynamicObject invScheme) {
        // The empty prefix reads invtype, ownertype and keepertype from each row.
        return getTypeMap(invScheme, "entryentity", "");
    }

    /**
     * 出库库存类型id -> [货主类型, 保管者类型]
     */
    public static Map<Long, List<String>> getOutInvType(DynamicObject invScheme) {
        // The out prefix reads outinvtype, outownertype and outkeepertype instead.
        return getTypeMap(invScheme, "outentryentity", "out");
    }

    private static Map<Long, List<String>> getTypeMap(DynamicObject invScheme, String entryKey, String prefix) {
        Map<Long, List<String>> typeMap = new HashMap<>(16);
        for (DynamicObject row : invScheme.getDynamicObjectCollection(entryKey)) {
            // Index 0 holds the owner type and index 1 the keeper type; callers depend on this
            // order.
            List<String> types = new ArrayList<>(2);
            types.add(row.getString(prefix + "ownertype"));
            types.add(row.getString(prefix + "keepertype"));
            // If an inventory type repeats, only the last row's pair is kept.
            typeMap.put(row.getLong(prefix + "invtype"), types);
        }
        return typeMap;
    }

    /**
     * 单据上该业务类型可用的库存事务（启用的第一个），无则为null
     */
    public static DynamicObject getInvSchemeByEntityAndBizType(String entity, Long bizTypeId) {
        QFilter filter = new QFilter("billform", "=", entity);
        // A scheme matches when any of its bitypeentry rows carries the business type.
        filter.and("bitypeentry.biztype", "=", bizTypeId);
        filter.and("enable", "=", true);
        // Only the id is queried here, and the full record is then loaded from cache with the
        // complete selector; if several schemes match, queryOne supplies one row.
        DynamicObject scheme = QueryServiceHelper.queryOne("im_invscheme", "id", filter.toArray());
        return scheme == null ? null
            : BusinessDataServiceHelper.loadSingleFromCache(scheme.get("id"), "im_invscheme", InvSchemeConst.getAllSelector());
    }
}
