/*
 * Wraps a supply model data object by passing it unchanged to the AbstractModel constructor.
 */
package kd.scmc.im.business.balanceinv.pojo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应模型（balanceinv_register）：供应数据源及其到平衡利库供应单的字段映射
 */
public class SupplyModel extends AbstractModel {

	public SupplyModel(DynamicObject dataModel) {
		super(dataModel);
	}
}
