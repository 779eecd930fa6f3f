/*
 * Checks and records inventory close-account dates for each organization and warehouse pair taken
 * from the selected rows of a close-account form. isAllowOp takes a distributed lock per pair, and
 * checkCloseDate compares each entered date with the latest im_closeaccountrecord and the
 * warehouse setup date. It sorts row indexes into success, fail and equal-date lists that the
 * later steps consume. The unaudited-bill, outsourcing-to-payable and settlement checks query
 * bills booked in each row's closing window and return messages keyed by "orgId,warehouseId".
 * updateCloseRecord then revives or builds records, and updateBalEndate writes the dates into the
 * balance table.
 */
package kd.scmc.im.business.helper.acct;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.CloseAccountConst;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * 关账相关工具类
 */
public class CloseAcctHelper {

  private static final Log log = LogFactory.getLog(CloseAcctHelper.class);

  /**
   * Field path used by getUnSettleBillFilter as the alternative to the non-virtual-bill condition.
   */
  private static final String BIZ_DOMAIN = "biztype.domain";
  /** 非虚拟单标志 */
  private static final String NOT_VIRTUAL_BILL = "0";
  /** 未核销基本数量 */
  private static final String UNVERIFYBASEQTY = "billentry.unverifybaseqty";
  /** 无关联应付业务单据 */
  private static final String HASNOTAPBUSBILL = "0";

  private static final String BILL_STATUS_AUDIT = "C"; // 已审核单据

  /** 分批查询的行数 */
  private static final int SPLIT_ROWS_SIZE = 200;

  /**
   * 判断关账单据是否允许操作（按组织和仓库加锁）
   */
  public static Map<Boolean, String> isAllowOp(DynamicObjectCollection dataEntity, int[] selectRows,
      List<DLock> locks) {
    // Stays true unless some lock attempt fails. A row lacking org or warehouse is skipped: it
    // takes no lock and adds no message.
    boolean allowOp = true;
    Map<Boolean, String> checkMap = new HashMap<>();
    StringBuilder checkMsg = new StringBuilder();
    for (int i = 0; i < selectRows.length; i++) {
      DynamicObject org = dataEntity.get(selectRows[i]).getDynamicObject("org");
      DynamicObject warehouse = dataEntity.get(selectRows[i]).getDynamicObject("warehouse");
      if (org != null && warehouse != null) {
        StringBuilder closeDateKey = new StringBuilder();
        closeDateKey.append(org.getPkValue());
        closeDateKey.append(",");
        closeDateKey.append(warehouse.getPkValue());
        // The lock name is built from the pair, for example "scm/im/im_closeaccount/100,200" for
        // org 100 and warehouse 200, so concurrent operations on the same pair contend for one
        // lock.
        DLock lock =
            DLock.create(String.format("scm/im/%s/%s", "im_closeaccount", closeDateKey)).fastMode();
        if (lock.tryLock()) {
          // Acquired locks go into the caller's list and are never released here, even when a
          // later row fails, so the caller owns unlocking all of them.
          locks.add(lock);
        } else {
          allowOp = false;
          String orgName = org.getLocaleString("name").getLocaleValue();
          String warehouseName = warehouse.getLocaleString("name").getLocaleValue();
          // One formatted message per pair whose lock is already held is appended to a single
          // running text.
          checkMsg.append(String.format(CloseAccountConst.getLOCKMSGFORMAT(), orgName, warehouseName));
        }
      }
    }
    // The returned map holds exactly one entry: the overall result as key and the joined messages
    // as value, so callers look it up with true or false.
    checkMap.put(allowOp, checkMsg.toString());
    return checkMap;
  }

  /**
   * 按选中行的组织、仓库分批获取最新关账记录
   * 
   * @param dataEntity
   * @param selectRows 选中行索引
   * @param containDeletef 是否排除已删除记录
   * @return
   */
  public static Map<String, DynamicObject> batchGetCloseDateMap(DynamicObjectCollection dataEntity,
      List<Integer> selectRows, boolean containDeletef) {
    // Keys are "orgId,warehouseId" strings, the same format checkCloseDate and checkLastCloseDate
    // build from primary keys.
    Map<String, DynamicObject> result = new HashMap<>();
    if (selectRows.isEmpty()) {
      return result;
    }
    // Rows are queried in chunks of at most 200 to keep each OR filter bounded; for example 450
    // rows give chunks of 200, 200 and 50, so three queries.
    List<List<Integer>> partition = Lists.partition(selectRows, SPLIT_ROWS_SIZE);
    for (List<Integer> splitSuccessRows : partition) {
      QFilter closef = null;
      for (Integer item : splitSuccessRows) {
        // With a null form id and includeDate false this takes the default branch, ORing one "org
        // = id and warehouse = id" clause per row with no date bounds.
        closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, false, false, "", null);
      }
      // When true, logically deleted records are excluded; when false, a deleted record can still
      // be the latest one returned.
      if (containDeletef && closef != null) {
        closef = closef.and(new QFilter("isdelete", "<>", true));
      }
      // A pair repeated across chunks is queried again and simply overwrites its earlier entry.
      result.putAll(getCloseDateMap(closef));
    }
    return result;
  }

  /**
   * 根据过滤条件获取各组织仓库的最新关账记录
   * 
   * @param closeFilter
   * @return
   */
  public static Map<String, DynamicObject> getCloseDateMap(QFilter closeFilter) {
    // A null filter yields an empty map without any query, so callers with no usable rows hit the
    // database zero times.
    Map<String, DynamicObject> closeDateMap = new HashMap<>(16);
    if (closeFilter == null) {
      return closeDateMap;
    }
    DataSet closeRecord = null;
    try {
      String org = "org";
      String warehouse = "warehouse";
      String name = "name";
      String orgName = org + "." + name;
      String warehouseName = warehouse + "." + name;
      List<String> properties = Arrays.asList("id", org, warehouse, orgName, warehouseName, "closedate");
      String selectProperties = StringUtils.join(properties.toArray(), ",");
      // Groups by org, warehouse and their names and takes max closedate and max id as separate
      // aggregates, so the id is the largest in the group and is not tied to the row holding the
      // latest date.
      closeRecord = QueryServiceHelper
          .queryDataSet("im_closeaccountrecord", "im_closeaccountrecord", selectProperties,
              closeFilter.toArray(), "closedate")
          .groupBy(new String[] {org, warehouse, orgName, warehouseName}).max("closedate").max("id")
          .finish();
      // Each group becomes a detached record carrying only id, closedate and stub org and
      // warehouse objects with id and name; nothing else is loaded.
      closeRecord.forEach(row -> {
        // The key uses the id columns read as strings, for example "100,200", which must match the
        // getPkValue-based keys callers build.
        String key = row.getString(org) + "," + row.getString(warehouse);
        DynamicObject item =
            new DynamicObject(MetadataServiceHelper.getDataEntityType("im_closeaccountrecord"));
        item.set("id", row.getLong("id"));
        item.set("closedate", row.getDate("closedate"));
        DynamicObject orgdyc = getDynamicObject("bos_org", row.getString(orgName), row.getLong(org));
        item.set(org, orgdyc);
        DynamicObject warehouseDyc =
            getDynamicObject("bd_warehouse", row.getString(warehouseName), row.getLong(warehouse));
        item.set(warehouse, warehouseDyc);
        closeDateMap.put(key, item);
      });

    } finally {
      // The DataSet is fully consumed by forEach before being closed here, even when mapping a row
      // throws.
      if (closeRecord != null) {
        closeRecord.close();
      }
    }
    return closeDateMap;
  }

  /**
   * 获取未删除的最新关账记录
   * 
   * @param orgWarehouses
   * @return
   */
  public static Map<String, DynamicObject> getCloseDateMap(DynamicObject[] orgWarehouses) {
    // Only non-deleted records count; the pairs come from each element's org and warehouse,
    // skipping elements lacking either.
    QFilter closeFilter = new QFilter("isdelete", "<>", true);
    closeFilter = closeFilter.and(CloseAcctHelper.buildCloseFilter(orgWarehouses));
    return getCloseDateMap(closeFilter);
  }

  /**
   * 获取未删除的最新关账记录
   * 
   * @param orgWarehouseMap key为组织id，value为该组织下的仓库id
   * @return
   */
  public static Map<String, DynamicObject> getCloseDateMap(HashMap<Long, Set<Long>> orgWarehouseMap) {
    // Takes org ids mapped to sets of warehouse ids; an empty map gives a null filter and
    // therefore an empty result.
    QFilter closeFilter = buildOrgWarehousesFilter(orgWarehouseMap);
    if (closeFilter != null) {
      closeFilter.and(new QFilter("isdelete", "<>", true));
    }
    return getCloseDateMap(closeFilter);
  }

  /**
   * 获取最新关账记录（含已删除记录）
   * 
   * @param orgWarehouseMap key为组织id，value为该组织下的仓库id
   * @return
   */
  public static Map<String, DynamicObject> getAllCloseDateMap(Map<Long, Set<Long>> orgWarehouseMap) {
    // Unlike the other overloads, no isdelete condition is added, so deleted records can be
    // reported as the latest.
    QFilter closef = buildOrgWarehousesFilter(orgWarehouseMap);
    return getCloseDateMap(closef);
  }

  /**
   * Unlike getCloseDateMap, every matching record is loaded and all its dates are listed per
   * "org,warehouse" key in ascending closedate order; a null filter returns an empty map.
   */
  public static Map<String, List<Date>> getCloseDateGroups(QFilter closef) {
    Map<String, List<Date>> closeDateMap = new HashMap<>();
    if (closef == null) {
      return closeDateMap;
    }
    String selects = "org,warehouse,closedate";
    DynamicObject[] closeDateDycs = BusinessDataServiceHelper.load("im_closeaccountrecord", selects,
        new QFilter[] {closef}, "closedate");
    for (DynamicObject dateDyc : closeDateDycs) {
      DynamicObject orgDyc = dateDyc.getDynamicObject("org");
      DynamicObject warehouseDyc = dateDyc.getDynamicObject("warehouse");
      String orgWarehouseKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
      // The list is created on first sight of a pair, so each key maps to a list of at least one
      // date.
      closeDateMap.computeIfAbsent(orgWarehouseKey, k -> new ArrayList<>());
      closeDateMap.get(orgWarehouseKey).add(dateDyc.getDate("closedate"));
    }
    return closeDateMap;
  }

  /**
   * 校验关账日期
   * 
   * @param dataEntity
   * @param selectRows
   * @param successRows 检查成功行数索引
   * @param checkDateFailRows 检查失败行数索引
   * @param dateEqualLastDateRows 关账日期等于上次关账日期
   * @return Map<Integer, String>
   */
  public static Map<Integer, String> checkCloseDate(DynamicObjectCollection dataEntity, int[] selectRows,
      List<Integer> successRows, List<Integer> dateEqualLastDateRows, List<Integer> checkDateFailRows) {
    Map<Integer, String> execInfoMap = new HashMap<>();
    List<Integer> rows = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
    // Deleted records are included here, so a logically deleted later close date still blocks
    // entering an earlier one.
    Map<String, DynamicObject> closeDateMap = batchGetCloseDateMap(dataEntity, rows, false);
    // Setup dates are looked up below with the same "org,warehouse" key, so the map from
    // WarehouseHelper must use that format.
    Map<String, Date> warehouseSetupTimeMap =
        WarehouseHelper.getOrgWarehouseSetupTime(getOrgWarehouseMap(dataEntity, selectRows));

    for (int i = 0; i < selectRows.length; i++) {
      DynamicObject org = dataEntity.get(selectRows[i]).getDynamicObject("org");
      DynamicObject warehouse = dataEntity.get(selectRows[i]).getDynamicObject("warehouse");
      if (org != null && warehouse != null) {
        Date closeDate = dataEntity.get(selectRows[i]).getDate("closedate");
        String closeDateKey = org.getPkValue() + "," + warehouse.getPkValue();
        DynamicObject record = closeDateMap.get(closeDateKey);
        String orgName = org.getLocaleString("name").getLocaleValue();
        String warehouseName = warehouse.getLocaleString("name").getLocaleValue();
        // A row without org or warehouse lands in none of the three lists, while a missing date
        // fails the row.
        if (closeDate == null) {
          // 关账日期为空
          execInfoMap.put(selectRows[i], String.format(
              ResManager.loadKDString("请设置关账日期。", "CloseAcctHelper_0", "scmc-im-business", new Object[0]), orgName,
              warehouseName));
          checkDateFailRows.add(selectRows[i]);
        } else if (closeDate != null && !CommonUtils.isNull(record)
            && DateUtils.getDate(closeDate).compareTo(DateUtils.getDate(record.getDate("closedate"))) < 0) {
          // 关账日期小于已关账记录
          execInfoMap.put(selectRows[i], CloseAccountConst.getCLOSEDATEVALIDATEMSGFORMAT());
          checkDateFailRows.add(selectRows[i]);
        } else {
          // 关账日期不能早于仓库启用日期
          Date warehouseSetupDate = warehouseSetupTimeMap.get(closeDateKey);
          // A row passing the record check can still fail when its date falls before the warehouse
          // setup date; a pair with no setup date skips this check.
          if (closeDate != null && warehouseSetupDate != null
              && DateUtils.getDate(closeDate).compareTo(warehouseSetupDate) < 0) {
            execInfoMap.put(selectRows[i], CloseAccountConst.getCLOSEDATEVALIDATESTARTMSGFORMAT());
            checkDateFailRows.add(selectRows[i]);
          } else {
            // Rows equal to the latest record date also succeed, but are flagged so
            // updateCloseRecord revives that record instead of creating a duplicate.
            successRows.add(selectRows[i]);
            if (record != null
                && DateUtils.getDate(closeDate).compareTo(record.getDate("closedate")) == 0) {
              dateEqualLastDateRows.add(selectRows[i]);
            }
          }
        }
      }
    }
    return execInfoMap;
  }


  /**
   * 校验关账日期是否不早于当月月初
   * 
   * @param dynamicObjectCollection
   * @param selectRows
   * @return
   */
  public static String checkCloseDateMonth(DynamicObjectCollection dynamicObjectCollection,
      int[] selectRows) {
    // Returns the concatenated messages; an empty string means every selected row passed.
    StringBuilder execInfo = new StringBuilder();
    for (int selectRow : selectRows) {
      DynamicObject dynamicObject = dynamicObjectCollection.get(selectRow);
      DynamicObject org = dynamicObject.getDynamicObject("org");
      DynamicObject wareHouse = dynamicObject.getDynamicObject("warehouse");
      if (org != null && wareHouse != null) {
        Date closeDate = dynamicObject.getDate("closedate");
        Date thisMonthFirstDay = DateUtils.getFirstDayOfMonthByDate(new Date());
        // The first day of the current month itself fails, since only dates strictly before it
        // pass; a null date or a row missing org or warehouse is not reported.
        if (closeDate != null && !closeDate.before(thisMonthFirstDay)) {
          String orgName = org.getString("name");
          String wareHouseName = wareHouse.getString("name");
          execInfo.append(String.format(CloseAccountConst.getCloseDateAfterThisMonth(), orgName, wareHouseName));
        }
      }
    }
    return execInfo.toString();
  }

  public static Map<Integer, String> checkLastCloseDate(DynamicObjectCollection dataEntity, int[] selectRows,
      List<Integer> successRows, List<Object> deleteIds) {
    Map<Integer, String> execInfoMap = new HashMap<>();
    // Passing true excludes deleted records, so only a live latest record can be found and handed
    // back for deletion.
    Map<String, DynamicObject> lastCloseDateMap = CloseAcctHelper.batchGetCloseDateMap(dataEntity,
        Arrays.stream(selectRows).boxed().collect(Collectors.toList()), true);
    for (int item : selectRows) {
      DynamicObject org = dataEntity.get(item).getDynamicObject("org");
      DynamicObject warehouse = dataEntity.get(item).getDynamicObject("warehouse");
      // There is no null check here, so every selected row must have both org and warehouse.
      String closeDateKey = org.getPkValue() + "," + warehouse.getPkValue();
      if (CommonUtils.isNull(lastCloseDateMap.get(closeDateKey))) {
        execInfoMap.put(item, CloseAccountConst.getUNCLOSEDATEVALIDATEMSGFORMAT());
      } else {
        successRows.add(item);
        // The id collected is the group's largest record id from getCloseDateMap, which the caller
        // uses as the record to delete.
        deleteIds.add(lastCloseDateMap.get(closeDateKey).getPkValue());
      }
    }
    return execInfoMap;
  }

  public static Map<Object, DynamicObject> getInitWarehouses(QFilter filter) {
    // Warehouse setups are limited to those with initstatus "B"; an optional extra filter is ANDed
    // on, and a null filter leaves only this condition.
    QFilter initf = new QFilter("initstatus", "=", "B");
    String selectProperties = "org,warehouse";
    initf = filter == null ? initf : initf.and(filter);
    Map<Object, DynamicObject> orgWarehouseMap =
        BusinessDataServiceHelper.loadFromCache("im_warehousesetup", selectProperties, initf.toArray());
    return orgWarehouseMap;
  }

  /**
   * 
   * 校验未审核单据
   * 
   * @param dataEntity
   * @param successRows
   * @param checkMap
   * @return key为组织仓库，value为提示信息与单据编号
   */
  public static Map<String, Map<String, String>> checkUnAuditBill(DynamicObjectCollection dataEntity,
      List<Integer> successRows, Map<String, Boolean> checkMap) {
    // Only forms that have metadata in bos_entityobject are checked, so balance bills that do not
    // exist in this deployment are never queried.
    List<String> closeAcctBillList = InvBalanceConst.getBalBillList();
    DynamicObjectCollection existBills = QueryServiceHelper.query("bos_entityobject", "number",
        new QFilter("number", "in", closeAcctBillList).toArray());
    List<String> existBillList = new ArrayList<>(16);
    for (DynamicObject existBill : existBills) {
      existBillList.add(existBill.getString("number"));
    }
    DataSet allDataSet = null;
    // The same chunking of success rows is reused for every form, giving forms × chunks queries in
    // total.
    List<List<Integer>> partition = Lists.partition(successRows, SPLIT_ROWS_SIZE);
    for (String formId : existBillList) {
      for (List<Integer> splitSuccessRows : partition) {
        // The filter is null when a chunk has no usable rows or the status checkboxes turn the
        // check off; a null filter makes getCheckFailedBills return null, which mergeDataSet
        // skips.
        QFilter unAuditFilter = getUnAuditBillFilter(dataEntity, splitSuccessRows, formId, checkMap);
        DataSet unAuditBills = getCheckFailedBills(formId, unAuditFilter);
        // All forms and chunks are unioned into one DataSet, which stays null when nothing was
        // queried.
        allDataSet = mergeDataSet(allDataSet, unAuditBills);
      }
    }
    // A null DataSet yields an empty message map.
    return getUnAuditCheckMsgMap(allDataSet);
  }

  private static Map<String, Map<String, String>> getUnAuditCheckMsgMap(DataSet unAuditBillDataSet) {
    Map<String, Map<String, String>> failMsgMap = new HashMap<>();
    if (unAuditBillDataSet == null) {
      return failMsgMap;
    }
    // Two parallel maps, both keyed by pair then form id: one collects bill numbers, the other the
    // statuses seen, which later pick the message wording.
    Map<String, Map<String, Set<String>>> rowUnAuditBillMap = new HashMap<>();
    Map<String, Map<String, Set<String>>> rowStatusMap = new HashMap<>();
    for (Row unAuditBill : unAuditBillDataSet) {
      String formId = unAuditBill.getString("formid");
      String orgWarehouseKey =
          getOrgWarehouseKey(unAuditBill.getString("org"), unAuditBill.getString("warehouse"));
      rowUnAuditBillMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
      rowStatusMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
      rowUnAuditBillMap.get(orgWarehouseKey).putIfAbsent(formId, new HashSet<>());
      rowStatusMap.get(orgWarehouseKey).putIfAbsent(formId, new HashSet<>());
      rowUnAuditBillMap.get(orgWarehouseKey).get(formId).add(unAuditBill.getString("billno"));
      rowStatusMap.get(orgWarehouseKey).get(formId).add(unAuditBill.getString("billstatus"));
    }
    for (Entry<String, Map<String, Set<String>>> rowUnAuditBillEntry : rowUnAuditBillMap.entrySet()) {
      String orgWarehouseKey = rowUnAuditBillEntry.getKey();
      Map<String, Set<String>> formUnAuditBillMap = rowUnAuditBillEntry.getValue();
      Map<String, Set<String>> formStatusMap = rowStatusMap.get(orgWarehouseKey);
      failMsgMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
      for (Entry<String, Set<String>> formUnAuditBillEntry : formUnAuditBillMap.entrySet()) {
        String formId = formUnAuditBillEntry.getKey();
        Set<String> statusSet = formStatusMap.get(formId);
        String billNo = StringUtils.join(formUnAuditBillEntry.getValue().toArray(), ",");
        // The message text, including the form display name, is the inner key, and the value is
        // the comma-joined bill numbers; the sets remove duplicates produced by the unions.
        failMsgMap.get(orgWarehouseKey).put(getUnAuditCheckMsg(formId, statusSet), billNo);
      }
    }
    return failMsgMap;
  }

  /**
   * Shared key format for all message maps, for example "100,200".
   */
  public static String getOrgWarehouseKey(String orgId, String warehouseId) {
    return orgId + "," + warehouseId;
  }

  private static String getUnAuditCheckMsg(String formId, Set statusSet) {
    StringBuilder statusMsgBuilder = new StringBuilder();
    String billHint = CloseAccountConst.getUNAUDITFORMAT();

    // Status A plus B selects the combined format, A alone or B alone its own format, and any
    // other mix keeps the general unaudited format.
    if (statusSet != null && !CollectionUtils.isEmpty(statusSet)) {
      if (statusSet.contains(EnumBillStatus.A.toString())
          && statusSet.contains(EnumBillStatus.B.toString())) {
        billHint = CloseAccountConst.getTEMPORARYANDSUBMITFORMAT();
      } else if (statusSet.contains(EnumBillStatus.A.toString())) {
        billHint = CloseAccountConst.getTEMPORARYSTORAGEFORMAT();
      } else if (statusSet.contains(EnumBillStatus.B.toString())) {
        billHint = CloseAccountConst.getSUBMITFORMAT();
      }
    }
    // "#formId" is appended after the hint before formatting, so the text keeps the form id after
    // its "#" and each form gets a distinct key; the display name fills the format's placeholder.
    statusMsgBuilder.append(billHint).append("#").append(formId);
    String localEntityName = EntityMetadataCache.getDataEntityType(formId).getDisplayName().getLocaleValue();
    return String.format(statusMsgBuilder.toString(), localEntityName);
  }

  /**
   * 
   * 校验委外完工入库单是否未转应付
   * 
   * @param dataEntity
   * @param successRows
   * @param checkMap
   * @return key为组织仓库，value为提示信息与单据编号
   */
  public static Map<String, Map<String, String>> checkOmcToAPBill(DynamicObjectCollection dataEntity,
      List<Integer> successRows, Map<String, Boolean> checkMap) {
    // 单据元数据不存在时跳过校验
    DynamicObject omcBill = QueryServiceHelper.queryOne("bos_entityobject", "number",
        new QFilter("number", "=", "im_mdc_omcmplinbill").toArray());
    // Returns an empty map without querying when this form has no metadata.
    if (omcBill == null) {
      return new HashMap<>();
    }
    DataSet allOmcToApBills = null;
    List<List<Integer>> partition = Lists.partition(successRows, SPLIT_ROWS_SIZE);
    for (List<Integer> splitSuccessRows : partition) {
      QFilter omcToApFilter = getOmcToApFilter(dataEntity, splitSuccessRows, checkMap);
      // getCheckFailedBills adds a second query on org and billentry.outwarehouse for this form,
      // so bills are caught through either warehouse field.
      DataSet omcToApBills = getCheckFailedBills("im_mdc_omcmplinbill", omcToApFilter);
      allOmcToApBills = mergeDataSet(allOmcToApBills, omcToApBills);
    }
    return getOmcToApCheckMsgMap(allOmcToApBills);
  }

  private static Map<String, Map<String, String>> getOmcToApCheckMsgMap(DataSet allOmcToApBills) {
    Map<String, Map<String, String>> failMsgMap = new HashMap<>();
    if (allOmcToApBills == null) {
      return failMsgMap;
    }
    Map<String, Map<String, Set<String>>> omcToApBillMap = new HashMap<>();
    for (Row bill : allOmcToApBills) {
      String formId = bill.getString("formid");
      String orgWarehouseKey = getOrgWarehouseKey(bill.getString("org"), bill.getString("warehouse"));
      omcToApBillMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
      omcToApBillMap.get(orgWarehouseKey).putIfAbsent(formId, new HashSet<>());
      omcToApBillMap.get(orgWarehouseKey).get(formId).add(bill.getString("billno"));
    }

    for (Entry<String, Map<String, Set<String>>> rowUnAuditBillEntry : omcToApBillMap.entrySet()) {
      String orgWarehouseKey = rowUnAuditBillEntry.getKey();
      Map<String, Set<String>> formUnAuditBillMap = rowUnAuditBillEntry.getValue();
      failMsgMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
      for (Entry<String, Set<String>> formUnAuditBillEntry : formUnAuditBillMap.entrySet()) {
        String formId = formUnAuditBillEntry.getKey();
        String billNo = StringUtils.join(formUnAuditBillEntry.getValue().toArray(), ",");
        // Same key scheme as the unaudited check: formatted hint plus "#formId" maps to
        // comma-joined bill numbers.
        failMsgMap.get(orgWarehouseKey).put(getOmcCheckMsg(formId), billNo);
      }
    }
    return failMsgMap;
  }

  private static String getOmcCheckMsg(String formId) {
    StringBuilder failMsgBuilder = new StringBuilder();
    String billHint = CloseAccountConst.getNotConvertAp();
    failMsgBuilder.append(billHint).append("#").append(formId);
    String localEntityName = EntityMetadataCache.getDataEntityType(formId).getDisplayName().getLocaleValue();
    return String.format(failMsgBuilder.toString(), localEntityName);
  }


  /**
   * 校验单据是否已结算
   * 
   * @param dataEntity
   * @param successRows
   * @param checkMap
   * @return
   */
  public static Map<String, Map<String, String>> checkUnSettleBill(DynamicObjectCollection dataEntity,
      List<Integer> successRows, Map<String, Boolean> checkMap) {
    // 不参与结算校验的单据
    List<String> excludeBillS = Arrays.asList("im_locationtransfer", "im_assembbill",
        "im_disassemblebill", "im_adjustbill");
    // The balance bill list is copied so removeAll works on a separate list rather than the one
    // returned by getBalBillList.
    List<String> balBillList = new ArrayList<>(InvBalanceConst.getBalBillList());
    balBillList.removeAll(excludeBillS);
    QFilter billFilter = new QFilter("bill", "in", balBillList);
    // Settlement configs are keyed by primary key, and several configs can name the same bill
    // form, which formIdSet below reduces to one query run per form.
    Map<Object, DynamicObject> settleCfgMap = BusinessDataServiceHelper
        .loadFromCache("ism_interorgsettlecfg", "bill", billFilter.toArray());
    DataSet allCheckBills = null;
    Set<String> formIdSet = new HashSet<>(16);
    for (Entry<Object, DynamicObject> settleCfg : settleCfgMap.entrySet()) {
      DynamicObject settleCfgValue = settleCfg.getValue();
      if (settleCfgValue != null) {
        // The referenced bill's id is used directly as the form id for querying.
        String formId = settleCfgValue.getString("bill_id");
        if (formIdSet.contains(formId)) {
          continue;
        }
        formIdSet.add(formId);
        // Each configured form gets its own chunked queries over the success rows, unioned into
        // one DataSet.
        List<List<Integer>> partition = Lists.partition(successRows, SPLIT_ROWS_SIZE);
        for (List<Integer> splitSuccessRows : partition) {
          QFilter unSettleFilter = getUnSettleBillFilter(dataEntity, splitSuccessRows, formId, checkMap);
          DataSet checkBills = getCheckFailedBills(formId, unSettleFilter);
          allCheckBills = mergeDataSet(allCheckBills, checkBills);
        }
      }
    }
    // No configured form or no usable filter means nothing is sent to the settlement service.
    if (allCheckBills == null) {
      return new HashMap<>();
    }
    // 表单id，单据id集合
    Map<String, Set<Long>> checkBillMap = new HashMap<>(16);
    // Keyed by bill id; keeps form id, bill number and the "#"-joined org and warehouse lists of
    // every union row for that id.
    Map<Long, Map<String, Object>> billInfoMap = new HashMap<>(16);
    for (Row checkBill : allCheckBills) {
      Long id = checkBill.getLong("id");
      String formId = checkBill.getString("formid");
      checkBillMap.putIfAbsent(formId, new HashSet<>());
      checkBillMap.get(formId).add(id);
      billInfoMap.putIfAbsent(id, new HashMap<>(16));
      Map<String, Object> billInfo = billInfoMap.get(id);
      billInfo.put("formid", checkBill.getString("formid"));
      billInfo.put("billno", checkBill.getString("billno"));
      // The same bill id can come back once per org and warehouse field in the union. The orgs and
      // warehouses are joined with "#" in step so the message can later be split back per pair.
      Object wareHouse = billInfo.get("warehouse");
      // The first row for a bill sets org and warehouse directly; each later row appends with "#",
      // for example "100#100" and "200#201".
      if (wareHouse == null) {
        billInfo.put("org", checkBill.getString("org"));
        billInfo.put("warehouse", checkBill.getString("warehouse"));
      } else {
        billInfo.put("org", billInfo.get("org") + "#" + checkBill.getString("org"));
        billInfo.put("warehouse", wareHouse + "#" + checkBill.getString("warehouse"));
      }
    }
    // The remote settlement service receives form id to bill ids and answers with an outcome
    // string mapped to bill ids; only "nosettle" and "settlefail" have a message format here.
    Map<String, Set<Long>> settleResultMap =
        (Map<String, Set<Long>>) DispatchServiceHelper.invokeBizService("scmc", "ism",
            "SettleBillService", "validateSettle", new Object[] {checkBillMap});
    return getUnSettleCheckMsgMap(settleResultMap, billInfoMap);
  }

  private static Map<String, Map<String, String>> getUnSettleCheckMsgMap(
      Map<String, Set<Long>> settleResultMap, Map<Long, Map<String, Object>> billInfoMap) {
    Map<String, Map<String, String>> unSettleCheckMsgMap = new HashMap<>();
    // Each outcome builds its own pair-to-form-to-bill-number map, then merges into the shared
    // result under its own message text.
    settleResultMap.forEach((settleResult, ids) -> {
      Map<String, Map<String, Set<String>>> unSettleMsgMap = new HashMap<>();
      String settleMsg = null;
      if ("nosettle".equals(settleResult)) {
        settleMsg = CloseAccountConst.getNotSETTLE();
      } else if ("settlefail".equals(settleResult)) {
        settleMsg = CloseAccountConst.getSETTLEFAILED();
      }
      for (Long id : ids) {
        Map<String, Object> billInfo = billInfoMap.get(id);
        String formId = (String) billInfo.get("formid");
        String billNo = (String) billInfo.get("billno");
        String warehouse = (String) billInfo.get("warehouse");
        // This splits the "#"-joined orgs and warehouses built above, so one bill is reported under
        // every org and warehouse pair it touches.
        String[] splitWarehouses = warehouse.split("#");
        String[] splitOrgs = ((String) billInfo.get("org")).split("#");
        // Index i walks both split arrays together; they were appended in step, so org i belongs
        // with warehouse i.
        for (int i = 0; i < splitWarehouses.length; i++) {
          String orgWarehouseKey = getOrgWarehouseKey(splitOrgs[i], splitWarehouses[i]);
          unSettleMsgMap.putIfAbsent(orgWarehouseKey, new HashMap<>());
          unSettleMsgMap.get(orgWarehouseKey).putIfAbsent(formId, new HashSet<>(16));
          unSettleMsgMap.get(orgWarehouseKey).get(formId).add(billNo);
        }
      }
      for (Entry<String, Map<String, Set<String>>> unSettleEntry : unSettleMsgMap.entrySet()) {
        unSettleCheckMsgMap.putIfAbsent(unSettleEntry.getKey(), new HashMap<>());
        Map<String, Set<String>> unSettleCheckMap = unSettleEntry.getValue();
        for (Entry<String, Set<String>> unSettleChekEntry : unSettleCheckMap.entrySet()) {
          String formId = unSettleChekEntry.getKey();
          // As in the other checks, "#formId" follows the hint so the key is unique per form, and
          // the display name fills the placeholder.
          String tipMsg = settleMsg + "#" + formId;
          String localEntityName =
              EntityMetadataCache.getDataEntityType(formId).getDisplayName().getLocaleValue();
          String billNo = StringUtils.join(unSettleChekEntry.getValue().toArray(), ",");
          unSettleCheckMsgMap.get(unSettleEntry.getKey()).put(String.format(tipMsg, localEntityName),
              billNo);
        }
      }
    });
    return unSettleCheckMsgMap;
  }

  /**
   * Every form is first queried on org and billentry.warehouse; listed forms add queries on other
   * org or warehouse fields and union them. For example im_transoutbill runs three queries: org
   * with warehouse, org with inwarehouse, and inorg with inwarehouse.
   */
  private static DataSet getCheckFailedBills(String formId, QFilter billFilters) {
    String orgf = "org";
    String warehousef = "billentry.warehouse";
    DataSet dycs = getUnAuditBillDycs(billFilters, formId, orgf, warehousef);
    // These cases must stay aligned with getOrgWarehouseDateFilters, which builds filter clauses
    // on the same alternative fields.
    switch (formId) {
      case "im_assembbill":
      case "im_disassemblebill":
      case "im_adjustbill":
        orgf = "org";
        warehousef = "billentry.afterentity.warehouse1";
        dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        break;
      case "im_purinbill":
      case "im_mdc_omcmplinbill":
      case "im_mdc_ominbill":
      case "im_ospurinbill":
        orgf = "org";
        warehousef = "billentry.outwarehouse";
        dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        break;
      case "im_saloutbill":
        orgf = "org";
        warehousef = "billentry.inwarehouse";
        dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        break;
      case "im_transdirbill":
        // For direct transfers the extra query reads the outgoing organization together with the
        // outgoing warehouse.
        orgf = "outorg";
        warehousef = "billentry.outwarehouse";
        DataSet spDataSet = getUnAuditBillDycs(billFilters, formId, orgf, warehousef);
        dycs = mergeDataSet(dycs, spDataSet);
        break;
      case "im_transoutbill":
        orgf = "org";
        warehousef = "billentry.inwarehouse";
        dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        orgf = "inorg";
        warehousef = "billentry.inwarehouse";
        dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        break;
      case "im_transinbill":
        orgf = "org";
        warehousef = "billentry.outwarehouse";
        dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        orgf = "outorg";
        warehousef = "billentry.outwarehouse";
        dycs = mergeDataSet(dycs, getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        break;
      default:
        break;
    }
    return dycs;
  }

  /**
   * Null-tolerant union: either side may be null, and both null returns null so callers can start
   * from a null accumulator.
   */
  private static DataSet mergeDataSet(DataSet dataSet1, DataSet dataSet2) {
    if (dataSet1 != null && dataSet2 != null) {
      return dataSet1.union(dataSet2);
    }
    if (dataSet1 != null) {
      return dataSet1;
    } else if (dataSet2 != null) {
      return dataSet2;
    }
    return null;
  }

  private static void addFailRows(DynamicObjectCollection dataEntity, List<Integer> successRows,
      List<Integer> failRows, Map<String, DynamicObjectCollection> failedBillMap, String formId,
      DynamicObjectCollection failedBills) {
    // Pair keys come from the failed bills' org and warehouse columns, in the same "org,warehouse"
    // format built for each row.
    List<String> orgWarehouseKeys = new ArrayList<>(16);
    addOrgWarehouseKey(orgWarehouseKeys, failedBills);
    for (Integer item : successRows) {
      DynamicObject org = dataEntity.get(item).getDynamicObject("org");
      DynamicObject warehouse = dataEntity.get(item).getDynamicObject("warehouse");
      String orgWarehouseKey = org.getPkValue() + "," + warehouse.getPkValue();
      // Each success row whose pair has a failed bill records those bills under formId and is
      // added to failRows.
      if (orgWarehouseKeys.contains(orgWarehouseKey)) {
        failedBillMap.computeIfAbsent(formId, k -> new DynamicObjectCollection());
        if (!failedBillMap.get(formId).equals(failedBills)) {
          failedBillMap.get(formId).addAll(failedBills);
        }
        failRows.add(item);
      }
    }
  }

  /**
   * 
   * 更新关账日期记录（以天为单位）
   * 
   * @param dataEntity
   * @param successRows 校验成功行索引
   * @param updateDycs 新建的关账记录
   * @param dateEqualLastDateRows 关账日期等于上次关账日期的行索引
   * @param failRows 校验失败行索引
   */
  public static void updateCloseRecord(DynamicObjectCollection dataEntity, List<Integer> successRows,
      List<DynamicObject> updateDycs, List<Integer> dateEqualLastDateRows, List<Integer> failRows) {
    // Failed rows are dropped from both lists first, so only rows passing every check are revived
    // or recreated. For example success [1,2,3], equal [2] and fail [3] revive row 2's record and
    // build a new one for row 1.
    successRows.removeAll(failRows);
    dateEqualLastDateRows.removeAll(failRows);
    updateCloseRecordDyc(dataEntity, dateEqualLastDateRows);
    List<Integer> dateNotEqualLastDateRows = new ArrayList<>(successRows);
    dateNotEqualLastDateRows.removeAll(dateEqualLastDateRows);
    // New records are only appended to updateDycs and not saved here, so the caller must persist
    // them.
    createRecordDycs(dataEntity, dateNotEqualLastDateRows, updateDycs);
  }

  /**
   * 按关账记录更新余额日期
   * 
   * @param closeRecordDycs
   */
  public static void updateBalEndate(List<DynamicObject> closeRecordDycs) {
    // Each record contributes one parameter array of closedate, org id, warehouse id and closedate
    // again, whose order must match the placeholders of getUpdateBalDateSql.
    List<Object[]> insertList = new ArrayList<>(closeRecordDycs.size() * 4);
    for (DynamicObject item : closeRecordDycs) {
      DynamicObject org = item.getDynamicObject("org");
      DynamicObject warehouse = item.getDynamicObject("warehouse");
      insertList
          .add(new Object[] {item.get("closedate"), org.getPkValue(), warehouse.getPkValue(), item.get("closedate")});
    }
    // All updates go as a single batch on the "im" route.
    DB.executeBatch(new DBRoute("im"), InvBalanceConst.getUpdateBalDateSql(), insertList);
  }

  /**
   * Builds a detached stub holding only id and name, enough to display org or warehouse names
   * without loading them.
   */
  private static DynamicObject getDynamicObject(String entityType, String name, Long id) {
    DynamicObject dyc = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityType));
    dyc.set("id", id);
    dyc.set("name", name);
    return dyc;
  }

  /**
   * One clause per organization, org.id equal to the key and warehouse.id in its set, ORed
   * together; for example {100: [200, 201]} matches org 100 with warehouse 200 or 201. An empty
   * map returns null.
   */
  private static QFilter buildOrgWarehousesFilter(Map<Long, Set<Long>> orgWarehouseMap) {
    QFilter orgWarehouseFilters = null;
    for (Entry<Long, Set<Long>> entry : orgWarehouseMap.entrySet()) {
      QFilter orgf = new QFilter("org.id", "=", entry.getKey());
      QFilter orgWarehousef = new QFilter("warehouse.id", "in", entry.getValue().toArray());
      orgWarehousef.and(orgf);
      orgWarehouseFilters =
          orgWarehouseFilters == null ? orgWarehousef : orgWarehouseFilters.or(orgWarehousef);
    }
    return orgWarehouseFilters;
  }

  public static DataSet getUnAuditBillDycs(QFilter orgWarehouseFilters, String formId, String orgf,
      String warehousef) {
    // Each field is aliased so results share column names org and warehouse, for example "outorg
    // org" or "billentry.inwarehouse warehouse", letting different field variants be unioned.
    orgf = orgf + " " + "org";
    warehousef = warehousef + " " + "warehouse";
    // A constant column carries the form id so rows stay identifiable after unions across forms.
    String formIdf = "'" + formId + "' as formid";
    // Grouping by every column collapses the repeated rows an entry-level field produces, leaving
    // one row per bill, org and warehouse.
    String[] groups =
        Arrays.asList("formid", "org", "warehouse", "id", "billno", "billstatus").toArray(new String[0]);
    String selectProperties = StringUtils.join(
        Arrays.asList(formIdf, orgf, warehousef, "id", "billno", "billstatus").toArray(new String[0]), ",");
    if (orgWarehouseFilters != null) {
      // The query name joins the form id and field expressions, so each field variant gets a
      // distinct name; a null filter skips the query and returns null.
      return QueryServiceHelper.queryDataSet(formId + orgf + warehousef, formId, selectProperties,
          orgWarehouseFilters.toArray(), null).groupBy(groups).finish();
    }
    return null;
  }

  private static QFilter getOrgWarehouseDateFilters(DynamicObjectCollection dataEntity,
      List<Integer> successRows, String formId) {
    // 仓库过滤，所选中的仓库组织
    QFilter closef = null;
    for (Integer item : successRows) {
      // The base clause for each row is org with billentry.warehouse, bounded by the row's closing
      // window.
      closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, true, false, "billentry.", null);
      switch (formId) {
        case "im_assembbill":
        case "im_disassemblebill":
        case "im_adjustbill":
          // For these forms the clause uses billentry.afterentity.warehouse1, because the default
          // branch appends "1" to afterentity warehouse fields.
          closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, true, false,
              "billentry.afterentity.", formId);
          break;
        case "im_purinbill":
        case "im_mdc_omcmplinbill":
        case "im_mdc_ominbill":
        case "im_ospurinbill":
        case "im_transinbill":
          // Purchase-like forms take the purchase path, adding org with billentry.outwarehouse;
          // im_transinbill takes the transfer path and adds org and outorg, each with
          // billentry.outwarehouse.
          closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, true, false, "billentry.", formId);
          break;
        case "im_saloutbill":
        case "im_transdirbill":
        case "im_transoutbill":
          // With the out flag set, im_saloutbill adds org with billentry.inwarehouse,
          // im_transoutbill adds org and inorg with billentry.inwarehouse, and im_transdirbill
          // takes the default path with outorg and billentry.outwarehouse.
          closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, true, true, "billentry.", formId);
          break;
        default:
          break;
      }
    }
    // 单据存在单据类型映射时，增加单据类型的过滤条件
    Map<String, String> mdcBillTypeMap = InvBalanceConst.getMdcBillTypeMap();
    String billType = mdcBillTypeMap.get(formId);
    // Forms without a bill-type mapping, or chunks without usable rows, return the filter
    // unchanged.
    if (null == billType || null == closef) {
      return closef;
    }
    List<String> billTypes = new ArrayList<>();
    DynamicObjectCollection bosBillTypes = QueryServiceHelper.query("bos_billtype", "number",
        new QFilter[] {new QFilter("billformid", "=", formId)});
    if (null == bosBillTypes || 0 == bosBillTypes.size()) {
      // When no bill types are registered for the form, the mapped bill type number is used as the
      // only allowed value.
      return closef.and("billtype.number", "=", billType);
    }
    for (DynamicObject bosBillType : bosBillTypes) {
      billTypes.add(bosBillType.getString("number"));
    }
    // Otherwise every bill type number registered for the form is allowed.
    return closef.and("billtype.number", "in", billTypes);
  }

  /**
   * 获取未审核单据过滤条件
   * 
   * @param dataEntity
   * @param successRows
   * @param formId
   * @param checkMap
   * @return
   */
  private static QFilter getUnAuditBillFilter(DynamicObjectCollection dataEntity,
      List<Integer> successRows, String formId, Map<String, Boolean> checkMap) {
    // A null window filter means no row in the chunk had both org and warehouse.
    QFilter orgWarehouseDateFilter = getOrgWarehouseDateFilters(dataEntity, successRows, formId);
    if (null == orgWarehouseDateFilter) {
      return orgWarehouseDateFilter;
    }
    // Explicitly unticking both the save and submit boxes turns the query off for this form.
    if (Boolean.FALSE.equals(checkMap.get("checkboxsave"))
        && Boolean.FALSE.equals(checkMap.get("checkboxsubmit"))) {
      return null;
    }
    MainEntityType dataType = MetadataServiceHelper.getDataEntityType(formId);
    IDataEntityProperty invSchemeType = dataType.findProperty("invscheme");
    QFilter unAuditFilter = getUnAuditFilter(checkMap);
    // Forms that have an invscheme field also require invscheme.isnotupdate to be false.
    if (invSchemeType != null) {
      QFilter invSchemeF = new QFilter("invscheme.isnotupdate", "=", false);
      // When getUnAuditFilter returns null, the whole filter becomes null and the form is not
      // queried.
      orgWarehouseDateFilter = unAuditFilter == null ? null
          : orgWarehouseDateFilter.and(unAuditFilter).and(invSchemeF);
    } else {
      orgWarehouseDateFilter = unAuditFilter == null ? null : orgWarehouseDateFilter.and(unAuditFilter);
    }
    return orgWarehouseDateFilter;
  }

  private static QFilter getUnSettleBillFilter(DynamicObjectCollection dataEntity, List<Integer> successRows,
      String formId, Map<String, Boolean> checkMap) {
    QFilter orgWarehouseDateFilter = getOrgWarehouseDateFilters(dataEntity, successRows, formId);
    if (null == orgWarehouseDateFilter) {
      return orgWarehouseDateFilter;
    }
    // An explicit false for the settlement checkbox turns the query off.
    if (Boolean.FALSE.equals(checkMap.get("checksettlestatus"))) {
      return null;
    }
    // Only audited bills are checked, and only those that are non-virtual or whose business type
    // domain is "6".
    QFilter qFilter = new QFilter("isvirtualbill", "=", NOT_VIRTUAL_BILL).or(BIZ_DOMAIN, "=", "6");
    orgWarehouseDateFilter = orgWarehouseDateFilter.and("billstatus", "=", BILL_STATUS_AUDIT).and(qFilter);
    return orgWarehouseDateFilter;
  }

  private static QFilter getOmcToApFilter(DynamicObjectCollection dataEntity, List<Integer> successRows,
      Map<String, Boolean> checkMap) {
    QFilter orgWarehouseDateFilter =
        getOrgWarehouseDateFilters(dataEntity, successRows, "im_mdc_omcmplinbill");
    if (null == orgWarehouseDateFilter) {
      return orgWarehouseDateFilter;
    }
    // An explicit false for the outsourcing-to-payable checkbox turns the query off.
    if (Boolean.FALSE.equals(checkMap.get("checkomctoap"))) {
      return null;
    }
    // Matches audited bills that still have unverified base quantity on some entry and have no
    // linked payable business bill.
    orgWarehouseDateFilter = orgWarehouseDateFilter.and(UNVERIFYBASEQTY, "!=", 0)
        .and("hasapbusbill", "=", HASNOTAPBUSBILL).and("billstatus", "=", BILL_STATUS_AUDIT);
    return orgWarehouseDateFilter;
  }

  /**
   * 根据勾选项构建单据状态过滤条件
   * 
   * @param checkMap
   * @return
   */
  private static QFilter getUnAuditFilter(Map<String, Boolean> checkMap) {
    QFilter unAuditFilter = null;
    // Both checkbox values are auto-unboxed, so callers must supply both keys. Save alone gives
    // status A, submit alone B, both give A or B, and neither gives null.
    if (checkMap.get("checkboxsave") && !checkMap.get("checkboxsubmit")) {
      unAuditFilter = new QFilter("billstatus", "=", EnumBillStatus.A);
    } else if (!checkMap.get("checkboxsave") && checkMap.get("checkboxsubmit")) {
      unAuditFilter = new QFilter("billstatus", "=", EnumBillStatus.B);
    } else if (checkMap.get("checkboxsave") && checkMap.get("checkboxsubmit")) {
      List<String> billstatus = new ArrayList<>(2);
      billstatus.add(EnumBillStatus.A.toString());
      billstatus.add(EnumBillStatus.B.toString());
      unAuditFilter = new QFilter("billstatus", "in", billstatus);
    }
    return unAuditFilter;
  }

  private static void addOrgWarehouseKey(List<String> keys, DynamicObjectCollection dycs) {
    for (DynamicObject item : dycs) {
      keys.add(item.getString("org") + "," + item.getString("warehouse"));
    }
  }

  private static QFilter buildOrgWarehouseDateFilter(DynamicObjectCollection dataEntity, Integer rowIndex,
      QFilter closef, boolean includeDate, Boolean isOutOrgWarehouse, String entryPre, String formId) {
    // Transfer forms get two clauses, purchase-like and sales-out forms one alternative clause,
    // and every other form or a null form id the default clause.
    if ("im_transoutbill".equals(formId) || "im_transinbill".equals(formId)) {
      closef = buildTransQfilter(dataEntity, rowIndex, closef, includeDate, isOutOrgWarehouse, entryPre);
    } else if ("im_purinbill".equals(formId) || "im_saloutbill".equals(formId)
        || "im_mdc_omcmplinbill".equals(formId) || "im_mdc_ominbill".equals(formId)
        || "im_ospurinbill".equals(formId)) {
      closef = buildPurAndSalQfilter(dataEntity, rowIndex, closef, includeDate, isOutOrgWarehouse, entryPre);
    } else {
      // For example entryPre "billentry.afterentity." with the out flag false gives
      // "billentry.afterentity.warehouse1", and entryPre "" gives plain "warehouse".
      String orgf = isOutOrgWarehouse ? "outorg" : "org";
      String warehousef = isOutOrgWarehouse ? entryPre + "outwarehouse" : entryPre + "warehouse";
      warehousef = entryPre.contains("afterentity") ? warehousef + "1" : warehousef;
      QFilter tmpf = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, orgf, warehousef);
      closef = addTmpQfilter(closef, tmpf);
    }
    return closef;
  }

  /**
   * Always uses field "org"; the flag only picks billentry.inwarehouse (true) or
   * billentry.outwarehouse (false).
   */
  private static QFilter buildPurAndSalQfilter(DynamicObjectCollection dataEntity, Integer rowIndex,
      QFilter closef, boolean includeDate, Boolean isOutOrgWarehouse, String entryPre) {
    QFilter transTmpfTwo = null;
    if (isOutOrgWarehouse) {
      transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org",
          entryPre + "inwarehouse");
    } else {
      transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org",
          entryPre + "outwarehouse");
    }
    // 加入过滤条件
    return addTmpQfilter(closef, transTmpfTwo);
  }

  /**
   * The flag picks the inbound pair (org and inorg with inwarehouse) or the outbound pair (org and
   * outorg with outwarehouse).
   */
  private static QFilter buildTransQfilter(DynamicObjectCollection dataEntity, Integer rowIndex,
      QFilter closef, boolean includeDate, boolean isOutOrgWarehouse, String entryPre) {
    QFilter transTmpfOne = null;
    QFilter transTmpfTwo = null;
    if (isOutOrgWarehouse) {
      transTmpfOne = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org",
          entryPre + "inwarehouse");
      transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "inorg",
          entryPre + "inwarehouse");
    } else {
      transTmpfOne = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org",
          entryPre + "outwarehouse");
      transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "outorg",
          entryPre + "outwarehouse");
    }
    // 加入过滤条件
    return addTmpQfilter(closef, transTmpfOne, transTmpfTwo);
  }

  /**
   * ORs each non-null clause onto the accumulator; if all are null the accumulator is returned
   * unchanged, possibly still null.
   */
  private static QFilter addTmpQfilter(QFilter closef, QFilter... transTmpfOnes) {
    for (QFilter qFilter : transTmpfOnes) {
      if (qFilter != null) {
        closef = closef == null ? qFilter : closef.or(qFilter);
      }
    }
    return closef;
  }

  /**
   * The values always come from the row's own org and warehouse; only the field names they are
   * compared against vary. Returns null when either is missing.
   */
  private static QFilter getOrgAndWhouseQfilter(DynamicObjectCollection dataEntity, Integer rowIndex,
      boolean includeDate, String orgf, String warehousef) {
    DynamicObject org = dataEntity.get(rowIndex).getDynamicObject("org");
    DynamicObject warehouse = dataEntity.get(rowIndex).getDynamicObject("warehouse");
    if (org != null && warehouse != null) {
      QFilter tmpf = new QFilter(orgf, "=", org.getPkValue());
      tmpf.and(new QFilter(warehousef, "=", warehouse.getPkValue()));
      if (includeDate) {
        // 存在上次关账日期时，只取上次关账日期之后的单据
        Date lastDate = dataEntity.get(rowIndex).getDate("lastclosedate");
        Date date = dataEntity.get(rowIndex).getDate("closedate");
        // 取关账日期次日零点作为单据时间区间的上限（不含）
        Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(date));
        QFilter closeDatef = new QFilter("bookdate", "<", closeDate);
        tmpf.and(closeDatef);
        if (lastDate != null) {
          // The lower bound is exclusive, so bills booked exactly at the last close date belong to
          // the earlier closing window.
          QFilter lastDatef = new QFilter("bookdate", ">", lastDate);
          tmpf.and(lastDatef);
        }
      }
      return tmpf;
    }
    return null;
  }

  private static QFilter buildOrgWarehouseFilter(QFilter closef, Object orgId, Object warehouseId,
      String orgf, String warehousef) {
    QFilter tmpf = new QFilter(orgf, "=", orgId);
    tmpf.and(new QFilter(warehousef, "=", warehouseId));
    // ORs the pair clause onto the accumulator, starting it when null.
    closef = closef == null ? tmpf : closef.or(tmpf);
    return closef;
  }

  /**
   * 为每一行创建一条仓库关账日期记录
   * 
   * @param dataEntity
   * @param dateNotEqualLastDateRows 关账日期不等于上次关账日期的行索引
   * @param updateDycs 新建的关账记录
   */
  private static void createRecordDycs(DynamicObjectCollection dataEntity,
      List<Integer> dateNotEqualLastDateRows, List<DynamicObject> updateDycs) {
    for (Integer item : dateNotEqualLastDateRows) {
      DynamicObject newRecord =
          new DynamicObject(MetadataServiceHelper.getDataEntityType("im_closeaccountrecord"));
      DynamicObject org = dataEntity.get(item).getDynamicObject("org");
      DynamicObject warehouse = dataEntity.get(item).getDynamicObject("warehouse");
      Date closeDate = dataEntity.get(item).getDate("closedate");
      newRecord.set("org", org);
      newRecord.set("warehouse", warehouse);
      // A missing date falls back to the start of today, although checkCloseDate already fails
      // rows with no date.
      closeDate = closeDate == null ? DateUtils.getDayStartTime(new Date()) : closeDate;
      // The stored date is normalized by DateUtils.getDate, the same normalization used when
      // comparing with existing records.
      newRecord.set("closedate", DateUtils.getDate(closeDate));
      updateDycs.add(newRecord);
    }
  }

  /**
   * Builds an OR of "org = id and warehouse = id" clauses, skipping elements lacking either; no
   * usable element gives null.
   */
  private static QFilter buildCloseFilter(DynamicObject[] orgWarehouses) {
    QFilter closef = null;
    for (DynamicObject item : orgWarehouses) {
      DynamicObject orgDyc = item.getDynamicObject("org");
      DynamicObject warehouseDyc = item.getDynamicObject("warehouse");
      if (!CommonUtils.isNull(orgDyc) && !CommonUtils.isNull(warehouseDyc)) {
        Object orgId = orgDyc.getPkValue();
        Object warehouseId = warehouseDyc.getPkValue();
        closef = buildOrgWarehouseFilter(closef, orgId, warehouseId, "org", "warehouse");
      }
    }
    return closef;
  }

  /**
   * 获取所有行组织与仓库map
   * 
   * @param dataEntity
   * @param selectRows
   * @return
   */
  private static Map<Long, Set<Long>> getOrgWarehouseMap(DynamicObjectCollection dataEntity,
      int[] selectRows) {
    Map<Long, Set<Long>> orgWarehouseMap = new HashMap<>();
    for (Integer item : selectRows) {
      DynamicObject orgDyc = dataEntity.get(item).getDynamicObject("org");
      DynamicObject warehouseDyc = dataEntity.get(item).getDynamicObject("warehouse");
      // The org and warehouse ids are cast to Long. A row missing org or warehouse is skipped.
      if (orgDyc == null || warehouseDyc == null) {
        continue;
      }
      orgWarehouseMap.computeIfAbsent((Long) orgDyc.getPkValue(), k -> new HashSet<>());
      // The lookup works with the Object key because it is the same Long instance that
      // computeIfAbsent just stored.
      orgWarehouseMap.get(orgDyc.getPkValue()).add((Long) warehouseDyc.getPkValue());
    }
    return orgWarehouseMap;
  }

  private static void updateCloseRecordDyc(DynamicObjectCollection dataEntity,
      List<Integer> dateEqualLastDateRows) {
    QFilter lastDatef = null;
    // Builds one clause per row matching its pair and normalized close date, ORed together.
    for (Integer item : dateEqualLastDateRows) {
      DynamicObject orgDyc = dataEntity.get(item).getDynamicObject("org");
      DynamicObject warehouseDyc = dataEntity.get(item).getDynamicObject("warehouse");
      if (orgDyc != null && warehouseDyc != null) {
        Date closeDate = dataEntity.get(item).getDate("closedate");
        QFilter tmpf = new QFilter("org", "=", orgDyc.getPkValue());
        tmpf.and(new QFilter("warehouse", "=", warehouseDyc.getPkValue()));
        tmpf.and(new QFilter("closedate", "=", DateUtils.getDate(closeDate)));
        lastDatef = lastDatef == null ? tmpf : lastDatef.or(tmpf);
      }
    }
    if (lastDatef == null) {
      return;
    }
    // Only deleted records with exactly that date are loaded, so a live record with the same date
    // is left as is and no new one is created for it.
    lastDatef.and(new QFilter("isdelete", "=", true));
    DynamicObject[] closeRecordDycs = BusinessDataServiceHelper
        .load("im_closeaccountrecord", "isdelete", lastDatef.toArray());
    for (DynamicObject closeDyc : closeRecordDycs) {
      closeDyc.set("isdelete", false);
    }
    // Clearing the delete flag and saving restores the earlier record instead of adding a second
    // one with the same date.
    SaveServiceHelper.save(closeRecordDycs);
  }
}
