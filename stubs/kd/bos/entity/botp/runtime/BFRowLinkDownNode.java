// Stand-in for the host platform's BFRowLinkDownNode: a bill row and the rows converted from it.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BFRowLinkDownNode {
	private final BFRowId rowId;
	private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

	public BFRowLinkDownNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	/** The rows converted from this row directly. */
	public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
		return tNodes;
	}

	/** All downstream rows at any depth, the nearest first. */
	public List<BFRowLinkDownNode> findAllChildNodes() {
		List<BFRowLinkDownNode> all = new ArrayList<>();
		List<BFRowLinkDownNode> level = new ArrayList<>(tNodes.values());
		while (!level.isEmpty()) {
			all.addAll(level);
			List<BFRowLinkDownNode> next = new ArrayList<>();
			for (BFRowLinkDownNode node : level) {
				next.addAll(node.tNodes.values());
			}
			level = next;
		}
		return all;
	}
}
