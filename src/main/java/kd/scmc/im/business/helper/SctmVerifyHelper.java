/*
 * Turns payable verification records into changes to the payable quantity and payable amount on
 * subcontract order entries: verification adds them and reversal subtracts them. Both public entry
 * points merge the records by entry key in buildVerifyModel. For outsourced purchase receipt
 * entries, that step also looks up the linked order entry and the join-price quantities.
 * addPurBillRWParam then groups one update row per linked entry under the record's org.
 * updateStmBill keeps only rows whose org is the order entry's settlement org and runs one batch
 * update inside a transaction. getApEntryList and addTargetRowId walk BOTP tracker links from
 * source entries to ap_finapbill detail entries.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.consts.APVerifyAsstEntryModel;
import kd.scmc.im.consts.APVerifyEntryModel;
import kd.scmc.im.enums.PrecisionAccountEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * Stateless helper with only static members; all working data passes between methods as maps and
 * lists built per call.
 */
public class SctmVerifyHelper {
	
	/**
     * The Constant logger.
     */
    protected static final Log logger = LogFactory.getLog(SctmVerifyHelper.class);
	
	/**
	 * Records whose entity equals this key are looked up as receipt entries and may be linked to
	 * an order entry.
	 */
	private static final String ENTITY_OSPURINBILL = "im_ospurinbill";
	/**
	 * Only receipt entries whose upstream entity equals this key get a main bill entry id, so only
	 * they produce update rows.
	 */
	private static final String SCTM_SCPO = "sctm_scpo";
	
	/**
	 * Each map in disposeList is read by getVerifyEntryModel through keys such as entity, entrypk,
	 * orgid, verifyqty and verifyamt, plus an optional asstdata list. A null or empty list returns
	 * before any query or update.
	 */
	public static void processSctmVerifyResult(List<Map<String, Object>> disposeList)
    {
		logger.info("执行processSctmVerifyResult");
	    if (disposeList == null || disposeList.isEmpty()) {
	    	return;
	    }
	    // 主键 -> 单据分录对象模型
	    Map<Long, APVerifyEntryModel> verifyEntryModelMap = buildVerifyModel(disposeList, true);
	    // 组织 -> 订单更新参数
	    Map<Long, List<Object[]>> paramListOrgMap = new HashMap<>(verifyEntryModelMap.size());
	    for (APVerifyEntryModel verifyEntryModel : verifyEntryModelMap.values()) {
		      // 收集委外订单分录的应付数量和应付金额更新参数（本次核销数量和核销金额）
		      addPurBillRWParam(verifyEntryModel, paramListOrgMap);
	    } 
	    // Passing true selects the SQL that adds the verified quantity and amount to the order
	    // entries.
	    updateStmBill(paramListOrgMap, true);
   }
	
	/**
	 * Mirrors processSctmVerifyResult, but the final update subtracts the same quantities and
	 * amounts, undoing an earlier verification.
	 */
	public static void processSctmUnVerifyResult(List<Map<String, Object>> disposeList) {
	    if (disposeList == null || disposeList.isEmpty()) {
	      return;
	    } 
	    // 反核销 反向扣减应付数量和应付金额
	    Map<Long, APVerifyEntryModel> verifyEntryModelMap = buildVerifyModel(disposeList, false);
	    Map<Long, List<Object[]>> paramListOrgMap = new HashMap<>(verifyEntryModelMap.size());
	    for (APVerifyEntryModel verifyEntryModel : verifyEntryModelMap.values()) {
	      addPurBillRWParam(verifyEntryModel, paramListOrgMap);
	    } 
	    updateStmBill(paramListOrgMap, false);
	}

	/**
	 * TX.required joins a running transaction or opens one. Any exception marks it for rollback
	 * before rethrowing, so a failed batch leaves no partial updates committed by this handle.
	 */
	private static void updateStmBill(Map<Long, List<Object[]>> paramListOrgMap, boolean isVerify) {
		String sql;
		try (TXHandle h = TX.required()) {
			try {
				if (!paramListOrgMap.isEmpty()) {
					// 获取过滤后的参数
					List<Object[]> paramListPass = queryEntryIds(paramListOrgMap);
					if (paramListPass.size() >0) {
						// Rows are sorted by order entry id (index 2), so batches touching the
						// same entries update them in the same order. Non-Long ids compare as
						// equal and keep their relative order because List.sort is stable.
						paramListPass.sort((Object[] o1, Object[] o2) -> {
							if (o1[2] instanceof Long && o2[2] instanceof Long) {
								return ((Long) o1[2]).compareTo(((Long) o2[2]));
							}
							return 0;
						});
						if (isVerify) {
							// Placeholders match the {qty, amt, entryId} layout built in
							// addPurBillRWParam; for example qty 5, amount 100 on entry 1001 adds
							// 5 and 100 to that row.
							sql = "update t_sctm_scpoentry_r set fpayablepriceqty = fpayablepriceqty+?, fpayableamount= fpayableamount+? where fentryid=? ";
						} else {
							sql = "update t_sctm_scpoentry_r set fpayablepriceqty = fpayablepriceqty-?, fpayableamount= fpayableamount-? where fentryid=? ";
						}
						DB.executeBatch(new DBRoute("scm"), sql, paramListPass);
					}
				}
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Skips models with a null or zero main bill entry id; that id is only set in
	 * addEntryModelInfo for receipts sourced from sctm_scpo. Rows are grouped by the record's org,
	 * which queryEntryIds later checks against the settlement org.
	 */
	private static void addPurBillRWParam(APVerifyEntryModel verifyEntryModel, Map<Long, List<Object[]>> paramListOrgMap) {
		Long mainBillEntryid = verifyEntryModel.getMainBillEntryid();
		if (mainBillEntryid != null && mainBillEntryid != 0) {
			BigDecimal verifyQty = verifyEntryModel.getVerifyQty();
			BigDecimal verifyAmt = verifyEntryModel.getVerifyAmt();
			Long orgid = verifyEntryModel.getOrgid();
	
			Object[] qtyParam = { verifyQty, verifyAmt, mainBillEntryid };
			List<Object[]> purBillQtyParamList = paramListOrgMap.get(orgid);
			if (purBillQtyParamList == null) {
				purBillQtyParamList = new ArrayList<Object[]>();
				paramListOrgMap.put(orgid, purBillQtyParamList);
			}
			purBillQtyParamList.add(qtyParam);
		}
	}
	
	/**
	 * Keeps a parameter row only if the map key it sits under equals the settlement org stored on
	 * its order entry. For example, rows under org 10 for entries 1001 and 1002, where 1002
	 * settles in org 20, leave only the row for 1001.
	 */
	private static List<Object[]> queryEntryIds(Map<Long, List<Object[]>> paramListOrgMap) {
		// 过滤后的参数
		List<Object[]> paramListPass = new ArrayList<Object[]>();
		List<String> entryIdList = new ArrayList<>(paramListOrgMap.size());
		for (List<Object[]> purBillParams : paramListOrgMap.values()) {
			for (Object[] purBillParam : purBillParams) {
				Long entryId = (Long) purBillParam[2];
				entryIdList.add(entryId.toString());
			}
		}
		// The IN list is never empty here: updateStmBill calls this only for a non-empty map, and
		// every list in it holds at least one row.
		String entryIds = "(" + String.join(",", entryIdList) + ")";
		// 结算组织 -> 委外订单分录ID
		Map<Long, List<Long>> entrySettleOrgMapping = new HashMap<>(16);
		String querySQL = "select fentryid,fentrysettleorgid from t_sctm_scpoentry where fentryid in " + entryIds;
		try (DataSet ds = DB.queryDataSet("getsctmbillmainentryid", new DBRoute("scm"), querySQL, null)) {
			Iterator<Row> rowIterator = ds.iterator();
			while (rowIterator.hasNext()) {
				Row data = rowIterator.next();
				// 委外订单分录ID
				Long fEntryId = data.getLong("fentryid");
				// 委外订单分录的结算组织
				Long fEntrySettleOrgId = data.getLong("fentrysettleorgid");
	
				List<Long> fEntryIds = entrySettleOrgMapping.get(fEntrySettleOrgId);
				if (fEntryIds == null) {
					fEntryIds = new ArrayList<>();
					entrySettleOrgMapping.put(fEntrySettleOrgId, fEntryIds);
				}
				fEntryIds.add(fEntryId);
			}
		}
		for (Map.Entry<Long, List<Object[]>> entry : paramListOrgMap.entrySet()) {
			Long orgId = entry.getKey();
			List<Object[]> paramList = entry.getValue();
			Iterator<Object[]> paramListIterator = paramList.iterator();
			// 获取本结算组织下的所有委外订单分录ID
			List<Long> fEntryIds = entrySettleOrgMapping.get(orgId);
			while (paramListIterator.hasNext()) {
				Object[] param = paramListIterator.next();
				Object o = param[2];
				// Entries absent from the query, or whose settlement org has no key in the map,
				// get a null list and are dropped.
				if (fEntryIds != null && fEntryIds.contains(o)) {
					paramListPass.add(param);
				}
			}
		}
		return paramListPass;
   }
   
   /**
    * Merges records that share an entry key: the later model absorbs the earlier one's quantity,
    * base quantity, amount and auxiliary rows, then replaces it. Two records for entry 7 with
    * quantities 3 and 2 become one model with quantity 5. isVerify only affects the join-price
    * step.
    */
   private static Map<Long, APVerifyEntryModel> buildVerifyModel(List<Map<String, Object>> disposeList, boolean isVerify) {
      // 主键 -> 单据分录对象模型
		Map<Long, APVerifyEntryModel> verifyEntryModelMap = new HashMap<>(disposeList.size());
		List<Long> inForPo = new ArrayList<>(16);
		for (Map<String, Object> dispose : disposeList) {
			APVerifyEntryModel entryModel = getVerifyEntryModel(dispose);
			Long entryModelPk = entryModel.getEntryPk();
			APVerifyEntryModel unVerifyEntryModel = verifyEntryModelMap.get(entryModelPk);
			if (unVerifyEntryModel != null) {
				entryModel.setVerifyQty(entryModel.getVerifyQty().add(unVerifyEntryModel.getVerifyQty()));
				entryModel.setVerifyBaseQty(entryModel.getVerifyBaseQty().add(unVerifyEntryModel.getVerifyBaseQty()));
				entryModel.setVerifyAmt(entryModel.getVerifyAmt().add(unVerifyEntryModel.getVerifyAmt()));
	
				List<APVerifyAsstEntryModel> unVerifyEntryModelAsstEntry = unVerifyEntryModel.getAsstEntrys();
				if (!unVerifyEntryModelAsstEntry.isEmpty()) {
					entryModel.getAsstEntrys().addAll(unVerifyEntryModelAsstEntry);
				}
			}
			verifyEntryModelMap.put(entryModelPk, entryModel);
			// Each receipt entry id is collected once, so a single query covers all of them.
			if (ENTITY_OSPURINBILL.equals(entryModel.getEntity()) && !inForPo.contains(entryModelPk)) {
				inForPo.add(entryModelPk);
			}
		}
		if (!inForPo.isEmpty()) {
			QFilter inForPoQF = new QFilter("billentry.id", "in", inForPo);
			// Queries only the fields that addEntryModelInfo and setRwJoinPirceQty read: the
			// upstream link, the material, unit precision and rounding, and the remaining and
			// already joined price quantities.
			DynamicObjectCollection inForPoBills = QueryServiceHelper.query(ENTITY_OSPURINBILL,
					"billentry.id,billentry.mainbillentity,"
					+ "billentry.mainbillentryid,"
					+ "billentry.material,billentry.unit.precision,"
					+ "billentry.unit.precisionaccount,"
					+ "billentry.remainjoinpriceqty,"
					+ "billentry.remainjoinpricebaseqty,"
					+ "billentry.joinpriceqty,"
					+ "billentry.joinpricebaseqty",
					inForPoQF.toArray());
			if (CollectionUtils.isNotEmpty(inForPoBills)) {
				for (DynamicObject inForPoBill : inForPoBills) {
					addEntryModelInfo(isVerify, verifyEntryModelMap, inForPoBill);
				}
			}
		}
		return verifyEntryModelMap;
   	}

	/**
	 * Rows with no matching model are ignored. Every matched model gets join-price quantities, but
	 * only order-sourced rows get the main bill entry id that leads to an update row.
	 */
	private static void addEntryModelInfo(Boolean isVerify, Map<Long, APVerifyEntryModel> verifyEntryModelMap,
		DynamicObject inForPoBillEntry) {
		Long entryId = inForPoBillEntry.getLong("billentry.id");
		APVerifyEntryModel apVerifyEntryModel = verifyEntryModelMap.get(entryId);
		if (apVerifyEntryModel == null) {
			return;
		}
		String mainbillentity = inForPoBillEntry.getString("billentry.mainbillentity");
		Long mainbillentryid = inForPoBillEntry.getLong("billentry.mainbillentryid");
	
		setRwJoinPirceQty(isVerify, inForPoBillEntry, apVerifyEntryModel);
	
		// A zero upstream entry id means the receipt has no upstream entry to update, so the model
		// stays without a link.
		if (0 != mainbillentryid && SCTM_SCPO.equals(mainbillentity)) {
			apVerifyEntryModel.setMainBillEntryid(mainbillentryid);
		}
	}

	/**
	 * Sums the auxiliary verify quantities into the quantity needed for join pricing and the
	 * auxiliary base quantities unconverted. It then caps both against the receipt entry's
	 * remaining quantities when verifying, or its already joined quantities when reversing.
	 */
	private static void setRwJoinPirceQty(Boolean isVerify, DynamicObject inForPoBillEntry,
			APVerifyEntryModel apVerifyEntryModel) {
		List<APVerifyAsstEntryModel> asstEntrys = apVerifyEntryModel.getAsstEntrys();
		// 参与定价数量和参与定价基本数量
		BigDecimal needJoinPriceQty = BigDecimal.ZERO;
		BigDecimal needJoinPriceBaseQty = BigDecimal.ZERO;
		BigDecimal verifyQty = apVerifyEntryModel.getVerifyQty();
		Long measureunit = apVerifyEntryModel.getMeasureunit();
		Long materialid = inForPoBillEntry.getLong("billentry.material");
		Integer precision = inForPoBillEntry.getInt("billentry.unit.precision");
		Integer precisionaccount = inForPoBillEntry.getInt("billentry.unit.precisionaccount");
	
		Map<String, String> cacheMap = new HashMap<>();
		// 辅计量单位转换率，换算率
		BigDecimal unit2ndRate;
		// Auxiliary rows marked as BOTP-generated are left out of the sums.
		for (APVerifyAsstEntryModel asstEntry : asstEntrys) {
			// 下推生成的辅助分录不进入参与定价计算
			if (asstEntry.isBotpGen()) {
				continue;
			}
			Long asstmeasureunit = asstEntry.getAsstmeasureunit();
			BigDecimal asstVerifyQty = asstEntry.getAsstVerifyQty();
			if (measureunit != null && asstmeasureunit != null && !measureunit.equals(asstmeasureunit)) {
				// 计量单位和辅计量单位不相等
				unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv(materialid, measureunit, asstmeasureunit, cacheMap);
				// 换算率有效且不为1时，按换算率将辅助计量的核销数量折算为计量单位数量
				if (unit2ndRate != null && BigDecimal.ZERO.compareTo(unit2ndRate) != 0
						&& BigDecimal.ONE.compareTo(unit2ndRate) != 0 && BigDecimal.ZERO.compareTo(verifyQty) != 0) {
					// Converts to the main unit by dividing by the rate, at the unit's precision
					// and rounding mode; rate 12, quantity 24 and precision 2 give 2.00.
					// Conversion is skipped when the model's own verify quantity is zero.
					asstVerifyQty = asstVerifyQty.divide(
							unit2ndRate, precision,
							PrecisionAccountEnum.getEnumByVal(precisionaccount));
				}
			}
			needJoinPriceQty = needJoinPriceQty.add(asstVerifyQty);
			needJoinPriceBaseQty = needJoinPriceBaseQty.add(asstEntry.getAsstVerifyBaseQty());
		}
		if (isVerify) {
			// 剩余参与定价基本数量
			BigDecimal remainJoinPriceBaseQty = inForPoBillEntry.getBigDecimal("billentry.remainjoinpricebaseqty");
			// 剩余参与定价数量
			BigDecimal remainJoinPriceQty = inForPoBillEntry.getBigDecimal("billentry.remainjoinpriceqty");
			// Caps only when both remaining values are smaller in magnitude than needed. Remaining
			// 3 and 3 against needed 5 and 5 gives 3 and 3; if only one is smaller, the needed
			// values are used.
			if (remainJoinPriceBaseQty.abs().compareTo(needJoinPriceBaseQty.abs()) < 0
					&& remainJoinPriceQty.abs().compareTo(needJoinPriceQty.abs()) < 0) {
				apVerifyEntryModel.setJoinPriceQty(remainJoinPriceQty);
				apVerifyEntryModel.setJoinPriceBaseQty(remainJoinPriceBaseQty);
			} else {
				// 否则直接填充待定价数量
				apVerifyEntryModel.setJoinPriceQty(needJoinPriceQty);
				apVerifyEntryModel.setJoinPriceBaseQty(needJoinPriceBaseQty);
			}
		} else {
			// 已参与定价数量
			BigDecimal joinPriceQty = inForPoBillEntry.getBigDecimal("billentry.joinpriceqty");
			// 已参与定价基本数量
			BigDecimal joinPriceBaseQty = inForPoBillEntry.getBigDecimal("billentry.joinpricebaseqty");
			// Uses the same rule against the already joined quantities, so a reversal never sets
			// more than was joined when both are smaller.
			if (joinPriceBaseQty.abs().compareTo(needJoinPriceBaseQty.abs()) < 0
					&& joinPriceQty.abs().compareTo(needJoinPriceQty.abs()) < 0) {
				apVerifyEntryModel.setJoinPriceQty(joinPriceQty);
				apVerifyEntryModel.setJoinPriceBaseQty(joinPriceBaseQty);
			} else {
				// 否则直接填充待定价数量
				apVerifyEntryModel.setJoinPriceQty(needJoinPriceQty);
				apVerifyEntryModel.setJoinPriceBaseQty(needJoinPriceBaseQty);
			}
		}
	}
   
	/**
	 * Returns, for each source entry of billType, the ap_finapbill detail entry ids reachable
	 * through BOTP links, directly or through intermediate bills, without duplicates. A null or
	 * empty input, or no links found, gives an empty map.
	 */
	private static Map<Long, List<Long>> getApEntryList(String billType, List<Long> entryIds) {
		// 查询出上游单据的目标ap_finapbill的单据体分录ID
		Map<Long, List<Long>> arEntryIdMap = new HashMap<>();
		if (entryIds == null || entryIds.isEmpty()) {
			return arEntryIdMap;
		}
		List<BFRow> loadTargetRowIds = BFTrackerServiceHelper.loadTargetRowIds(billType, "billentry", entryIds.toArray(new Long[]{}));
		if (loadTargetRowIds == null || loadTargetRowIds.isEmpty()) {
			return arEntryIdMap;
		}
		ConvertDataService reader2 = new ConvertDataService();
		TableDefine revcFmTableDefine = reader2.loadTableDefine("ap_finapbill", "detailentry");
		Long revcFmTableId = revcFmTableDefine.getTableId();
		ConvertDataService srReader = new ConvertDataService();
		TableDefine srTableDefine = srReader.loadTableDefine(billType, "billentry");
		Long srTableId = srTableDefine.getTableId();
	
		Map<Long, List<BFRowId>> targetRowMap = new HashMap<>();
		for (BFRow bfRow : loadTargetRowIds) {
			BFRowId sid = bfRow.getSId();
			Long sTableId = sid.getTableId();
			Long sentryId = sid.getEntryId();
			BFRowId tagertId = bfRow.getId();
			Long tagertEntryId = tagertId.getEntryId();
			// A chain starts only from links whose source table is billType's billentry table;
			// further hops are found by addTargetRowId regardless of table.
			if (sTableId != null && sTableId.equals(srTableId)) {
				List<BFRowId> list = targetRowMap.get(sentryId);
				if (list == null) {
					list = new ArrayList<>();
					targetRowMap.put(sentryId, list);
				}
	
				// Targets are compared by entry id alone, so a target already in the list is
				// neither added again nor expanded again.
				boolean isContains = false;
				for (BFRowId bfRowId : list) {
					if (bfRowId.getEntryId().equals(tagertEntryId)) {
						isContains = true;
					}
				}
				if (!isContains) {
					list.add(tagertId);
					addTargetRowId(loadTargetRowIds, tagertId, list);
				}
	
			}
		}
	
		for (Map.Entry<Long, List<BFRowId>> arEntrys : targetRowMap.entrySet()) {
			Long sEntryId = arEntrys.getKey();
			List<BFRowId> tagerIdList = arEntrys.getValue();
			for (BFRowId tagerId : tagerIdList) {
				Long tableId = tagerId.getTableId();
				// Only targets in the ap_finapbill detailentry table are kept; intermediate rows
				// were needed only to reach them.
				if (revcFmTableId.equals(tableId)) {
					List<Long> list = arEntryIdMap.get(sEntryId);
					if (list == null) {
						list = new ArrayList<>();
						arEntryIdMap.put(sEntryId, list);
					}
					Long tagerEntryId = tagerId.getEntryId();
					if (!list.contains(tagerEntryId)) {
						list.add(tagerEntryId);
					}
				}
			}
		}
		return arEntryIdMap;
	}
	
	/**
	 * Walks depth first: for every loaded link whose source entry id equals the given target's
	 * entry id, it adds that link's target and recurses from it. The contains check stops the walk
	 * on entries already listed, so cyclic links end.
	 */
	private static void addTargetRowId(List<BFRow> loadTargetRowIds, BFRowId targetRowId, List<BFRowId> targetRowIdList) {
		for (BFRow bfRow : loadTargetRowIds) {
			BFRowId sid = bfRow.getSId();
			Long sentryId = sid.getEntryId();
			BFRowId tagertId = bfRow.getId();
			Long tagertEntryId = tagertId.getEntryId();
			if (sentryId != null && sentryId.equals(targetRowId.getEntryId())) {
				boolean isContains = false;
				for (BFRowId bfRowId : targetRowIdList) {
					if (bfRowId.getEntryId().equals(tagertEntryId)) {
						isContains = true;
					}
				}
				if (!isContains) {
					targetRowIdList.add(tagertId);
					addTargetRowId(loadTargetRowIds, tagertId, targetRowIdList);
				}
			}
		}
	}

	/**
	 * Copies the record's values into a fresh model by key, casting each to its expected type; a
	 * value of another type throws ClassCastException. Optional keys that are missing or null
	 * leave the model's defaults in place. Every asstdata map becomes one auxiliary row appended
	 * to the model.
	 */
	private static APVerifyEntryModel getVerifyEntryModel(Map<String, Object> dispose) {
        APVerifyEntryModel entryModel = new APVerifyEntryModel();
        entryModel.setEntity((String) dispose.get("entity"));
        entryModel.setEntryPk((Long) dispose.get("entrypk"));
        entryModel.setOrgid((Long) dispose.get("orgid"));
        entryModel.setVerifyRelation((String) dispose.get("verifyrelation"));
        entryModel.setVerifyType((String) dispose.get("verifytype"));
        Object verifyamt = dispose.get("verifyamt");
        Object measureunit = dispose.get("measureunit");
        if (measureunit != null) {
            entryModel.setMeasureunit((Long) measureunit);
        }
        if (verifyamt != null) {
            entryModel.setVerifyAmt((BigDecimal) verifyamt);
        }
        Object verifyqty = dispose.get("verifyqty");
        if (verifyqty != null) {
            entryModel.setVerifyQty((BigDecimal) verifyqty);
        }
        
        Object verifybaseqty = dispose.get("verifybaseqty");
        if (verifybaseqty != null) {
            entryModel.setVerifyBaseQty((BigDecimal) verifybaseqty);
        }
        Object isbotp = dispose.get("isbotp");
        if (isbotp != null) {
            entryModel.setBotp((Boolean) isbotp);
        }
        
        List<Map<String, Object>> asstDataList = (List<Map<String, Object>>) dispose.get("asstdata");
        if (asstDataList != null && !asstDataList.isEmpty()) {
            for (Map<String, Object> asstData : asstDataList) {
                APVerifyAsstEntryModel asstEntry = new APVerifyAsstEntryModel();
                asstEntry.setAsstEntity((String) asstData.get("asstentity"));
                asstEntry.setAsstEntryPk((Long) asstData.get("asstentrypk"));
                asstEntry.setAsstmeasureunit((Long) asstData.get("asstmeasureunit"));
                Object asstverifyqty = asstData.get("asstverifyqty");
                if (asstverifyqty != null) {
                    asstEntry.setAsstVerifyQty((BigDecimal) asstverifyqty);
                }
                Object asstverifybaseqty = asstData.get("asstverifybaseqty");
                if (asstverifybaseqty != null) {
                    asstEntry.setAsstVerifyBaseQty((BigDecimal) asstverifybaseqty);
                }
                entryModel.getAsstEntrys().add(asstEntry);
            }
        }
        return entryModel;
    }
}
