/*
 * Keeps two JSON maps in the form view's page cache that track how much of each record, keyed by
 * invaccId, is still unused and how much each entry row has taken from it. updateMatchPageCache
 * writes a row's usage and the record's new remainder. deleteMatchInfoPageCache gives a deleted
 * row's usage back to its record's remainder and drops the row. transformCache moves a row's usage
 * from a temporary id to the real row id. copyMatchInfoPageCache and resetMatchInfoPageCache
 * snapshot both maps and restore them around a copy and paste of rows. No state is held in fields:
 * every method reads the JSON, deserializes it, changes it and writes it back to the same keys.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class MatchingRuleOutPageCache {
    

	
	/**
	 * @param view
	 * invaccId从缓存获取该记录剩余量
	 */
	public static BigDecimal getRemainQtyByPageCache(IFormView view,Long invaccId) {
		// A null result means no view, no remainder map in the cache, or no entry for this id, so
		// callers cannot tell these cases apart from each other.
		if (view != null) {
			String remainRecordQtyMapJson = view.getPageCache().get("remainRecordQtyMapJson");
			if(null == remainRecordQtyMapJson || remainRecordQtyMapJson.isEmpty()) {
				return null;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> remainRecordQtyMap = SerializationUtils.fromJsonString(remainRecordQtyMapJson, Map.class);
			// Map keys are the id in string form, matching how the write methods build them, so a
			// Long id of 7 is looked up as "7".
			BigDecimal remainRecordQty = (BigDecimal) remainRecordQtyMap.get(invaccId + "");
			return remainRecordQty;
		}
		return null;
	}

	// 拷贝行时更新缓存
	public static void copyMatchInfoPageCache(IFormView view) {
		if (view != null) {
			String remainRecordQtyMapJson = view.getPageCache().get("remainRecordQtyMapJson");
			// The raw JSON is copied as it stands, including null when nothing is cached yet, so a
			// later reset restores exactly this state.
			view.getPageCache().put("copyRemainRecordQtyMapJson", remainRecordQtyMapJson);
			String entryUseQtyMapJson = view.getPageCache().get("entryUseQtyMapJson");
			view.getPageCache().put("copyEntryUseQtyMapJson", entryUseQtyMapJson);
		}
	}

	// 粘贴后刷新缓存
	public static void resetMatchInfoPageCache(IFormView view) {
		if (view != null) {
			String copyRemainRecordQtyMapJson = view.getPageCache().get("copyRemainRecordQtyMapJson");
			// Reset only makes sense after copyMatchInfoPageCache; it writes back whatever the
			// copy keys hold, which is null when no copy was taken.
			view.getPageCache().put("remainRecordQtyMapJson", copyRemainRecordQtyMapJson);
			String copyEntryUseQtyMapJson = view.getPageCache().get("copyEntryUseQtyMapJson");
			view.getPageCache().put("entryUseQtyMapJson", copyEntryUseQtyMapJson);
		}
	}

	
	//删除明细行时,维护缓存
	public static void deleteMatchInfoPageCache(int index,IFormView view,String entry) {
		if (view != null) {
			String remainRecordQtyMapJson = view.getPageCache().get("remainRecordQtyMapJson");
			String entrysUseQtyMapJson = view.getPageCache().get("entryUseQtyMapJson");
			IDataModel model = view.getModel();
			// Without a usage map there is no usage to hand back, so neither map is touched.
			if(null == entrysUseQtyMapJson || entrysUseQtyMapJson.isEmpty()) {
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> entrysUseQtyMap = SerializationUtils.fromJsonString(entrysUseQtyMapJson, Map.class);
			DynamicObjectCollection entrys = model.getEntryEntity(entry);
			// An index at or past the end of the entry collection returns quietly instead of
			// failing.
			if(entrys == null || entrys.size() <= index) {
				return;
			}
			Long entryId = (Long) ((DynamicObject) entrys.get(index)).getPkValue();
			// A row whose primary key is 0 is skipped, so no usage lookup or remainder change
			// happens for it.
			if (entryId.equals(0L)) {
				return;
			}
			Map<String, Object> entryUseQtyMap = entrysUseQtyMap.get(entryId + "");
			if (null == entryUseQtyMap || entryUseQtyMap.isEmpty()) {
				return;
			}
			Long mapInvaccId = (Long) entryUseQtyMap.get("invaccId");
			// The value goes through toString and Double so it parses whether the deserialized
			// value is a number or a string, at double precision; for example, a stored 2.5
			// becomes a BigDecimal of 2.5.
			BigDecimal useqty = BigDecimal.valueOf(Double.parseDouble(entryUseQtyMap.get("useqty").toString()));
			// 为null则说明原始单据内没有匹配记录,直接删除使用量缓存即可
			if (null != remainRecordQtyMapJson && !remainRecordQtyMapJson.isEmpty()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> remainRecordQtyMap = SerializationUtils.fromJsonString(remainRecordQtyMapJson,
						Map.class);
				// 使用数量还给记录的剩余量
				BigDecimal remainRecordQty = (BigDecimal) remainRecordQtyMap.get(mapInvaccId + "");
				BigDecimal updateQty;
				// Worked example: useqty 3 with a cached remainder of 5 writes back 8; with no
				// remainder entry for that invaccId it writes 3.
				if (null == remainRecordQty) {
					updateQty = useqty;
				} else {
					updateQty = useqty.add(remainRecordQty);
				}
				// 将更改数量回写到剩余量
				remainRecordQtyMap.put(mapInvaccId + "", updateQty);
				view.getPageCache().put("remainRecordQtyMapJson", SerializationUtils.toJsonString(remainRecordQtyMap));
			}
			// 删除使用量缓存
			entrysUseQtyMap.remove(entryId + "");
			view.getPageCache().put("entryUseQtyMapJson", SerializationUtils.toJsonString(entrysUseQtyMap));

		}
	}
	
	//提交后更新缓存
	public static void updateMatchPageCache(IFormView view,Long entryId,Long invaccId,BigDecimal useqty,BigDecimal remainRecordQty) {
		if (view != null) {
			// 更新使用量缓存
			String entryUseQtyMapJson = view.getPageCache().get("entryUseQtyMapJson");
			Map<String, Map<String, Object>> entryUseQtyMap;
			if (null != entryUseQtyMapJson && !entryUseQtyMapJson.isEmpty()) {
				// An existing map is merged into, so other rows' usage is kept; an empty or
				// missing cache starts a new map.
				entryUseQtyMap = SerializationUtils.fromJsonString(entryUseQtyMapJson, Map.class);
			} else {
				entryUseQtyMap = new HashMap<String, Map<String, Object>>(64);
			}
			Map<String, Object> singleUseQtyMap = new HashMap<String, Object>(2);
			singleUseQtyMap.put("invaccId", invaccId);
			singleUseQtyMap.put("useqty", useqty);
			// One entry per row id: a second call for the same row replaces its earlier usage
			// without adding the old amount back to any remainder.
			entryUseQtyMap.put(entryId + "", singleUseQtyMap);
			view.getPageCache().put("entryUseQtyMapJson", SerializationUtils.toJsonString(entryUseQtyMap));

			// 更新剩余量缓存
			Map<String, Object> remainRecordQtyMap;
			String remainRecordQtyMapJson = view.getPageCache().get("remainRecordQtyMapJson");
			if (null != remainRecordQtyMapJson && !remainRecordQtyMapJson.isEmpty()) {
				remainRecordQtyMap = SerializationUtils.fromJsonString(remainRecordQtyMapJson, Map.class);

			} else {
				remainRecordQtyMap = new HashMap<String, Object>(64);
			}
			// 缓存中入库记录和剩余量等量
			remainRecordQtyMap.put(invaccId + "", remainRecordQty);
			view.getPageCache().put("remainRecordQtyMapJson", SerializationUtils.toJsonString(remainRecordQtyMap));

		}
	}
	
	
	public static void transformCache(Long entryId,Long cacheEntryId,IFormView view) {
		if (view != null) {
			// 保存剩余量缓存时 dummy状态,因此缓存的键是缓存id,在调整数量录回单据后,需将其转换为实际的单据行id
			String entryUseQtyMapJson = view.getPageCache().get("entryUseQtyMapJson");
			if(null == entryUseQtyMapJson || entryUseQtyMapJson.isEmpty()) {
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> entryUseQtyMap = SerializationUtils.fromJsonString(entryUseQtyMapJson,
					Map.class);
			Map<String, Object> singleUseQtyMap = entryUseQtyMap.get(cacheEntryId + "");
			// The entry is copied to the real row id first and the temporary key is removed after,
			// so the usage is never missing from the map in between.
			entryUseQtyMap.put(entryId + "", singleUseQtyMap);
			entryUseQtyMap.remove(cacheEntryId + "");
			view.getPageCache().put("entryUseQtyMapJson", SerializationUtils.toJsonString(entryUseQtyMap));

		}
	}

}
