// Stand-in for the host platform's BFRowLinkUpNode: a bill row and the rows it was converted from.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BFRowLinkUpNode {
	private final BFRowId rowId;
	private final List<BFRowLinkUpNode> sourceNodes = new ArrayList<>();

	public BFRowLinkUpNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	/** The rows this row was converted from directly. */
	public List<BFRowLinkUpNode> getSourceNodes() {
		return sourceNodes;
	}

	/** The rows this row was converted from directly, by row id. */
	public java.util.Map<BFRowId, BFRowLinkUpNode> getSNodes() {
		java.util.Map<BFRowId, BFRowLinkUpNode> nodes = new java.util.LinkedHashMap<>();
		for (BFRowLinkUpNode node : sourceNodes) {
			nodes.put(node.getRowId(), node);
		}
		return nodes;
	}

	/** All upstream rows, the farthest first and the direct sources last. */
	public List<BFRowLinkUpNode> findAllSourceNodes() {
		List<BFRowLinkUpNode> nearestFirst = new ArrayList<>();
		List<BFRowLinkUpNode> level = sourceNodes;
		while (!level.isEmpty()) {
			nearestFirst.addAll(level);
			List<BFRowLinkUpNode> next = new ArrayList<>();
			for (BFRowLinkUpNode node : level) {
				next.addAll(node.sourceNodes);
			}
			level = next;
		}
		Collections.reverse(nearestFirst);
		return nearestFirst;
	}
}
