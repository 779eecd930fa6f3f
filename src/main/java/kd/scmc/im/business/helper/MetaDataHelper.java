/*
 * Checks whether a field exists in entity metadata, either on the header or inside a named entry,
 * and whether the qcbd application is deployed. The model overloads pass getDataEntityType to the
 * entity-type versions. The entry check reuses the header check on the entry's item type.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 元数据助手
 */
public class MetaDataHelper {

	/**
	 * 实体（表头）是否有该字段
	 */
	public static boolean isExistField(IDataEntityType entityType, String field) {
		return entityType != null && entityType.getProperties().containsKey(field);
	}

	/**
	 * 实体的分录是否有该字段
	 */
	public static boolean isExistField(IDataEntityType entityType, String entry, String field) {
		if (entityType == null) {
			return false;
		}
		IDataEntityProperty entryProp = entityType.getProperties().get(entry);
		// An entry name that is missing or that names a non-collection property gives false
		// instead of an error.
		if (!(entryProp instanceof DynamicCollectionProperty)) {
			return false;
		}
		return isExistField(((DynamicCollectionProperty) entryProp).getDynamicCollectionItemPropertyType(), field);
	}

	public static boolean isExistField(IDataModel model, String field) {
		return isExistField(model.getDataEntityType(), field);
	}

	public static boolean isExistField(IDataModel model, String entry, String field) {
		return isExistField(model.getDataEntityType(), entry, field);
	}

	/**
	 * 是否部署了质量基础资料应用（qcbd）
	 */
	public static boolean isBizAppExistQcbd() {
		return BizAppServiceHelp.getAppIdByAppNumber("qcbd") != null;
	}
}
