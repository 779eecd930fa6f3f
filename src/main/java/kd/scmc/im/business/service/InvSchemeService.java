/*
 * Defines per-row inventory scheme behaviour for the owner, keeper, outbound owner and outbound
 * keeper fields: default values by type, F7 lookup filtering, and enabling or locking the field.
 * Each enable method comes in a row-index form and a RowDataEntity form, so it can be driven
 * either from a form row or from a data row.
 */
package kd.scmc.im.business.service;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * 库存事务服务：按货主/保管者类型给出分录默认值，设置F7过滤与字段锁定
 */
public interface InvSchemeService {

	Object getDefalutOwner(String type, int rowIndex);

	Object getDefalutKeeper(String type, int rowIndex);

	Object getDefalutOutOwner(String type, int rowIndex);

	Object getDefalutOutKeeper(String type, int rowIndex);

	void setOwnerF7Select(BeforeF7SelectEvent event, int rowIndex);

	void setKeeperF7Select(BeforeF7SelectEvent event, int rowIndex);

	void setOutOwnerF7Select(BeforeF7SelectEvent event, int rowIndex);

	void setOutKeeperF7Select(BeforeF7SelectEvent event, int rowIndex);

	void setOwnerEnable(int rowIndex);

	void setOwnerEnable(RowDataEntity row);

	void setKeeperEnable(int rowIndex);

	void setKeeperEnable(RowDataEntity row);

	void setOutOwnerEnable(int rowIndex);

	void setOutOwnerEnable(RowDataEntity row);

	void setOutKeeperEnable(int rowIndex);

	void setOutKeeperEnable(RowDataEntity row);
}
