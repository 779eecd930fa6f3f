/*
 * Manages the serial numbers of inventory bill entries, which are kept in sbs_billsnrelation
 * records. Each record is keyed by bill type, entry key, bill id and entry id, and its entryentity
 * rows hold the serial numbers. handleSNNumber checks the selected entry, builds a parameter map
 * and then opens the entry, import or check form chosen by the toolbar item key. The write helpers
 * create or refill relation records, either from an entry's serialnumber field or from supplied
 * maps, and save them. validateCallSNService and operateCallSNSerivce collect the bill and entry
 * ids of serial-managed materials and pass them to the remote sbs serial number services;
 * validation returns error messages per bill id, and operation throws KDBizException on failure.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;

public class SerialNumberHelper {

	/**
	 * Used only to trace the handleSNByBillOperate call in operateCallSNSerivce.
	 */
	private static final Log logger = LogFactory.getLog(SerialNumberHelper.class);

	// 录入界面标识
	public static final String BARITEM_ENTER_SNNUMBER = "entersnnumber";
	// 导入界面标识
	public static final String BARITEM_IMPORT_SNNUMBER = "importsnnumber";
	// 校验界面标识
	public static final String BARITEM_CHECK_SNNUMBER = "checksnnumber";

	/**
	 * 启用了序列号管理
	 * @param material 物料
	 * @return
	 */
	public static boolean isEnableSerial(DynamicObject material) {
		// A null material counts as not serial-managed, so callers can pass an empty material
		// field of an entry without checking it first.
		if (material == null) {
			return false;
		}
		return  material.getBoolean("enableserial");
	}

	/**
	 * 是否含子分录，组装、调整、拆卸单据
	 * @param billtype
	 * @return
	 */
	private static boolean getHasSubEntry(String billtype) {
		// Only assembly, adjust and disassemble bill types are treated as having afterentity
		// sub-entries that carry their own material1 field; every other type is scanned on
		// billentry alone.
		if (!"im_assembbill".equals(billtype) && !"im_adjustbill".equals(billtype)
				&& !"im_disassemblebill".equals(billtype)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 单据中包含启用序列号的物料
	 * @param bill
	 * @return
	 */
	public static boolean isInvBillEnableSerial(DynamicObject bill) {
		// The type name decides whether sub-entries are scanned as well; the loop returns true at
		// the first serial-enabled material, whether it sits on a main entry or a sub-entry, and
		// false if none is found.
		String billtype = bill.getDynamicObjectType().getName();
		boolean isHasSub = getHasSubEntry(billtype);	
		DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : billentry) {
			DynamicObject material = entry.getDynamicObject("material");
			if (isEnableSerial(material)) {
				return true;
			}
			// 拆卸单、调整单、组装单，子表也要判断
			if (isHasSub) {
				// Sub-entry materials are read from material1, not material, so a bill whose only
				// serialized item is a sub-entry still counts as serial-enabled.
				DynamicObjectCollection subbillentry = entry.getDynamicObjectCollection("afterentity");
				for (DynamicObject subentry : subbillentry) {
					DynamicObject subMaterial = subentry.getDynamicObject("material1");
					if (isEnableSerial(subMaterial)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 获取关联的上游序列号单据ID
	 * 
	 * @param entry
	 * @return
	 */
	public static Object getUpSnRelationId(String billType, DynamicObject entry) {
		// Follows the entry's link table back to its source entry and returns the id of the
		// relation record stored for that source entry, or null when there is none to inherit.
		String billEntry_lk = null;
		String billEntry_lk_sid = null;
		EntryType entryType = (EntryType) entry.getDynamicObjectType();

		switch (billType) {

		// Transfer-in bills link through the fixed invbillentry_lk table instead of the derived
		// name used in the default case.
		case "im_transinbill":
			billEntry_lk = "invbillentry_lk";
			billEntry_lk_sid = "invbillentry_lk_sid";
			break;
		case "im_locationtransfer":
		// Location transfer and initial bills never inherit serial numbers from an upstream bill.
		case "im_initbill":
			return null;
		default:
			// The link table name is the entry type's string form plus _lk; if its string form is
			// billentry, the keys become billentry_lk and billentry_lk_sid, and an entry type
			// without such a property returns null.
			DynamicProperty property = entryType.getProperty(entryType.toString() + "_lk");
			if (property != null) {
				billEntry_lk = entryType.toString() + "_lk";
				billEntry_lk_sid = entryType.toString() + "_lk_sid";
			} else {
				return null;
			}
		}

		DynamicObjectCollection linkRows = null;
		Object billSnRelationId =null;
		linkRows = (DynamicObjectCollection) entry.get(billEntry_lk);
		// Only a single link row is followed; zero rows or several source rows leave the result
		// null.
		if (linkRows != null && linkRows.size() == 1) {
			DynamicObject linkrow = linkRows.get(0);
			Object sourceEntryID = linkrow.get(billEntry_lk_sid);
			QFilter filter = new QFilter("entryid", "=", sourceEntryID);
			// The lookup matches on entryid alone, and queryOne gives null when no relation row
			// exists for the source entry.
			DynamicObject billSNRelation = QueryServiceHelper.queryOne("sbs_billsnrelation","id",filter.toArray());
			billSnRelationId = billSNRelation != null ? billSNRelation.get("id") : null;
		}
		return billSnRelationId;

	}

	/**
	 * 更新子表指定行的序列号
	 * 
	 * @param billType
	 * @param billId
	 * @param entryName
	 * @param entryId
	 * @param serialName
	 */
	@Deprecated
	public static void quickInputSerialNumber(String billType, Object billId, String entryName, Object entryId,
			Object materialId, String serialName) {
		// Finds the one relation record for this bill entry by all four keys, creating it when
		// missing, and stores exactly one serial row in it.
		QFilter filter = new QFilter("billtype", "=", billType)
				.and(new QFilter("entrykey", "=", entryName))
				.and(new QFilter("billid", "=", billId))
				.and(new QFilter("entryid", "=", entryId));
		
		DynamicObject billSNRelation = BusinessDataServiceHelper.loadSingleFromCache("sbs_billsnrelation",filter.toArray());
		
		if (billSNRelation == null) {
			// 如果没有找到对应的关联单据，则新建一个关联单据
			billSNRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
			billSNRelation.set("billtype", billType);
			billSNRelation.set("entrykey", entryName);
			billSNRelation.set("billid", billId);
			billSNRelation.set("entryid", entryId);
		}
		
		DynamicObjectCollection entryEntity = billSNRelation.getDynamicObjectCollection("entryentity");
		
		DynamicObject singleSn = null;
		
		// Exactly one existing row is overwritten in place; with zero rows or two or more, the
		// rows are cleared and one new row is added, so afterwards the record holds only
		// serialName at seq 1.
		if (entryEntity.size() == 1) {
			singleSn = entryEntity.get(0);
		} else {
			// 不是单行时清空后重建一行
			entryEntity.clear();
			singleSn = entryEntity.addNew();
		}
		
		singleSn.set("snnumber", serialName);
		singleSn.set("seq", 1);
		singleSn.set("handlestatus",  "A");
		// Saves at once; callers get no return value and must rely on the save to persist the new
		// or updated record.
		SaveServiceHelper.save(new DynamicObject[]{ billSNRelation });
	}

	/**
	 * 更新子表从 1 开始的序列号
	 *
	 * @param billType
	 * @param billId	单据Id
	 * @param entryName	分录名称
	 * @param allEntrySerials
	 * 	map: Key=分录Id
	 * 		Value=按序排好的序列数据
	 * @param entrySrcMap
	 * 	map: Key=分录Id
	 * 		Val=[source单据类型,source单据Id,source分录标识,source分录Id,srcisreq]
	 */
	public static void quickFullInputSerialNumber(Boolean forceClear, String billType, Long billId, String entryName,
												  Map<Long, List<Map<String, Object>>> allEntrySerials,
												  Map<Long, Map<String, Object>> entrySrcMap) {

		// One query loads every existing relation record for the given entry ids of this bill, so
		// each entry needs no query of its own.
		QFilter filter = new QFilter("billtype", "=", billType)
				.and(new QFilter("entrykey", "=", entryName))
				.and(new QFilter("billid", "=", billId))
				.and(new QFilter("entryid", "in", allEntrySerials.keySet()));

		Map<Object, DynamicObject> billSNRelationsById = BusinessDataServiceHelper.loadFromCache(
				"sbs_billsnrelation", filter.toArray());

		// loadFromCache keys its result by primary key, so the records are indexed again by
		// entryid to match the keys of allEntrySerials.
		Map<Long, DynamicObject> billSNRelationsByEntryId = new HashMap<>(billSNRelationsById.size());
		for (DynamicObject billSNRelation : billSNRelationsById.values()) {
			Long entryId = billSNRelation.getLong("entryid");
			billSNRelationsByEntryId.put(entryId, billSNRelation);
		}

		// Holds only the records that end up with new rows; any skipped record is not saved.
		List<DynamicObject> billSNRelationsForSave = new ArrayList<>(allEntrySerials.size());

		for (Map.Entry<Long, List<Map<String, Object>>> entrySerials : allEntrySerials.entrySet()) {
			Long entryId = entrySerials.getKey();
			List<Map<String, Object>> serialList = entrySerials.getValue();

			DynamicObject billSNRelation = billSNRelationsByEntryId.get(entryId);
			// Source fields from entrySrcMap are written only on newly created records, so an
			// existing record keeps its original source link even when its rows are replaced.
			if (billSNRelation == null) {
				// 如果没有找到对应的关联单据，则新建一个关联单据
				billSNRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
				billSNRelation.set("billtype", billType);
				billSNRelation.set("entrykey", entryName);
				billSNRelation.set("billid", billId);
				billSNRelation.set("entryid", entryId);

				if (entrySrcMap != null) {
					Map<String, Object> entrySrc = entrySrcMap.get(entryId);
					if (entrySrc != null) {
						billSNRelation.set("srcbilltype", entrySrc.get("srcbilltype"));
						billSNRelation.set("srcbillid", entrySrc.get("srcbillid"));
						billSNRelation.set("srcentrykey", entrySrc.get("srcentrykey"));
						billSNRelation.set("srcentryid", entrySrc.get("srcentryid"));
						billSNRelation.set("srcisreq", entrySrc.get("srcisreq"));
					}
				}
			}

			DynamicObjectCollection entryEntity = billSNRelation.getDynamicObjectCollection("entryentity");

			// A record that already has rows is replaced only when forceClear is true; otherwise
			// it is left untouched and not saved. forceClear is unboxed here, so it must not be
			// null.
			if (entryEntity.size() > 0) {
				if (forceClear) {
					entryEntity.clear();
				} else {
					continue;
				}
			}

			// seq counts from 1 in list order and then every key of the map is copied onto the
			// row, so a map with its own seq key overrides it; two maps {snnumber A1} and
			// {snnumber A2} give rows seq 1 A1 and seq 2 A2.
			for (int i = 1; i <= serialList.size(); i++) {
				Map<String, Object> serial = serialList.get(i - 1);
				DynamicObject singleSn = entryEntity.addNew();
				singleSn.set("handlestatus",  "A");
				singleSn.set("seq", i);
				for (Map.Entry<String, Object> serialItem : serial.entrySet()) {
					singleSn.set(serialItem.getKey(), serialItem.getValue());
				}
			}

			billSNRelationsForSave.add(billSNRelation);
		}

		// All changed records are saved in one batch, and nothing is saved when every entry was
		// skipped.
		if (!billSNRelationsForSave.isEmpty()) {
			SaveServiceHelper.save(billSNRelationsForSave.toArray(new DynamicObject[0]));
		}

	}

	/**
	 *
	 * @param billType
	 * @param billId
	 * @param entryName
	 * @param entryId
	 * @param srcbilltype
	 * @param srcbillid
	 * @param srcentrykey
	 * @param srcentryid
	 * @param materialId
	 * @param serialItems
	 */
	public static void quickBatchInputSerialNumber(String billType, Object billId, String entryName, Object entryId,
												   String srcbilltype, Long srcbillid, String srcentrykey, Long srcentryid, Object materialId,
												   List<Map<String, Object>> serialItems) {
		// Unlike the cached variants, this loads the relation record with loadSingle, and source
		// fields are written only when the record is new.
		QFilter filter = new QFilter("billtype", "=", billType)
				.and(new QFilter("entrykey", "=", entryName))
				.and(new QFilter("billid", "=", billId))
				.and(new QFilter("entryid", "=", entryId));

		DynamicObject billSNRelation = BusinessDataServiceHelper.loadSingle(
				"sbs_billsnrelation", filter.toArray());

		if (billSNRelation == null) {
			// 如果没有找到对应的关联单据，则新建一个关联单据
			billSNRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
			billSNRelation.set("billtype", billType);
			billSNRelation.set("entrykey", entryName);
			billSNRelation.set("billid", billId);
			billSNRelation.set("entryid", entryId);
			billSNRelation.set("srcbilltype", srcbilltype);
			billSNRelation.set("srcbillid", srcbillid);
			billSNRelation.set("srcentrykey", srcentrykey);
			billSNRelation.set("srcentryid", srcentryid);
		}

		DynamicObjectCollection entryEntity = billSNRelation.getDynamicObjectCollection("entryentity");
		// Existing rows are always discarded, so an empty serialItems list saves the record with
		// no serial rows.
		entryEntity.clear();

		// Only snnumber, seq, invorg, imei and meid are copied from each item; seq is taken from
		// the item as given, not renumbered.
		for (Map<String, Object> serialItem : serialItems) {
			DynamicObject singleSn = entryEntity.addNew();
			singleSn.set("snnumber", serialItem.get("snnumber"));
			singleSn.set("seq", serialItem.get("seq"));
			singleSn.set("invorg", serialItem.get("invorg"));
			singleSn.set("imei", serialItem.get("imei"));
			singleSn.set("meid", serialItem.get("meid"));
			singleSn.set("handlestatus",  "A");
		}

		SaveServiceHelper.save(new DynamicObject[]{ billSNRelation });
	}

	/**
	 * 分录序列号拷贝到序列号关联单据
	 * @param bills
	 * @param entryName
	 */
	public static void copySerialnumToRel(DynamicObject[] bills, String entryName) {
		// The bill type is taken from the first bill and used for all of them, so the array must
		// be non-empty and hold one bill type.
		String billtype = bills[0].getDataEntityType().getName();
		for (DynamicObject bill : bills) {
			// Bills with a primary key of zero or less count as unsaved and are skipped, as are
			// unsaved entries below.
			long billid = (Long) bill.getPkValue();
			if (billid > 0) {
				DynamicObject org = getBillMainOrg(bill, billtype);
				DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryName);
				Map<Long, List<Map<String, Object>>> allEntrySerials = new HashMap<>(entries.size());
				for (DynamicObject entry : entries) {
					long entryid = (Long) entry.getPkValue();
					if (entryid > 0) {
						String serialnumber = entry.getString("serialnumber");
						// Each entry with a non-blank serialnumber becomes a one-row list tagged
						// with the bill's main org, so a bill with three such entries yields three
						// single-serial records.
						if (!StringUtils.isBlank(serialnumber)) {
							List<Map<String, Object>> serialList = new ArrayList<>(1);
							Map<String, Object> serial = new HashMap<>(2);
							serial.put("snnumber", serialnumber);
							serial.put("invorg", org != null?org.getPkValue():null);
							serialList.add(serial);
							allEntrySerials.put(entryid, serialList);
						}
					}
				}
				if (!allEntrySerials.isEmpty()) {
					// forceClear is true, so these single serials replace whatever rows the
					// relation records held; the empty source map leaves source fields of new
					// records unset.
					quickFullInputSerialNumber(true, billtype, billid, entryName, allEntrySerials, Collections.emptyMap());
				}
			}
		}
	}

	/**
	 * 显示序列号导入界面
	 * @param bill
	 * @param showImportSNNumberParam
	 */
	public static void showPageImportSNNumber(AbstractBillPlugIn bill, Map<String, Object> showImportSNNumberParam) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sbs_importsn");
		showParameter.setCustomParams(showImportSNNumberParam);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The close callback action id is sbs_importsn, so the calling plug-in must handle that
		// action id in its closed callback to pick up the import result.
		showParameter.setCloseCallBack(new CloseCallBack(bill, "sbs_importsn"));
		bill.getView().showForm(showParameter);
	}

	/**
	 * 显示序列号录入界面
	 * @param bill
	 * @param showEnterSNNumberParam
	 */
	public static void showPageEnterSNNumber(AbstractBillPlugIn bill, Map<String, Object> showEnterSNNumberParam) {
		showPageEnterSNNumber(bill.getView(), showEnterSNNumberParam);
	}

	public static void showPageEnterSNNumber(IFormView view, Map<String, Object> showEnterSNNumberParam) {
		// Opens the relation record form itself; when billsnrelationid is present the form opens
		// that record, otherwise no primary key is set. No close callback is registered.
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setCaption(ResManager.loadKDString("录入序列号", "SerialNumberHelper_0", "scmc-im-business", new Object[0]));
		baseShowParameter.setFormId("sbs_billsnrelation");
		Object relationId = showEnterSNNumberParam.get("billsnrelationid");
		if (relationId != null) {
			baseShowParameter.setPkId(relationId);
		}

		baseShowParameter.setCustomParams(showEnterSNNumberParam);
		baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(baseShowParameter);
	}

	/**
	 * 显示序列号校验界面
	 * @param bill
	 * @param showCheckSNNumberParam
	 */
	public static void showPageCheckSNNumber(AbstractBillPlugIn bill, Map<String, Object> showCheckSNNumberParam) {
		showPageCheckSNNumber(bill.getView(), showCheckSNNumberParam);
	}

	public static void showPageCheckSNNumber(IFormView view, Map<String, Object> showCheckSNNumberParam) {
		// Opens the check form modally with the same parameter map and, like the entry form,
		// registers no close callback.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sbs_checksn");
		showParameter.setCustomParams(showCheckSNNumberParam);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(showParameter);
	}

	/**
	 * 序列号页面的显示操作
	 * @param plugin
	 * @param evt
	 */
	public static void handleSNNumber(AbstractBillPlugIn plugin, ItemClickEvent evt) {
		// Checks run in this order: one selected row, material present, serial-enabled, unit
		// present, then saved-state rules; the first failure shows a tip and stops.
		IDataModel model = plugin.getView().getModel();
		IFormView view = plugin.getView();
		String itemKey = evt.getItemKey();
		DynamicObject bill = model.getDataEntity();
		Object pkValue = bill.getPkValue();
		MainEntityType billtypeEntity = model.getDataEntityType();
		String billtype = billtypeEntity.getName();
		DynamicObject org = getBillMainOrg(bill, billtype);

		long warehouseId;
		long locationId;
		String entryName = "billentry";
		// Exactly one selected row of billentry is required; zero or several rows stop with a tip.
		int[] selectRows = ((EntryGrid) view.getControl(entryName)).getSelectRows();
		if (selectRows.length != 1) {
			view.showTipNotification(ResManager.loadKDString("请选择一行数据。",
					"SelectOneEntryToHandleSerialNumber", "scmc-im-formplugin", new Object[0]));
			return;
		}

		DynamicObject entry = (DynamicObject) model.getEntryEntity(entryName).get(selectRows[0]);
		// Direct transfer and inspection bills report their out-side warehouse and location,
		// location transfers pair warehouse with outlocation, and all others use warehouse and
		// location; a missing value becomes 0.
		if ("im_transdirbill".equals(billtype) || "im_invinspectbill".equals(billtype)) {
			DynamicObject warehouse = entry.getDynamicObject("outwarehouse");
			warehouseId = warehouse == null ? 0 : (Long) warehouse.getPkValue();
			DynamicObject location = entry.getDynamicObject("outlocation");
			locationId = location == null ? 0 : (Long) location.getPkValue();
		} else {
			if ("im_locationtransfer".equals(billtype)) {
				DynamicObject warehouse = entry.getDynamicObject("warehouse");
				warehouseId = warehouse == null ? 0L : ((Long)warehouse.getPkValue());
				DynamicObject location = entry.getDynamicObject("outlocation");
				locationId = location == null ? 0L : ((Long)location.getPkValue());
			} else {
				DynamicObject warehouse = entry.getDynamicObject("warehouse");
				warehouseId = warehouse == null ? 0L : ((Long)warehouse.getPkValue());
				DynamicObject location = entry.getDynamicObject("location");
				locationId = location == null ? 0L : ((Long)location.getPkValue());
			}
		}

		DynamicObject material = entry.getDynamicObject("material");
		// The quantity field may come from the SN bill config for this bill, falling back to
		// baseqty, and the unit field is the unit tied to that quantity property. These lookups
		// run before the material check below.
		String serialQtyKey = getSerialQtyKey(billtype, entryName, (Long) pkValue, "baseqty");
		String serialUnitKey = getSerialUnitKey(billtypeEntity, entryName, serialQtyKey);
		DynamicObject baseUnit = entry.getDynamicObject(serialUnitKey);
		BigDecimal baseQty = entry.getBigDecimal(serialQtyKey);

		if (material == null) {
			view.showTipNotification(
					ResManager.loadKDString("请选择物料。", "MaterialIsNull", "scmc-im-formplugin", new Object[0]));
			return;
		}

		if (!SerialNumberHelper.isEnableSerial(material)) {
			view.showTipNotification(ResManager.loadKDString("当前物料未启用序列号管理，无法处理序列号。",
					"UnEnableSerialCanNotHandleSerialNumber", "scmc-im-formplugin", new Object[0]));
			return;
		}

		if (baseUnit == null) {
			view.showTipNotification(ResManager.loadKDString("请选择计量单位。", "UnitIsNull", "scmc-im-formplugin", new Object[0]));
			return;
		}

		Object entryid = entry.getPkValue();

		Map<String, Object> param = new HashMap<>();
		param.put("material", material.getPkValue());
		param.put("unit", baseUnit.getPkValue());
		// The quantity is truncated to an int, so a base quantity of 2.5 is passed as 2.
		param.put("qty", baseQty.intValue());
		param.put("billid", pkValue);
		param.put("billtype", billtype);
		param.put("entryid", entryid);
		param.put("entrykey", entryName);
		param.put("invorg", org != null ? org.getPkValue() : null);
		param.put("curwarehous", warehouseId);
		param.put("curlocation", locationId);

		// Saved bills, and any action other than check, take the first branch, which needs a saved
		// bill and entry; only a check on an unsaved bill falls to the else branch and reuses
		// upstream serial data.
		boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
		// 单据已保存，或非序列号校验操作
		if (isFromDataBase || !BARITEM_CHECK_SNNUMBER.equals(itemKey)) {
			// Within this branch the unsaved-bill condition can only hold for enter or import
			// actions, which are refused until the bill is saved.
			if (pkValue == null || pkValue.equals(0L) || !isFromDataBase) {
				view.showTipNotification(
						ResManager.loadKDString("当前单据未保存，无法添加序列号。", "CanNotHandleSerialNumberBecauseBillNotSave",
								"scmc-im-formplugin", new Object[0]));
				return;
			}

			// The entry must also carry a saved id, because the relation record is keyed by
			// entryid.
			if (entryid == null || entryid.equals(0L)) {
				view.showTipNotification(ResManager.loadKDString("当前分录未保存，无法添加序列号。",
						"CanNotHandleSerialNumberBecauseEntryNotSave", "scmc-im-formplugin", new Object[0]));
				return;
			}

			// 分录已有序列号
			String serialnumber = entry.getString("serialnumber");
			// When the entry field already holds a serial, enter and import are refused, while
			// check first copies that serial into the relation record so the check form sees it.
			if (!StringUtils.isBlank(serialnumber)) {
				if (BARITEM_ENTER_SNNUMBER.equals(itemKey) || BARITEM_IMPORT_SNNUMBER.equals(itemKey)) {
					view.showTipNotification(
							ResManager.loadKDString("序列号已在物料明细中录入，请勿重复录入或导入。", "SerialNumberHelper_1", "scmc-im-business", new Object[0]));
					return;
				} else if (BARITEM_CHECK_SNNUMBER.equals(itemKey)) {
					Map<String, Object> serial = new HashMap<>(2);
					serial.put("snnumber", serialnumber);
					serial.put("invorg", org != null ? org.getPkValue() : null);
					// 把分录序列号放入序列号列表
					Map<Long, List<Map<String, Object>>> allEntrySerials = Collections.singletonMap((Long) entryid,
							Collections.singletonList(serial));
					quickFullInputSerialNumber(true, billtype, (Long) pkValue, entryName, allEntrySerials, Collections.emptyMap());
				}
			}

			// After any copy above, the relation record for this entry is looked up so the form
			// can open it; without a match no billsnrelationid is passed.
			QFilter filter = new QFilter("billtype", "=", billtype)
					.and(new QFilter("entrykey", "=", entryName))
					.and(new QFilter("billid", "=", pkValue))
					.and(new QFilter("entryid", "=", entryid));
			
			DynamicObject billSNRelation = QueryServiceHelper.queryOne("sbs_billsnrelation","id",filter.toArray());
			if (billSNRelation != null) {
				param.put("billsnrelationid", billSNRelation.get("id"));
			}
		} else {
			// 获取关联的序列号单据ID, 作为本单的序列号的初始数据
			Object billSnRelationId = getUpSnRelationId(billtype, entry);
			// The upstream relation id may be null, in which case the form opens without an
			// existing record.
			param.put("billsnrelationid", billSnRelationId);
		}

		showSerialNumberPage(plugin, itemKey, param);
	}

	/**
	 * 获取单据主组织
	 */
	private static DynamicObject getBillMainOrg(DynamicObject bill, String billtype) {
		// Direct transfer bills take their main org from outorg; all other types read org, and the
		// result may be null.
		DynamicObject org;
		if ("im_transdirbill".equals(billtype)) {
			org = (DynamicObject)bill.get("outorg");
		} else {
			org =(DynamicObject)bill.get("org");
		}
		return org;
	}

	/**
	 * 显示序列号界面
	 * @param plugin
	 * @param itemKey
	 * @param param
	 */
	private static void showSerialNumberPage(AbstractBillPlugIn plugin, String itemKey, Map<String, Object> param) {
		IDataModel model = plugin.getView().getModel();
		IFormView view = plugin.getView();
		// An item key other than the three constants matches no case and shows nothing.
		switch (itemKey) {
		// 序列号校验界面
		case BARITEM_CHECK_SNNUMBER:
			showPageCheckSNNumber(plugin, param);
			break;
		// 序列号录入界面
		case BARITEM_ENTER_SNNUMBER:
			// Entering serials needs billstatus A on the current model.
			if (!"A".equals(model.getValue("billstatus"))) {
				view.showTipNotification(ResManager.loadKDString("只有单据为暂存状态才能录入序列号。",
						"OnlySaveStatusCanAddSerialNumber", "scmc-im-formplugin", new Object[0]));
				return;
			}
			showPageEnterSNNumber(plugin, param);
			break;
		// 序列号导入界面
		case BARITEM_IMPORT_SNNUMBER:
			// Import needs billstatus A and is also refused when this entry's relation record
			// points to a source bill, so pushed-down serials are not overwritten by an import.
			if (!"A".equals(model.getValue("billstatus"))) {
				view.showTipNotification(ResManager.loadKDString("只有单据为暂存状态才能导入序列号。",
						"OnlySaveStatusCanImportSerialNumber", "scmc-im-formplugin", new Object[0]));
				return;
			}
			if (checkExistBotpSrcSeq(param)) {
				view.showTipNotification(ResManager.loadKDString("上游单据没有序列号关联时才能导入序列号。",
						"OnlyNotBotpCanImportSerialNumber", "scmc-im-formplugin", new Object[0]));
				return;
			}
			// 显示序列号导入对话框
			showPageImportSNNumber(plugin, param);
			break;
		}
	}

	/**
	 * 序列号服务校验单据是否操作序列号单据
	 *
	 * @param bills
	 * @param operate
	 */
	public static Map<Object, List<String>> validateCallSNService(Collection<DynamicObject> bills, String operate) {
		// A null or empty collection yields an empty map, so no service is called.
		if (bills == null || bills.size() == 0) {
			return new HashMap<>(0);
		}

		List<Long> billIdList = new ArrayList<>(bills.size());
		List<Long> hasSNBillIdList = new ArrayList<>(bills.size());
		List<Object> hasSNentryIdList = new ArrayList<>(16);
		String billtype = null;
		boolean isFromDataBase = true;
		// 只考虑单个非保存操作
		boolean notExistSingleSerialRow = true;
		boolean isHasSubEntry = false;
		int billsize = bills.size();
		boolean dirtyFlag = false;
		DynamicObject billSingle = null;
		// Bill type, saved state, sub-entry flag and billSingle all come from the first bill and
		// stand for the whole collection.
		for (DynamicObject bill : bills) {
			if (billtype == null) {
				billtype = bill.getDynamicObjectType().getName();
				isFromDataBase = bill.getDataEntityState().getFromDatabase();
				isHasSubEntry = getHasSubEntry(billtype);
				billSingle = bill;
			}

			Long billid = (Long) bill.getPkValue();
			billIdList.add(billid);

			if (isInvBillEnableSerial(bill)) {
				// Virtual and initial bills are not added to the serial bill list even when their
				// materials are serial-enabled.
				if (!(InvBillHelper.isVirtualBill(bill) || InvBillHelper.isInitBill(bill))) {
					hasSNBillIdList.add(billid);

					// Entry ids of serial materials are collected only for save, or for submit of
					// a single bill; they feed validateSNByBillDelEntry below.
					if (operate.equals("save") || (billsize == 1 && operate.equals("submit"))) {
						putSNentryids(hasSNentryIdList, bill, isHasSubEntry);
					}
				}
			}

			// 单据提交,序列号主档操作校验
			if (billsize == 1 && operate.equals("submit")) {
				// For a single-bill submit, dirty means changes other than status and audit
				// fields; a new entry with id 0 that already holds a serial sets
				// notExistSingleSerialRow to false, which only happens for bills without
				// sub-entries.
				dirtyFlag = checkDirtyFlag(bill, isHasSubEntry);
				if (dirtyFlag) {
					if (!isHasSubEntry) {
						DynamicObjectCollection billentries = bill.getDynamicObjectCollection("billentry");
						for (DynamicObject billentry : billentries) {
							long entryid = (Long) billentry.getPkValue();
							if (entryid == 0L) { // 新增分录
								String serialnumber = billentry.getString("serialnumber");
								if (!StringUtils.isBlank(serialnumber)) { // 已有序列号
									notExistSingleSerialRow = false;
								}
							}
						}
					}
				}
			}
		}

		// A saved single bill without sub-entries that is submitted with changes and has no new
		// serialized rows has its entry serials copied into relation records before validation
		// runs.
		if (isFromDataBase && notExistSingleSerialRow && !hasSNBillIdList.isEmpty()) { // 单据已经保存
			if (!isHasSubEntry && billsize == 1) { // 只有1个单据
				// 单据为提交状态
				if (operate.equals("submit") && dirtyFlag) {
					copySerialnumToRel(new DynamicObject[]{billSingle}, "billentry");
				}
			}
		}

		// 校验删除分录的序列号
		if (operate.equals("save") || (billsize == 1 && operate.equals("submit"))) {
			// Called for save and single-bill submit with every bill id and the collected entry
			// ids; its return value is not used here.
			DispatchServiceHelper.invokeBizService("scmc", "sbs", "SerialNumberService",
					"validateSNByBillDelEntry", new Object[] { billtype, operate, billIdList, hasSNentryIdList });
		}

		// 保存操作放行
		if ((!hasSNBillIdList.isEmpty()) && (!operate.equals("save"))) {
			// Other operations on serial bills go to the remote validators when the bill is saved
			// and has no new serialized rows; otherwise a must-save error is returned.
			if (isFromDataBase && notExistSingleSerialRow) { // 单据已经保存
				// 只有1个单据提交执行序列号校验
				if (billsize == 1 && operate.equals("submit") && dirtyFlag) {
					// Only a changed single-bill submit uses the per-bill validator, which
					// receives the bill object rather than ids.
					return (Map<Object, List<String>>) DispatchServiceHelper.invokeBizService("scmc", "sbs",
							"SerialNumberService", "validateSNBySingleBillOperate",
							new Object[] { billtype, operate, billSingle });
				}
				// 反提交、修改操作
				return (Map<Object, List<String>>) DispatchServiceHelper.invokeBizService("scmc", "sbs",
						"SerialNumberService", "validateSNByBillOperate",
						new Object[] { billtype, operate, hasSNBillIdList });
			} else {
				// 单据未保存，提示先保存
				Long billid = hasSNBillIdList.get(0);
				// The error is attached only to the first serial bill's id, whatever the number of
				// bills.
				String message = ResManager.loadKDString("包含序列号控制的单据请先保存后再提交。",
						"SerialNumberMustSave", "scmc-im-business", new Object[0]);
				Map<Object, List<String>> errorMessageData = new HashMap<Object, List<String>>(1);
				errorMessageData.put(billid, Collections.singletonList(message));
				return errorMessageData;
			}
		}
		// Save operations, and bills without serial materials, reach here with no errors.
		return new HashMap<>(0);
	}

	/**
	 * 序列号服务操作，主档联动到单据
	 * @param bills
	 * @param operate
	 */
	public static void operateCallSNSerivce(DynamicObject[] bills, String operate) {
		// A null or empty array does nothing, so bills[0] below is always present.
		if (bills == null || bills.length == 0) {
			return;
		}
		Set<Object> billIdSet = new HashSet<>(bills.length);
		List<Long> hasSNBillIdList = new ArrayList<>(bills.length);
		Set<Object> hasSNentryIdSet = new HashSet<>(16);
		String billtype = bills[0].getDynamicObjectType().getName();
		// billno of the first bill is used only in the debug log.
		String billno = bills[0].getString("billno");
		boolean isHasSubEntry = getHasSubEntry(billtype);

		int billsize = bills.length;
		for (DynamicObject bill : bills) {
			Long billid = (Long) bill.getPkValue();
			billIdSet.add(billid); // 单据id
			if (isInvBillEnableSerial(bill) && !InvBillHelper.isVirtualBill(bill) && !InvBillHelper.isInitBill(bill)) { // 实存类单据回写
				hasSNBillIdList.add(billid);
			}

			// For a single-bill submit, the entry and sub-entry ids that still hold serial
			// materials are collected so deleteSurplusRelation can drop relation records for other
			// entries.
			if (billsize == 1 && operate.equals("submit")) { // 刪除多余的序列号行记录
				putSNentryids(hasSNentryIdSet, bill, isHasSubEntry);
			}
		}

		if (billsize == 1 && operate.equals("submit")) { // 刪除多余的序列号行记录
			DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService",
					"deleteSurplusRelation", new Object[] { billtype, billIdSet, hasSNentryIdSet });
		}

		// Without real (non-virtual, non-initial) serial bills there is no master update to run.
		if (hasSNBillIdList.isEmpty()) {
			return;
		}

		logger.debug("BillTplOp:调用序列号服务，执行序列号主档更新【" + operate + "】" + billno);
		Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "sbs",
				"SerialNumberService", "handleSNByBillOperate", new Object[] { billtype, operate, hasSNBillIdList });
		logger.debug("BillTplOp:调用序列号服务完成");
		// The service must return a map; a missing result key is treated as success, while a
		// result whose text parses as false throws its failreason, e.g. result false with
		// failreason X throws X.
		Object resultInfo = result.get("result");
		if (resultInfo != null && !Boolean.parseBoolean(resultInfo.toString())) {
			throw new KDBizException(result.get("failreason").toString());
		}

	}

	private static void putSNentryids(Collection<Object> hasSNentryIdCollection, DynamicObject bill,
			boolean isHasSubEntry) {
		// Main entry ids and sub-entry ids go into the same collection, so the service sees them
		// as one set of ids.
		DynamicObjectCollection billentries = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject billentry : billentries) {
			DynamicObject material = billentry.getDynamicObject("material");
			if (material != null && material.getBoolean("enableserial")) {
				hasSNentryIdCollection.add((Long) billentry.getPkValue());
			}
			// 拆卸单、调整单、组装单，子表也要判断
			if (isHasSubEntry) {
				DynamicObjectCollection subentries = billentry.getDynamicObjectCollection("afterentity");
				for (DynamicObject subentry : subentries) {
					DynamicObject submaterial = subentry.getDynamicObject("material1");
					if (submaterial != null && submaterial.getBoolean("enableserial")) {
						hasSNentryIdCollection.add((Long) subentry.getPkValue());
					}
				}
			}
		}
	}

	/**
	 * Changes to these fields alone, such as status or audit data set during submit, do not make a
	 * bill count as modified.
	 */
	private static List<String> ignoreColumns = Arrays.asList("billstatus", "auditor", "auditdate", "auditor_id");

	/**
	 * 检查数据是否修改
	 *
	 * @return
	 */
	private static boolean checkDirtyFlag(DynamicObject bill, boolean isHasSubEntry) {
		// Checks the bill header first, then each entry, then each sub-entry, returning true at
		// the first change; removed rows count as changes at header and entry level.
		DataEntityState state = bill.getDataEntityState();
		// If only billstatus and auditor are dirty, the count is 0 and the header alone does not
		// mark the bill as changed.
		long dirtySize = state.GetDirtyProperties().stream().filter(dirtyProp -> {
			if (ignoreColumns.contains(dirtyProp.getName()))
				return false;
			else {
				return true;
			}
		}).count();
		if (dirtySize > 0 || state.getRemovedItems()) {
			return true;
		}
		DynamicObjectCollection billentries = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject billentry : billentries) {
			state = billentry.getDataEntityState();
			// 分录是否修改或删除
			if (state.getDataEntityDirty() || state.getRemovedItems()) {
				return true;
			}
			// 子分录是否修改
			if (isHasSubEntry) {
				DynamicObjectCollection subentries = billentry.getDynamicObjectCollection("afterentity");
				for (DynamicObject subentry : subentries) {
					if (subentry.getDataEntityState().getDataEntityDirty()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 判断是否存在下推关联的序列号单据
	 * @param param
	 * @return
	 */
	private static boolean checkExistBotpSrcSeq(Map<String, Object> param) {
		// The param values must be a Long bill id and entry id and String types, as put by
		// handleSNNumber, or the casts fail.
		Long billid = (Long)param.get("billid");
		String billtype = (String)param.get("billtype");
		Long entryid = (Long)param.get("entryid");
		String entrykey = (String)param.get("entrykey");

		QFilter[] qFilters = new QFilter[]{
				new QFilter("billtype", "=", billtype)
						.and(new QFilter("billid", "=", billid))
						.and(new QFilter("entrykey", "=", entrykey))
						.and(new QFilter("entryid", "=", entryid))
						.and(new QFilter("srcbillid", "!=", Integer.valueOf(0)))
		};

		// True when this entry's relation record has a non-zero srcbillid, meaning it was created
		// from a source bill.
		boolean srcSeqFlag = QueryServiceHelper.exists("sbs_billsnrelation", qFilters);
		return srcSeqFlag;
	}

	/**
	 * 取分录序列号数量字段名
	 * @param billtype
	 * @param entrytype
	 * @param billid
	 * @param defaultQtyKey
	 * @return
	 */
	public static String getSerialQtyKey(String billtype, String entrytype, Long billid, String defaultQtyKey) {
		// A config found for this bill supplies the quantity column, stripped of any entry prefix;
		// without one the caller's default key is used.
		DynamicObject cfg = SNBillConfigHelper.getSNBillConfigByBillId(billtype, entrytype, billid);
		String serialQtyKey;
		if (cfg != null) {
			serialQtyKey = getPureKey(cfg.getString("snbaseqtycol"));
		} else {
			serialQtyKey = defaultQtyKey;
		}
		return serialQtyKey;
	}

	/**
	 * 取分录序列号单位字段名
	 * @param billtypeEntity
	 * @param entrytype
	 * @param serialQtyKey
	 * @return
	 */
	public static String getSerialUnitKey(MainEntityType billtypeEntity, String entrytype, String serialQtyKey) {
		// The entry must exist in the bill metadata and the quantity field must be a QtyProp, or
		// the cast fails; the result is the unit field linked to that quantity.
		Map<String, IDataEntityProperty> allEntryFields = ((EntityType) (billtypeEntity.getAllEntities()).get(entrytype)).getFields();
		QtyProp serialQtyProp = (QtyProp) allEntryFields.get(serialQtyKey);
		String serialUnitKey = serialQtyProp.getRelatedUnit();
		return serialUnitKey;
	}

	/**
	 * 取纯实体字段， 不带分录标识
	 * @param currentKey
	 * @return
	 */
	private static String getPureKey(String currentKey) {
		// Keeps the text after the last dot, so billentry.baseqty gives baseqty, and a key without
		// a dot comes back unchanged.
		if (currentKey.lastIndexOf('.') != -1) {
			currentKey = currentKey.substring(currentKey.lastIndexOf('.') + 1);
		}
		return currentKey;
	}

}
