// Stand-in for the host platform's BaseDataServiceHelper. Base data are host data in the store:
// - control: a basedata row with a createorg belongs to that org; one without is shared by all;
// - unit conversions, bd_measureunitconv: material (empty: any material), srcunit, desunit,
//   numerator, denominator (desQty = srcQty * numerator / denominator); a row also serves the
//   reverse direction;
// - exchange rates, bd_exrate: exratetable, orgcur, cur, excval (1 orgcur = excval cur),
//   quotetype (true: indirect quotation), effectdate, expirydate (empty: open).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
	private static final int RATE_SCALE = 10;

	/** The basedata of the entity that the org may use: its own and the shared ones. */
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		// entityName is ignored in this stub, so every entity is filtered only by createorg; the
		// platform builds the filter from the entity's own control settings.
		return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "=", 0L));
	}

	public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, Boolean includeShared) {
		QFilter filter = new QFilter("createorg", "in", orgIds);
		return Boolean.TRUE.equals(includeShared) ? filter.or(new QFilter("createorg", "=", 0L)) : filter;
	}

	/** The stand-in keeps no use-range cache, so there is nothing to refresh. */
	public static void refreshBaseDataUseRange(String entityName, List<Long> orgIds) {
	}

	/**
	 * The conversion from srcUnit to desUnit for the material (numerator, denominator), or null.
	 * A conversion of the material comes before a general one.
	 */
	public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
		DynamicObject best = null;
		boolean bestReverse = false;
		for (DynamicObject row : QueryServiceHelper.query("bd_measureunitconv",
				"material,srcunit,desunit,numerator,denominator", null)) {
			long material = row.getLong("material");
			if (material != 0L && material != materialId) {
				continue;
			}
			boolean forward = srcUnitId.equals(row.getLong("srcunit")) && desUnitId.equals(row.getLong("desunit"));
			boolean reverse = srcUnitId.equals(row.getLong("desunit")) && desUnitId.equals(row.getLong("srcunit"));
			if ((forward || reverse) && (best == null || material != 0L)) {
				best = row;
				bestReverse = !forward;
			}
		}
		if (best == null) {
			return null;
		}
		DynamicObject conv = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_measureunitconv"));
		conv.set("srcunit", srcUnitId);
		conv.set("desunit", desUnitId);
		conv.set("numerator", bestReverse ? best.get("denominator") : best.get("numerator"));
		conv.set("denominator", bestReverse ? best.get("numerator") : best.get("denominator"));
		return conv;
	}

	/** The units the material converts srcUnit to (and srcUnit itself when includeSelf). */
	public static List<Long> getAssistMUListResult(Long materialId, Long srcUnitId, String convType,
			Boolean includeSelf) {
		List<Long> units = new ArrayList<>();
		if (Boolean.TRUE.equals(includeSelf)) {
			units.add(srcUnitId);
		}
		for (DynamicObject row : QueryServiceHelper.query("bd_measureunitconv", "material,srcunit,desunit", null)) {
			long material = row.getLong("material");
			if (material != 0L && material != materialId) {
				continue;
			}
			Long other = null;
			if (srcUnitId.equals(row.getLong("srcunit"))) {
				other = row.getLong("desunit");
			} else if (srcUnitId.equals(row.getLong("desunit"))) {
				other = row.getLong("srcunit");
			}
			if (other != null && !units.contains(other)) {
				units.add(other);
			}
		}
		return units;
	}

	/** The direct rate (1 src = rate tar) on the date, or null when the table has none. */
	public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId, Date date) {
		if (srcCurrencyId.equals(tarCurrencyId)) {
			return BigDecimal.ONE;
		}
		DynamicObject row = findRate(exRateTableId, srcCurrencyId, tarCurrencyId, date);
		if (row != null) {
			return row.getBigDecimal("excval");
		}
		row = findRate(exRateTableId, tarCurrencyId, srcCurrencyId, date);
		if (row != null && row.getBigDecimal("excval").signum() != 0) {
			return BigDecimal.ONE.divide(row.getBigDecimal("excval"), RATE_SCALE, RoundingMode.HALF_UP);
		}
		return null;
	}

	/** The rate in the given quotation: direct (1 src = x tar) or indirect (1 tar = x src). */
	public static BigDecimal getExchangeRateByQuoteType(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId,
			Date date, boolean isIndirect) {
		BigDecimal rate = getExchangeRate(exRateTableId, srcCurrencyId, tarCurrencyId, date);
		if (rate == null || !isIndirect || rate.signum() == 0) {
			return rate;
		}
		return BigDecimal.ONE.divide(rate, RATE_SCALE, RoundingMode.HALF_UP);
	}

	/**
	 * The quotation of the stored rate ("quoteType", true for indirect) and the rate in it
	 * ("exchangeRate"); empty when the table has no rate.
	 */
	public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId,
			Date date) {
		Map<String, Object> result = new HashMap<>(2);
		DynamicObject row = findRate(exRateTableId, srcCurrencyId, tarCurrencyId, date);
		if (row == null && getExchangeRate(exRateTableId, srcCurrencyId, tarCurrencyId, date) == null) {
			return result;
		}
		boolean indirect = row != null && row.getBoolean("quotetype");
		result.put("quoteType", indirect);
		result.put("exchangeRate",
				getExchangeRateByQuoteType(srcCurrencyId, tarCurrencyId, exRateTableId, date, indirect));
		return result;
	}

	private static DynamicObject findRate(Long tableId, Long orgCur, Long cur, Date date) {
		QFilter filter = new QFilter("exratetable", "=", tableId).and("orgcur", "=", orgCur).and("cur", "=", cur)
				.and("effectdate", "<=", date);
		DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate",
				"excval,quotetype,effectdate,expirydate", filter.toArray(), "effectdate desc");
		for (DynamicObject row : rows) {
			Date expiry = row.getDate("expirydate");
			if (expiry == null || !expiry.before(date)) {
				return row;
			}
		}
		return null;
	}
}
