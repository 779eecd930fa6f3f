/*
 * Checks an owner's inventory bills for a period: it lists unaudited bills by bill name, gathers
 * saved or submitted bills and can move their booking date to the close date, and finds audited
 * bills whose inter-organization settlement matches a requested status. The bills to query come
 * from dynamic accounting data source mappings, with each source bill paired to the field that
 * maps to the accounting owner. The owner filter is joined with shared date and status filters,
 * and for bill forms in the bill type map the bill type number is required too. The booking-date
 * rewrite runs as batched SQL against the scm route, using the bill-to-table map.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.enums.StatusEnum;
import kd.scmc.im.utils.ArrayUtils;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.QFBuilder;

public class InvBillStatusHelper {

    /**
     * Account id passed to AccCacheHelper.getDynDS to load the data source definitions scanned by
     * getUnAuditBill.
     */
    private static final Long ACC_ID = 544603717274490880L;

    /**
     * Bill key to bill type number. When a bill key has an entry here, every query on that bill
     * also requires this billtype.number.
     */
    private static final Map<String, String> mdcBillTypeMap = InvBalanceConst.getMdcBillTypeMap();

    /**
     * Bill key to database table. Only bills listed here can have their booking date rewritten.
     */
    private static final Map<String, String> IMBillTableMap = InvBalanceConst.getIMBillTableMap();

    private static final String BIZ_DOMAIN = "biztype.domain";

    private static final String NOT_VIRTUAL_BILL = "0";

    /**
     * A settleStatus of A selects the ids reported under nosettle, and B selects those under
     * settlefail.
     */
    private static final String NO_SETTLE_STATUS = "A";

    private static final String NO_SETTLE_MSG = "nosettle";

    private static final String SETTLE_FAIL_STATUS = "B";

    private static final String SETTLE_FAIL_MSG = "settlefail";

    /**
     * isUpdate must equal this value for checkBizBillStatus to rewrite booking dates.
     */
    private static final String updateBookDate = "1";

    /**
     * @Description 查询货主在期间内未审核的单据，按单据名称汇总单据编号
     */
    public static Map<String, String> getUnAuditBill(final Long ownerID, final Date beginDate, final Date endDate) {
        Map<String, Set<String>> unAuditBillsMap = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("billstatus", "!=", StatusEnum.AUDIT.getValue());
        if (null != beginDate) {
            qfBuilder.add("biztime", ">", beginDate);
        }
        // The upper bound is the start of the day after endDate with a strict less-than, so the
        // whole of endDate is included. A null beginDate leaves the lower bound open, and
        // beginDate itself is excluded by the strict greater-than.
        Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(endDate));
        qfBuilder.add("biztime", "<", closeDate);
        DynamicObject[] dsDycs = AccCacheHelper.getDynDS(InvBillStatusHelper.ACC_ID);
        for (DynamicObject dsDyc : dsDycs) {
            DynamicObject billDyc = dsDyc.getDynamicObject("srcbill");
            if (billDyc != null) {
                String srcBill = billDyc.getString("number");
                // Initial balance bills are never checked here.
                if ("im_initbill".equals(srcBill)) {
                    continue;
                }
                String billName = billDyc.getLocaleString("name").getLocaleValue();
                DynamicObjectCollection fieldmapentity = dsDyc.getDynamicObjectCollection("mappingentity");
                for (DynamicObject dataModel : fieldmapentity) {
                    String acctf = dataModel.getString("targetfield");
                    String billf = dataModel.getString("sourcefield");
                    // Only a mapping whose target is owner and whose source field is not blank is
                    // used.
                    if (!"owner".equals(acctf) || !StringUtils.isNotBlank(acctf) || !StringUtils.isNotBlank(billf)) {
                        continue;
                    }
                    // Owner fields on afterentity are reached through billentry, so the filter
                    // path is prefixed.
                    if (billf.contains("afterentity")) {
                        billf = "billentry." + billf;
                    }
                    QFilter billFilter = new QFilter(billf, "=", ownerID);
                    if (mdcBillTypeMap.get(srcBill) != null) {
                        billFilter.and("billtype.number", "=", mdcBillTypeMap.get(srcBill));
                    }
                    DynamicObjectCollection bills = QueryServiceHelper.query(srcBill, "billno", (QFilter[]) ArrayUtils.concatAll(qfBuilder.toArray(), new QFilter[][]{billFilter.toArray()}));
                    if (!bills.isEmpty()) {
                        Map<String, DynamicObject> billNoDycMap = ArrayUtils.getDynamicObjectMap("billno", bills.toArray(new DynamicObject[0]));
                        // Data sources with the same bill name share one set, so their bill
                        // numbers merge and duplicates collapse.
                        Set<String> originalBillNos = unAuditBillsMap.get(billName);
                        if (originalBillNos != null) {
                            originalBillNos.addAll(billNoDycMap.keySet());
                        } else {
                            unAuditBillsMap.put(billName, new HashSet<>(billNoDycMap.keySet()));
                        }
                    }
                    // After the first owner mapping, the rest of this data source's mappings are
                    // ignored, whether or not bills were found.
                    break;
                }
            }
        }
        Map<String, String> unAuditBillNoStrMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> item : unAuditBillsMap.entrySet()) {
            // Each set becomes one comma-separated string in the set's iteration order.
            unAuditBillNoStrMap.put(item.getKey(), StringUtils.join(item.getValue().toArray(new String[0]), ","));
        }
        return unAuditBillNoStrMap;
    }

    /**
     * @return Map<String, Set<Long>> 单据标识，单据id
     * @Description 库存单据检查
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Set<Long>> checkBizBillStatus(final Map<String, Object> queryInfo) {
        Long ownerId = (Long) queryInfo.get("ownerId");
        Date beginDate = (Date) queryInfo.get("beginDate");
        Date endDate = (Date) queryInfo.get("endDate");
        String billStatus = (String) queryInfo.get("billStatus");
        String isUpdate = (String) queryInfo.get("isUpdate");
        Map<String, Set<Long>> submitBillIds = new HashMap<>(16);
        // Only save or submit status is checked. Any other value gives an empty map and no update.
        if (!StatusEnum.SAVE.getValue().equals(billStatus) && !StatusEnum.SUBMIT.getValue().equals(billStatus)) {
            return submitBillIds;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("billstatus", "=", billStatus);
        if (null != beginDate) {
            qfBuilder.add("bookdate", ">", beginDate);
        }
        Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(endDate));
        qfBuilder.add("bookdate", "<", closeDate);
        // Pairs are collected as bill#ownerField in a set, so two data sources mapping the same
        // owner field on the same bill produce one query. Bills outside the balance bill list are
        // ignored.
        List<DymAccDSMappingBill> updateBillFromDymAccDS = DymAccDataSourceHelper.getUpdateBillFromDymAccDS(false);
        Set<String> dymAccs = new HashSet<>(updateBillFromDymAccDS.size());
        for (DymAccDSMappingBill dymAccDSMappingBill : updateBillFromDymAccDS) {
            String srcBill = dymAccDSMappingBill.getSrcbill();
            if (!InvBalanceConst.getBalBillList().contains(srcBill)) {
                continue;
            }
            Map<String, String> mapping = dymAccDSMappingBill.getMapping();
            String ownerKey = mapping.get("owner");
            if (StringUtils.isEmpty(ownerKey)) {
                continue;
            }
            String billOwnerKey = srcBill + "#" + ownerKey;
            dymAccs.add(billOwnerKey);
        }
        List<OrmInput> allBillOrmInputs = new ArrayList<>(dymAccs.size());
        for (String billOwnerKey : dymAccs) {
            String[] split = billOwnerKey.split("#");
            String srcBill = split[0];
            String ownerKey = split[1];
            QFilter billFilter = new QFilter(ownerKey, "=", ownerId);
            if (mdcBillTypeMap.get(srcBill) != null) {
                billFilter.and("billtype.number", "=", mdcBillTypeMap.get(srcBill));
            }
            // Each query selects a constant column carrying its bill key, so rows from the
            // combined dataset can be grouped back by bill.
            OrmInput billOrmInput = new OrmInput(InvBillStatusHelper.class.getName() + "checkBizBillStatus", srcBill, "billno, '" + srcBill + "' as billkey, id", (QFilter[]) ArrayUtils.concatAll(qfBuilder.toArray(), new QFilter[][]{billFilter.toArray()}));
            allBillOrmInputs.add(billOrmInput);
        }
        Algo algo = Algo.create(InvBillStatusHelper.class.getName());
        // All queries feed one dataset that is read row by row, with ids grouped into a set per
        // bill key.
        DataSet unionDataSet = algo.createDataSet(allBillOrmInputs.toArray(new OrmInput[0]));
        for (Row row : unionDataSet) {
            String billKey = row.getString("billkey");
            Long billId = row.getLong("id");
            Set<Long> billIds = submitBillIds.get(billKey);
            if (billIds == null) {
                billIds = new HashSet<>(16);
                billIds.add(billId);
                submitBillIds.put(billKey, billIds);
            } else {
                billIds.add(billId);
            }
        }
        // Booking dates are rewritten only when isUpdate is 1. This happens after the ids have
        // been gathered, using the same close date as the query bound.
        if ((StatusEnum.SUBMIT.getValue().equals(billStatus) || StatusEnum.SAVE.getValue().equals(billStatus))
                && updateBookDate.equals(isUpdate)) {
            updateBookDate(submitBillIds, closeDate);
        }
        return submitBillIds;
    }

    /**
     * Returns, per bill key, the ids of audited bills in the period whose settlement check matches
     * settleStatus. Only bills with an inter-organization settlement configuration are queried. A
     * bill is counted if it is not virtual or its business type domain is 6.
     */
    public static Map<String, Set<Long>> checkBillSettleStatus(final Map<String, Object> queryInfo) {
        Long ownerId = (Long) queryInfo.get("ownerId");
        Date beginDate = (Date) queryInfo.get("beginDate");
        Date endDate = (Date) queryInfo.get("endDate");
        String settleStatus = (String) queryInfo.get("settleStatus");
        Map<String, Set<Long>> settleBillMap = new HashMap<>(16);
        Set<String> settleCfgBill = new HashSet<>(16);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("billstatus", "=", StatusEnum.AUDIT.getValue());
        if (null != beginDate) {
            qfBuilder.add("bookdate", ">", beginDate);
        }
        Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(endDate));
        qfBuilder.add("bookdate", "<", closeDate);
        qfBuilder.add(new QFilter("isvirtualbill", "=", NOT_VIRTUAL_BILL).or(BIZ_DOMAIN, "=", "6"));
        // Location transfer, assembly, disassembly and adjustment bills are removed from the
        // balance bill list before the settlement configurations are looked up.
        List<String> excludeBillS = Arrays.asList("im_locationtransfer", "im_assembbill", "im_disassemblebill",
                "im_adjustbill");
        List<String> balBillList = new ArrayList<>(InvBalanceConst.getBalBillList());
        balBillList.removeAll(excludeBillS);
        QFilter settleFilter = new QFilter("bill", "in", balBillList);
        Map<Object, DynamicObject> settleCfgMap = BusinessDataServiceHelper.loadFromCache("ism_interorgsettlecfg", "bill", settleFilter.toArray());
        for (Map.Entry<Object, DynamicObject> settleCfg : settleCfgMap.entrySet()) {
            DynamicObject settleCfgValue = settleCfg.getValue();
            if (settleCfgValue != null) {
                String formId = settleCfgValue.getString("bill_id");
                settleCfgBill.add(formId);
            }
        }
        List<DymAccDSMappingBill> billsFromDymAcc = DymAccDataSourceHelper.getUpdateBillFromDymAccDS(false);
        Set<String> dymAccs = new HashSet<>(billsFromDymAcc.size());
        for (DymAccDSMappingBill dymAccBill : billsFromDymAcc) {
            String srcBill = dymAccBill.getSrcbill();
            if (!settleCfgBill.contains(srcBill)) {
                continue;
            }
            Map<String, String> mapping = dymAccBill.getMapping();
            String ownerKey = mapping.get("owner");
            if (StringUtils.isEmpty(ownerKey)) {
                continue;
            }
            String billOwnerKey = srcBill + "#" + ownerKey;
            dymAccs.add(billOwnerKey);
        }
        // When no configured bill has an owner mapping, an empty map is returned without calling
        // the settlement service.
        if (dymAccs.isEmpty()) {
            return new HashMap<>();
        }
        List<OrmInput> allBillOrmInputs = new ArrayList<>(dymAccs.size());
        for (String billOwnerKey : dymAccs) {
            String[] split = billOwnerKey.split("#");
            String srcBill = split[0];
            String ownerKey = split[1];
            QFilter billFilter = new QFilter(ownerKey, "=", ownerId);
            if (mdcBillTypeMap.get(srcBill) != null) {
                billFilter.and("billtype.number", "=", mdcBillTypeMap.get(srcBill));
            }
            OrmInput billOrmInput = new OrmInput(InvBillStatusHelper.class.getName() + "checkBillSettleStatus", srcBill, "'" + srcBill + "' as billkey, id", (QFilter[]) ArrayUtils.concatAll(qfBuilder.toArray(), new QFilter[][]{billFilter.toArray()}));
            allBillOrmInputs.add(billOrmInput);
        }
        Algo algo = Algo.create(InvBillStatusHelper.class.getName());
        DataSet unionDataSet = algo.createDataSet(allBillOrmInputs.toArray(new OrmInput[0]));
        for (Row row : unionDataSet) {
            String billKey = row.getString("billkey");
            Long billId = row.getLong("id");
            Set<Long> billIds = settleBillMap.get(billKey);
            if (billIds == null) {
                billIds = new HashSet<>(16);
                billIds.add(billId);
                settleBillMap.put(billKey, billIds);
            } else {
                billIds.add(billId);
            }
        }
        return checkSettleStatus(settleBillMap, settleStatus);
    }

    /**
     * The settlement service returns ids keyed by result message, and only the message selected by
     * settleStatus is used. Matching ids are moved out of each bill key's set. For example, with
     * {im_purinbill: [1, 2, 3]} and failed ids [2, 9], the caller's set is cut to [1, 3] and [2]
     * is recorded. Because the removal changes the sets in place, a bill key with no matching ids
     * is left out of the result.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Set<Long>> checkSettleStatus(final Map<String, Set<Long>> settleBillMap, final String settleStatus) {
        Map<String, Set<Long>> checkFailedBillMap = new HashMap<>(16);
        Map<String, Set<Long>> settleResultMap = (Map<String, Set<Long>>) DispatchServiceHelper.invokeBizService("scmc",
                "ism", "SettleBillService", "validateSettle", new Object[]{settleBillMap});
        for (Map.Entry<String, Set<Long>> settleResult : settleResultMap.entrySet()) {
            String settleMsg = settleResult.getKey();
            boolean noSettle = NO_SETTLE_STATUS.equals(settleStatus) && NO_SETTLE_MSG.equals(settleMsg);
            boolean settleFail = SETTLE_FAIL_STATUS.equals(settleStatus) && SETTLE_FAIL_MSG.equals(settleMsg);
            if (!noSettle && !settleFail) {
                continue;
            }
            Set<Long> checkFailBillSet = settleResult.getValue();
            for (Map.Entry<String, Set<Long>> billMap : settleBillMap.entrySet()) {
                String formId = billMap.getKey();
                Set<Long> billIds = billMap.getValue();
                Set<Long> failBillIds = new HashSet<>(billIds);
                billIds.removeAll(checkFailBillSet);
                failBillIds.removeAll(billIds);
                if (failBillIds.isEmpty()) {
                    continue;
                }
                checkFailedBillMap.put(formId, failBillIds);
            }
        }
        return checkFailedBillMap;
    }

    /**
     * @param submitBillIds:更新记账日期前，已提交的单据ids
     * @param closeDate:关账日期
     * @Description 更新记账日期
     */
    private static void updateBookDate(final Map<String, Set<Long>> submitBillIds, final Date closeDate) {
        DBRoute scmRoute = new DBRoute("scm");
        //更新记账日期的时候同时更新业务日期，根据系统参数控制
        boolean enableBookEqualsBiz = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");
        // One parameter row is shared by every batch: the close date alone, or the close date
        // twice when the business date is set too. Its size has to match the placeholders appended
        // below.
        List<Object[]> params = new ArrayList<>(1);
        if(enableBookEqualsBiz){
            params.add(new Object[]{closeDate , closeDate});
        }else{
            params.add(new Object[]{closeDate});
        }
        // Only bills present in the table map are updated. Bill keys found by the check but
        // missing from this map are skipped.
        for (Map.Entry<String, String> item : InvBillStatusHelper.IMBillTableMap.entrySet()) {
            String billName = item.getKey();
            String table = item.getValue();
            Set<Long> billIds = submitBillIds.get(billName);
            if (billIds == null || billIds.isEmpty()) {
                continue;
            }
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("update ").append(table).append(" set fbookdate = ? ");
            if(enableBookEqualsBiz){
                switch (billName) {
                    //这些单据的业务日期字段为fbiztimes
                    case "im_productinbill":
                    case "im_mdc_mftmanuinbill":
                    case "im_mdc_mftreturnbill":
                        sqlBuilder.append(", fbiztimes = ? ");
                        break;
                    default:
                        sqlBuilder.append(", fbiztime = ? ");
                }
            }
            String updateSql = sqlBuilder.toString();
            // Ids go into the IN list in chunks of 1000. For example, 2500 ids run as 1000, then
            // 1000, then a final 500 through the check after the loop.
            Set<Long> splitIds = new HashSet<>(16);
            for (Long billId : billIds) {
                splitIds.add(billId);
                if (splitIds.size() == 1000) {
                    String whereSql = getWhereSql(splitIds, billName);
                    executeMethod(scmRoute, params, updateSql + whereSql);
                    splitIds.clear();
                }
            }
            if (!splitIds.isEmpty()) {
                String whereSql = getWhereSql(splitIds, billName);
                executeMethod(scmRoute, params, updateSql + whereSql);
            }
        }
    }

    /**
     * Finds audited outsourcing purchase receipts booked between startDate and endDate inclusive,
     * for the given owners, that have entries of subtype M, B or F with a non-zero unverified base
     * quantity. At most top rows are read. The result is keyed by bill id, so a bill matched on
     * several rows keeps one record holding its number and organization.
     */
    public static Map<Long, Map<String, Object>> chechOsPurinBill(Date startDate, Date endDate, List<Long> onwerIds, final int top ) {
        QFilter osPurInFilter = new QFilter("billentry.osunverifybaseqty", "!=", BigDecimal.ZERO);
        osPurInFilter.and("billentry.subtype", "in", Arrays.asList("M", "B", "F"));
        osPurInFilter.and("bookdate", ">=", startDate);
        osPurInFilter.and("bookdate", "<=", endDate);
        osPurInFilter.and("billstatus", "=", "C");
        osPurInFilter.and("billentry.owner", "in", onwerIds);
        DataSet osPurinDs = QueryServiceHelper.queryDataSet("InvBillStatusHelper.chechOsPurinBill", "im_ospurinbill", "id,billno,org", osPurInFilter.toArray(), "", top);
        Map<Long, Map<String, Object>> results = new HashMap<>(16);
        for (Row row : osPurinDs) {
            Long billId = row.getLong("id");
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put("billno", row.getString("billno"));
            resultMap.put("org", row.getLong("org"));
            results.put(billId, resultMap);
        }
        return results;
    }

    /**
     * @param scmRoute:数据库路由
     * @param params:参数
     * @param sql:sql
     */
    private static void executeMethod(DBRoute scmRoute, List<Object[]> params, String sql) {
        // With the single parameter row built in updateBookDate, each call runs the statement
        // once.
        DB.executeBatch(scmRoute, sql, params);
    }

    /**
     * @param billIds:单据id
     * @param billName:单据标识
     * @return String where拼接sql
     */
    private static String getWhereSql(Set<Long> billIds, String billName) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" where fid in ");
        // The set's text form is turned into an IN list, so [11, 12] becomes (11, 12). For
        // purchase receipts and sales issues, initial bills are additionally excluded from the
        // update.
        sqlBuilder.append(billIds.toString().replace('[', '(').replace(']', ')'));
        if ("im_purinbill".equals(billName) || "im_saloutbill".equals(billName)) {
            sqlBuilder.append(" and fisinitbill = '0'");
        }
        return sqlBuilder.toString();
    }
}
