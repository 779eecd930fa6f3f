/*
 * Works out the close date that limits a stock bill's booking date and uses it to fill the bill's
 * bookdate. The inventory close date is the latest closedate in im_closeaccountrecord for the
 * bill's org and warehouse pairs. The cost-accounting close date is the latest date that the cal
 * CalCloseService returns for the bill's owners, and getCloseDateMap picks the later of the two.
 * initBookDate sets bookdate from biztime, a parameter, the init-bill flags and that close date.
 * Bill entity names decide which extra warehouses and owners are collected.
 */
package kd.scmc.im.business.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * 单据里关账日期的计算工具类
 * 
 *
 */
public class CloseDateHelper {

    protected static final Log logger = LogFactory.getLog(CloseDateHelper.class);
    /**
     * Flag values stored under key in the map from getCloseDateMap; they tell which close date was
     * chosen.
     */
    private static final String INV = "inv";
    private static final String CAL = "cal";
    /**
     * For these bills the warehouse1 of each after-entry counts in the inventory close check, and
     * the outowner is not collected.
     */
    public static final List<String> TRANSFORMBILL = Arrays.asList(new String[] {"im_assembbill", "im_adjustbill", "im_disassemblebill"});

    /**
     * Returns null when neither close date exists. Otherwise closeDate holds the later date and
     * key holds inv or cal. On equal dates after is false, so cal wins; if only one date exists,
     * it is taken with its own flag.
     */
    public static Map<String, Object> getCloseDateMap(String entityName, DynamicObject bill) {

        Map<String, Object> closeDateMap = new HashMap<>(2);
        String flag = INV;
        Date invCloseDate = getInvCloseDate(entityName, bill);
        Date calCloseDate = getCalCloseDate(entityName, bill);
        if ((null == invCloseDate) && (null == calCloseDate)) {
            return null;
        }
        Date closeDate;
        if ((null != invCloseDate) && (null != calCloseDate)) {
            if (invCloseDate.after(calCloseDate)) {
                closeDate = invCloseDate;
            } else {
                closeDate = calCloseDate;
                flag = CAL;
            }
        } else {
            if (null == invCloseDate) {
                closeDate = calCloseDate;
                flag = CAL;
            } else {
                closeDate = invCloseDate;
            }
        }
        closeDateMap.put("closeDate", closeDate);
        closeDateMap.put("key", flag);
        return closeDateMap;
    }

    public static Date getInvCloseDate(String entityName, DynamicObject bill) {

        // If the bill's type has an invscheme field, the inventory check is skipped (null is
        // returned) when the scheme is empty or marked isnotupdate.
        BillEntityType dataEntityType = (BillEntityType)bill.getDataEntityType();
        IDataEntityProperty property = dataEntityType.findProperty("invscheme");
        if (property != null) {
            DynamicObject scheme = bill.getDynamicObject("invscheme");
            if (scheme == null || scheme.getBoolean("isnotupdate")) {
                return null;
            }
        }
        HashMap<Long, Set<Long>> orgWarehouseMap = getAllOrgWarehouseMap(entityName, bill);
        QFilter closeFilter = buildOrgWarehousesFilter(orgWarehouseMap);
        // If no entry has both an org and a warehouse, there is no filter and so no inventory
        // close date.
        if (closeFilter == null) {
            return null;
        }
        // 关账需得到未反初始化的记录
        closeFilter.and(new QFilter("isdelete", "<>", true));

        // Sorting closedate descending and taking top(1) gives the latest matching record. Both
        // datasets are closed in finally, even if reading fails.
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("im_closeaccountrecord", "im_closeaccountrecord",
            "closedate", closeFilter.toArray(), "closedate desc");
        DataSet dataSet = queryDataSet.top(1);
        Date closeDate = null;
        try {
            for (Row row : dataSet) {
                closeDate = row.getDate("closedate");
            }
        } finally {
            dataSet.close();
            queryDataSet.close();
        }
        return closeDate;
    }

    /**
     * Builds org id to warehouse ids from each billentry row. The header org is always paired with
     * the entry warehouse. For im_transdirbill, the header outorg is also paired with
     * outwarehouse. For TRANSFORMBILL types, the header org is paired with each afterentity
     * warehouse1. For im_invinspectbill, the header org is paired with outwarehouse.
     */
    private static HashMap<Long, Set<Long>> getAllOrgWarehouseMap(String entityName, DynamicObject bill) {

        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        // key=orgId value=该组织下的warehouseId集合
        HashMap<Long, Set<Long>> orgWarehouseMap = new HashMap<>(16);
        for (DynamicObject entry : entrys) {
            // 获取分录仓库以保证相同组织不同仓库时能通过关账校验
            DynamicObject warehouseDyc = entry.getDynamicObject("warehouse");
            DynamicObject orgDyc = bill.getDynamicObject("org");
            getAllOrgWarehouse(orgWarehouseMap, orgDyc, warehouseDyc);

            // 调拨单再取调出组织和调出仓库
            if (entityName.equals("im_transdirbill")) {
                DynamicObject outWarehouseDyc = entry.getDynamicObject("outwarehouse");
                DynamicObject outOrg = bill.getDynamicObject("outorg");
                getAllOrgWarehouse(orgWarehouseMap, outOrg, outWarehouseDyc);
            }
            // 组装、拆卸、形态转换还需校验后分录的仓库
            if (TRANSFORMBILL.contains(entityName)) {
                DynamicObjectCollection afterEntryDycs = entry.getDynamicObjectCollection("afterentity");
                for (DynamicObject afterDyc : afterEntryDycs) {
                    DynamicObject afterWarehouseDyc = afterDyc.getDynamicObject("warehouse1");
                    getAllOrgWarehouse(orgWarehouseMap, orgDyc, afterWarehouseDyc);
                }
            }
            // 检验单还需取表头组织对应的分录出库仓库
            if (entityName.equals("im_invinspectbill")) {
                DynamicObject org = bill.getDynamicObject("org");
                DynamicObject outWarehouseDyc = entry.getDynamicObject("outwarehouse");
                getAllOrgWarehouse(orgWarehouseMap, org, outWarehouseDyc);
            }
        }
        return orgWarehouseMap;
    }

    /**
     * Adds the pair only when CommonUtils.isNull rejects neither object. Both primary keys are
     * cast to Long.
     */
    private static void getAllOrgWarehouse(HashMap<Long, Set<Long>> orgWarehouseMap, DynamicObject org, DynamicObject warehouse) {

        if (CommonUtils.isNull(org) || CommonUtils.isNull(warehouse)) {
            return;
        }
        orgWarehouseMap.computeIfAbsent((Long)org.getPkValue(), k -> new HashSet<>());
        orgWarehouseMap.get(org.getPkValue()).add((Long)warehouse.getPkValue());

    }

    /**
     * Builds one clause per org and ORs them together. For example, {1=[5,6], 2=[7]} becomes
     * (warehouse.id in (5,6) and org.id = 1) or (warehouse.id in (7) and org.id = 2). An empty map
     * returns null.
     */
    private static QFilter buildOrgWarehousesFilter(Map<Long, Set<Long>> orgWarehouseMap) {

        QFilter orgWarehouseFilters = null;
        for (Map.Entry<Long, Set<Long>> entry : orgWarehouseMap.entrySet()) {
            QFilter orgf = new QFilter("org.id", "=", entry.getKey());
            QFilter orgWarehousef = new QFilter("warehouse.id", "in", entry.getValue().toArray());
            orgWarehousef.and(orgf);
            orgWarehouseFilters = (orgWarehouseFilters == null) ? orgWarehousef : orgWarehouseFilters.or(orgWarehousef);
        }
        return orgWarehouseFilters;
    }

    /**
     * Collects each entry's owner id. It also collects the outowner id, except for TRANSFORMBILL
     * types, im_locationtransfer, or when outowner is null.
     */
    public static Set<Long> getAllOwnerIds(String entityName, DynamicObjectCollection entrys) {

        Set<Long> ownerIds = new HashSet<>(16);
        for (DynamicObject entry : entrys) {
            Object owner = entry.get("owner");
            if (owner != null) {
                Long ownerId = ((DynamicObject)owner).getLong("id");
                ownerIds.add(ownerId);
            }
            // 组装、拆卸、形态转换及库位调整单不取调出货主
            if (TRANSFORMBILL.contains(entityName) || "im_locationtransfer".equals(entityName) || entry.get("outowner") == null) {
                continue;
            }
            Object outOwner = entry.get("outowner");
            Long outOwnerId = ((DynamicObject)outOwner).getLong("id");
            ownerIds.add(outOwnerId);
        }
        return ownerIds;
    }

    public static Date getCalCloseDate(String entityName, DynamicObject bill) {

        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        Set<Long> ownerIds = getAllOwnerIds(entityName, entrys);
        // Owner ids are gathered first, but cost accounting is only asked when parameter KC0001 of
        // sbs_intersystemcallconf is enabled; otherwise null is returned.
        if (!SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0001")) {
            return null;
        }
        Date calCloseDate = null;
        try {
            // 取各货主在成本核算中的关账日期，取其中最晚的一个
            Map<String, Map<Long, Object[]>> ownerCloseDate = (Map<String, Map<Long, Object[]>>)DispatchServiceHelper
                .invokeBizService("fi", "cal", "CalCloseService", "getOwnerCloseDate", new Object[] {ownerIds});
            // The service result holds per-owner arrays under closeDate, with the date at index 0.
            // The loop keeps the latest date, and an empty map leaves null.
            Map<Long, Object[]> closeDateMap = ownerCloseDate.get("closeDate");
            for (Object[] closeDate : closeDateMap.values()) {
                Date singleOwnerCloseDate = (Date)closeDate[0];
                if (calCloseDate == null) {
                    calCloseDate = singleOwnerCloseDate;
                    continue;
                }
                calCloseDate = calCloseDate.after(singleOwnerCloseDate) ? calCloseDate : singleOwnerCloseDate;
            }
            return calCloseDate;
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("获取存货核算配置失败，请稍后再试或联系管理员。", "CloseDateHelper_6", "scmc-im-business", new Object[0]));
        }
    }

    /**
     * Does nothing for entities without a bookdate field. A null biztime is treated as the current
     * time.
     */
    public static void initBookDate(String entityId, DynamicObject bill) {

        boolean bookDateBill = MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(entityId), "bookdate");
        if (!bookDateBill) {
            return;
        }
        Date bookDate = (Date)bill.get("bookdate");
        Date bizDate = (Date)bill.get("biztime");
        if (null == bizDate) {
            bizDate = new Date();
        }
        // With INV0004 enabled, bookdate always becomes the business date and replaces any
        // existing value.
        if (SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004")) {
            // 启用该参数时记账日期直接取业务日期
            bookDate = bizDate;
        } else {
            boolean includeInitBizBill =
                MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(entityId), "isinitbill");
            // An init bill (im_initbill, or a bill with isinitbill true) that has no bookdate
            // takes the business date, and the next check then returns.
            if (("im_initbill".equals(entityId) || (includeInitBizBill && (Boolean)bill.get("isinitbill")))
                && null == bookDate) {
                bookDate = bizDate;
                bill.set("bookdate", bizDate);

            }
            // An existing bookdate is kept as it is.
            if (null != bookDate) {
                return;
            }
            Map<String, Object> closeDateMap = getCloseDateMap(entityId, bill);

            // Otherwise bookdate is the later of biztime and the day from
            // DateUtils.addOneDay(closeDate). If that day is day 11 and biztime is day 8, bookdate
            // is day 11; if biztime is day 15, it stays day 15. With no close date, bookdate is
            // biztime.
            if (null != closeDateMap) {
                Date closeDate = (Date)closeDateMap.get("closeDate");
                Date addDate = DateUtils.addOneDay(closeDate);

                if (bizDate.before(addDate)) {
                    bookDate = addDate;
                } else {
                    bookDate = null == bizDate ? new Date() : bizDate;
                }
            } else {
                bookDate = null == bizDate ? new Date() : bizDate;
            }
        }
        bill.set("bookdate", bookDate);
    }

    /**
     * <p>
     * 功能说明：判断单据是否需要跳过关账
     * </P>
     */
    public static boolean isSkip(DynamicObject invBill) {

        // True when the bill is an im_initbill, or when its type has an isinitbill field that is
        // true.
        boolean isExist = MetaDataHelper.isExistField(invBill.getDataEntityType(), "isinitbill");
        boolean check = isExist && invBill.getBoolean("isinitbill");
        boolean initCheck = ("im_initbill".equals(invBill.getDataEntityType().getName()));
        if (!check && !initCheck) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * <p>
     * 功能说明：初始化单据设置bookdate = biztime
     * </P>
     */
    public static void setBookdate2Biztime(String entityId, DynamicObject[] bills) {

        // For im_initbill, or bills with isinitbill true, copies biztime into bookdate even when
        // biztime is null. Other bills are left unchanged.
        for (DynamicObject bill : bills) {
            boolean includeInitBizBill =
                MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(entityId), "isinitbill");
            if (("im_initbill".equals(entityId) || (includeInitBizBill && (Boolean)bill.get("isinitbill")))) {
                bill.set("bookdate", bill.get("biztime"));
            }
        }

    }
}
