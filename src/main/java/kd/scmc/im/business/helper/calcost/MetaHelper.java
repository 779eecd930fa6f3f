/*
 * Turns an entity's field metadata into a TreeNode tree, with the entity's display name as an
 * opened root, and can serialise that tree to JSON. Head fields are handed to the strategy under
 * the root. Entry fields go under one node per entry, and sub-entry fields under a node for the
 * sub-entry. Each build call keeps its own map of entry nodes keyed by entry name, so the fields
 * of one entry share a node. buildTreeFilterField does the same walk but first drops fields by a
 * select list and an exclude list, which buildTree2JSON(List, List) prepares with
 * buildFilterField.
 */
package kd.scmc.im.business.helper.calcost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.sbs.business.common.colsAssist.DefaultSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.IColsSelectStrategy;

public class MetaHelper {
	/**
	 * Decides how a field or entry becomes a node and which entries are kept; the constructor
	 * replaces null with DefaultSelectStrategy, so it is never null after construction.
	 */
	private IColsSelectStrategy strategy;
	/**
	 * Entity whose fields are walked; the constructor rejects null, so the build methods read it
	 * without checks.
	 */
	private MainEntityType meta;

	public MetaHelper(IColsSelectStrategy strategy, MainEntityType meta) {
		if (meta == null) {
			throw new KDBizException(getMsgMetaHelperError());
		}
		this.meta = meta;
		this.strategy = strategy == null ? new DefaultSelectStrategy() : strategy;
	}

	private String getMsgMetaHelperError() {
		return ResManager.loadKDString("MetaHelper:传入的实体对象不能为空。", "MetaHelper_0", "scmc-im-business");
	}

	public MetaHelper(IColsSelectStrategy strategy, String metaNo) {
		// Resolves the entity by its metadata number and delegates; if the lookup yields null, the
		// delegated constructor throws KDBizException.
		this(strategy, MetadataServiceHelper.getDataEntityType(metaNo));
	}

	/*
	 * 获取生成树根节点Id
	 */
	private String getRootId() {
		// Every build uses this fixed id for the root, and getEntryNode passes it as the parent id
		// of each entry node it creates.
		return "0";
	}

	/**
	 * 增加过滤设置参数
	 *
	 * @param filterFields
	 * @param selectFields
	 * @return
	 */
	public String buildTree2JSON(List<String> selectFields, List<String> filterFields) {
		// Paths are reduced first because buildTreeFilterField compares them with bare property
		// names, e.g. "material.name" becomes "name" while "material.id" stays whole.
		List<String> filterList = buildFilterField(filterFields);
		return SerializationUtils.toJsonString(buildTreeFilterField(selectFields, filterList));
	}

	/**
	 * Json树结构
	 * 
	 * @return
	 */
	public String buildTree2JSON() {
		return SerializationUtils.toJsonString(buildTree());
	}

	/**
	 * 将实体对象转换为树节点
	 * 
	 * @return
	 */
	public TreeNode buildTree() {
		Map<String, IDataEntityProperty> allFields = meta.getAllFields();

		// Lives for this one build only; the root is stored under its id and entry nodes under
		// their entry names.
		Map<String, TreeNode> nodeMap = new HashMap<>();
		String rootId = getRootId(); // 获取树根节点的ID
		TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);

		IDataEntityType parent = null;
		// Each field is visited once; a field whose parent matches none of the three branches adds
		// nothing to the tree.
		for (IDataEntityProperty pro : allFields.values()) {
			parent = pro.getParent();
			if (parent instanceof MainEntityType) {
				strategy.buildNode4Head(root, pro); // 将主实体属性传递给策略类
			} else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
				// The strategy can drop a whole entry; its fields are then skipped and no node is
				// made for it.
				if (!strategy.filterEntryPro((EntryType) parent))
					continue;
				TreeNode entryNode = getEntryNode(nodeMap, parent);
				strategy.buildNode4Entry(entryNode, pro); // 将分录实体属性传递给策略类

				// The entry node is registered and attached on the entry's first field only, so
				// later fields of the same entry do not attach it twice.
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
			} else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
				EntryType grandParent = (EntryType) parent.getParent();
				if (!strategy.filterEntryPro((EntryType) parent))
					continue;

				TreeNode subEntryNode = getEntryNode(nodeMap, parent);
				TreeNode entryNode = getEntryNode(nodeMap, grandParent);
				// The sub-entry node is linked under its parent entry's node, not under the root.
				strategy.buildNode4Entry(entryNode, subEntryNode, pro);
				if (!nodeMap.containsKey(subEntryNode.getId())) {
					nodeMap.put(subEntryNode.getId(), subEntryNode);
					entryNode.addChild(subEntryNode);
				}
			}
		}
		return root;
	}

	/**
	 * 过滤字段
	 * 
	 * @param selectFields
	 * @param filterFields
	 * @return
	 */
	public TreeNode buildTreeFilterField(List<String> selectFields, List<String> filterFields) {

		Map<String, IDataEntityProperty> allFields = meta.getAllFields();

		Map<String, TreeNode> nodeMap = new HashMap<>(16);
		String rootId = getRootId(); // 获取树根节点的ID
		TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);

		for (IDataEntityProperty pro : allFields.values()) {
			// A field is skipped when the exclude list names it, or when a select list is given
			// and does not name it; an empty select list keeps every field not excluded.
			if (((!CollectionUtils.isEmpty(filterFields)) && filterFields.contains(pro.getName()))
					|| ((!CollectionUtils.isEmpty(selectFields)) && !selectFields.contains(pro.getName()))) {
				continue;
			}
			IDataEntityType parent = pro.getParent();
			if (parent instanceof MainEntityType) {
				strategy.buildNode4Head(root, pro); // 将主实体属性传递给策略类
			} else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
				if (!strategy.filterEntryPro((EntryType) parent))
					continue;
				TreeNode entryNode = getEntryNode(nodeMap, parent);
				strategy.buildNode4Entry(entryNode, pro); // 将分录实体属性传递给策略类

				// Unlike buildTree, a node is registered and attached only once the strategy has
				// given it children; until then each later field of that entry gets a fresh node
				// from getEntryNode.
				if ((!nodeMap.containsKey(entryNode.getId())) && (entryNode.getChildren() != null)) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
			} else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
				EntryType grandParent = (EntryType) parent.getParent();
				if (!strategy.filterEntryPro((EntryType) parent))
					continue;

				TreeNode subEntryNode = getEntryNode(nodeMap, parent);
				TreeNode entryNode = getEntryNode(nodeMap, grandParent);
				strategy.buildNode4Entry(entryNode, subEntryNode, pro);
				if ((!nodeMap.containsKey(subEntryNode.getId())) && (subEntryNode.getChildren() != null)) {
					nodeMap.put(subEntryNode.getId(), subEntryNode);
					// In this variant the sub-entry node is attached to the root itself rather
					// than to its parent entry's node.
					root.addChild(subEntryNode);
				}
			}
		}
		return root;
	}

	/**
	 * Null entries are dropped and a dotted path keeps only its last segment unless that segment
	 * is "id"; for example ["org.number", "org.id", "qty"] gives ["number", "org.id", "qty"], and
	 * an empty input gives an empty list.
	 */
	private List<String> buildFilterField(List<String> filterFields) {
		List<String> list = new ArrayList<String>();
		if (!CollectionUtils.isEmpty(filterFields)) {
			for (String field : filterFields) {
				if (field != null) {
					String[] fields = field.split("\\.");
					if (fields.length > 1) {
						String endField = fields[fields.length - 1];
						if ("id".equals(endField)) {
							list.add(field);
						} else {
							list.add(endField);
						}
					} else {
						list.add(field);
					}
				}
			}
		}
		return list;
	}

	/**
	 * 获取分录节点
	 * 
	 * @param nodeMap
	 * @param entryPro
	 * @return
	 */
	private TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryPro) {
		String entryName = entryPro.getName();
		// Looked up by entry name, the key the build methods store entries under; on a miss the
		// strategy makes an opened node under the root id, but it is not put into the map here, so
		// the caller decides whether to register it.
		TreeNode entryNode = nodeMap.get(entryName);
		if (entryNode == null) {
			entryNode = strategy.getTreeNode(getRootId(), entryName, entryPro.getDisplayName().toString()); // 将分录属性传递给策略类
			entryNode.setIsOpened(true);
		}
		return entryNode;
	}
}
