/*
 * Loads the data-source records of a dynamic account model by account id, with their source bill
 * and field mapping rows.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 动账模型助手
 */
public class AccCacheHelper {

	/**
	 * 动账模型的数据源（im_dymaccds）：来源单据 srcbill 与字段映射分录 mappingentity（targetfield 余额字段，sourcefield 单据字段）
	 */
	public static DynamicObject[] getDynDS(Long accId) {
		// Only the listed fields are loaded, so callers cannot read other properties of these
		// records.
		return BusinessDataServiceHelper.load("im_dymaccds", "id,acc,srcbill,mappingentity.targetfield,"
				+ "mappingentity.sourcefield", new QFilter("acc", "=", accId).toArray());
	}
}
