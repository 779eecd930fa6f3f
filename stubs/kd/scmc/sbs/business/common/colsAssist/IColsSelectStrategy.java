// Stand-in for the interface of the maker's supply-chain base app that decides how an entity's
// fields become nodes of a column-select tree.
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.tree.TreeNode;

public interface IColsSelectStrategy {
	void buildNode4Head(TreeNode root, IDataEntityProperty property);

	/** False leaves the whole entry out of the tree. */
	boolean filterEntryPro(EntryType entryType);

	void buildNode4Entry(TreeNode entryNode, IDataEntityProperty property);

	void buildNode4Entry(TreeNode entryNode, TreeNode subEntryNode, IDataEntityProperty property);

	TreeNode getTreeNode(String parentId, String id, String text);
}
