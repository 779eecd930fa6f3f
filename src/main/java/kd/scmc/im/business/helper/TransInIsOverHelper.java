/*
 * Recomputes the isovertrans flag on transfer-in bill entries and reports the outcome to costing.
 * Entries pushed from a transfer apply go through updateIsOverTrans, which compares the apply's
 * received quantity with its tolerance band. Other entries go through updateIsOver4TransOut, which
 * sums the audited transfer-in quantities tracked down from each transfer-out entry. Both routes
 * load the matching transfer-in bills and reset every loaded entry to false. Each then marks one
 * entry per completed source line as true (the one from the latest audited bill), saves the bills,
 * and sends the true and false entry ids to BizGroupRecordHelper or, through ECServiceHelper, to
 * the cal service. The public update* methods gather ids from the bills being processed and call
 * the routes in turn; the array variants copy the returned flags back onto the caller's entities.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TransInIsOverHelper {

	private static Log logger = LogFactory.getLog(TransInIsOverHelper.class);

	/**
	 * Route for entries whose main bill is a transfer apply (im_transapply). Each apply entry is
	 * classified as closed or unclosed by its received quantity. The transfer-in bills tracked as
	 * targets of the applies decide which bills are touched, and upOverTransBill applies the flags
	 * and returns a map of entry id to flag. A null or empty mainBillIds returns an empty map
	 * without any query.
	 */
	public static Map<Object, Boolean> updateIsOverTrans(Set<Long> mainBillIds, Set<Long> inBillIds) {

		if (null != mainBillIds && !mainBillIds.isEmpty()) {
			Set<Object> rowCloseIds = new HashSet<>(16);
			Set<Object> rowUnCloseIds = new HashSet<>(16);

			DynamicObjectCollection transBills = kd.bos.servicehelper.QueryServiceHelper.query("im_transapply",
					"billentry.id as entryid,billentry.baseqty as baseqty,billentry.transinbaseqty as transinbaseqty,billentry.transratedown as transratedown,billentry.transrateup as transrateup",
					new QFilter("id", "in", mainBillIds).toArray());

			for (DynamicObject srcActiveRow : transBills) {
				BigDecimal baseqty = srcActiveRow.getBigDecimal("baseqty");
				BigDecimal transinbaseqty = srcActiveRow.getBigDecimal("transinbaseqty");
				// The tolerance fields hold percentages, so 10 becomes 0.10 here; dividing by 100
				// always gives an exact BigDecimal, so no rounding mode is needed.
				BigDecimal transratedown = srcActiveRow.getBigDecimal("transratedown").divide(new BigDecimal(100));
				BigDecimal transrateup = srcActiveRow.getBigDecimal("transrateup").divide(new BigDecimal(100));

				// 调入数量落在上下限容差范围内视为调拨完成
				int compareTo = transinbaseqty.compareTo(baseqty.multiply(new BigDecimal(1).add(transrateup)));
				int compareTo1 = transinbaseqty
						.compareTo(baseqty.multiply(new BigDecimal(1).subtract(transratedown)));
				// Bounds are inclusive. Example: baseqty 100, transratedown 5 and transrateup 10
				// give the band 95..110; a received 97 or 110 closes the row, while 94 or 111
				// leaves it unclosed.
				boolean isOvertrans = (compareTo <= 0) && (compareTo1 >= 0);
				if (isOvertrans) {
					rowCloseIds.add(srcActiveRow.getLong("entryid"));
				} else {
					rowUnCloseIds.add(srcActiveRow.getLong("entryid"));
				}
			}

			// Downstream transfer-in bills of these applies; their ids narrow which bills
			// upOverTransBill loads and which unclosed entries get reported to costing as false.
			Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("im_transapply",
					mainBillIds.toArray(new Long[mainBillIds.size()]));

			Set<Long> inIds = targetBills.get("im_transinbill");
			return upOverTransBill(rowCloseIds, rowUnCloseIds, inBillIds, inIds);
		} else {
			return new HashMap<>(16);
		}
	}

	/**
	 * Loads the transfer-in bills whose entries point through mainbillentryid at the classified
	 * apply entries, rewrites isovertrans on them, saves them and notifies costing. The returned
	 * map holds every loaded entry id, true only for the winners kept in entryMap. The two row
	 * sets never overlap, because each apply entry was put into exactly one of them.
	 */
	private static Map<Object, Boolean> upOverTransBill(Set<Object> rowCloseIds, Set<Object> rowUnCloseIds,
			Set<Long> inBillIds, Set<Long> inIds) {
		Map<Object, Boolean> overTransMap = new HashMap<>(16);

		Set<Object> rowIds = new HashSet<>(16);
		rowIds.addAll(rowCloseIds);
		rowIds.addAll(rowUnCloseIds);

		// Nothing to match against, so no load, save or costing call happens.
		if (rowIds.isEmpty()) {
			return overTransMap;
		}

		// Keyed by apply entry id; holds the single transfer-in entry that will end up flagged
		// true for that apply entry.
		Map<Long, DynamicObject> entryMap = new HashMap<>();
		// Restricts the load to bills with a transfer-in inventory scheme; the bill ids are
		// narrowed to inIds only when it is non-empty, otherwise only the scheme and entry filters
		// apply.
		QFilter invSchemeFilter = getTransInInvScheme();
		if (inIds != null && !inIds.isEmpty()) {
			invSchemeFilter.and("id", "in", inIds);
		} 

		DynamicObject[] load = BusinessDataServiceHelper.load("im_transinbill",
				"id,billstatus,auditdate,billentry.mainbillentryid,billentry.isovertrans",
				invSchemeFilter.and(new QFilter("billentry.mainbillentryid", "in", rowIds)).toArray());

		Set<Long> falseEntryIds = new HashSet<>(16);
		Set<Long> trueEntryIds = new HashSet<>(16);
		Set<Long> transInBillIds = new HashSet<>(16);

		for (DynamicObject data : load) {
			DynamicObjectCollection billEntry = data.getDynamicObjectCollection("billentry");
			transInBillIds.add((Long) data.getPkValue());

			for (DynamicObject entry : billEntry) {
				// Every loaded entry starts as false, including one whose main entry is in neither
				// set, so an earlier true is cleared unless this entry wins again below.
				entry.set("isovertrans", false);
				Object mainId = entry.get("mainbillentryid");
				overTransMap.put(entry.getPkValue(), false);
				if (rowUnCloseIds.contains(mainId)) {
					entry.set("isovertrans", false);
					// The flag is reset either way, but only entries of bills that are tracked
					// targets of the applies are reported to costing as false.
					if (inIds != null && inIds.contains((Long) data.getPkValue())) {
						falseEntryIds.add((Long) entry.getPkValue());
					}
				} else if (rowCloseIds.contains(mainId)) {
					buildTransInEntryIds(entryMap, trueEntryIds, entry, inIds, data);
				}
			}
		}

		// Applied after the loop so that only the final winner per apply entry becomes true, even
		// when an earlier candidate was replaced.
		for (DynamicObject entry : entryMap.values()) {
			entry.set("isovertrans", true);
			overTransMap.put(entry.getPkValue(), true);
		}

		// Persists the flags on the loaded bills; the returned map mirrors what was written here.
		SaveServiceHelper.save(load);

		logger.info(
				"kd.scmc.im.business.helper.TransInIsOverHelper.upOverTransBill 调用核算成组关系接口参数:true: "+trueEntryIds + "false: " + falseEntryIds);
		// In biz-group mode the completed groups go to BizGroupRecordHelper; otherwise
		// ECServiceHelper calls CalGroupCompletedBatchDoService in fi/cal with bill ids, true ids
		// and false ids under the keys id, trueentryid and falseentryid.
		if(BizGroupRecordHelper.isBizGroupModel()) {
			BizGroupRecordHelper.setBizGroupCompleted(transInBillIds, trueEntryIds, falseEntryIds);
		}else {
			CommonParam commonParam = new CommonParam();
			commonParam.put("id", transInBillIds);
			commonParam.put("trueentryid", trueEntryIds);
			commonParam.put("falseentryid", falseEntryIds);
			ECServiceHelper.execute("im_transinbill_overtrans", "overTrans", "fi", "cal",
					"CalGroupCompletedBatchDoService", commonParam);
			}
	
		return overTransMap;
	}

	/**
	 * Keeps, per apply entry, the transfer-in entry from the bill with the latest audit date. The
	 * first candidate is always taken and added to trueEntryIds. A later one replaces it only if
	 * both audit dates are set and the new one is strictly later, so ties and null dates keep the
	 * first. Example: bills audited on day 1 and day 3 leave the day-3 entry in entryMap. The
	 * trueEntryIds swap happens only when the newer bill is in inBillIds; otherwise the earlier id
	 * stays in that set.
	 */
	private static void buildTransInEntryIds(Map<Long, DynamicObject> entryMap, Set<Long> trueEntryIds,
			DynamicObject entry, Set<Long> inBillIds, DynamicObject data) {
		Long mainBillEntryId = entry.getLong("mainbillentryid");

		DynamicObject parent = (DynamicObject) entry.getParent();
		Date auditdate = parent.getDate("auditdate");

		if (!entryMap.containsKey(mainBillEntryId)) {
			entryMap.put(mainBillEntryId, entry);
			trueEntryIds.add((Long) entry.getPkValue());
		} else {
			DynamicObject oldEntry = entryMap.get(mainBillEntryId);
			DynamicObject oldParent = (DynamicObject) oldEntry.getParent();
			Date oldDate = oldParent.getDate("auditdate");

			if (oldDate != null && auditdate != null && auditdate.compareTo(oldDate) > 0) {
				entryMap.put(mainBillEntryId, entry);
				if (inBillIds != null && inBillIds.contains((Long) data.getPkValue())) {
					trueEntryIds.remove((Long) oldEntry.getPkValue());
					trueEntryIds.add((Long) entry.getPkValue());
				}
			}
		}
	}

	/**
	 * @param srcEntity
	 *            查找上游单据所用的单据实体
	 * @param notMainIds
	 *            非调拨申请下推的单据主键
	 * @param inBillIds
	 *            本次修改的调入单主键
	 * @return 调入单分录主键：是否超期入账
	 */
	public static Map<Object, Boolean> updateIsOver4TransOut(String srcEntity, Set<Long> notMainIds,
			Set<Long> inBillIds, boolean isFromInBill) {

		// Looks upstream from the given bills of type srcEntity for transfer-out and transfer-in
		// sources. isFromInBill is passed through unchanged; when true, only entries of tracked
		// target bills are reported to costing.
		Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(srcEntity,
				notMainIds.toArray(new Long[notMainIds.size()]));

		HashSet<Long> srcIds = sourceBills.get("im_transoutbill");
		HashSet<Long> srcInIds = sourceBills.get("im_transinbill");
		if (null != srcInIds && !srcInIds.isEmpty()) {
			// Upstream transfer-in bills are added to the caller's own set, so the caller sees the
			// extra ids after this returns.
			inBillIds.addAll(srcInIds);
		}
		logger.info("kd.scmc.im.business.helper.TransInIsOverHelper.updateIsOver4TransOut: srcIds:"+srcIds+";srcInIds:"+srcInIds);
		// Without upstream transfer-out bills there is nothing to measure, so an empty map is
		// returned and nothing is saved.
		if (srcIds != null && !srcIds.isEmpty()) {
			// 全部入账分录
			Set<Long> rowCloseIds = new HashSet<>(16);
			// 没有全部入账分录
			Set<Long> rowUnCloseIds = new HashSet<>(16);

			DynamicObjectCollection transOutBills = kd.bos.servicehelper.QueryServiceHelper.query("im_transoutbill",
					"id, billentry.id as entryid,billentry.baseqty as baseqty", new QFilter("id", "in", srcIds).toArray());
			Map<Long, BigDecimal> inBillBaseQtyMap = getTransInBillBaseQtyMap(transOutBills);
			for (DynamicObject srcActiveRow : transOutBills) {
				Long entryId = srcActiveRow.getLong("entryid");
				BigDecimal baseQty = srcActiveRow.getBigDecimal("baseqty");
				BigDecimal inBillCountBaseQty = inBillBaseQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
				// An out entry closes once the audited transfer-in quantity tracked from it
				// reaches its baseqty. Example: baseqty 50 with downstream entries of 30 and 20
				// sums to 50 and closes, while 30 alone leaves it unclosed. Out entries with no
				// tracked entries count as zero.
				if (inBillCountBaseQty.compareTo(baseQty) >= 0) {
					rowCloseIds.add(entryId);
				} else {
					rowUnCloseIds.add(entryId);
				}
			}
			logger.info("kd.scmc.im.business.helper.TransInIsOverHelper.updateIsOver4TransOut:分步调出单分录"+"rowCloseIds = "+rowCloseIds+" ;rowUnCloseIds = "+rowUnCloseIds+" ;inBillIds"+inBillIds);
			return upOverTrans4OutBill(rowCloseIds, rowUnCloseIds, srcIds, inBillIds, isFromInBill);
		} else {
			return new HashMap<>(16);
		}
	}

	/**
	 * @param transOutBills 调出单Dynamic_Object
	 * @return 调出单分录主键：下游已审核调入单分录基本数量合计
	 */
	private static Map<Long, BigDecimal> getTransInBillBaseQtyMap(DynamicObjectCollection transOutBills) {
		// The query yields one row per out entry, so bill ids repeat; the set removes the
		// duplicates, while the list keeps every entry id.
		List<Long> transOutEntryIds = new ArrayList<>(16);
		Set<Long> transOutIds = new HashSet<>(16);
		for (DynamicObject srcActiveRow : transOutBills) {
			Long id = srcActiveRow.getLong("id");
			Long entryId = srcActiveRow.getLong("entryid");
			transOutIds.add(id);
			transOutEntryIds.add(entryId);
		}
		// Maps each out entry id to the transfer-in entry ids tracked down from it; transInIds
		// flattens those lists for the filters below.
		Map<Long, List<Long>> transInEntryIdsMap = BotpPushHepler.getTrackDownEntryIdsMap("im_transoutbill", "billentry",
				transOutIds, transOutEntryIds, "im_transinbill", "billentry");
		List<Long> transInIds = new ArrayList<Long>(16);
		for(List<Long> ids : transInEntryIdsMap.values()) {
			if(ids != null && !ids.isEmpty())
				transInIds.addAll(ids);
		}
		Map<String, HashSet<Long>> targetInBills =
	        BFTrackerServiceHelper.findTargetBills("im_transoutbill",
	                transOutIds.toArray(new Long[transOutIds.size()]));
	    Set<Long> inBillIds = targetInBills.get("im_transinbill");
		// With no target transfer-in bills nothing can be summed, and the caller then treats every
		// out entry as zero received.
		if (inBillIds == null || inBillIds.isEmpty()) {
			return new HashMap<>(16);
		}
		 //已审核的红冲调入单
        QFilter caFilter = new QFilter("id", "in", inBillIds);
        // Charge-off entries are matched by a srcbillentryid that points at a tracked transfer-in
        // entry, and they must also belong to a target bill of the out bills.
        caFilter.and("billentry.srcbillentryid", "in", transInIds);
        caFilter.and("billstatus", "=", "C");
        caFilter.and("ischargeoff", "=", true);
        DynamicObjectCollection writeOffTransInBills = QueryServiceHelper.query("im_transinbill",
                "billentry.id as entryid,billentry.srcbillentryid as srcbillentryid", caFilter.toArray());
        for(DynamicObject writeOffTransInBill : writeOffTransInBills) {
        	Long entryId = writeOffTransInBill.getLong("entryid");
        	Long srcBillEntryId = writeOffTransInBill.getLong("srcbillentryid");
        	// Each charge-off entry is appended to the list of the out entry that owns its source
        	// transfer-in entry, so its quantity is summed against that same out entry; the
        	// contains check stops double adding. When 0L comes back and no list is keyed by 0,
        	// get returns null and the row is skipped.
        	Long outBillEntryId = getOutBillEntryId(transInEntryIdsMap, srcBillEntryId);
        	List<Long> downInEntryIds = transInEntryIdsMap.get(outBillEntryId);
        	if (downInEntryIds != null && !downInEntryIds.contains(entryId)) {
            	    downInEntryIds.add(entryId);
                }
        }
        // Rebuilt so that the quantity query below also fetches the charge-off entries just added.
        transInIds.clear();
		for(List<Long> ids : transInEntryIdsMap.values()) {
			if(ids != null && !ids.isEmpty())
				transInIds.addAll(ids);
		}
		QFilter filter3 = new QFilter("id", "in", inBillIds);
		filter3.and("billentry.id", "in", transInIds);
		// Only audited (status C) entries contribute; a null baseqty is stored as zero.
		filter3.and("billstatus", "=", "C");
		DynamicObjectCollection transInBills = QueryServiceHelper.query("im_transinbill",
				"billentry.id as entryid,billentry.baseqty as baseqty", filter3.toArray());
		Map<Long,BigDecimal> transInBaseQtyMap = new HashMap<Long,BigDecimal>(16);
		for(DynamicObject transInBill : transInBills) {
			Long entryId = transInBill.getLong("entryid");
			BigDecimal baseQty = transInBill.getBigDecimal("baseqty");
			transInBaseQtyMap.put(entryId, baseQty == null ? BigDecimal.ZERO : baseQty);
		}
		Map<Long, BigDecimal> outBillForInBillQtyMap = new HashMap<Long, BigDecimal>(16);
		// Sums per out entry; an out entry whose list is null or empty gets no map entry, which
		// the caller reads as zero.
		for(Map.Entry<Long, List<Long>> entry: transInEntryIdsMap.entrySet()) {
			Long outEntryId = entry.getKey();
			List<Long> inEntryIds = entry.getValue();
			if(inEntryIds != null && !inEntryIds.isEmpty()) {
				BigDecimal inBillBaseQty = BigDecimal.ZERO;
				for(Long inEntryId : inEntryIds) {
					inBillBaseQty = inBillBaseQty.add(transInBaseQtyMap.getOrDefault(inEntryId, BigDecimal.ZERO));
				}
				outBillForInBillQtyMap.put(outEntryId, inBillBaseQty);
			}
		}
		return outBillForInBillQtyMap;
	}

	/**
	 * 通过调入单分录Id找出调出单分录id，找不到时返回0
	 */
	private static Long getOutBillEntryId(Map<Long, List<Long>> transInEntryIdsMap, Long srcBillEntryId) {
		// Linear scan over every list; the first out entry whose list contains the id is returned.
		for(Map.Entry<Long, List<Long>> it : transInEntryIdsMap.entrySet() ) {
			List<Long> value = it.getValue();
			if(value != null && value.contains(srcBillEntryId)) {
				return it.getKey();
			}
		}
		return 0L;
	}

	/**
	 * @param rowCloseIds  调出单-全部入账分录
	 * @param rowUnCloseIds 调出单-没有全部入账分录
	 * @param outBillIds 调出单-本次修改单据
	 * @param inBillIds 调入单-本次修改单据主键
	 * @return 调入单分录主键：是否超期入账
	 */
	private static Map<Object, Boolean> upOverTrans4OutBill(Set<Long> rowCloseIds, Set<Long> rowUnCloseIds,
			Set<Long> outBillIds, Set<Long> inBillIds, boolean isFromInBill) {

		// Both maps are keyed by transfer-in entry id, and the value is the entry it was tracked
		// from. The keys feed the billentry.id filter below, and the values group candidates in
		// buildTransInNotMain.
		Map<Long, Long> closeEntryIdMap = BotpPushHepler.getTrackDownBillMap("im_transoutbill", "billentry", outBillIds,
				rowCloseIds, "im_transinbill", "billentry");
		Map<Long, Long> unCloseEntryIdMap = BotpPushHepler.getTrackDownBillMap("im_transoutbill", "billentry",
				outBillIds, rowUnCloseIds, "im_transinbill", "billentry");
		logger.info("kd.scmc.im.business.helper.TransInIsOverHelper.upOverTrans4OutBill: closeEntryIdMap = "+closeEntryIdMap+" ;unCloseEntryIdMap"+unCloseEntryIdMap);
		Map<Object, Boolean> overTransMap = new HashMap<>(16);

		Set<Object> rowEntryIds = new HashSet<>(16);
		rowEntryIds.addAll(closeEntryIdMap.keySet());
		rowEntryIds.addAll(unCloseEntryIdMap.keySet());

		if (rowEntryIds.isEmpty()) {
			return overTransMap;
		}

		Map<Long, DynamicObject> entryMap = new HashMap<>();
		QFilter schemeFilter = getTransInInvScheme();

		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("im_transoutbill",
				outBillIds.toArray(new Long[outBillIds.size()]));

		// inIds becomes the target transfer-in bills of the out bills, or stays empty when none
		// are tracked; the load filter is narrowed only in the first case.
		Set<Long> inIds = new HashSet<>(16);
		if (targetBills != null) {
			Set<Long> transInIds = targetBills.get("im_transinbill");
			if (transInIds != null) {
				inIds.addAll(transInIds);
				schemeFilter.and("id", "in", transInIds);
			}
		}

		DynamicObject[] load = BusinessDataServiceHelper.load("im_transinbill",
				"id,billstatus,auditdate,billentry.mainbillentryid,billentry.isovertrans",
				schemeFilter.and(new QFilter("billentry.id", "in", rowEntryIds)).toArray());

		Set<Long> falseEntryIds = new HashSet<>(16);
		Set<Long> trueEntryIds = new HashSet<>(16);
		Set<Long> transInBillIds = new HashSet<>(16);

		// When targets exist, every loaded bill is in inIds because the filter restricts ids to
		// them. When none exist, inIds is empty, and with isFromInBill set no entry is reported to
		// costing.
		for (DynamicObject data : load) {
			Long billId = (Long) data.getPkValue();
			transInBillIds.add(billId);
			DynamicObjectCollection billEntry = data.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billEntry) {
				Long entryId = (Long) entry.getPkValue();

				overTransMap.put(entryId, false);
				entry.set("isovertrans", false);
				// Unclosed source: the entry stays false and is reported as false, except that
				// with isFromInBill set only bills in inIds are reported.
				if (unCloseEntryIdMap.containsKey(entryId)) {
					if (isFromInBill) {
						if (inIds.contains(billId)) {
							falseEntryIds.add(entryId);
						} else {
							continue;
						}
					} else {
						falseEntryIds.add(entryId);
					}
				} else if (closeEntryIdMap.containsKey(entryId)) {
					buildTransInNotMain(entryMap, trueEntryIds, entry, closeEntryIdMap, inIds, billId, isFromInBill);
				}
			}
		}

		// Winners per source entry are flagged true only after every candidate has been seen.
		for (DynamicObject entry : entryMap.values()) {
			entry.set("isovertrans", true);
			overTransMap.put(entry.getPkValue(), true);
		}

		SaveServiceHelper.save(load);
		logger.info("kd.scmc.im.business.helper.TransInIsOverHelper.upOverTrans4OutBill: overTransMap = "+overTransMap
				+";调用核算成组关系接口参数:true: "+trueEntryIds+ "false: " + falseEntryIds);
		// Same costing notification as in upOverTransBill, with the same parameter keys.
		if(BizGroupRecordHelper.isBizGroupModel()) {
			BizGroupRecordHelper.setBizGroupCompleted(transInBillIds, trueEntryIds, falseEntryIds);
		}else {
			CommonParam commonParam = new CommonParam();
			commonParam.put("id", transInBillIds);
			commonParam.put("trueentryid", trueEntryIds);
			commonParam.put("falseentryid", falseEntryIds);
			ECServiceHelper.execute("im_transinbill_overtrans", "overTrans", "fi", "cal",
					"CalGroupCompletedBatchDoService", commonParam);
		}
	
		return overTransMap;
	}

	/**
	 * Filter on invscheme: inventory schemes whose billform is im_transinbill and whose
	 * transceivertype has bizdirection "0", both read through loadFromCache. A new QFilter is
	 * returned on each call, so callers can extend it with and().
	 */
	public static QFilter getTransInInvScheme() {
		QFilter billFilter = new QFilter("billform", "=", "im_transinbill");
		Map<Object, DynamicObject> transceiverTypes = BusinessDataServiceHelper.loadFromCache("bd_transceivertype",
				"id", new QFilter("bizdirection", "=", "0").toArray());
		Map<Object, DynamicObject> invSchemes = BusinessDataServiceHelper.loadFromCache("im_invscheme", "id",
				billFilter.and(new QFilter("transceivertype", "in", transceiverTypes.keySet())).toArray());
		return new QFilter("invscheme", "in", invSchemes.keySet());
	}

	/**
	 * Same latest-audit-date rule as buildTransInEntryIds, but candidates are grouped by the
	 * source entry from closeEntryIdMap. With isFromInBill false every winner goes into
	 * trueEntryIds. With it true, only entries of bills in inBillIds go in, and an earlier id is
	 * swapped out only under that condition.
	 */
	private static void buildTransInNotMain(Map<Long, DynamicObject> entryMap, Set<Long> trueEntryIds,
			DynamicObject entry, Map<Long, Long> closeEntryIdMap, Set<Long> inBillIds, Long billId,
			boolean isFromInBill) {
		Long entryId = (Long) entry.getPkValue();

		Long srcEntryId = closeEntryIdMap.get(entryId);

		DynamicObject parent = (DynamicObject) entry.getParent();
		Date auditdate = parent.getDate("auditdate");

		if (!entryMap.containsKey(srcEntryId)) {
			entryMap.put(srcEntryId, entry);
			if (isFromInBill) {
				if (inBillIds.contains(billId)) {
					trueEntryIds.add((Long) entry.getPkValue());
				}
			} else {
				trueEntryIds.add((Long) entry.getPkValue());
			}
		} else {
			DynamicObject oldEntry = entryMap.get(srcEntryId);
			DynamicObject oldParent = (DynamicObject) oldEntry.getParent();
			Date oldDate = oldParent.getDate("auditdate");

			if (oldDate != null && auditdate != null && auditdate.compareTo(oldDate) > 0) {
				entryMap.put(srcEntryId, entry);

				if (isFromInBill) {
					if (inBillIds.contains(billId)) {
						trueEntryIds.remove((Long) oldEntry.getPkValue());
						trueEntryIds.add((Long) entry.getPkValue());
					}
				} else {
					trueEntryIds.remove((Long) oldEntry.getPkValue());
					trueEntryIds.add((Long) entry.getPkValue());
				}
			}
		}
	}

	/**
	 * Array form for transfer-in bills: gathers ids from the entities, runs the apply route and
	 * then the transfer-out route, and writes the merged flags back onto the entities.
	 */
	@Deprecated
	public static void updateTransOver4InBills(DynamicObject[] entities, String op) {
		Set<Long> mainBillIds = new HashSet<>(16);
		Set<Long> notMainIds = new HashSet<>(16);

		Set<Long> inBillIds = new HashSet<>(32);
		for (DynamicObject data : entities) {
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("billentry");
			boolean isChargeOff = data.getBoolean("ischargeoff");

			for (DynamicObject entry : entrys) {
				// Skipped only on a normal audit of an entry already flagged true; charge-off
				// bills, any op other than "audit", and false entries are all recomputed.
				if (isChargeOff || !"audit".equals(op) || !entry.getBoolean("isovertrans")) {
					String mainFormId = entry.getString("mainbillentity");

					if ("im_transapply".equals(mainFormId)) {
						mainBillIds.add(entry.getLong("mainbillid"));
					} else {
						notMainIds.add((Long) data.getPkValue());
					}
					inBillIds.add((Long) data.getPkValue());
				}
			}
		}

		Map<Object, Boolean> entryOverTransMap = updateIsOverTrans(mainBillIds, inBillIds);
		logger.info("kd/scmc/im/business/helper/TransInIsOverHelper.updateTransOver4InBills: mainBillIds : "+mainBillIds+";notMainIds"+notMainIds+";inBillIds : "+inBillIds+";entryOverTransMap"+entryOverTransMap);

		// Runs after the apply route, so the transfer-out result wins for an entry id present in
		// both maps.
		entryOverTransMap.putAll(updateIsOver4TransOut("im_transinbill", notMainIds, inBillIds, true));

		// The caller's entities are separate objects from those saved inside the helpers, so the
		// flags are copied here; entries absent from the map keep their current value.
		for (DynamicObject data : entities) {
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("billentry");

			for (DynamicObject entry : entrys) {
				Boolean isOver = entryOverTransMap.get(entry.getPkValue());
				if (isOver != null) {
					entry.set("isovertrans", isOver);
				}
			}
		}
	}
	

	/**
	 * DataSet form of the same routine, reading one row per entry (fields prefixed billentry.)
	 * forward with hasNext and next. Here the flags reach storage only through the saves inside
	 * the two helpers.
	 */
	public static void updateTransOver4InBills(DataSet datas, String op) {
		Set<Long> mainBillIds = new HashSet<>(16);
		Set<Long> notMainIds = new HashSet<>(16);

		Set<Long> inBillIds = new HashSet<>(32);

		while(datas.hasNext()) {
			Row row = datas.next();
			boolean isChargeOff = row.getBoolean("ischargeoff");
			boolean isOverTrans = row.getBoolean("billentry.isovertrans");

			// Same skip rule as the array form: only a normal audit of an entry already flagged
			// true is skipped.
			if (!isChargeOff && "audit".equals(op) && isOverTrans) {
				continue;
			}
			String mainFormId = row.getString("billentry.mainbillentity");

			if ("im_transapply".equals(mainFormId)) {
				mainBillIds.add(row.getLong("billentry.mainbillid"));
			} else {
				notMainIds.add(row.getLong("id"));
			}
			inBillIds.add(row.getLong("id"));
		}

		Map<Object, Boolean> entryOverTransMap = updateIsOverTrans(mainBillIds, inBillIds);
		logger.info("kd/scmc/im/business/helper/TransInIsOverHelper.updateTransOver4InBills: mainBillIds : "+mainBillIds+";notMainIds"+notMainIds+";inBillIds : "+inBillIds+";entryOverTransMap"+entryOverTransMap);

		entryOverTransMap.putAll(updateIsOver4TransOut("im_transinbill", notMainIds, inBillIds, true));
	}

	/**
	 * Transfer-out route only: out bills with any entry not from a transfer apply are traced
	 * upstream as im_transoutbill sources. With isFromInBill false, every classified entry is
	 * reported to costing. Any given entry whose id appears in the returned map gets that flag.
	 */
	public static void updateTransOver4OutBills(DynamicObject[] entities) {
		Set<Long> notMainIds = new HashSet<>(16);

		for (DynamicObject data : entities) {
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("billentry");

			for (DynamicObject entry : entrys) {
				String mainFormId = entry.getString("mainbillentity");

				if (!"im_transapply".equals(mainFormId)) {
					notMainIds.add((Long) data.getPkValue());
				}
			}
		}
		
		// An empty set is passed as inBillIds; updateIsOver4TransOut may add upstream transfer-in
		// ids to it.
		Map<Object, Boolean> entryOverTransMap = updateIsOver4TransOut("im_transoutbill", notMainIds, new HashSet<>(4), false);
		for (DynamicObject data : entities) {
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("billentry");

			for (DynamicObject entry : entrys) {
				Boolean isOver = entryOverTransMap.get(entry.getPkValue());
				if (isOver != null) {
					entry.set("isovertrans", isOver);
				}
			}
		}
	}

}
