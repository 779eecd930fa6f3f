/*
 * Matches an outbound quantity against on-hand balance rows by an outbound rule. Lot tracking rows
 * are grouped into business lots, joined to balance rows on lot number and sorted by the rule's
 * date order. They are then used up in that order, with preferred lots first. The page cache holds
 * each balance row's remaining quantity, so quantities matched earlier in the same form reduce
 * what later entries may take; the copy, reset, delete and transform methods pass that cache
 * upkeep on. Results come back as plain maps that a plug-in may post-process.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.matchruleout.DefaultMatchingRuleOutExpand;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;
import kd.scmc.im.consts.InvAccConst;
import kd.sdk.scmc.im.extpoint.IInvMatchruleoutExpand;

/**
 * 匹配规则出库（旧规则：物料上的出库策略outboundrules）公共方法：按业务批次排序匹配即时库存，并维护页面缓存的匹配信息
 */
public class MatchingRuleOutHelper {

	/** 出库策略：先进先出（按生产日期） */
	private static final String RULE_FIFO = "A";
	/** 出库策略：近效期先出（按到期日期） */
	private static final String RULE_FEFO = "B";

	/**
	 * The class name is the algo key for every DataSet query here.
	 */
	private static String getAlgoKey() {
		return MatchingRuleOutHelper.class.getName();
	}

	/**
	 * 出库策略的名称，未知策略返回其编码
	 */
	public static String getOutRule(String rule) {
		if (RULE_FIFO.equals(rule)) {
			return ResManager.loadKDString("先进先出", "MatchingRuleOutHelper_0", "scmc-im-business");
		} else if (RULE_FEFO.equals(rule)) {
			return ResManager.loadKDString("近效期先出", "MatchingRuleOutHelper_1", "scmc-im-business");
		}
		return rule;
	}

	/**
	 * 出库策略对应的业务批次排序，未知策略不排序
	 */
	public static List<String> getOrderByRule(String rule) {
		if (RULE_FIFO.equals(rule)) {
			// FIFO sorts by production date, then by lot number to break ties between lots made on
			// the same day.
			return Arrays.asList("producedate asc", "lotnumber asc");
		} else if (RULE_FEFO.equals(rule)) {
			return Arrays.asList("expirydate asc", "lotnumber asc");
		}
		// An empty list leaves only the id ordering added in getInsertEntryInfo.
		return Collections.emptyList();
	}

	public static DataSet getLotinTracksDataSet(List<QFilter> lotintrackFilter, boolean isUseLotMF) {
		return getLotinTracksDataSet(lotintrackFilter, isUseLotMF, Collections.emptyList());
	}

	/**
	 * 业务批次：每个批号、生产日期、到期日期一行（取最近业务时间）；启用批号主档时只保留主档中存在的批号并带出批号主档id（lotid）
	 */
	public static DataSet getLotinTracksDataSet(List<QFilter> lotintrackFilter, boolean isUseLotMF,
			List<QFilter> lotidFilter) {
		// Grouping by lot, production date and expiry date keeps one row per combination, with its
		// latest business time; a lot seen with two different dates yields two rows.
		DataSet tracks = QueryServiceHelper.queryDataSet(getAlgoKey(), "im_lotintrack",
				"lotnumber,producedate,expirydate,biztime", lotintrackFilter.toArray(new QFilter[0]), "")
				.groupBy(new String[] { "lotnumber", "producedate", "expirydate" }).max("biztime").finish();
		if (!isUseLotMF) {
			return tracks;
		}
		DataSet lots = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_lot", "id as lotid,number as lotidnumber",
				lotidFilter.toArray(new QFilter[0]), "");
		// The inner join drops lots with no master record and adds lotid to the track columns.
		return tracks.join(lots).on("lotnumber", "lotidnumber")
				.select(tracks.getRowMeta().getFieldNames(), new String[] { "lotid" }).finish();
	}

	/**
	 * 按出库策略匹配即时库存，页面缓存中已被其它分录匹配的数量不再使用
	 *
	 * @param lotintracksSet 业务批次（getLotinTracksDataSet）
	 * @param qty 分录数量
	 * @param paramsMap 即时库存过滤字段及值
	 * @param orderByRule 业务批次排序
	 * @param useAvbQty true：按可用量（结存减锁定）匹配；false：按结存量匹配
	 * @param formId 单据标识
	 * @param matchFirstFieldMap 优先匹配的批号、生产日期、到期日期
	 * @param view 单据视图（页面缓存）
	 * @param isUseLotMF 是否启用批号主档（带出批号主档lot）
	 * @return qty、count（匹配数量）、materialName、precision、matched（有库存但均已被匹配）、entryInfo（每条库存一行）
	 */
	public static Map<String, Object> getInsertEntryInfo(DataSet lotintracksSet, BigDecimal qty,
			Map<String, Object> paramsMap, List<String> orderByRule, boolean useAvbQty, String formId,
			Map<String, Object> matchFirstFieldMap, IFormView view, boolean isUseLotMF) {
		List<QFilter> filters = new ArrayList<>(paramsMap.size());
		// Each param becomes an equality condition, so keys must be balance table fields; material
		// and unit are also read back below.
		for (Map.Entry<String, Object> param : paramsMap.entrySet()) {
			filters.add(new QFilter(param.getKey(), "=", param.getValue()));
		}
		// Available quantity subtracts the lock quantity, and a null lock counts as zero, e.g. qty
		// 10 with lock 3 gives 7.
		String matchQty = useAvbQty ? "case when lockqty is null then qty else qty - lockqty end as matchqty"
				: "qty as matchqty";
		DataSet invacc = QueryServiceHelper.queryDataSet(getAlgoKey(), InvAccConst.getBalTb(),
				"id,lotnum,warehouse,location,qty,lockqty", filters.toArray(new QFilter[0]), "")
				.select("id,lotnum,warehouse,location," + matchQty);
		List<String> trackFields = new ArrayList<>(Arrays.asList("producedate", "expirydate"));
		if (isUseLotMF) {
			trackFields.add("lotid");
		}
		// The join drops balance rows whose lot has no business lot, and the filter then drops
		// rows with nothing left to match.
		DataSet matchSet = invacc.join(lotintracksSet).on("lotnum", "lotnumber")
				.select(new String[] { "id", "lotnum as lotnumber", "warehouse", "location", "matchqty" },
						trackFields.toArray(new String[0]))
				.finish().filter("matchqty > 0");
		// id asc is appended last so rows that tie under the rule keep a fixed order.
		List<String> orderBys = new ArrayList<>(orderByRule);
		orderBys.add("id asc");
		List<Row> rows = new ArrayList<>();
		List<Row> firstRows = new ArrayList<>();
		// Rows matching every preferred value are collected apart, keeping their sorted order.
		for (Row row : matchSet.orderBy(orderBys.toArray(new String[0]))) {
			(isMatchFirst(row, matchFirstFieldMap) ? firstRows : rows).add(row);
		}
		// Preferred rows go first, followed by the rest.
		firstRows.addAll(rows);

		BigDecimal plusQty = qty;
		BigDecimal count = BigDecimal.ZERO;
		List<Map<String, Object>> entryInfo = new ArrayList<>(firstRows.size());
		for (Row row : firstRows) {
			// Stops once the request is covered; a zero or negative qty matches nothing.
			if (plusQty.signum() <= 0) {
				break;
			}
			Long invaccId = row.getLong("id");
			BigDecimal invaccQty = row.getBigDecimal("matchqty");
			// The cached remainder overrides the stored quantity, since earlier entries in this
			// form may have used part of the row, e.g. stored 10 with 6 taken leaves 4.
			BigDecimal remainQty = MatchingRuleOutPageCache.getRemainQtyByPageCache(view, invaccId);
			if (remainQty != null) {
				invaccQty = remainQty;
			}
			// Rows already used up are skipped but still count toward the matched flag.
			if (invaccQty.signum() <= 0) {
				continue;
			}
			// Takes the smaller of need and availability: a need of 15 against rows of 10 and 8
			// takes 10, then 5, leaving 3 in the second row.
			BigDecimal currentQty = plusQty.min(invaccQty);
			plusQty = plusQty.subtract(currentQty);
			count = count.add(currentQty);
			// Each matched slice gets a new entry id, so the cache can tie its usage to that
			// entry.
			long entryId = DB.genLongId("t_im_billentry");
			Map<String, Object> entryMap = new HashMap<>(10);
			entryMap.put("entryId", entryId);
			entryMap.put("invaccId", invaccId);
			entryMap.put("qty", currentQty);
			entryMap.put("lotnumber", row.getString("lotnumber"));
			entryMap.put("producedate", getDateStr(row.getDate("producedate")));
			entryMap.put("expirydate", getDateStr(row.getDate("expirydate")));
			entryMap.put("warehouse", row.getLong("warehouse"));
			entryMap.put("location", row.getLong("location"));
			if (isUseLotMF) {
				entryMap.put("lot", row.getLong("lotid"));
			}
			entryInfo.add(entryMap);
			// The cache records this slice and the row's new remainder, so the next call sees less
			// available.
			MatchingRuleOutPageCache.updateMatchPageCache(view, entryId, invaccId, currentQty,
					invaccQty.subtract(currentQty));
		}
		// Material name and unit precision serve display only; missing records give null.
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(paramsMap.get("material"), "bd_material");
		DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(paramsMap.get("unit"), "bd_measureunits");
		Map<String, Object> result = new HashMap<>(8);
		// qty is the request and count the matched total, so any shortfall is qty minus count.
		result.put("qty", qty);
		result.put("count", count);
		result.put("materialName", material == null ? null : material.getString("name"));
		result.put("precision", unit == null ? null : unit.getInt("precision"));
		// 有库存记录但均已被其它分录匹配完
		result.put("matched", !firstRows.isEmpty() && entryInfo.isEmpty());
		result.put("entryInfo", entryInfo);
		return result;
	}

	private static boolean isMatchFirst(Row row, Map<String, Object> matchFirstFieldMap) {
		// With no preferences, no row is preferred.
		if (matchFirstFieldMap == null || matchFirstFieldMap.isEmpty()) {
			return false;
		}
		for (Map.Entry<String, Object> field : matchFirstFieldMap.entrySet()) {
			// Every preferred field must equal the row's value, so keys must be row column names
			// such as lotnumber; Objects.equals treats two nulls as equal.
			if (!Objects.equals(field.getValue(), row.get(field.getKey()))) {
				return false;
			}
		}
		return true;
	}

	private static String getDateStr(Date date) {
		// Formats to day precision with a new formatter each call; null dates stay null.
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static void copyMatchInfoPageCache(IFormView view) {
		MatchingRuleOutPageCache.copyMatchInfoPageCache(view);
	}

	public static void resetMatchInfoPageCache(IFormView view) {
		MatchingRuleOutPageCache.resetMatchInfoPageCache(view);
	}

	/**
	 * 删除单据分录billentry第index行的匹配缓存，其使用量还给库存记录
	 */
	public static void deleteMatchInfoPageCache(int index, IFormView view, IDataModel model) {
		// The cached entries are taken from the billentry entry.
		MatchingRuleOutPageCache.deleteMatchInfoPageCache(index, view, "billentry");
	}

	public static void transformCache(Long entryId, Long cacheEntryId, IFormView view) {
		MatchingRuleOutPageCache.transformCache(entryId, cacheEntryId, view);
	}

	/**
	 * 调用匹配规则出库扩展插件的后置处理
	 */
	public static void callMatchruleoutExpand(IFormView view, String entrykey, List<Map<String, Object>> returnRows) {
		PluginProxy<IInvMatchruleoutExpand> pluginProxy = PluginProxy.create(new DefaultMatchingRuleOutExpand(),
				IInvMatchruleoutExpand.class, "SCMC_IM_INV_MATCHRULEOUT");
		// The lambda returns null because handleAfter yields no result.
		pluginProxy.callAfter(expand -> {
			expand.handleAfter(view, entrykey, returnRows);
			return null;
		});
	}
}
