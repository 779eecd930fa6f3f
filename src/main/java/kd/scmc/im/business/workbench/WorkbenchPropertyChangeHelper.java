/*
 * Reacts to field edits on a workbench inventory form by resetting, defaulting or recalculating
 * the fields that depend on the edited one. `propertyChange` routes each field key to a private
 * handler, and every handler reads and writes the view's model by field key and row index, where
 * -1 addresses the header. Handlers for organisation, scheme and material changes blank the
 * dependent fields and refill them from the new value. The two date handlers check production and
 * expiry dates against the material's shelf-life settings. Both end in `showExpiryDateConfirm`,
 * which either writes the dates through `setValueNoChange` or raises a confirm dialog whose
 * callback id "MaterialLifeDate" goes to the supplied plugin.
 */
package kd.scmc.im.business.workbench;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;

/**
 * 单据属性改变时
 *
 */
public class WorkbenchPropertyChangeHelper {

	/**
	 * 单据值改变
	 */
	public static void propertyChange(String propName, Object newValue, Object oldValue, int rowIndex,
			boolean formBOTP, IFormView view, IFormPlugin plugin) {
		// Each case resets the fields derived from the edited one on the same row; keys not listed
		// fall to default and change nothing.
		switch (propName) {
		case "billtype":// 单据类型
			WorkbenchServiceHelper.setNullValue("biztype", rowIndex, view); // 业务类型
			break;
		case "biztype":// 业务类型
			WorkbenchServiceHelper.setNullValue("invscheme", rowIndex, view); // 变动方案
			break;
		case "inorg":// 调入方
			// A new inbound organisation makes material, project number, warehouse, location,
			// owner and keeper of the old organisation meaningless, so all are blanked before the
			// keeper may be refilled below.
			clearMaterielAndProjectNo(rowIndex, view); // 物料和项目号
			WorkbenchServiceHelper.setNullValue("inwarehouse", rowIndex, view);// 调入仓库
			WorkbenchServiceHelper.setNullValue("inlocation", rowIndex, view);// 调入仓位
			WorkbenchServiceHelper.setNullValue("inowner", rowIndex, view);// 调入货主
			WorkbenchServiceHelper.setNullValue("inkeeper", rowIndex, view);// 调入保管者
			// Runs after the keeper is blanked, so the keeper stays empty unless the current
			// keeper type is an organisation.
			setDefaultKeeper("inkeepertype", "inkeeper", rowIndex, newValue, view);
			break;
		case "outorg":// 调出方
			clearMaterielAndProjectNo(rowIndex, view);
			WorkbenchServiceHelper.setNullValue("outwarehouse", rowIndex, view);// 调出仓库
			WorkbenchServiceHelper.setNullValue("outlocation", rowIndex, view);// 调出仓位
			WorkbenchServiceHelper.setNullValue("outowner", rowIndex, view);// 调出货主
			WorkbenchServiceHelper.setNullValue("outkeeper", rowIndex, view);// 调出保管者
			setDefaultKeeper("outkeepertype", "outkeeper", rowIndex, newValue, view);
			break;
		case "invscheme":// 变动方案修改事件
			invSchemeChange(rowIndex, newValue, view);
			break;
		case "outwarehouse":// 调出仓库修改事件
			changeWareHouse("outlocation", formBOTP, view, rowIndex);
			break;
		case "outkeepertype":
			// 保管者类型为组织时，带出调出组织或调入组织
			changeOutKeeperType((String) newValue, rowIndex, view);
			break;
		case "inwarehouse":// 调入仓库修改事件
			changeWareHouse("inlocation", formBOTP, view, rowIndex);
			break;
		case "inkeepertype":
			// 保管者类型为组织时，带出调入组织或调出组织
			changeInKeeperType((String) newValue, rowIndex, view);
			break;
		case "bizdate":// 业务日期修改事件
		{
			// The booking date simply follows the business date on the same row.
			WorkbenchServiceHelper.setValue("bookdate", newValue, rowIndex, view);
			break;
		}
		case "materiel":// 物料修改事件
			changeMateriel(newValue, rowIndex, view);
			break;
		// All four quantity and unit keys share one handler; propName tells it which value the
		// user changed.
		case "baseqty":
		case "qty2nd":
		case "unit":
		case "qty":
			changeQtyOrUnit(propName, newValue, oldValue, rowIndex, view);
			break;
		case "producedate":// 生产日期
			// newValue is cast to Date, so these two fields must hold dates or nulls.
			changeProduceDate(oldValue, (Date) newValue, rowIndex, view, plugin);
			break;
		case "expiredate":// 有效期至
			changeExpiryDate(oldValue, (Date) newValue, rowIndex, view, plugin);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the keeper type on the row and copies the newly chosen organisation into the keeper
	 * only when that type is "bos_org". The local variable is named for the outbound side but
	 * serves both sides, depending on the keys passed.
	 */
	private static void setDefaultKeeper(String keeperTypeKey, String keeperKey, int rowIndex, Object newValue,
			IFormView view) {
		String outKeeperType = (String) WorkbenchServiceHelper.getValue(keeperTypeKey, rowIndex, view);
		if ("bos_org".equals(outKeeperType)) {
			WorkbenchServiceHelper.setValue(keeperKey, newValue, rowIndex, view);
		}
	}

	/**
	 * Name, base unit and auxiliary unit are blanked first, so a cleared material (null) leaves
	 * them empty. A non-null value is read through its "masterid" master record to refill them.
	 * Auxiliary property, lot, both dates, unit and all three quantities are then blanked in every
	 * case, because they belonged to the previous material.
	 */
	private static void changeMateriel(Object newValue, int rowIndex, IFormView view) {
		WorkbenchServiceHelper.setNullValue("materielname", rowIndex, view);// 物料名称
		WorkbenchServiceHelper.setNullValue("baseunit", rowIndex, view);// 基本单位
		WorkbenchServiceHelper.setNullValue("unit2nd", rowIndex, view);// 辅助单位
		if (Objects.nonNull(newValue)) {
			DynamicObject materielInfo = (DynamicObject) newValue;
			DynamicObject materiel = materielInfo.getDynamicObject("masterid");// 物料主档
			String name = materiel.getString("name");// 物料名称
			WorkbenchServiceHelper.setValue("materielname", name, rowIndex, view);
			DynamicObject baseUnit = materiel.getDynamicObject("baseunit");// 基本单位
			DynamicObject auxPtyUnit = materiel.getDynamicObject("auxptyunit");// 辅助单位
			WorkbenchServiceHelper.setValue("baseunit", baseUnit, rowIndex, view);
			WorkbenchServiceHelper.setValue("unit2nd", auxPtyUnit, rowIndex, view);
		}
		WorkbenchServiceHelper.setNullValue("auxpty", rowIndex, view);// 辅助属性
		WorkbenchServiceHelper.setNullValue("lotnumber", rowIndex, view);// 批号
		WorkbenchServiceHelper.setNullValue("producedate", rowIndex, view);// 生产日期
		WorkbenchServiceHelper.setNullValue("expiredate", rowIndex, view);// 有效期至
		WorkbenchServiceHelper.setNullValue("unit", rowIndex, view);// 单位
		WorkbenchServiceHelper.setNullValue("qty", rowIndex, view);// 数量
		WorkbenchServiceHelper.setNullValue("baseqty", rowIndex, view);// 基本数量
		WorkbenchServiceHelper.setNullValue("qty2nd", rowIndex, view);// 辅助数量
	}

	/**
	 * Returns at once when the entity has no field with the given location key, so forms without
	 * that location are left untouched. Otherwise the location is blanked and its enabled state is
	 * recomputed from the field mapping list.
	 */
	private static void changeWareHouse(String fLocation, boolean formBOTP, IFormView view, int rowIndex) {
		IDataModel model = view.getModel();
		MainEntityType dataEntityType = model.getDataEntityType();
		Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
		boolean containsKey = allFields.containsKey(fLocation);
		if (!containsKey) {
			return;
		}
		// 清空对应分录的仓位
		WorkbenchServiceHelper.setNullValue(fLocation, rowIndex, view);
		List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(view);
		DynamicObject data;
		// rowIndex -1 means a header-level field, so the whole entity is passed; any other index
		// selects that row of "entryentity".
		if (rowIndex == -1) {
			data = model.getDataEntity();
		} else {
			data = model.getEntryRowEntity("entryentity", rowIndex);
		}
		// 设置仓位控制
		WorkbenchFieldsConditionShowAndLockHelper.setEnable(data, formBOTP, fLocation, rowIndex, fieldsMappingList,
				view);
	}

	private static void clearMaterielAndProjectNo(int rowIndex, IFormView view) {
		WorkbenchServiceHelper.setNullValue("materiel", rowIndex, view); // 物料
		WorkbenchServiceHelper.setNullValue("materielname", rowIndex, view);
		WorkbenchServiceHelper.setNullValue("projectno", rowIndex, view);// 项目号
	}

	/**
	 * Owners and keepers are blanked whatever the new scheme is. A null scheme then blanks the
	 * eight type and status fields for both directions. A scheme fills each of them with the
	 * default that InvSchemeHelper derives from it. The inbound getters carry no "In" in their
	 * names but feed the in* fields.
	 */
	private static void invSchemeChange(int rowIndex, Object invSchemeObj, IFormView view) {
		WorkbenchServiceHelper.setNullValue("inkeeper", rowIndex, view);// 调入保管者
		WorkbenchServiceHelper.setNullValue("inowner", rowIndex, view);// 调入货主
		WorkbenchServiceHelper.setNullValue("outkeeper", rowIndex, view);// 调出保管者
		WorkbenchServiceHelper.setNullValue("outowner", rowIndex, view);// 调出货主
		if (Objects.isNull(invSchemeObj)) {
			// 调出库存类型
			WorkbenchServiceHelper.setNullValue("outinvtype", rowIndex, view);
			WorkbenchServiceHelper.setNullValue("outinvstatus", rowIndex, view); // 调出库存状态
			WorkbenchServiceHelper.setNullValue("outownertype", rowIndex, view); // 调出货主类型
			WorkbenchServiceHelper.setNullValue("outkeepertype", rowIndex, view); // 调出保管者类型
			WorkbenchServiceHelper.setNullValue("ininvtype", rowIndex, view); // 调入库存类型
			WorkbenchServiceHelper.setNullValue("ininvstatus", rowIndex, view); // 调入库存状态
			WorkbenchServiceHelper.setNullValue("inownertype", rowIndex, view); // 调入货主类型
			WorkbenchServiceHelper.setNullValue("inkeepertype", rowIndex, view); // 调入保管者类型
		} else {
			DynamicObject invScheme = (DynamicObject) invSchemeObj;
			// 调出库存类型
			WorkbenchServiceHelper.setValue("outinvtype", InvSchemeHelper.getDefaltOutInvtype(invScheme), rowIndex,
					view);
			WorkbenchServiceHelper.setValue("outinvstatus", InvSchemeHelper.getDefaultOutInvStatus(invScheme), rowIndex,
					view); // 调出库存状态
			WorkbenchServiceHelper.setValue("outownertype", InvSchemeHelper.getDefaultOutOwnerType(invScheme), rowIndex,
					view); // 调出货主类型
			WorkbenchServiceHelper.setValue("outkeepertype", InvSchemeHelper.getDefaultOutKeeperType(invScheme),
					rowIndex, view); // 调出保管者类型
			WorkbenchServiceHelper.setValue("ininvtype", InvSchemeHelper.getDefaltInvtype(invScheme), rowIndex, view); // 调入库存类型
			WorkbenchServiceHelper.setValue("ininvstatus", InvSchemeHelper.getDefaultInvStatus(invScheme), rowIndex,
					view); // 调入库存状态
			WorkbenchServiceHelper.setValue("inownertype", InvSchemeHelper.getDefaultOwnerType(invScheme), rowIndex,
					view); // 调入货主类型
			WorkbenchServiceHelper.setValue("inkeepertype", InvSchemeHelper.getDefaultKeeperType(invScheme), rowIndex,
					view); // 调入保管者类型
		}
	}

	/**
	 * A unit change enables qty only when the new unit is non-null, and this happens before the
	 * material check. Without a material the user gets a tip and no quantity is recalculated. With
	 * one, business quantity and unit are computed first, then the auxiliary pair, and the three
	 * quantity fields are refreshed last.
	 */
	private static void changeQtyOrUnit(String propName, Object newValue, Object oldValue, int rowIndex,
			IFormView view) {
		if ("unit".equals(propName)) {
			view.setEnable(newValue != null, rowIndex, "qty");
		}
		DynamicObject materialInvInfo = (DynamicObject) WorkbenchServiceHelper.getValue("materiel", rowIndex, view);
		if (StringUtils.isBlank(materialInvInfo)) {
			view.showTipNotification(ResManager.loadKDString("请选择物料编码。", "WorkbenchPropertyChangeHelper_0",
					"scmc-im-business", new Object[0]));
			return;
		}
		WorkbenchUnitAndQtytHelper.setBizQtyAndUnit(view, rowIndex, propName, newValue, oldValue);
		WorkbenchAuxQtyAndUnitHelper.setAuxBizQtyAndUnit(view, rowIndex, propName);
		WorkbenchServiceHelper.updateView("qty", rowIndex, view);
		WorkbenchServiceHelper.updateView("baseqty", rowIndex, view);
		WorkbenchServiceHelper.updateView("qty2nd", rowIndex, view);

	}

	/**
	 * Does nothing for a cleared date or for a material without shelf-life management. When
	 * isCalShelflife(material, true) is false, the production date does not drive the expiry date.
	 * In that case the date is only compared with the existing expiry, and that check may blank
	 * the production date.
	 */
	private static void changeProduceDate(Object oldValue, Date date, int rowIndex, IFormView view,
			IFormPlugin plugin) {
		if (date == null) {
			return;
		}
		DynamicObject materialInvInfo = (DynamicObject) WorkbenchServiceHelper.getValue("materiel", rowIndex, view);
		if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
			return;
		}

		// 保质期取反向计算时，不根据生产日期计算到期日期
		if (!MaterialHelper.isCalShelflife(materialInvInfo, true)) {
			// 反向计算--输入生产日期,不会影响结束日期；此处提示
			Date oldExpirydate = (Date) WorkbenchServiceHelper.getValue("expiredate", rowIndex, view);
			checkShelflifeDate(date, oldExpirydate, rowIndex, "producedate", materialInvInfo, view);
			return;
		}

		// 物料保质期单位
		String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
		// 保质期
		int shelflife = materialInvInfo.getInt("shelflife");
		// 计算方式
		String calculationForEndDate = materialInvInfo.getString("calculationforenddate");

		// Forward calculation: the expiry date comes from the material's shelf-life unit,
		// shelf-life length, this production date and its end-date calculation method.
		Date expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate);

		// A computed expiry earlier than the production date means the material settings are
		// inconsistent. The message shows rowIndex + 1, so row index 0 appears as row 1, and the
		// production date is reset to null.
		if (expirydate.before(date)) {
			String newExpirydateStr = getDateStr(expirydate);
			String newProduceDateStr = getDateStr(date);
			String msg = String.format(ResManager.loadKDString(
					"第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。",
					"WorkbenchPropertyChangeHelper_1", "scmc-im-business", new Object[0]),
					(rowIndex + 1),
					materialInvInfo.get("masterid.name"), newExpirydateStr,
					newProduceDateStr);
			view.showErrorNotification(msg);
			WorkbenchServiceHelper.setValueNoChange("producedate", null, rowIndex, view);
			return;
		}
		Date oldExpirydate = (Date) WorkbenchServiceHelper.getValue("expiredate", rowIndex, view);

		// Old and new expiry and old and new production dates are all passed on, so the confirm
		// callback receives both states.
		showExpiryDateConfirm(rowIndex, materialInvInfo, oldExpirydate, expirydate, (Date) oldValue, date, view,
				plugin);

	}

	/**
	 * The stored production date is read before the material check because both branches compare
	 * against it. When isCalShelflife(material, false) is false, the entered expiry is only
	 * validated; if it is before production, checkShelflifeDate has already blanked it and no
	 * confirm follows. Otherwise the unchanged production date is passed as both old and new.
	 */
	private static void changeExpiryDate(Object oldValue, Date date, int rowIndex, IFormView view,
			IFormPlugin plugin) {
		if (date == null) {
			return;
		}
		Date oldProducedate = (Date) WorkbenchServiceHelper.getValue("producedate", rowIndex, view);
		DynamicObject materialInvInfo = (DynamicObject) WorkbenchServiceHelper.getValue("materiel", rowIndex, view);
		if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
			return;
		}

		if (!MaterialHelper.isCalShelflife(materialInvInfo, false)) {
			// 反向计算--输入到期日期，校验并提示
			checkShelflifeDate(oldProducedate, date, rowIndex, "expiredate", materialInvInfo, view);
			if (oldProducedate != null && date.before(oldProducedate)) {
				return;
			}
			showExpiryDateConfirm(rowIndex, materialInvInfo, (Date) oldValue, date, oldProducedate, oldProducedate,
					view, plugin);
			return;
		}

		// 物料保质期单位
		String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
		// 保质期
		int shelflife = materialInvInfo.getInt("shelflife");
		// 计算方式
		String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
		Date producedate = oldProducedate;
		// For any calculation method other than "2", the production date is derived backwards by
		// negating the shelf life. For example, a shelf life of 30 becomes -30 applied to the
		// entered expiry date. Method "2" keeps the stored production date instead.
		if (!"2".equals(calculationForEndDate)) {
			producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife * -1, date,
					calculationForEndDate);
		} else {
			// 当到期日期小于生产日期时，不允许录入
			if (producedate != null && date.before(producedate)) {
				// 原到期日期也小于生产日期时，还原为空
				Date oldExpirydate = (Date) oldValue;
				// The previous expiry is restored only if it was itself not before the production
				// date; otherwise the field reverts to empty.
				if (oldExpirydate != null && oldExpirydate.before(producedate)) {
					oldExpirydate = null;
				}
				String newExpirydateStr = getDateStr(date);
				String newProduceDateStr = getDateStr(producedate);
				String msg = String
						.format(ResManager
								.loadKDString(
										"第%1$s行的物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，不允许录入。请确认物料库存信息保质期到期日计算方式和保质期设置。",
										"WorkbenchPropertyChangeHelper_2", "scmc-im-business", new Object[0]),
								(rowIndex + 1),
								materialInvInfo.get("masterid.name"), newExpirydateStr,
								newProduceDateStr);
				view.showErrorNotification(msg);
				WorkbenchServiceHelper.setValueNoChange("expiredate", oldExpirydate, rowIndex, view);
				return;
			}
		}

		showExpiryDateConfirm(rowIndex, materialInvInfo, (Date) oldValue, date, oldProducedate, producedate, view,
				plugin);

	}

	/**
	 * Returns null for a null date, otherwise the day as yyyy-MM-dd. A new SimpleDateFormat is
	 * built per call because that class is not thread-safe.
	 */
	private static String getDateStr(Date date) {
		String dateStr = null;
		if (date == null) {
			return dateStr;
		}
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		dateStr = sd.format(date);
		return dateStr;
	}

	/**
	 * 到期日期和生产日期比较，到期日期小于生产日期时提示错误并清空 key 对应的字段
	 */
	private static void checkShelflifeDate(Date produceDate, Date expirydate, int rowIndex, String key,
			DynamicObject materialInvInfo, IFormView view) {

		// Only fires when both dates are present and expiry is strictly earlier; an equal date
		// passes. The key names the field to reset, which is producedate or expiredate depending
		// on the caller.
		if (expirydate != null && produceDate != null && expirydate.before(produceDate)) {
			String newExpirydateStr = getDateStr(expirydate);
			String newProduceDateStr = getDateStr(produceDate);
			String msg = String.format(ResManager.loadKDString(
					"第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。",
					"WorkbenchPropertyChangeHelper_1", "scmc-im-business", new Object[0]),

					(rowIndex + 1),
					materialInvInfo
							.get("masterid.name"),
					newExpirydateStr, newProduceDateStr);
			view.showErrorNotification(msg);

			WorkbenchServiceHelper.setValueNoChange(key, null, rowIndex, view);
		}
	}

	/**
	 * The target bill type is checked against the "billentry" entry to learn whether it is
	 * outbound, inbound or both. That choice decides which overdue period from the material
	 * applies before comparing with today.
	 */
	private static void showExpiryDateConfirm(int rowIndex, DynamicObject materialInvInfo, Date oldExpiryDate,
			Date newExpiryDate, Date oldProducedate, Date newProducedate, IFormView view, IFormPlugin plugin) {
		// 重新计算逾期日期，若当前日期大于逾期日期时，提示
		String billName = WorkbenchServiceHelper.getTargetEntityType(view);
		String entryName = "billentry";
		boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
		boolean isInBill = InvBillHelper.isInEntry(billName, entryName);

		// 提前期单位
		String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
		// 入库逾期期限
		int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin");
		// 出库逾期期限
		int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
		int dateOfOverdue = 0;
		// A bill counting as both outbound and inbound uses the larger period, so outbound 10 and
		// inbound 5 give 10. A bill counting as neither keeps 0.
		if (isOutBill && isInBill) {
			dateOfOverdue = dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
		} else if (isOutBill) {
			dateOfOverdue = dateOfOverdueForOut;
		} else if (isInBill) {
			dateOfOverdue = dateOfOverdueForIn;
		}

		// The overdue date is derived from the new expiry date using the material's lead-time unit
		// and the chosen period.
		Date overdueDate = ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);

		Date nowDate = new Date();
		boolean dateOver = nowDate.after(overdueDate);

		// Each call adds at most one map: the four dates as yyyy-MM-dd strings (null when absent)
		// plus the row index. It is sent as a JSON custom parameter so the callback can tell which
		// values to apply.
		List<Map<String, Object>> alertMsgList = new ArrayList<Map<String, Object>>(2);
		// 当前日期超过逾期日期时，提示是否允许录入
		if (dateOver) {
			// 录入生产日期和到期日期
			Map<String, Object> params = new HashMap<>();
			String newExpirydateStr = getDateStr(newExpiryDate);
			String oldExpirydateStr = getDateStr(oldExpiryDate);
			String newProducedateStr = getDateStr(newProducedate);
			String oldProducedateStr = getDateStr(oldProducedate);
			params.put("newProduceDate", newProducedateStr);
			params.put("oldProduceDate", oldProducedateStr);
			params.put("newExpiryDate", newExpirydateStr);
			params.put("oldExpiryDate", oldExpirydateStr);
			params.put("index", rowIndex);
			alertMsgList.add(params);

			// The plugin receives the user's answer under the callback id "MaterialLifeDate"; this
			// method writes no dates on that path.
			ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", plugin);
			String msg = String.format(ResManager.loadKDString(
					"第%1$s行的物料“%2$s”到期日期为“%3$s”,即将过期或者已经过期，是否允许录入？", "WorkbenchPropertyChangeHelper_3",
					"scmc-im-business", new Object[0]),
					(rowIndex + 1),
					materialInvInfo.get("masterid.name"), newExpirydateStr);
			view.showConfirm(msg, null, MessageBoxOptions.OKCancel,
					ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(alertMsgList));
		} else {
			// When today is not past the overdue date, both dates are written at once without
			// asking.
			WorkbenchServiceHelper.setValueNoChange("producedate", newProducedate, rowIndex, view);
			WorkbenchServiceHelper.setValueNoChange("expiredate", newExpiryDate, rowIndex, view);
		}
	}

	/**
	 * A keeper type other than "bos_org" just blanks the outbound keeper. For an organisation
	 * type, the header-level outorg and inorg are read if the entity declares them. When only one
	 * is set, that one becomes the keeper; when both are set, the outbound organisation wins.
	 */
	private static void changeOutKeeperType(String keeperType, int rowIndex, IFormView view) {
		if (!"bos_org".equals(keeperType)) {
			WorkbenchServiceHelper.setNullValue("outkeeper", rowIndex, view);
			return;
		}
		IDataModel model = view.getModel();
		MainEntityType dataEntityType = model.getDataEntityType();
		Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

		boolean containsOutOgKey = allFields.containsKey("outorg");
		boolean containsInOgKey = allFields.containsKey("inorg");
		if (!containsOutOgKey && !containsInOgKey) {
			// 调出组织和调入组织都没有时直接退出
			return;
		}
		DynamicObject outOrg = containsOutOgKey ? (DynamicObject) model.getValue("outorg") : null;
		DynamicObject inOrg = containsInOgKey ? (DynamicObject) model.getValue("inorg") : null;

		if (inOrg == null && outOrg == null) {
			return;
		}

		DynamicObject org = null;
		if (outOrg == null && inOrg != null) {
			org = inOrg;
		}
		if (outOrg != null && inOrg == null) {
			org = outOrg;
		}
		if (outOrg != null && inOrg != null) {
			org = outOrg;
		}
		WorkbenchServiceHelper.setValue("outkeeper", org, rowIndex, view);
	}

	/**
	 * Mirrors changeOutKeeperType for the inbound keeper, except that the inbound organisation
	 * wins when both are set.
	 */
	private static void changeInKeeperType(String keeperType, int rowIndex, IFormView view) {
		if (!"bos_org".equals(keeperType)) {
			WorkbenchServiceHelper.setNullValue("inkeeper", rowIndex, view);
			return;
		}
		IDataModel model = view.getModel();
		MainEntityType dataEntityType = model.getDataEntityType();
		Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

		boolean containsOutOgKey = allFields.containsKey("outorg");
		boolean containsInOgKey = allFields.containsKey("inorg");
		if (!containsOutOgKey && !containsInOgKey) {
			// 调出组织和调入组织都没有时直接退出
			return;
		}
		DynamicObject outOrg = containsOutOgKey ? (DynamicObject) model.getValue("outorg") : null;
		DynamicObject inOrg = containsInOgKey ? (DynamicObject) model.getValue("inorg") : null;

		if (inOrg == null && outOrg == null) {
			return;
		}

		DynamicObject org = null;
		if (outOrg == null && inOrg != null) {
			org = inOrg;
		}
		if (outOrg != null && inOrg == null) {
			org = outOrg;
		}
		if (outOrg != null && inOrg != null) {
			org = inOrg;
		}
		WorkbenchServiceHelper.setValue("inkeeper", org, rowIndex, view);
	}

}
