// Stand-in for the common app's LotMainFileService (lot master file), answering from the store.
// Lots are bd_lot rows (number, material = material master id, lotstatus). Which fields of a bill
// hold lots is host data: entity msmod_lotbillconfig, one row per bill entity and lot field
// (billentity, entrykey "billentry" or "afterentity", the field keys lotnumfield, lotidfield and
// materialfield, matched by their last node, and an entry "returnentry" of lotfield -> billfield
// to copy back when a lot is picked).
// A lot number gives the lot of that number: a new lot when none exists, the lot's id when its
// material is the row's material, and minus its id when it belongs to another material.
package kd.bos.servicehelper.dispatch.mpscmm.mscommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LotMainFileService {
	private static final String CONFIG = "msmod_lotbillconfig";

	private static DynamicObject[] configs(String billEntity, QFilter more) {
		QFilter filter = new QFilter("billentity", "=", billEntity);
		return BusinessDataServiceHelper.load(CONFIG, null, filter.and(more).toArray());
	}

	private static String last(String field) {
		return field.substring(field.lastIndexOf('.') + 1);
	}

	private static Object materialId(DynamicObject row, String materialField) {
		DynamicObject material = row.getDynamicObject(materialField);
		if (material == null) {
			return null;
		}
		DynamicObject master = material.getDynamicObject("masterid");
		return master != null ? master.getPkValue() : material.getPkValue();
	}

	/** The lot id for a number and material (see the header); 0 for an empty number. */
	private static long lotId(String number, Object materialId) {
		if (number == null || number.trim().isEmpty()) {
			return 0L;
		}
		DynamicObject lot = BusinessDataServiceHelper.loadSingle("bd_lot", "material",
				new QFilter("number", "=", number).toArray());
		if (lot == null) {
			lot = BusinessDataServiceHelper.newDynamicObject("bd_lot");
			lot.set("number", number);
			lot.set("material", materialId);
			lot.set("lotstatus", "A");
			SaveServiceHelper.save(new DynamicObject[] { lot });
		}
		long id = lot.getLong("id");
		return materialId != null && !materialId.equals(lot.get("material")) ? -id : id;
	}

	public Map<Integer, String> saveLotMainFileByBillOperate(String operate, DynamicObject bill,
			DynamicObjectCollection entryEntity, String lotidField) {
		Map<Integer, String> result = new LinkedHashMap<>();
		DynamicObject[] cfgs = configs(bill.getDataEntityType().getName(), new QFilter("lotidfield", "=", last(lotidField)));
		if (cfgs.length == 0) {
			return result;
		}
		DynamicObject cfg = cfgs[0];
		for (DynamicObject row : entryEntity) {
			String number = row.getString(last(cfg.getString("lotnumfield")));
			long id = lotId(number, materialId(row, last(cfg.getString("materialfield"))));
			int seq = row.getInt("seq");
			if (id < 0) {
				DynamicObject lot = BusinessDataServiceHelper.loadSingle(-id, "bd_lot");
				result.put(seq, ("A".equals(lot.getString("lotstatus")) ? "ERROR" : "ERRORLOTNUMBERCLEAR") + "第" + seq
						+ "行：批号" + number + "已存在，但物料不一致。");
			} else if (id > 0) {
				result.put(seq, String.valueOf(id));
			}
		}
		return result;
	}

	private static QFilter materialFilter(DynamicObject selectEntry, DynamicObject[] cfgs) {
		if (cfgs.length == 0) {
			return null;
		}
		Object materialId = materialId(selectEntry, last(cfgs[0].getString("materialfield")));
		return materialId == null ? null : new QFilter("material", "=", materialId);
	}

	public QFilter getLotMainfFileFilter(DynamicObject bill, DynamicObject selectEntry, String lotidField) {
		return materialFilter(selectEntry,
				configs(bill.getDataEntityType().getName(), new QFilter("lotidfield", "=", last(lotidField))));
	}

	public QFilter getLotMainfFileFilterByLotnum(DynamicObject bill, DynamicObject selectEntry, String lotnumField) {
		return materialFilter(selectEntry,
				configs(bill.getDataEntityType().getName(), new QFilter("lotnumfield", "=", lotnumField)));
	}

	/** Lot property -> bill field to fill when a lot is picked: its number, then the listed ones. */
	public Map<String, String> getReturnParamMapping(DynamicObject bill, DynamicObject selectEntry, String lotidField) {
		Map<String, String> mapping = new LinkedHashMap<>();
		for (DynamicObject cfg : configs(bill.getDataEntityType().getName(), new QFilter("lotidfield", "=", last(lotidField)))) {
			mapping.put("number", cfg.getString("lotnumfield"));
			for (DynamicObject row : cfg.getDynamicObjectCollection("returnentry")) {
				mapping.put(row.getString("lotfield"), row.getString("billfield"));
			}
		}
		return mapping;
	}

	public Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(String billEntity, String entryKey,
			DynamicObject bill, String lotnumField) {
		QFilter more = new QFilter("entrykey", "=", entryKey).and("lotnumfield", "=", lotnumField);
		Set<DynamicObject> result = new LinkedHashSet<>();
		for (DynamicObject cfg : configs(billEntity, more)) {
			result.add(cfg);
		}
		return result;
	}

	/** The lot uniqueness rule of the app (msmod_lotmainfileparam.unqctrl); null when not set. */
	public Integer getUnqctrl() {
		DynamicObject param = BusinessDataServiceHelper.loadSingle("msmod_lotmainfileparam", "unqctrl", (QFilter[]) null);
		return param == null ? null : param.getInt("unqctrl");
	}

	public Map<String, Map<String, Map<String, Long>>> genLotBySingleOperate(String billEntity, String operate,
			DynamicObject bill) {
		List<DynamicObject> bills = new ArrayList<>();
		bills.add(bill);
		return genLots(billEntity, bills);
	}

	public Map<String, Map<String, Map<String, Long>>> genLotByOperate(String billEntity, String operate,
			List<Long> billIds) {
		List<DynamicObject> bills = new ArrayList<>();
		for (DynamicObject bill : BusinessDataServiceHelper.load(billEntity, null,
				new QFilter("id", "in", billIds).toArray())) {
			bills.add(bill);
		}
		return genLots(billEntity, bills);
	}

	/** billno -> "billentry.seq" or "billentry.seq.afterentity.seq" -> lot id field -> lot id. */
	private static Map<String, Map<String, Map<String, Long>>> genLots(String billEntity, List<DynamicObject> bills) {
		Map<String, Map<String, Map<String, Long>>> result = new HashMap<>();
		DynamicObject[] cfgs = configs(billEntity, null);
		for (DynamicObject bill : bills) {
			Map<String, Map<String, Long>> billMap = new LinkedHashMap<>();
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				String key = "billentry." + entry.getInt("seq");
				for (DynamicObject cfg : cfgs) {
					if ("afterentity".equals(cfg.getString("entrykey"))) {
						for (DynamicObject sub : entry.getDynamicObjectCollection("afterentity")) {
							putLot(billMap, key + ".afterentity." + sub.getInt("seq"), sub, cfg);
						}
					} else {
						putLot(billMap, key, entry, cfg);
					}
				}
			}
			if (!billMap.isEmpty()) {
				result.put(bill.getString("billno"), billMap);
			}
		}
		return result;
	}

	private static void putLot(Map<String, Map<String, Long>> billMap, String key, DynamicObject row, DynamicObject cfg) {
		long id = lotId(row.getString(last(cfg.getString("lotnumfield"))),
				materialId(row, last(cfg.getString("materialfield"))));
		if (id != 0L) {
			billMap.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(last(cfg.getString("lotidfield")), id);
		}
	}
}
