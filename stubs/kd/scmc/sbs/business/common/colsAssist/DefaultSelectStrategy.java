// Stand-in for the default column-select strategy of the maker's supply-chain base app: every
// entry is shown and each field becomes one node (id: the field key, prefixed by its entry's key).
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.tree.TreeNode;

public class DefaultSelectStrategy implements IColsSelectStrategy {
	@Override
	public void buildNode4Head(TreeNode root, IDataEntityProperty property) {
		root.addChild(getTreeNode(root.getId(), property.getName(), property.getName()));
	}

	@Override
	public boolean filterEntryPro(EntryType entryType) {
		return true;
	}

	@Override
	public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty property) {
		String id = entryNode.getId() + "." + property.getName();
		entryNode.addChild(getTreeNode(entryNode.getId(), id, property.getName()));
	}

	@Override
	public void buildNode4Entry(TreeNode entryNode, TreeNode subEntryNode, IDataEntityProperty property) {
		String id = entryNode.getId() + "." + subEntryNode.getId() + "." + property.getName();
		subEntryNode.addChild(getTreeNode(subEntryNode.getId(), id, property.getName()));
	}

	@Override
	public TreeNode getTreeNode(String parentId, String id, String text) {
		return new TreeNode(parentId, id, text);
	}
}
