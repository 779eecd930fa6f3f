/*
 * Builds a tree of a bill's fields for a picker. Header fields sit directly under the root, and
 * each other entity gets its own child node holding its fields.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体解析辅助类
 */
public class EntityParseHelper {

  /**
   * 构建单据字段树：根节点下为单据头字段，每个单据体一个节点，其下为该单据体的字段（节点id为“单据体.字段”）
   *
   * @param parameter 构建参数
   * @return 根节点
   */
  public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
    MainEntityType entityType = parameter.getEntityType();
    String rootId = entityType.getName();
    TreeNode root = new TreeNode(null, rootId, entityType.getDisplayName().getLocaleValue());
    root.setIsOpened(true);
    for (Map.Entry<String, EntityType> entity : entityType.getAllEntities().entrySet()) {
      // The header is recognized by identity with the main entity type itself.
      boolean isHead = entity.getValue() == entityType;
      TreeNode parent = root;
      if (!isHead) {
        parent = new TreeNode(rootId, entity.getKey(), entity.getValue().getDisplayName().getLocaleValue());
        root.addChild(parent);
      }
      for (IDataEntityProperty field : entity.getValue().getFields().values()) {
        // Entry field ids carry the entity prefix, e.g. billentry.qty, so same-named fields in
        // different entries stay distinct; labels show only the field name.
        String id = isHead ? field.getName() : entity.getKey() + "." + field.getName();
        parent.addChild(new TreeNode(parent.getId(), id, field.getName()));
      }
    }
    return root;
  }
}
