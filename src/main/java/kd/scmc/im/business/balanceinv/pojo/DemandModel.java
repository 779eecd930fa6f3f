/*
 * Wraps a demand-model record, leaving base handling to AbstractModel, and also keeps the number
 * of the linked output-result entity. That number stays null when outputresult is empty.
 */
package kd.scmc.im.business.balanceinv.pojo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 需求模型（balanceinv_register）：需求数据源及其到平衡利库需求单的字段映射，以及输出结果单据
 */
public class DemandModel extends AbstractModel {
	// 输出结果单据的实体标识
	private String outPutResultEntity;

	public DemandModel(DynamicObject dataModel) {
		super(dataModel);
		DynamicObject outPutEntity = dataModel.getDynamicObject("outputresult");
		if (outPutEntity != null) {
			outPutResultEntity = outPutEntity.getString("number");
		}
	}

	public String getOutPutResultEntity() {
		return outPutResultEntity;
	}
}
