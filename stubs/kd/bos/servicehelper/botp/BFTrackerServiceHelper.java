// Stand-in for the host platform's BFTrackerServiceHelper: follows conversion links upstream. Links
// are kept in the store (entity botp_link: sentity, sbillid, sentryid, tentity, tbillid, tentryid);
// an entity's main table id is the id of its botp_tabledefine row, one is added when missing.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class BFTrackerServiceHelper {

	/** One node for each given entry row that has upstream links, with its sources. */
	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds,
			Long[] entryIds, OperateOption option) {
		// entryKey and option are ignored in this stub, so links are matched on entity and entry
		// id only; the platform uses entryKey to pick the entry whose links are loaded.
		return ofBills(loadLinkUpNodes(entityNumber, entryKey, entryIds), billIds, BFRowLinkUpNode::getRowId);
	}

	/** As above, for the given entry rows whatever their bill. */
	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds) {
		List<BFRowLinkUpNode> nodes = new ArrayList<>();
		for (Long entryId : new java.util.LinkedHashSet<>(Arrays.asList(entryIds))) {
			List<DynamicObject> links = MemoryStore.load("botp_link", new QFilter("tentity", "=", entityNumber)
					.and("tentryid", "=", entryId).toArray(), null);
			if (!links.isEmpty()) {
				nodes.add(upNode(entityNumber, links.get(0).getLong("tbillid"), entryId, new HashSet<>()));
			}
		}
		return nodes;
	}

	/** As above, for every linked entry row of the given bills. */
	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, OperateOption option) {
		java.util.Map<Long, Long> entryBill = new java.util.LinkedHashMap<>();
		for (DynamicObject link : MemoryStore.load("botp_link", new QFilter("tentity", "=", entityNumber)
				.and("tbillid", "in", Arrays.asList(billIds)).toArray(), null)) {
			entryBill.put(link.getLong("tentryid"), link.getLong("tbillid"));
		}
		List<BFRowLinkUpNode> nodes = new ArrayList<>();
		for (java.util.Map.Entry<Long, Long> e : entryBill.entrySet()) {
			nodes.add(upNode(entityNumber, e.getValue(), e.getKey(), new HashSet<>()));
		}
		return nodes;
	}

	/** One node for each given entry row that has downstream links, with the rows made from it. */
	public static List<kd.bos.entity.botp.runtime.BFRowLinkDownNode> loadLinkDownNodes(String entityNumber,
			String entryKey, Long[] entryIds) {
		List<kd.bos.entity.botp.runtime.BFRowLinkDownNode> nodes = new ArrayList<>();
		for (Long entryId : new java.util.LinkedHashSet<>(Arrays.asList(entryIds))) {
			List<DynamicObject> links = MemoryStore.load("botp_link", new QFilter("sentity", "=", entityNumber)
					.and("sentryid", "=", entryId).toArray(), null);
			if (!links.isEmpty()) {
				nodes.add(downNode(entityNumber, links.get(0).getLong("sbillid"), entryId, new HashSet<>()));
			}
		}
		return nodes;
	}

	/** As above, for the given entry rows of the given bills. */
	public static List<kd.bos.entity.botp.runtime.BFRowLinkDownNode> loadLinkDownNodes(String entityNumber,
			String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
		return ofBills(loadLinkDownNodes(entityNumber, entryKey, entryIds), billIds,
				kd.bos.entity.botp.runtime.BFRowLinkDownNode::getRowId);
	}

	/** The nodes whose row belongs to one of the bills. */
	private static <T> List<T> ofBills(List<T> nodes, Long[] billIds, Function<T, BFRowId> rowId) {
		Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
		List<T> result = new ArrayList<>();
		for (T node : nodes) {
			if (bills.contains(rowId.apply(node).getBillId())) {
				result.add(node);
			}
		}
		return result;
	}

	private static kd.bos.entity.botp.runtime.BFRowLinkDownNode downNode(String entityNumber, Long billId,
			Long entryId, Set<String> seen) {
		kd.bos.entity.botp.runtime.BFRowLinkDownNode node = new kd.bos.entity.botp.runtime.BFRowLinkDownNode(
				new BFRowId(getTableId(entityNumber), billId, entryId));
		if (!seen.add(entityNumber + "$" + entryId)) {
			return node;
		}
		for (DynamicObject link : MemoryStore.load("botp_link", new QFilter("sentity", "=", entityNumber)
				.and("sentryid", "=", entryId).toArray(), null)) {
			kd.bos.entity.botp.runtime.BFRowLinkDownNode child = downNode(link.getString("tentity"),
					link.getLong("tbillid"), link.getLong("tentryid"), seen);
			node.getTNodes().put(child.getRowId(), child);
		}
		return node;
	}

	/** Every row made from the given entry rows, at any depth, each with its direct source row. */
	public static List<kd.bos.entity.botp.runtime.BFRow> loadTargetRowIds(String entityNumber, String entryKey,
			Long[] entryIds) {
		List<kd.bos.entity.botp.runtime.BFRow> rows = new ArrayList<>();
		for (kd.bos.entity.botp.runtime.BFRowLinkDownNode node : loadLinkDownNodes(entityNumber, entryKey, entryIds)) {
			addRows(node, rows);
		}
		return rows;
	}

	/** As above, for the given entry rows of the given bills. */
	public static List<kd.bos.entity.botp.runtime.BFRow> loadTargetRowIds(String entityNumber, String entryKey,
			Long[] billIds, Long[] entryIds, OperateOption option) {
		List<kd.bos.entity.botp.runtime.BFRow> rows = new ArrayList<>();
		for (kd.bos.entity.botp.runtime.BFRowLinkDownNode node : loadLinkDownNodes(entityNumber, entryKey, billIds,
				entryIds, option)) {
			addRows(node, rows);
		}
		return rows;
	}

	private static void addRows(kd.bos.entity.botp.runtime.BFRowLinkDownNode node,
			List<kd.bos.entity.botp.runtime.BFRow> rows) {
		for (kd.bos.entity.botp.runtime.BFRowLinkDownNode child : node.getTNodes().values()) {
			rows.add(new kd.bos.entity.botp.runtime.BFRow(child.getRowId(), node.getRowId()));
			addRows(child, rows);
		}
	}

	/** Each given bill's direct links upstream: its row (getId) and the source row (getSId). */
	public static java.util.Map<Long, List<kd.bos.entity.botp.runtime.BFRow>> findDirtSourceBills(String entityNumber,
			Long[] billIds) {
		java.util.Map<Long, List<kd.bos.entity.botp.runtime.BFRow>> result = new java.util.LinkedHashMap<>();
		for (DynamicObject link : MemoryStore.load("botp_link", new QFilter("tentity", "=", entityNumber)
				.and("tbillid", "in", Arrays.asList(billIds)).toArray(), null)) {
			BFRowId id = new BFRowId(getTableId(entityNumber), link.getLong("tbillid"), link.getLong("tentryid"));
			BFRowId sId = new BFRowId(getTableId(link.getString("sentity")), link.getLong("sbillid"),
					link.getLong("sentryid"));
			result.computeIfAbsent(id.getBillId(), k -> new ArrayList<>()).add(new kd.bos.entity.botp.runtime.BFRow(id, sId));
		}
		return result;
	}

	/** All bills made from the given bills, at any depth, by entity. */
	public static java.util.Map<String, java.util.HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
		return linkedBills(entityNumber, billIds, "s", "t");
	}

	/** All bills the given bills were made from, at any depth, by entity. */
	public static java.util.Map<String, java.util.HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
		return linkedBills(entityNumber, billIds, "t", "s");
	}

	private static java.util.Map<String, java.util.HashSet<Long>> linkedBills(String entityNumber, Long[] billIds,
			String from, String to) {
		java.util.Map<String, java.util.HashSet<Long>> result = new java.util.LinkedHashMap<>();
		java.util.Deque<Object[]> todo = new java.util.ArrayDeque<>();
		todo.add(new Object[] { entityNumber, new HashSet<>(Arrays.asList(billIds)) });
		Set<String> seen = new HashSet<>();
		while (!todo.isEmpty()) {
			Object[] next = todo.poll();
			for (DynamicObject link : MemoryStore.load("botp_link", new QFilter(from + "entity", "=", next[0])
					.and(from + "billid", "in", next[1]).toArray(), null)) {
				String entity = link.getString(to + "entity");
				Long billId = link.getLong(to + "billid");
				if (seen.add(entity + "$" + billId)) {
					result.computeIfAbsent(entity, k -> new java.util.HashSet<>()).add(billId);
					todo.add(new Object[] { entity, java.util.Collections.singleton(billId) });
				}
			}
		}
		return result;
	}

	/**
	 * The upstream tree of each linked entry row of the given bills, by entry id; with onlyDirtSource
	 * only the direct sources.
	 */
	public static java.util.Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds,
			boolean onlyDirtSource) {
		java.util.Map<Long, BFRowLinkUpNode> result = new java.util.LinkedHashMap<>();
		for (BFRowLinkUpNode node : loadLinkUpNodes(entityNumber, billIds, null)) {
			if (onlyDirtSource) {
				for (BFRowLinkUpNode source : node.getSourceNodes()) {
					source.getSourceNodes().clear();
				}
			}
			result.put(node.getRowId().getEntryId(), node);
		}
		return result;
	}

	/** The id of the entity's table in conversion links (one is added when missing). */
	public static Long getTableId(String entityNumber) {
		QFilter filter = new QFilter("entitynumber", "=", entityNumber);
		List<DynamicObject> tables = MemoryStore.load("botp_tabledefine", filter.toArray(), null);
		if (!tables.isEmpty()) {
			return tables.get(0).getLong("id");
		}
		DynamicObject table = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_tabledefine"));
		table.set("entitynumber", entityNumber);
		MemoryStore.save(new DynamicObject[] {table});
		return table.getLong("id");
	}

	private static BFRowLinkUpNode upNode(String entityNumber, Long billId, Long entryId, Set<String> seen) {
		BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(getTableId(entityNumber), billId, entryId));
		if (!seen.add(entityNumber + "$" + entryId)) {
			return node;
		}
		for (DynamicObject link : MemoryStore.load("botp_link", new QFilter("tentity", "=", entityNumber)
				.and("tentryid", "=", entryId).toArray(), null)) {
			node.getSourceNodes().add(upNode(link.getString("sentity"), link.getLong("sbillid"),
					link.getLong("sentryid"), seen));
		}
		return node;
	}
}
