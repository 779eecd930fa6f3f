// Stand-in for the host platform's ConvertServiceHelper: converts selected source rows into target
// bills by a conversion rule kept in the store (entity botp_convertrule: source and target entity,
// enabled, and fieldmap rows "sourcefield" -> "targetfield"). One target bill is built per source
// bill and one target entry row per selected source entry row (a row naming no entry selects every
// row of the entry the rule maps); a field path with an entry key ("billentry.qty",
// "entryentity.adviseqty") is an entry field, any other a header field. With save,
// the bills are saved and their links to the source rows kept (entity botp_link).
package kd.bos.servicehelper.botp;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {
	public static ConvertOperationResult push(PushArgs args) {
		return convert(args, false);
	}

	public static ConvertOperationResult pushAndSave(PushArgs args) {
		return convert(args, true);
	}

	private static ConvertOperationResult convert(PushArgs args, boolean save) {
		ConvertOperationResult result = new ConvertOperationResult();
		result.setTargetEntityNumber(args.getTargetEntityNumber());
		QFilter ruleFilter = args.getRuleId() != null ? new QFilter("id", "=", args.getRuleId())
				: new QFilter("source", "=", args.getSourceEntityNumber()).and("target", "=",
						args.getTargetEntityNumber());
		List<DynamicObject> rules = MemoryStore.load("botp_convertrule", ruleFilter.toArray(), null);
		if (rules.isEmpty() || !rules.get(0).getBoolean("enabled")) {
			result.setSuccess(false);
			result.setMessage("No enabled conversion rule from " + args.getSourceEntityNumber() + " to "
					+ args.getTargetEntityNumber() + ".");
			return result;
		}
		Map<Object, Set<Object>> selected = new LinkedHashMap<>();
		String sourceEntryKey = null;
		for (ListSelectedRow row : args.getSelectedRows()) {
			selected.computeIfAbsent(row.getPrimaryKeyValue(), k -> new LinkedHashSet<>()).add(row.getEntryPrimaryKeyValue());
			sourceEntryKey = row.getEntryEntityKey() != null ? row.getEntryEntityKey() : sourceEntryKey;
		}
		DynamicObjectCollection fieldMap = rules.get(0).getDynamicObjectCollection("fieldmap");
		for (Map.Entry<Object, Set<Object>> bill : selected.entrySet()) {
			DynamicObject source = MemoryStore.loadById(args.getSourceEntityNumber(), bill.getKey());
			if (source == null) {
				result.setSuccess(false);
				result.getBillReports().add(new kd.bos.entity.botp.runtime.SourceBillReport(
						String.valueOf(bill.getKey()), 1, 1, "Source bill " + bill.getKey() + " does not exist."));
				continue;
			}
			DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
			target.set("id", DB.genGlobalLongId());
			for (DynamicObject map : fieldMap) {
				if (!map.getString("targetfield").contains(".")) {
					target.set(map.getString("targetfield"), value(source, null, map.getString("sourcefield"), sourceEntryKey));
				}
			}
			String entryKey = sourceEntryKey != null ? sourceEntryKey : ruleEntryKey(fieldMap, source);
			Iterable<DynamicObject> sourceRows = entryKey != null ? source.getDynamicObjectCollection(entryKey)
					: new DynamicObjectCollection();
			for (DynamicObject sourceRow : sourceRows) {
				if (!bill.getValue().contains(null) && !bill.getValue().contains(sourceRow.getPkValue())) {
					continue;
				}
				DynamicObject targetRow = null;
				for (DynamicObject map : fieldMap) {
					String[] targetField = map.getString("targetfield").split("\\.", 2);
					if (targetField.length == 2) {
						targetRow = targetRow != null ? targetRow : target.getDynamicObjectCollection(targetField[0]).addNew();
						targetRow.set(targetField[1], value(source, sourceRow, map.getString("sourcefield"), entryKey));
					}
				}
				if (targetRow != null) {
					targetRow.set("id", DB.genGlobalLongId());
					if (save) {
						DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_link"));
						link.set("sentity", args.getSourceEntityNumber());
						link.set("sbillid", source.getPkValue());
						link.set("sentryid", sourceRow.getPkValue());
						link.set("tentity", args.getTargetEntityNumber());
						link.set("tbillid", target.getPkValue());
						link.set("tentryid", targetRow.getPkValue());
						MemoryStore.save(new DynamicObject[] {link});
					}
				}
			}
			result.getTargetObjects().add(target);
		}
		if (save && !result.getTargetObjects().isEmpty()) {
			SaveServiceHelper.saveOperate(args.getTargetEntityNumber(), result.getTargetObjects().toArray(new DynamicObject[0]), null);
		}
		return result;
	}

	/** The source entry the rule maps to target entry fields: the first such source field's part that is an entry of the bill. */
	private static String ruleEntryKey(DynamicObjectCollection fieldMap, DynamicObject source) {
		for (DynamicObject map : fieldMap) {
			String[] sourceField = map.getString("sourcefield").split("\\.", 2);
			if (map.getString("targetfield").contains(".") && sourceField.length == 2
					&& source.get(sourceField[0]) instanceof DynamicObjectCollection) {
				return sourceField[0];
			}
		}
		return null;
	}

	/** The value of a source path: an entry field from the source row, any other from the header. */
	private static Object value(DynamicObject source, DynamicObject sourceRow, String path, String entryKey) {
		Object cur = source;
		String[] segs = path.split("\\.");
		int start = 0;
		if (sourceRow != null && segs.length > 1 && segs[0].equals(entryKey)) {
			cur = sourceRow;
			start = 1;
		}
		for (int i = start; i < segs.length; i++) {
			cur = cur instanceof DynamicObject ? ((DynamicObject) cur).get(segs[i]) : null;
		}
		return cur instanceof DynamicObject ? ((DynamicObject) cur).copy() : cur;
	}
}
