/*
 * Copies the value of the focused cell in an inventory bill's entry grid down into the empty cells
 * of the rows below it, under per-field rules. batchFill writes values itself for a fixed field
 * list, plugin-declared fields, and the location, warehouse and owner fields. batchSetPredicate
 * instead adds a row filter to the batch-fill event. afterBatchFillEntry then handles dates, lot
 * numbers, prices and quantities, which that filter always refuses, and shows confirmation
 * dialogs. Every path finds the focused entry through the page-cache key "batchBtn", so that key
 * must be set before any of them is called. Lookups are cached only for the length of one call.
 */
package kd.scmc.im.business.helper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.scmc.im.extpoint.IInvBatchFillExpand;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.BooleanUtils;

public class FillBatchHelper {
	private static final Log log = LogFactory.getLog(FillBatchHelper.class);
	/**
	 * Fields that batchFill copies with a plain setValue and no extra check. Both batchFill(view)
	 * and checkCancelBeforeBatchFill use this list; plugin-declared fields are added to a copy of
	 * it at run time.
	 */
	private static final String[] needFillFields = {
			"taxrateid",
			"deliveryway",
			"receiveaddress",
			"deliveryaddress",
			"inorg",
			"outorg",
			"inproject",
			"project",
			"invstatus",
			"invtype",
			"ownertype",
			"keepertype",
			"outinvstatus",
			"outinvtype",
			"outownertype",
			"transitownertype"
			};

	/**
	 * Fields that checkBatchFillEntry refuses with a tip. On the checkCancelBeforeBatchFill path
	 * that check runs first, so a key such as "ownertype" is refused even though needFillFields
	 * also lists it.
	 */
	private static final Set<String> notBatchFillFieldSet = Sets.newHashSet(
			"linetype",
			"materialname",
			"model",
			"unit",
			"baseunit",
			"baseqty",
			"unit2nd",
			"ownertype",
			"keepertype",
			"outownertype",
			"outkeepertype",
			"keeper",
			"outkeeper",
			"projectname",
			"taxrate",
			"curamount",
			"curtaxamount",
			"curamountandtax",
			"phone",
			"isinspect",
			"curdeductibleamt",
			"rowstatus",
			"kitproducttype",
			"kitproduct",
			"pricemodel",
			"kittransfermodel",
			"conbillnumber",
			"conbillrownum",
			"logisticsbill",
			"subtype",
			"ystartqty"
			);
	/**
	 * Value the fetched parameter must equal, as a String, for checkWareHouseInvIn to return true.
	 * Only then do checkMaterial and checkWareHouse look at the warehouse material-control setup.
	 */
	private  static final String  CHECK_WAREHOUSE_INV_IN = "2";


	/**
	 * Uses the main "billentry" grid and the default field list.
	 */
	public static void batchFill(IFormView view) {
		batchFill(view, "billentry", needFillFields);
	}

	/**
	 * Reads the focused field and current row, checks that both are usable, then walks every row
	 * below the current one. Only cells that count as empty are written, and each field key picks
	 * its own rule. It returns at the first unsupported key, so rows already written in that pass
	 * keep their new values.
	 */
	public static void batchFill(IFormView view, String entryName, String[] needFillFields) {
		IDataModel model = view.getModel();
		// 获取当前行
		int currentRow = model.getEntryCurrentRowIndex(entryName);
		EntryGrid entryGrid = view.getControl(entryName);
		String selKey = entryGrid.getEntryState().getFocusField();
		entryGrid.getEntryState().get(selKey);
		Control control = view.getControl(selKey);
		// A base-data edit control is refused before any other check, even the "no cell selected"
		// check below.
		if (control instanceof BasedataPropEdit) {
			view.showTipNotification(ResManager.loadKDString("选中的字段不支持批量填充。", "FillBatchHelper_3", "scmc-im-business"));
			return;
		}
		// A focus field of "0" or the "seq" column counts as no real data cell being selected.
		if (currentRow == -1 || CommonUtils.isNull(selKey) || "0".equals(selKey) || "seq".equals(selKey)) {
			view.showTipNotification(ResManager.loadKDString("请选择单元格。", "FillBatchHelper_0", "scmc-im-business"));
			return;
		}
		// Returns silently unless some IInvBatchFillExpand plugin lists the focused field for this
		// entity. So every branch below, including the location, warehouse and owner branches,
		// runs only for plugin-declared keys.
		Set<String> extField=getPluginExtFieldList(model.getDataEntity().getDataEntityType().getName());
		if(!extField.contains(selKey)) return;
		// 获取值
		Object selValue = model.getValue(selKey, currentRow);
		// A null source value, or a localized string that is blank in the current locale, cannot
		// be copied.
		if (CommonUtils.isNull(selValue) || (selValue instanceof ILocaleString && StringUtils.isBlank(selValue.toString()))) {
			view.showTipNotification(ResManager.loadKDString("请选择正确的值填充。", "FillBatchHelper_1", "scmc-im-business"));
			return;
		}
	
		int rowCount = model.getEntryRowCount(entryName);
		// Copies the array so that adding plugin fields never changes the shared static
		// needFillFields.
		List<String> needFillFieldList = new ArrayList<>(Arrays.asList(needFillFields));
		needFillFieldList.addAll(extField);
		// Caches whether a (warehouse id, location id) pair exists. It lives for this call only,
		// so each pair costs at most one query however many rows share it.
		MultiKeyMap<Object,Boolean> warehouseIdCache = new MultiKeyMap<>();

		// 复制
		for (int i = currentRow + 1; i < rowCount; i++) {
			Object object = model.getValue(selKey, i);
			// A cell counts as empty when it is blank, a BigDecimal equal to zero (0.00 counts),
			// Integer 0, or a blank localized string. Any other value is kept.
			boolean isFill = StringUtils.isBlank(object)
					|| (object instanceof BigDecimal && ((BigDecimal) object).compareTo(BigDecimal.ZERO) == 0)
					|| (object instanceof Integer && "0".equals(String.valueOf(object)))
					|| (object instanceof ILocaleString && StringUtils.isBlank(object.toString()));
			if (isFill) {
				DynamicObject warehouse = null;
				// Listed and plugin fields are copied without checking anything else.
				if (needFillFieldList.contains(selKey)) {
					model.setValue(selKey, selValue, i);
				} else if("location".equals(selKey)){
					warehouse = (DynamicObject) model.getValue("warehouse", i);
					fillLocationCell(view, entryName, warehouse, selValue, i, selKey, warehouseIdCache);
				} else if("location1".equals(selKey)){
					warehouse = (DynamicObject) model.getValue("warehouse1", i);
					fillLocationCell(view, entryName, warehouse, selValue, i, selKey, warehouseIdCache);
				} else if("inlocation".equals(selKey)){
					warehouse = (DynamicObject) model.getValue("inwarehouse", i);
					fillLocationCell(view, entryName, warehouse, selValue, i, selKey, warehouseIdCache);
				} else if("outlocation".equals(selKey)){
					// On im_locationtransfer the out-location belongs to the plain "warehouse"
					// field, not "outwarehouse".
					if("im_locationtransfer".equals(view.getEntityId())){
						warehouse = (DynamicObject) model.getValue("warehouse", i);
					}else{
						warehouse = (DynamicObject) model.getValue("outwarehouse", i);
					}
					fillLocationCell(view, entryName, warehouse, selValue, i, selKey, warehouseIdCache);
				} else if("qualifiedlocation".equals(selKey)){
					warehouse = (DynamicObject) model.getValue("qualifiedwarehouse", i);
					fillLocationCell(view, entryName, warehouse, selValue, i, selKey, warehouseIdCache);
				} else if("unqualifiedlocation".equals(selKey)){
					warehouse = (DynamicObject) model.getValue("unqualifiedwarehouse", i);
					fillLocationCell(view, entryName, warehouse, selValue, i, selKey, warehouseIdCache);
				}else if(selKey.contains("warehouse")){
					fillWarehouseCell(view, selKey, selValue, i);
				} else if("owner".equals(selKey)) {
					// The owner is copied only when this row's owner type equals the source row's.
					// If either type is null, the row is skipped.
					boolean needFill = isNeedFillByType(model, "ownertype", i, currentRow);
					if(needFill)
						model.setValue(selKey, selValue, i);
				} else if ("keeper".equals(selKey)) {
					boolean needFill = isNeedFillByType(model, "keepertype", i, currentRow);
					if(needFill)
						model.setValue(selKey, selValue, i);
				} else if ("outowner".equals(selKey)) {
					boolean needFill = isNeedFillByType(model, "outownertype", i, currentRow);
					if(needFill)
						model.setValue(selKey, selValue, i);
				} else if ("outkeeper".equals(selKey)) {
					boolean needFill = isNeedFillByType(model, "outkeepertype", i, currentRow);
					if(needFill)
						model.setValue(selKey, selValue, i);
				} else if ("transitowner".equals(selKey)) {
					// Same type rule as the owner branches above, applied through
					// isNeedFillByOwner.
					boolean needFill = isNeedFillByOwner(model, "transitownertype", i, currentRow);
					if(needFill)
						model.setValue(selKey, selValue, i);
				} else {
					// Unsupported key: shows a tip and stops, leaving the rows already filled in
					// this loop as they are.
					String name = model.getProperty(selKey).getDisplayName().getLocaleValue();
					view.showTipNotification(String.format(ResManager.loadKDString("%s不支持批量填充。", "FillBatchHelper_2", "scmc-im-business"), name));
					return;
				}
			}
		}
	}

	private static Set<String> getPluginExtFieldList(String entityTypeName) {
		// Merges the field keys that every registered IInvBatchFillExpand plugin returns for the
		// entity. Null or empty lists are skipped, and the set removes duplicates. A new proxy is
		// built on every call, so batchFill and checkCancelBeforeBatchFill each query the plugins
		// separately.
		Set<String> extField=new HashSet<>(16);
		PluginProxy<IInvBatchFillExpand> batchPluginProxy = PluginProxy.create(IInvBatchFillExpand.class, "SCMC_IM_INV_FILLBATCH");
		List<IInvBatchFillExpand> plugins= batchPluginProxy.getPlugins();
		for(IInvBatchFillExpand iPlugin:plugins){
			List<String> fieldKey=iPlugin.getFieldKey(entityTypeName);
			if(fieldKey!=null && !fieldKey.isEmpty()) {
				extField.addAll(fieldKey);
			}
		}
		return extField;
	}

	/**
	 * <p>判断是否需要填充拥有者</p>
	 * @param model 数据模型
	 * @param ownerTypeField 拥有者类型字段
	 * @param i 当前行索引
	 * @param currentRow 当前填充的行索引
	 * @return 两行的拥有者类型相同时返回true
	 */
	private static boolean isNeedFillByOwner(IDataModel model, String ownerTypeField, int i, int currentRow) {
		// Passes its arguments straight to isNeedFillByType.
		return isNeedFillByType(model, ownerTypeField, i, currentRow);
	}

	/**
	 * <p>判断是否需要进行填充</p>
	 * @param model 数据模型
	 * @param field 类型字段
	 * @param fillRow （当前扫描的行）
	 * @param curRow （当前填充的行）
	 * @return 两行的类型相同时返回true
	 */
	private static boolean isNeedFillByType(IDataModel model, String field, int fillRow, int curRow) {
		// Returns true only when both rows have a non-null value in the type field and the values
		// are equal. Two null types give false, so neither row is filled.
		boolean needFill = false;
		Object ownerType = model.getValue(field, fillRow);
		Object curOwnerType = model.getValue(field, curRow);
		if (ownerType == null || curOwnerType == null)
			return needFill;
		if(ownerType.equals(curOwnerType)) {
			needFill = true;
		}
		return needFill;
	}

	/**
	 * <p>填充仓库，仓库须属于本行组织</p>
	 * @param view 视图
	 * @param selKey 仓库字段
	 * @param selValue 仓库
	 * @param i 行索引
	 */
	private static void fillWarehouseCell(IFormView view, String selKey, Object selValue, int i) {
		// Looks up the entry org that governs this warehouse field. With no org the warehouse is
		// copied as is. With an org it is copied only if it is among the ids
		// WarehouseHelper.getAllWarehouseIDs returns for that org. Otherwise the row is left empty
		// without any message.
		IDataModel model =view.getModel();
		String formId =model.getDataEntityType().getName();
		DynamicObject org =entryOrgDeal(view,selKey, i, model, formId);
		// entryOrgDeal returns null for every bill other than im_transapply and im_transdirbill,
		// so on all other bills warehouses are copied unchecked.
		if(null==org){
			model.setValue(selKey, selValue, i);
			return;
		}
		// Requires the source value to be a DynamicObject whose primary key is a Long.
		Long whPk=(Long) ((DynamicObject)selValue).getPkValue();
		Long[] ids=WarehouseHelper.getAllWarehouseIDs((Long)org.getPkValue());
		HashSet<Long> idSet=new HashSet<>(Arrays.asList(ids));
		if(idSet.contains(whPk)) {
			model.setValue(selKey, selValue, i);
		}

	}

	/**
	 * <p>获取仓库字段对应的分录组织</p>
	 * @param view 视图
	 * @param selKey 仓库字段
	 * @param i 行索引
	 * @param model 数据模型
	 * @param formId 单据标识
	 * @return 分录组织，没有时返回null
	 */
	private static DynamicObject entryOrgDeal(IFormView view,String selKey, int i, IDataModel model, String formId) {
		// Only the transfer-apply and direct-transfer bills map a warehouse field to an org.
		// "inwarehouse" maps to "inorg". "warehouse" maps to "outorg", or to "org" on
		// im_transdirbill. The org is read only if the field exists on billentry; otherwise null
		// is returned.
		DynamicObject org=null;
		//转储申请单||直接转储单
		if("im_transapply".equals(formId)||"im_transdirbill".equals(formId)) {
			if("inwarehouse".equals(selKey)) {
				if(MetaDataHelper.isExistField(view.getModel().getDataEntityType(), "billentry", "inorg"))
					org= (DynamicObject) model.getValue("inorg", i);
			}
			//出库
			String orgField="outorg";
			//直接转储单
			if("im_transdirbill".equals(formId)) {
				orgField="org";
			}
			if("warehouse".equals(selKey)) {
				if(MetaDataHelper.isExistField(view.getModel().getDataEntityType(), "billentry", orgField))
					org= (DynamicObject) model.getValue(orgField, i);
			}
		}
		return org;
	}

	/**
	 *  填充仓位
	 * @param view IFormView
	 * @param entryName String 单据体标识
	 * @param warehouse DynamicObject  仓库
	 * @param value Object 仓位
	 * @param i int 行索引
	 * @param selKey String  需要填充的行
	 */
	private static void fillLocationCell(IFormView view, String entryName, DynamicObject warehouse, Object value, int i, String selKey, MultiKeyMap<Object, Boolean> warehouseIdCache) {
		// A row with no warehouse is skipped, because there is nothing to check the location
		// against.
		if (CommonUtils.isNull(warehouse)) {
			return;
		}
		EntryGrid entryGrid = view.getControl(entryName);
		/* 如果与选中仓库不相等,判断选中仓位是否存在与本行仓库中 */
		Object warehouseId = warehouse.getPkValue();
		Object locationId = ((DynamicObject)value).getPkValue();
		// The first time a pair is seen, bd_warehouse is queried for that warehouse id with the
		// location in its location entry. The answer is cached whether it is true or false.
		Boolean exist = warehouseIdCache.get(warehouseId,locationId);
		if(null == exist){
			QFilter qFilter = new QFilter("id","=",warehouseId);
			qFilter.and("entryentity.location","=",locationId);
			exist = QueryServiceHelper.exists("bd_warehouse", qFilter.toArray());
			warehouseIdCache.put(warehouseId,locationId,exist);
		}
		// BooleanUtils.isTrue treats a null as false, so a location that was not found is never
		// written.
		if(BooleanUtils.isTrue(warehouseIdCache.get(warehouseId,locationId))){
			// On im_locationtransfer a row whose outlocation already equals the copied location is
			// left unchanged.
			if(view.getModel().getDataEntityType().getName().equals("im_locationtransfer")){
				DynamicObject outLocation = (DynamicObject) view.getModel().getValue("outlocation", i);
				if(null!=outLocation){
					if(outLocation.getPkValue().equals(locationId)){
						return;
					}
				}
			}
			view.getModel().setValue(selKey, value, i);
		}
	}

	/**
	 * <p>批量填充前进行筛选</p>
	 * @param formView
	 * @param e
	 */
	public static void batchSetPredicate(IFormView formView, BeforeBatchFillEntryArgs e) {
		// 判断当前单据体的整单是否可填充
		boolean fillEntry = checkBatchFillEntry(formView);
		// 获取当前正在操作的单据体标识
		String focusEntry = getFocusEntry(formView);
		//不存在直接返回
		if (StringUtils.isEmpty(focusEntry)) {
			// With no fill button recorded in the page cache, no filter is added.
			// checkBatchFillEntry has already run above and may have shown a tip.
			return;
		}

		// 记录已经查询过的组合关系（物料和仓库）
		Set<String> whMatIdConcatSet = new HashSet<>(16);
		Map<Object, Set<Long>> warehouseLocationMap = new HashMap<>(16);
		Map<Object, Set<Long>> orgWarehouseMap = new HashMap<>(16);
		//记录当前组织是否需要启用仓储权限范围，是否启用仓储权限范围
		AtomicReference<Object> appParameter = new  AtomicReference<>();
		IDataModel model = formView.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		// Throws when a bill other than im_initbill has no business type, before any predicate is
		// installed.
		String bizTypeNum = getBizTypeNum(dataEntity);
		// 获取焦点单元格的字段标识
		EntryGrid entryGrid = formView.getControl(focusEntry);
		// The focus field and row are read once; every row test then compares against them.
		String selPropName = entryGrid.getEntryState().getFocusField();
		// 获取焦点单元格的行索引
		int focusRow = entryGrid.getEntryState().getFocusRow();
		// 获取单据的单据体
		DynamicObjectCollection billEntry = getFocusEntryColl(formView, focusEntry);
		// 单据体为空或未选中单元格，则不进行筛选
		if (billEntry.isEmpty() || focusRow==-1 || focusRow>= billEntry.size()) {
			// An empty entry, no focused row, or a focus index past the end of the collection
			// leaves the existing predicate unchanged.
			return;
		}
		// 焦点单元格行数据
		DynamicObject focusDyn = billEntry.get(focusRow);

		//检验组织缓存
		Map<Object, List<Long>> inspOrgMap =new HashMap<>(16);


		// ANDs a row test onto the existing predicate, so a row is filled only if both tests
		// accept it. Any exception is logged and rethrown as a KDBizException, which stops the
		// whole fill.
		e.setPredicate(e.getPredicate().and(rowItem -> {
			try {
				String name = rowItem.getSelProp().getParent().getName();
				// Rows of any entry other than billentry and afterentity are let through without
				// checks.
				if(!"afterentity".equals(name) && !"billentry".equals(name)) {
					return true;
				}
				int row = rowItem.getRow();
				// 本行数据
				DynamicObject rowDyn = billEntry.get(row);
				//整单是否可填充
				if (!checkBill(fillEntry, rowDyn, selPropName)) {
					return false;
				}
				switch (selPropName) {
					//数量、日期、批号不在此处填充
					case "yreceiveqty":
					case "yreceiveqtyunit2nd":
					case "ysendqty":
					case "ysendqtyunit2nd":
					case "qty":
					case "auditqty":
					case "qualifiedqty":
					case "qtyunit2nd":
					case "qty1":
					case "qtyunit2nd1":
					case "producedate":
					case "expirydate":
					case "producedate1":
					case "expirydate1":
					case "lotnumber":
					case "inlotnumber":
					case "lotnumber1":
						return false;
					case "discountamount":
						// Discount amount needs the same discount type on both rows, and the
						// source amount must not exceed this row's amountandtax.
						return checkDiscountAmount(row, focusRow, rowDyn, focusDyn, dataEntity);
					case "actualprice":
					case "actualtaxprice":
						return checkActualPrice(row, focusRow, rowDyn, dataEntity, selPropName);
					case "taxamount":
						return checkTaxAmount(row, focusRow, rowDyn, dataEntity);
					case "taxrateid":
						// Gift rows (ispresent) never receive a tax rate.
						return !rowDyn.getBoolean("ispresent");
					case "price":
					case "priceandtax":
					case "amount":
						return getPriceAmountEnable(model, row, selPropName);
					case "material":
						// Material needs the same line type, and it must pass warehouse material
						// control when that is enabled. material1 adds a business-type check on
						// adjustment bills.
						return checkMaterial(formView, row, focusRow, whMatIdConcatSet, selPropName, appParameter);
					case "material1":
						return checkAfterMaterial(formView, row, focusRow, whMatIdConcatSet, selPropName, bizTypeNum, appParameter);
					case "invstatus1":
						// Accepted only when the business type number is "510" or "512". On
						// im_initbill the number is "", so it never matches.
						return checkBizTypeEdit(bizTypeNum, "510", "512");
					case "warehouse":
					case "outwarehouse":
					case "warehouse1":
					case "inwarehouse":
					case "qualifiedwarehouse":
					case "unqualifiedwarehouse":
						// Warehouse fields pass through checkWareHouse. That check can filter by
						// allowed org warehouses or by material control, and it records approved
						// warehouse+material keys.
						return checkWareHouse(dataEntity, rowDyn, focusDyn, whMatIdConcatSet, selPropName, appParameter, focusEntry,orgWarehouseMap);
					case "inlocation":
					case "location":
					case "location1":
					case "outlocation":
					case "qualifiedlocation":
					case "unqualifiedlocation":
						// A location is accepted only if this row's warehouse uses locations and
						// is one of the warehouses the source location belongs to.
						return checkLocation(dataEntity, rowDyn, focusDyn, selPropName, warehouseLocationMap);
					case "configuredcode":
					case "configuredcode1":
						return checkConfiguredCode(bizTypeNum, focusEntry, selPropName, rowDyn, focusDyn, dataEntity.getDataEntityType().getName());
					case "invtype1":
						return checkBizTypeEdit(bizTypeNum, "510");
					case "tracknumber1":
					case "project1":
						// Every bill except im_adjustbill accepts these. im_adjustbill accepts
						// them only for business types "510" and "515".
						return !"im_adjustbill".equals(dataEntity.getDataEntityType().getName())
								|| checkBizTypeEdit(bizTypeNum, "510", "515");
					case "amountandtax":
					case "discounttype":
						return !rowDyn.getBoolean("ispresent");
					case "discountrate":
						return checkDiscountRate(dataEntity, row, focusRow);
					case "emrelease":
						// emrelease is filled only on rows flagged isinspect.
						return rowDyn.getBoolean("isinspect");
					case "shortageratio":
					case "excessratio":
						// The ratios are filled only on rows whose uncontrolledqty flag is false.
						return !rowDyn.getBoolean("uncontrolledqty");
					case "inowner":
						// Each owner field is filled only where the matching owner type equals the
						// source row's.
						return isNeedFillByOwner(model, "inownertype", row, focusRow);
					case "outowner":
						return isNeedFillByOwner(model, "outownertype", row, focusRow);
					case "owner":
						return isNeedFillByOwner(model, "ownertype", row, focusRow);
					case "insporg":
						return checkInspOrg(inspOrgMap,rowDyn, focusDyn);
					case "auxpty":
					case "auxpty1":
						// Auxiliary properties are copied only between rows that hold the same
						// material object (compared by primary key).
						return checkAuxPty(focusEntry, rowDyn, focusDyn);
					default:
						// Any other field falls through to return true, so the platform's own fill
						// applies unfiltered.
						break;
				}
			} catch (Exception exception) {
				log.error(exception);
				throw new KDBizException(
						ResManager.loadKDString("批量填充发生错误，请联系管理员处理。", "FillBatchHelper_4", "scmc-im-business"));
			}
			return true;
		}));
	}

	/**
	 * 获取业务类型编码
	 * @param dataEntity DynamicObject 单据对象
	 * @return  String 业务类型编码
	 */
	private static String getBizTypeNum(DynamicObject dataEntity) {
		// im_initbill skips the business type entirely and returns "". Any other bill must have
		// one, otherwise a KDBizException is thrown.
		DynamicObject bizType = dataEntity.getDynamicObject("biztype");
		String bizTypeNum = "";
		if (!"im_initbill".equals(dataEntity.getDataEntityType().getName())) {
			if (bizType == null) {
				throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getEMPTY_BIZTYPE()));
			}
			bizTypeNum = bizType.getString("number");
		}
		return bizTypeNum;
	}

	/**
	 * 判断辅助属性是否可以填充
	 * @param focusEntry String 被操作的单据体
	 * @param rowDyn DynamicObject 行数据
	 * @param focusDyn DynamicObject 焦点单元格
	 * @return boolean 是否可填充
	 */
	private static boolean checkAuxPty(String focusEntry, DynamicObject rowDyn,DynamicObject focusDyn) {
		// Returns false when either row lacks the material; otherwise compares the two material
		// primary keys.
		String matFieldCode = getNowMaterialField(focusEntry);
		DynamicObject material = rowDyn.getDynamicObject(matFieldCode);
		if(material==null || focusDyn==null || focusDyn.getDynamicObject(matFieldCode)==null) {
			return false;
		}
		if(material.getPkValue().equals(focusDyn.getDynamicObject(matFieldCode).getPkValue())) {
			return true;
		}
		return false;
	}

	/**
	 * 判断整单是否可以填充
	 * @param fillEntry boolean 当前单据体是否可以批量复制
	 * @param rowDyn DynamicObject 本行数据
	 * @param selPropName String 焦点单元格字段名称
	 * @return  boolean 是否可批量填充
	 */
	private static boolean checkBill(boolean fillEntry, DynamicObject rowDyn, String selPropName) {
		// A false fillEntry rejects every row before the row data is looked at.
		if (!fillEntry)
			return false;
		if (rowDyn == null)
			return false;
		//判断本行数据是否有值
		Object nowLineValue = rowDyn.get(selPropName);
		// A row whose cell already has a value is never overwritten. For example, a cell holding
		// Boolean false counts as empty and may be filled, while "abc" or 5 blocks the fill.
		boolean haveValue = checkCellHaveValue(nowLineValue);
		if (haveValue)
			return false;
		return true;
	}

	/**
	 * 判断核准数量
	 * @param rowDyn DynamicObject 本行数据
	 * @param focusDyn DynamicObject 焦点单元格
	 * @return boolean 核准数量不能大于数量
	 */
	private static boolean checkAuditQty(DynamicObject rowDyn,DynamicObject focusDyn) {
		// Compares this row's qty with the source row's auditqty. For example, row qty 5 and
		// source auditqty 8 gives false, so the row is skipped; equal values pass.
		BigDecimal qty = rowDyn.getBigDecimal("qty");
		BigDecimal auditQty = focusDyn.getBigDecimal("auditqty");
		return qty.compareTo(auditQty) >= 0;
	}

	/**
	 * 判断本行配置号是否可填充
	 * @param bizTypeNum String 单据类型
	 * @param focusEntry String 被操作的单据体字段标识
	 * @param selPropName String 焦点单元格字段标识
	 * @param rowDyn DynamicObject 本行数据
	 * @param focusDyn DynamicObject 焦点数据
	 * @param entityName String 单据标识
	 * @return boolean 是否可填充
	 */
	private static boolean checkConfiguredCode(String bizTypeNum, String focusEntry, String selPropName, DynamicObject rowDyn, DynamicObject focusDyn,String entityName) {
		//调整单调整后的配置号仅在业务类型510、515时可填充
		if("im_adjustbill".equals(entityName) && "configuredcode1".equals(selPropName)){
			// On im_adjustbill the post-adjustment configured code is accepted only for business
			// types "510" and "515".
			if (!checkBizTypeEdit(bizTypeNum, "510", "515")) {
				return false;
			}
		}
		String matFieldCode = getNowMaterialField(focusEntry);
		DynamicObject material = rowDyn.getDynamicObject(matFieldCode);
		if(material==null) {
			return false;
		}
		DynamicObject materialFocus = focusDyn.getDynamicObject(matFieldCode);
		// Compares master material ids, so two rows holding different inventory-material records
		// of the same master material still match.
		return material.getLong("masterid.id") == materialFocus.getLong("masterid.id");
	}

	/**
	 * 判断调整后批次是否可填充
	 * @param rowDyn DynamicObject 本行数据
	 * @param bizTypeNum String 单据类型
	 * @param entityName String 单据标识
	 * @return boolean 是否可填充
	 */
	private static boolean checkAfterLotNumber(DynamicObject rowDyn, String bizTypeNum, String entityName) {
		// 物料不启用批号，不填充
		if (getMaterialInvEnable(rowDyn.getDynamicObject("material1"), "enablelot")) {
			// The post-adjustment material must have lot management enabled. On im_adjustbill the
			// business type must also be "510" or "511"; other bills pass.
			if("im_adjustbill".equals(entityName)){
				return checkBizTypeEdit(bizTypeNum, "510", "511");
			}
			return true;
		}
		return false;
	}

	/**
	 * 判断调整后物料是否可以填充
	 * @param formView IFormView 单据视图
	 * @param row int 行索引
	 * @param focusRow int 焦点行索引
	 * @param whMatIdConcatSet Set<String> 缓存
	 * @param selPropName String 焦点单元格字段
	 * @param bizTypeNum String 单据类型
	 * @param appParameter AtomicReference<Object>
	 * @return boolean 是否可填充
	 */
	private static boolean checkAfterMaterial(IFormView formView, int row, int focusRow, Set<String> whMatIdConcatSet,
											  String selPropName, String bizTypeNum, AtomicReference<Object> appParameter) {
		// 调整单只有单据类型为510是才能修改调整后信息中的物料
		if ("im_adjustbill".equals(formView.getModel().getDataEntity().getDataEntityType().getName())) {
			// On im_adjustbill the post-adjustment material may be filled only under business type
			// "510". Every bill then goes through checkMaterial.
			if (!checkBizTypeEdit(bizTypeNum, "510")) {
				return false;
			}
		}
		return checkMaterial(formView, row, focusRow, whMatIdConcatSet, selPropName, appParameter);
	}

	/**
	 * 判断税额是否可填充
	 * @param row int 行索引
	 * @param focusRow int 焦点单元格所在行索引
	 * @param rowDyn DynamicObject 本行数据
	 * @param dataEntity DynamicObject 单据数据
	 * @return
	 */
	private static boolean checkTaxAmount(int row, int focusRow, DynamicObject rowDyn, DynamicObject dataEntity) {
		Boolean taxIsPresent = rowDyn.getBoolean("ispresent");
		// 赠品不填充
		if (taxIsPresent) {
			return false;
		}
		return checkPriceOrAmount(dataEntity, row, focusRow, "amountandtax", "taxamount");
	}

	/**
	 *  判断实际单价是否可填充
	 * @param row int 行索引
	 * @param focusRow int 焦点单元格所在行索引
	 * @param rowDyn DynamicObject 本行数据
	 * @param dataEntity DynamicObject 单据数据
	 * @param selPropName String 焦点单元格
	 * @return
	 */
	private static boolean checkActualPrice(int row, int focusRow, DynamicObject rowDyn, DynamicObject dataEntity, String selPropName) {
		Boolean priceIsPresent = rowDyn.getBoolean("ispresent");
		// 赠品不填充
		if (priceIsPresent) {
			return false;
		}
		return checkPriceOrAmount(dataEntity, row, focusRow, "price", selPropName);
	}

	/**
	 *  判断折扣额是否可填充
	 * @param row int 行索引
	 * @param focusRow int 焦点单元格所在行索引
	 * @param rowDyn DynamicObject 本行数据
	 * @param focusDyn DynamicObject 焦点单元格所在行数据
	 * @param dataEntity DynamicObject 单据数据
	 * @return
	 */
	private static boolean checkDiscountAmount(int row, int focusRow, DynamicObject rowDyn, DynamicObject focusDyn, DynamicObject dataEntity) {
		// 当选中折扣方式和折扣率的值相等才能填充
		String focusDiscountType = focusDyn.getString("discounttype");
		// Both rows need a non-empty discount type, and the types must match. Then the source
		// discountamount must be no larger than this row's amountandtax.
		String discountType = rowDyn.getString("discounttype");
		// 焦点折扣方式为空或者本行折扣方式为空 不填充
		if (StringUtils.isEmpty(focusDiscountType) || StringUtils.isEmpty(discountType)) {
			return false;
		}
		// 焦点折扣方式和本行折扣方式相等才能填充
		if (discountType.equals(focusDiscountType)) {
			return checkPriceOrAmount(dataEntity, row, focusRow, "amountandtax", "discountamount");
		}
		return false;
	}

	/**
	 * 判断第二辅助数量是否可填充
	 * @param focusEntry String 焦点单元格所在单据体字段标识
	 * @param rowDyn DynamicObject 本行数据
	 * @return  boolean false:不可填充
	 */
	private static boolean checkQtyUnit2nd(String focusEntry, DynamicObject rowDyn) {
		// 查询物料的辅助单位
		String matField = getNowMaterialField(focusEntry);
		// Used for the second-unit quantity. The row must have a material whose master material
		// has an auxptyunit; otherwise the row is skipped.
		DynamicObject materialInv = rowDyn.getDynamicObject(matField);
		if (materialInv == null) {
			return false;
		}
		DynamicObject masterId = materialInv.getDynamicObject("masterid");
		DynamicObject auxptyUnit = masterId.getDynamicObject("auxptyunit");
		if (auxptyUnit == null) {
			return false;
		}
		return true;
	}

	/**
	 * 判断检验组织是否可填充
	 * @param inspOrgMap Map<Object, List<Long>>  缓存
	 * @param rowDyn DynamicObject 本行数据
	 * @param focusDyn DynamicObject 焦点单元格所在行
	 * @return boolean 检验组织是否可填充
	 */
	private static boolean checkInspOrg(Map<Object, List<Long>> inspOrgMap,DynamicObject rowDyn,DynamicObject focusDyn) {
		// The insporg is accepted when the source row or this row has no requesting org, or both
		// have the same one. Otherwise the source insporg must be in the QC org list for this
		// row's requesting org, which falls back to all orgs of the queried view when that list is
		// empty.
		DynamicObject focusReqOrg= focusDyn.getDynamicObject("entryreqorg");
		DynamicObject focusInspOrg=focusDyn.getDynamicObject("insporg");
		if(focusReqOrg==null) {
			return true;
		}
		DynamicObject reqOrg= rowDyn.getDynamicObject("entryreqorg");
		if(reqOrg==null) {
			return true;
		}
		if(focusReqOrg.getPkValue().equals(reqOrg.getPkValue())) {
			return true;
		}
		List<Long> allToOrg=getInspOrgList(inspOrgMap,reqOrg);
		if(allToOrg.contains((Long) focusInspOrg.getPkValue())) {
			return true;
		}
		return false;
	}

	/**
	 * 获取检验组织
	 * @param inspOrgMap Map<Object, List<Long>>  缓存
	 * @param reqOrg DynamicObject 需求组织
	 * @return
	 */
	private static List<Long> getInspOrgList(Map<Object, List<Long>> inspOrgMap, DynamicObject reqOrg) {
		// Results are cached per requesting-org id, and empty results are cached too. A later
		// empty hit still falls back to the full list, which is itself cached.
		List<Long> allToOrg=null;
		if(reqOrg==null) {
			return getAllInspOrgListByOrg(inspOrgMap);
		}
		Object reqOrgPkId= reqOrg.getPkValue();
		if(inspOrgMap.containsKey(reqOrgPkId)) {
			allToOrg=inspOrgMap.get(reqOrgPkId);
			if(CollectionUtils.isEmpty(allToOrg)) {
				allToOrg=getAllInspOrgListByOrg(inspOrgMap);
			}
			return allToOrg;
		}
		OrgRelationParam param = new OrgRelationParam();
		// Asks for orgs related in the QC view, in the "toorg" direction, starting from the
		// requesting org.
		param.setToViewType(OrgViewTypeEnum.IS_QC.getViewType());
		param.setOrgId((Long) reqOrgPkId);
		param.setDirectViewType("toorg");
		allToOrg=OrgUnitServiceHelper.getBizRelationOrgIds(param);
		inspOrgMap.put(reqOrgPkId, allToOrg);
		if(CollectionUtils.isEmpty(allToOrg)) {
			allToOrg=getAllInspOrgListByOrg(inspOrgMap);
		}
		return allToOrg;
	}
	/**
	 * 获取所有的检验组织
	 * @param inspOrgMap Map<Object, List<Long>>
	 * @return List<Long> 检验组织
	 */
	private static List<Long> getAllInspOrgListByOrg(Map<Object, List<Long>> inspOrgMap) {
		List<Long> allToOrg=null;
		// The full org list is kept in the same map under the key Long 0, so it is fetched at most
		// once per fill.
		if(inspOrgMap.containsKey(Long.valueOf(0))) {
			allToOrg=inspOrgMap.get(Long.valueOf(0));
		}else {
			allToOrg=OrgUnitServiceHelper.getAllOrgByViewNumber("06",true);
			inspOrgMap.put(Long.valueOf(0), allToOrg);
		}
		return allToOrg;
	}
	/**
	 *  判断单据类型是否可填充
	 * @param defaultBizType String 当前单据的业务类型
	 * @param bizTypes String 允许编辑的业务类型
	 * @return boolean 当前单据的业务类型属于允许编辑的业务类型才能填充
	 */
	private static boolean checkBizTypeEdit(String defaultBizType, String...bizTypes) {
		// True when the current number equals any listed code: "510" against ("510", "515") gives
		// true. An empty number never matches.
		for(String bizType: bizTypes) {
			if (defaultBizType.equals(bizType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取字段标识  :
	 *               1、单据体:"material"
	 *               2、调整后单据体:"material1"
	 * @param entryName 单据体名称
	 * @return String 字段标识
	 */
	private static String getNowMaterialField(String entryName) {
		// afterentity uses material1; any other entry name, including an empty one, uses material.
		String materialField = "material";
		if ("afterentity".equals(entryName)) {
			materialField = "material1";
		}
		return materialField;
	}

	/**
	 * 获取字段标识  ：
	 *                1、单据体:"baseqty"
	 *                2、调整后单据体:"baseqty1"
	 * @param entryName 单据体名称
	 * @return String 字段标识
	 */
	private static String getNowBaseQtyField(String entryName) {
		// Same mapping as getNowMaterialField, for the base-quantity field.
		String qtyField = "baseqty";
		if ("afterentity".equals(entryName)) {
			qtyField = "baseqty1";
		}
		return qtyField;
	}

	/**
	 *  获取焦点单据体字段名称
	 * @param formView 单据视图
	 * @return 焦点单据体字段名称
	 */
	private static String getFocusEntry(IFormView formView) {
		// Reads which fill button was pressed from the page cache: "fillbatch" gives billentry and
		// "afterfillbatch" gives afterentity. Anything else gives "", which every caller treats as
		// no fill in progress.
		String focusEntry = "";
		IPageCache pageCache = formView.getPageCache();
		String batchBtn = pageCache.get("batchBtn");
		if ("fillbatch".equals(batchBtn)) {
			focusEntry = "billentry";
		} else if ("afterfillbatch".equals(batchBtn)) {
			focusEntry = "afterentity";
		}
		return focusEntry;
	}

	/**
	 *  获取焦点单据体数据
	 * @param formView 视图模型
	 * @param focusEntry 焦点单据体字段
	 * @return DynamicObjectCollection 焦点单据体数据
	 */
	private static DynamicObjectCollection getFocusEntryColl(IFormView formView, String focusEntry) {
		// billentry comes straight from the data entity. afterentity is built from the grid's
		// current entry rows, so its indexes follow the grid. Any other name gives an empty
		// collection.
		DynamicObjectCollection billEntry = new DynamicObjectCollection();
		DynamicObject dataEntity = formView.getModel().getDataEntity();
		if ("billentry".equals(focusEntry)) {
			billEntry = dataEntity.getDynamicObjectCollection(focusEntry);
		} else if ("afterentity".equals(focusEntry)) {
			EntryGrid entryGrid = formView.getControl(focusEntry);
			DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
			billEntry.addAll(Arrays.asList(dataEntitys));
		}
		return billEntry;
	}

	/**
	 * 判断合格数量能否填充
	 * @param dataEntity 单据数据
	 * @param row 本行索引
	 * @return boolean true:可填充，false:不可填充
	 */
	private static boolean checkQualifiedQty(DynamicObject dataEntity, int row) {
		DynamicObject bizType = dataEntity.getDynamicObject("biztype");
		String number = bizType.getString("number");
		// Qualified quantity is filled only for business types "210" and "430", and only while the
		// inter-system call switch read below is off.
		boolean salOrInspect = "210".equals(number) || "430".equals(number);
		boolean enableImQmc = SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003");
		// 启用了取质量管理的合格数量或业务类型不是210、430时不填充
		if (enableImQmc || !salOrInspect) {
			return false;
		}
		// Always reads billentry, whatever entry has focus. A qty of zero, or an existing
		// qualifiedqty above qty, blocks the fill.
		DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
		BigDecimal qualifiedQty = billEntry.get(row).getBigDecimal("qualifiedqty");
		BigDecimal qty = billEntry.get(row).getBigDecimal("qty");
		// 数量为0不填充，合格数量不能大于数量
		if (BigDecimal.ZERO.compareTo(qty) == 0 || qualifiedQty.compareTo(qty) > 0) {
			return false;
		}
		return true;
	}

	/**
	 *  判断单价和金额是否可填充
	 * @param dataEntity 单据数据包
	 * @param row int 行索引
	 * @param focusRow int 焦点单元格所在行索引
	 * @param priceKey String 单价字段标识
	 * @param actualPriceKey String 实际单价字段标识
	 * @return boolean 焦点单元格实际价格对索引行的单价不能大于行的单价
	 */
	private static boolean checkPriceOrAmount(DynamicObject dataEntity, int row, int focusRow, String priceKey, String actualPriceKey) {
		// Always reads billentry. Source 12 against row price 10 fails; 10 against 10 passes.
		DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
		// 焦点行的值大于本行的单价时不填充
		BigDecimal focusActualPrice = billEntry.get(focusRow).getBigDecimal(actualPriceKey);
		BigDecimal price = billEntry.get(row).getBigDecimal(priceKey);
		if (focusActualPrice.compareTo(price) > 0) {
			return false;
		}
		return true;
	}

	/**
	 * 判断折扣率是否可填充
	 * @param dataEntity DynamicObject 单据数据包
	 * @param row int 行索引
	 * @param focusRow int 焦点单元格所在的行索引
	 * @return boolean  true:可填充
	 */
	private static boolean checkDiscountRate(DynamicObject dataEntity, int row, int focusRow) {
		// Needs matching, non-empty discount types. A unit discount must not exceed priceandtax
		// when istax is set, or price when it is not. Example: unit discount 3 with istax and a
		// row priceandtax of 2.5 fails. Rate and amount types always pass; any other type, or a
		// unit discount on a bill without istax, fails.
		DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
		// 当选中折扣方式和折扣率的值相等才能填充
		DynamicObject rowDyn = billEntry.get(row);
		DynamicObject focusRowDyn = billEntry.get(focusRow);
		String discountType = rowDyn.getString("discounttype");
		BigDecimal focusDiscountRate = focusRowDyn.getBigDecimal("discountrate");
		String focusDiscountType = focusRowDyn.getString("discounttype");
		// 焦点折扣方式为空或本行折扣方式为空
		if (StringUtils.isEmpty(focusDiscountType) || StringUtils.isEmpty(discountType)) {
			return false;
		}
		// 焦点折扣方式和本折扣方式相等才能填充
		if (focusDiscountType.equals(discountType)) {
			if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
				// 含税时：单位折扣 <= 含税单价
				// 不含税时：单位折扣 <= 单价
				boolean haveIsTax = dataEntity.getDataEntityType().getProperties().containsKey("istax");
				if(haveIsTax) {
					boolean isTax = dataEntity.getBoolean("istax");
					if (isTax) {
						BigDecimal priceAndTax = rowDyn.getBigDecimal("priceandtax");
						if (focusDiscountRate.compareTo(priceAndTax) <= 0) {
							return true;
						}
					} else {
						BigDecimal price = rowDyn.getBigDecimal("price");
						if (focusDiscountRate.compareTo(price) <= 0) {
							return true;
						}
					}
				}
			} else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType) || DiscountTypeEnum.DISAMT.getValue().equals(discountType)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 *  判断单价、含税单价和金额是否可填充
	 * @param model 视图模型
	 * @param row int 行索引
	 * @param selPropName String 焦点单元格
	 * @return boolean false:不可填充
	 */
	private static boolean getPriceAmountEnable(IDataModel model, int row, String selPropName) {
		// Picks the gift-flag rule by bill. Any bill not named here, or a named bill whose
		// billentry lacks the flag property, passes.
		String typeName = model.getDataEntityType().getName();
		// 赠品行不填充
		if ("im_initbill".equals(typeName) || "im_materialreqoutbill".equals(typeName)
				|| "im_otherinbill".equals(typeName)) {
			Boolean haveIsPresent = model.getEntryEntity("billentry").getDynamicObjectType().getProperties().containsKey("ispresent");
			if (haveIsPresent) {
				Boolean isPresent = (Boolean) model.getValue("ispresent", row);
				if (isPresent) {
					return false;
				}
				return true;
			}
		} else if ("im_transoutbill".equals(typeName) || "im_transdirbill".equals(
				typeName) || "im_locationtransfer".equals(typeName)) {
			// 赠品行不填充
			Boolean haveIsFreeGift = model.getEntryEntity("billentry").getDynamicObjectType().getProperties().containsKey("isfreegift");
			if (haveIsFreeGift) {
				Boolean isFreeGift = (Boolean) model.getValue("isfreegift", row);
				if (isFreeGift) {
					return false;
				}
				return true;
			}
		} else if ("im_purinbill".equals(typeName) || "im_purreceivebill".equals(typeName)
				|| "im_saloutbill".equals(typeName)) {
			Boolean haveIsPresent = model.getEntryEntity("billentry").getDynamicObjectType().getProperties().containsKey("ispresent");
			if (haveIsPresent) {
				Boolean isPresent = (Boolean) model.getValue("ispresent", row);
				if ("amount".equals(selPropName)) {
					return !isPresent;
				} else {
					// On a gift row, amount is never filled; priceandtax is filled only when istax
					// is set, and price only when it is not.
					if (isPresent) {// 赠品行：含税时可填充含税单价，不含税时可填充单价
						Boolean isTax = (Boolean) model.getValue("istax");
						if ("priceandtax".equals(selPropName)) {
							return isTax;
						} else if ("price".equals(selPropName)) {
							return !isTax;
						}
					} else {
						// 采购收货单不判断录入金额
						if (!"im_purreceivebill".equals(typeName)) {
							Boolean inputAmount = (Boolean) model.getValue("inputamount");
							if ("priceandtax".equals(selPropName) || "price".equals(selPropName)) {
								return !inputAmount;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 *  判断仓位是否可填充
	 * @param dataEntity  单据数据包
	 * @param rowDyn 本行数据
	 * @param focusDyn 焦点单元格所在行数据
	 * @param selPropName 编辑字段名称
	 * @param warehouseLocationMap Map<Object,Set<Long>> 仓位绑定仓库缓存数据
	 * @return boolean 是否可填充仓位 true:可填充
	 */
	private static boolean checkLocation(DynamicObject dataEntity, DynamicObject rowDyn, DynamicObject focusDyn, String selPropName,Map<Object, Set<Long>> warehouseLocationMap) {
		String warehouseFieldKey = "warehouse";
		// 根据仓位字段获取仓库的字段标识
		switch (selPropName) {
			case "outlocation":
				warehouseFieldKey = "outwarehouse";
				if ("im_locationtransfer".equals(dataEntity.getDataEntityType().getName())) {
					warehouseFieldKey = "warehouse";
				}
				break;
			case "qualifiedlocation":
				warehouseFieldKey = "qualifiedwarehouse";
				break;
			case "unqualifiedlocation":
				warehouseFieldKey = "unqualifiedwarehouse";
				break;
			case "inlocation":
				warehouseFieldKey = "inwarehouse";
				break;
			case "location1":
				warehouseFieldKey = "warehouse1";
				break;
			default:
				break;
		}
		// 获取仓库数据
		DynamicObject warehouse = rowDyn.getDynamicObject(warehouseFieldKey);
		// 仓库为空或者未开启仓位管理不填充
		if (warehouse != null && warehouse.getBoolean("isopenlocation")) {
			DynamicObject location = focusDyn.getDynamicObject(selPropName);
			Set<Long> warehouseIds =null;
			if(warehouseLocationMap.containsKey(location.getPkValue())) {
				warehouseIds =warehouseLocationMap.get(location.getPkValue());
			}else {
				warehouseIds =WarehouseHelper.getWarehouseIds(location.getPkValue());
				warehouseLocationMap.put(location.getPkValue(), warehouseIds);
			}
			// The warehouse's id is compared as a long with the cached ids.
			if(warehouseIds.contains(warehouse.getLong("id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 首先判断该参数是否有值,若无值,则根据组织获取该参数并进行缓存
	 *
	 * @param dataEntity    单据
	 * @param appParameter  参数值
	 * @return boolean
	 */
	private static boolean checkWareHouseInvIn(DynamicObject dataEntity,  AtomicReference<Object> appParameter){
		// Fetches the parameter for the bill's org once per fill and keeps it in the shared
		// reference. With no org it returns false and caches nothing. A null fetch result is
		// fetched again on the next call.
		if(appParameter.get() == null){
			DynamicObject invOrg = dataEntity.getDynamicObject("org");
			if(invOrg==null) {
				return false;
			}
			appParameter.set(AppParameterHelper.getAppParameter("=9Q86DR2P+Q", "05",(Long)invOrg.getPkValue(),"fmeterialscope"));
		}
		// Anything other than the String "2", including a non-String value, disables the
		// material-control checks.
		if(CHECK_WAREHOUSE_INV_IN.equals(appParameter.get())){
			return true;
		}
		return false;

	}
	/**
	 *判断若物料为出入库物料管控的物料则可进行批量填充
	 * @param dataEntity 单据
	 * @param rowDyn 本行
	 * @param focusRowDyn 焦点单元格所在行
	 * @param selPropName 单元格
	 * @param whMatIdConcatSet 仓库ID与物料ID拼接的字符串
	 * @param appParameter 参数
	 * @param focusEntry 单据体
	 * @param orgWarehouseMap 组织与仓库缓存数据
	 * @return boolean
	 */
	private static boolean checkWareHouse(DynamicObject dataEntity, DynamicObject rowDyn, DynamicObject focusRowDyn,
										  Set<String> whMatIdConcatSet, String selPropName, AtomicReference<Object> appParameter, String focusEntry,Map<Object, Set<Long>> orgWarehouseMap) {
		// For im_transapply and im_materialreqbill, and the outwarehouse of im_transdirbill,
		// material control does not apply. Only im_transapply's "warehouse" is checked further,
		// against the out org's warehouses. Every other bill goes through material control when
		// the parameter enables it.
		String entityName = dataEntity.getDataEntityType().getName();
		DynamicObject wareHouseFocus =focusRowDyn.getDynamicObject(selPropName);
		//转储直接单目标仓库  调拨申请单物料请领单出仓库
		if (("im_transdirbill".equals(entityName) && "outwarehouse".equals(selPropName))
				|| "im_transapply".equals(entityName)||"im_materialreqbill".equals(entityName)) {
			if("im_transapply".equals(entityName) && "warehouse".equals(selPropName)) {
				DynamicObject org = rowDyn.getDynamicObject("outorg");
				// With no out org there is nothing to limit the warehouse, so the row passes.
				if (org == null) {
					return true;
				}
				//先从组织与仓库缓存数据中获取
				if(orgWarehouseMap.containsKey(org.getPkValue())){
					Set<Long> idSet= orgWarehouseMap.get(org.getPkValue());
					if(idSet.contains((Long) wareHouseFocus.getPkValue()))
						return true;
					return false;
				}
				Object wareHouseIsolate=AppParameterHelper.getAppParameterByFormId(entityName, (Long) org.getPkValue(),"fwarehouseisolate");
				// When warehouse isolation is Boolean false, all of the org's warehouses are
				// allowed and cached. Otherwise only warehouses tied to the current user and org
				// are used. An empty user list rejects the row and is not cached.
				if((wareHouseIsolate instanceof Boolean )&&!((Boolean)wareHouseIsolate)) {
					Long[] allWhs=WarehouseHelper.getAllWarehouseIDs(Long.valueOf(org.getPkValue().toString()));
					HashSet<Long> idSet=new HashSet<>(Arrays.asList(allWhs));
					orgWarehouseMap.put(org.getPkValue(), idSet);
					if(idSet.contains((Long) wareHouseFocus.getPkValue())) {
						return true;
					}
					return false;
				}
				long currUserId = (RequestContext.get().getCurrUserId());
				List<Long> orgIdList=new ArrayList<>();
				orgIdList.add((Long) org.getPkValue());
				List<DynamicObject>  warehouseList = WareHouseIsolateHelper.getWarehouseByUserIdAndOrgId(currUserId, orgIdList) ;
				if (CollectionUtils.isEmpty(warehouseList)) {
					return false;
				}
				HashSet<Long> idSet=new HashSet<>(warehouseList.size());
				for(DynamicObject wareHose:warehouseList) {
					Long wareHosePkValue = (Long) wareHose.getPkValue();
					idSet.add(wareHosePkValue);
				}
				orgWarehouseMap.put(org.getPkValue(), idSet);
				if(idSet.contains((Long) wareHouseFocus.getPkValue())) {
					return true;
				}
				return false;
			}
			return true;
		}
		// Material control is off for this org, so the warehouse passes.
		if (!checkWareHouseInvIn(dataEntity, appParameter)) {
			return true;
		}
		// 判断物料是否相同
		String nowMaterialField = getNowMaterialField(focusEntry);
		DynamicObject material = rowDyn.getDynamicObject(nowMaterialField);
		DynamicObject materialFocus = focusRowDyn.getDynamicObject(nowMaterialField);
		// A row without material passes, and so does a row with the same material as the source
		// row.
		if (material == null) {
			return true;
		}
		if (materialFocus != null && material.getPkValue().equals(materialFocus.getPkValue())) {
			return true;
		}
		//仓库与物料的组合标识
		String whMatId = wareHouseFocus.getPkValue() + String.valueOf(material.getPkValue());
		// 查询本行仓库的出入库管控方式
		QFilter qFilter = new QFilter("warehouse","=",wareHouseFocus.getPkValue());
		DynamicObject whSetupDy = BusinessDataServiceHelper.loadSingleFromCache("im_warehousesetup", "materialentity.materialnumber, materialentity.materialgrpnumber", qFilter.toArray());
		// A warehouse with no warehouse-setup record fails the check.
		if (whSetupDy == null) {
			return false;
		}
		//监控物料集合
		Set<Long> materialIds = new HashSet<>(16);
		//管控物料组集合
		Set<Long> materialGrpIds = new HashSet<>(16);
		DynamicObjectCollection materialEntry =whSetupDy.getDynamicObjectCollection("materialentity");
		// Collects the controlled material ids and material group ids from the setup entries,
		// skipping entries that are empty.
		for (DynamicObject entry : materialEntry) {
			// 管控物料
			DynamicObject materialNum=entry.getDynamicObject("materialnumber");
			if(materialNum!=null) {
				Long materialId=   materialNum.getLong("id");
				materialIds.add(materialId);
			}
			DynamicObject materialGroup= entry.getDynamicObject("materialgrpnumber");
			if(materialGroup!=null) {
				Long grpId=  materialGroup.getLong("id");
				materialGrpIds.add(grpId);
			}
		}
		Long materialId = material.getDynamicObject("masterid").getLong("id");
		// The master material is listed directly in the setup, so the pair is recorded and the row
		// passes.
		if(materialIds.contains(materialId)){
			whMatIdConcatSet.add(whMatId);
			return true;
		}
		//物料是否属于管控物料组
		QFilter qFilterMgd = new QFilter("material.id","=",materialId);
		qFilterMgd.and( new QFilter("group.id","in" ,materialGrpIds));
		// Otherwise the master material passes only if bd_materialgroupdetail places it in one of
		// the controlled groups.
		boolean existsMgd=	QueryServiceHelper.exists("bd_materialgroupdetail", qFilterMgd.toArray());
		if(existsMgd) {
			whMatIdConcatSet.add(whMatId);
			return true;
		}
		return  false;
	}
	/**
	 * 判断物料是否可填充
	 *
	 * @param formView 表单上下文
	 * @param row             行索引
	 * @param focusRow        焦点单元格行索引
	 * @param whMatIdConcatSet 已验证过的内容
	 * @param  selPropName     焦点单元格选中名称        
	 * @param appParameter    参数值
	 * @return
	 */
	private static boolean checkMaterial(IFormView formView, Integer row, Integer focusRow, Set<String> whMatIdConcatSet, String selPropName, AtomicReference<Object> appParameter){
		// Outside the transform bills and im_initbill, this row's line type must be non-null and
		// equal to the source row's. After that, im_transapply and im_materialreqbill pass, and
		// the rest go through warehouse material control.
		IDataModel model=formView.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		String entityTypeName= dataEntity.getDataEntityType().getName();
		boolean isTransBill = "im_adjustbill".equals(entityTypeName) || "im_assembbill".equals(entityTypeName)
				|| "im_disassemblebill".equals(entityTypeName);
		if (!isTransBill && !"im_initbill".equals(entityTypeName)) {
			// 本行的行类型不能为空且与焦点单元格行的行类型相同才能填充
			DynamicObject lineType = (DynamicObject) model.getValue("linetype", row);
			DynamicObject lineTypeFocus = (DynamicObject) model.getValue("linetype", focusRow);
			if (lineType == null || !lineType.getPkValue().equals(lineTypeFocus.getPkValue())) {
				return false;
			}
		}
		//调拨申请单||请领单||  跳过
		if("im_transapply".equals(entityTypeName)||"im_materialreqbill".equals(entityTypeName)){
			return true;
		}
		// With the control parameter off, any material passes once the line type matches.
		if (!checkWareHouseInvIn(dataEntity, appParameter)) {
			return true;
		}
		// 本行的仓库能否为空,且与焦点单元格行的仓库相同才能填充
		String wareHouseField = "warehouse";
		// material1 is checked against warehouse1.
		if ("material1".equals(selPropName)) {
			wareHouseField = "warehouse1";
		}
		DynamicObject wareHouse = (DynamicObject) model.getValue(wareHouseField, row);
		DynamicObject wareHouseFocus = (DynamicObject) model.getValue(wareHouseField, focusRow);
		// A row with no warehouse passes; so does a row with the same warehouse as the source row.
		if (wareHouse == null) {
			return true;
		}
		// 焦点单元格的仓库不能为空且和本行仓库不的相同需要判断出入库管控
		if (wareHouseFocus != null && wareHouse.getPkValue().equals(wareHouseFocus.getPkValue())) {
			return true;
		}
		// key值是否在已验证过的内容当中
		DynamicObject materialInvFocus = (DynamicObject) formView.getModel().getValue(selPropName, focusRow);
		// The key is this row's warehouse plus the source material. A pair that passed before is
		// accepted without another query.
		String whMatId = wareHouse.getPkValue() + String.valueOf(materialInvFocus.getPkValue());
		if (whMatIdConcatSet.contains(whMatId)) {
			return true;
		}
		// 查询本行仓库的出入库管控方式
		QFilter qFilter = new QFilter("warehouse", "=", wareHouse.getPkValue());
		DynamicObject whSetupDy = BusinessDataServiceHelper.loadSingleFromCache("im_warehousesetup", "materialentity.materialnumber, materialentity.materialgrpnumber", qFilter.toArray());
		// A warehouse with no setup record rejects materials from other warehouses.
		if (whSetupDy == null) {
			return false;
		}
		//监控物料集合
		Set<Long> materialIds = new HashSet<>(16);
		//管控物料组集合
		Set<Long> materialGrpIds = new HashSet<>(16);
		DynamicObjectCollection materialEntry =whSetupDy.getDynamicObjectCollection("materialentity");
		for (DynamicObject entry : materialEntry) {
			// 管控物料
			DynamicObject materialNum=entry.getDynamicObject("materialnumber");
			if(materialNum!=null) {
				Long materialId=   materialNum.getLong("id");
				materialIds.add(materialId);
			}
			DynamicObject materialGroup= entry.getDynamicObject("materialgrpnumber");
			if(materialGroup!=null) {
				Long grpId=  materialGroup.getLong("id");
				materialGrpIds.add(grpId);
			}
		}
		Long materialId = materialInvFocus.getDynamicObject("masterid").getLong("id");
		// The source master material is listed in the setup, so the pair is recorded and the row
		// passes.
		if (materialIds.contains(materialId)) {
			whMatIdConcatSet.add(whMatId);
			return true;
		}
		// 非监控物料跳过
		if (materialGrpIds.isEmpty()) {
			// With no controlled groups there is no further query, and the material fails.
			return false;
		}
		//物料是否为管控仓库中的非监控物料
		QFilter qFilterMgd = new QFilter("material.id","=",materialId);
		qFilterMgd.and( new QFilter("group.id","in" ,materialGrpIds));
		boolean existsMgd=	QueryServiceHelper.exists("bd_materialgroupdetail", qFilterMgd.toArray());
		if(existsMgd) {
			whMatIdConcatSet.add(whMatId);
			return true;
		}
		return  false;
	}

	/**
	 *  判断物料是否启用某项管理
	 * @param invMaterial DynamicObject 物料库存信息
	 * @param value String 字段名称
	 * @return boolean 物料是否启用
	 */
	private static boolean getMaterialInvEnable(DynamicObject invMaterial, String value) {
		// A missing material counts as not enabled.
		if (invMaterial == null) {
			return false;
		}
		return invMaterial.getBoolean(value);
	}

	/**
	 * 复制本选单元格数据到其他单元格,复制后不执行值改变事件
	 * @param view IFormView 表单
	 * @param evt BeforeItemClickEvent 事件
	 */
	public static void checkCancelBeforeBatchFill(IFormView view, BeforeItemClickEvent evt) {
		// Handles the fill button's before-click event. It validates the focus, runs batchFill
		// directly, and cancels the click when the focused field is plugin-declared, because
		// batchFill has already written that field.
		String entityName = view.getModel().getDataEntity().getDataEntityType().getName();
		// 判断当前单元格所在的单据体是否可以批量复制
		boolean fillEntry = FillBatchHelper.checkBatchFillEntry(view);
		// An entry that is not fillable cancels the click. checkBatchFillEntry has already shown
		// the tip.
		if (!fillEntry) {
			evt.setCancel(true);
			return;
		}
		String focusEntry = getFocusEntry(view);
		if (StringUtils.isEmpty(focusEntry)) {
			evt.setCancel(true);
			return;
		}
		//执行复制
		FillBatchHelper.batchFill(view, focusEntry, needFillFields);
		//判断是否为插件中执行的字段
		Set<String> extField=getPluginExtFieldList(entityName);
		EntryGrid entryGrid = view.getControl(focusEntry);
		//获取选中单元格字段的名称
		String selKey = entryGrid.getEntryState().getFocusField();
		//如果包含这个字段则不执行值改变事件
		if(extField.contains(selKey)){
			// Only plugin-declared fields cancel the click; other fields let it continue.
			evt.setCancel(true);
		}
	}

	/**
	 *  判断当前单元格所在的单据体是否可以批量复制
	 * @param formView 单据
	 * @return  boolean 是否可复制
	 */
	public static boolean checkBatchFillEntry(IFormView formView) {
		// 获取焦点在哪个单据体的那个字段，如果异常则返回false
		String focusEntry = getFocusEntry(formView);
		// Returns false and shows a tip for each failed check. Tips are shown only after a focus
		// entry is found.
		if (StringUtils.isEmpty(focusEntry)) {
			return false;
		}

		EntryGrid entryGrid = formView.getControl(focusEntry);
		// 获取选中单元格字段的值
		String selKey = entryGrid.getEntryState().getFocusField();
		// 获取选中单元格所在的行，若行为-1,选中的单元格字段为空或0,则返回false
		int focusRow = entryGrid.getEntryState().getFocusRow();
		// A focus field of "0" counts as nothing selected.
		if (focusRow == -1 || StringUtils.isEmpty(selKey) || "0".equals(selKey)) {
			formView.showTipNotification(ResManager.loadKDString("请选择一行数据。", "SelectOneEntryToHandleSerialNumber", "scmc-im-formplugin", new Object[0]));
			return false;
		}
		IDataModel model = formView.getModel();
		// 获取本行数据，若为空则返回false
		DynamicObject focusDyn = ((BillModel) model).getEntryCurrentRow(focusEntry);
		// Assumes the model is a BillModel; it reads the current row of the focused entry.
		if (focusDyn == null) {
			formView.showTipNotification(ResManager.loadKDString("请选择一行数据。", "SelectOneEntryToHandleSerialNumber", "scmc-im-formplugin", new Object[0]));
			return false;
		}
		// 判断是否存在该字段
		boolean existKey = focusDyn.containsProperty(selKey);
		// The focused key must be a property of the row itself.
		if (!existKey) {
			formView.showTipNotification(ResManager.loadKDString("选中的字段不支持批量填充。", "FillBatchHelper_3", "scmc-im-business"));
			return false;
		}
		//判断该字段是否允许不被批量填充
		if(notBatchFillFieldSet.contains(selKey)){
			formView.showTipNotification(ResManager.loadKDString("选中的字段不支持批量填充。", "FillBatchHelper_3", "scmc-im-business"));
			return false;
		}
		// 获取字段的值，如果为空则返回false
		Object value = model.getValue(selKey, focusRow);
		// The source cell needs a real value; for example, Boolean false or 0 cannot be copied.
		boolean isFill = checkCellHaveValue(value);
		if (!isFill) {
			formView.showTipNotification(ResManager.loadKDString("请选择正确的值填充。", "FillBatchHelper_1", "scmc-im-business"));
			return false;
		}
		// 字段不允许填充的直接返回
		String entityTypeName = model.getDataEntityType().getName();
		// On these bills the istax and inputamount flags decide which price and amount fields may
		// be copied. Example, im_purinbill with istax true and inputamount false: price is
		// refused, because the two flags are not both false. priceandtax is allowed, because this
		// is exactly the tax-only case. actualprice is refused because istax is true.
		if ("im_saloutbill".equals(entityTypeName) || "im_purinbill".equals(entityTypeName)  || "im_initbill".equals(entityTypeName) || "im_purreceivebill".equals(entityTypeName)) {
			// 获取表头是否含税和是否录入金额的值
			Boolean isTax = Boolean.TRUE;
			// Both flags default to TRUE when the bill does not read them: inputamount on
			// im_purreceivebill, istax on im_initbill.
			Boolean inputAmount = Boolean.TRUE;
			if (!"im_purreceivebill".equals(entityTypeName)) {
				inputAmount = (Boolean) model.getValue("inputamount");
			}
			if (!"im_initbill".equals(entityTypeName)) {
				isTax = (Boolean) model.getValue("istax");
			}
			// 1.是否含税(false) 是否录入金额(false)
			boolean bothFalse = !isTax && !inputAmount;
			// 2.是否含税(true) 是否录入金额(true)
			boolean bothTrue = isTax && inputAmount;
			// 3.是否含税(true) 是否录入金额(false)
			boolean taxTrue = isTax && !inputAmount;
			// 4.是否含税(false) 是否录入金额(true)
			boolean amountTrue = !isTax && inputAmount;
			// 不允许批量填充的字段
			boolean fillPrice = "price".equals(selKey) && !bothFalse;
			boolean fillPriceAndTax = "priceandtax".equals(selKey) && !taxTrue;
			boolean fillActualPrice = "actualprice".equals(selKey) && isTax;
			boolean fillActualTaxPrice = "actualtaxprice".equals(selKey) && !isTax;
			boolean fillAmount = "amount".equals(selKey) && !amountTrue;
			boolean fillTaxAmount = "taxamount".equals(selKey) && !isTax;
			boolean fillAmountAndTax = "amountandtax".equals(selKey) && !bothTrue;
			// 采购收货单
			if ("im_purreceivebill".equals(entityTypeName)) {
				// On im_purreceivebill the flag rules above are replaced entirely: with istax set,
				// price, actualprice and amount are refused; without it, the tax-side fields are
				// refused.
				fillPrice = "price".equals(selKey) && isTax;
				fillActualPrice = "actualprice".equals(selKey) && isTax;
				fillAmount = "amount".equals(selKey) && isTax;
				fillPriceAndTax = "priceandtax".equals(selKey) && !isTax;
				fillActualTaxPrice = "actualtaxprice".equals(selKey) && !isTax;
				fillTaxAmount = "taxamount".equals(selKey) && !isTax;
				fillAmountAndTax = "amountandtax".equals(selKey) && !isTax;
			}
			// 期初库存
			if("im_initbill".equals(entityTypeName)) {
				// On im_initbill price is refused when inputamount is set, and amount when it is
				// not. Because istax stays TRUE there, actualprice is always refused.
				fillPrice = "price".equals(selKey) && inputAmount;
				fillAmount = "amount".equals(selKey) && !inputAmount;
			}
			// 销售出库 采购入库单 采购收货单
			if ("im_saloutbill".equals(entityTypeName) || "im_purinbill".equals(entityTypeName) || "im_purreceivebill".equals(entityTypeName)) {
				Boolean isPresent = (Boolean) model.getValue("ispresent", focusRow);
				// On a gift row the price rules are replaced: price is refused when istax is set,
				// priceandtax when it is not.
				if (isPresent) {
					if ("price".equals(selKey)) {
						fillPrice = isTax;
					} else if ("priceandtax".equals(selKey)) {
						fillPriceAndTax = !isTax;
					}
				}
			}
			if (fillPrice || fillPriceAndTax || fillActualPrice || fillActualTaxPrice || fillAmount || fillTaxAmount || fillAmountAndTax) {
				formView.showTipNotification(ResManager.loadKDString("选中的字段不支持批量填充。", "FillBatchHelper_3", "scmc-im-business"));
				return false;
			}
		}
		return true;
	}

	/**
	 *  判断单元格是否存在值
	 * @param value 值
	 * @return boolean 是否单元格存在值 true:存在值 false:不存在值
	 */
	private static boolean checkCellHaveValue(Object value) {
		// 布尔值为false, 为空, 为0, 或为空字符串, 则可填充
		boolean isFalse = (value instanceof Boolean) && !(Boolean) value;
		// True only when the value is neither Boolean false nor empty. Example: TRUE or "A1" gives
		// true; 0.000, Integer 0, a blank string or false gives false.
		boolean isEmpty = StringUtils.isBlank(value) || (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0)
				|| (value instanceof Integer && "0".equals(String.valueOf(value))) || (value instanceof ILocaleString && StringUtils.isBlank(value.toString()));
		// 有值则不能填充
		if (!isFalse && !isEmpty) {
			return true;
		}
		return false;
	}

	/**
	 *  当选择的物料启用保质期，批量复制的是生产日期，避免过期的物料被出库
	 * @param formView 单据
	 * @param date  生产日期
	 * @param rowIndex 要填充的行
	 * @param msgMap  提示信息
	 * @param alertMsgList  提示信息
	 * @param produceDateField 生产日期字段
	 * @param expiryDateField  有效期字段
	 */
	private static void changeProduceDate(IFormView formView, Date date, int rowIndex, Map<Integer, String> msgMap, List<Map<String, Object>> alertMsgList,
										  String produceDateField, String expiryDateField) {
		// 如果复制的日期为空，就不需要提示
		if (date == null) {
			// Nothing is done when the copied date is null, when the row already has a production
			// date, or when the material has no shelf-life management.
			return;
		}
		IDataModel model = formView.getModel();
		// 行的生产日期, 若该值不为空则不用填充
		Date produceDate = (Date) model.getValue(produceDateField, rowIndex);
		if (produceDate != null) {
			return;
		}
		// The post-adjustment date field is paired with material1.
		String materialField = "producedate1".equals(produceDateField) ? "material1" : "material";
		DynamicObject materialInvInfo = (DynamicObject) model.getValue(materialField, rowIndex);
		// 如果不启用保质期,返回空
		if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
			return;
		}
		// 行的有效期
		Date oldExpiryDate = (Date) model.getValue(expiryDateField, rowIndex);
		// 先判断物料是否启用保质期,再判断保质期是否可以计算到期日期。如果不能计算,有效期不填充
		if (!MaterialHelper.isCalShelflife(materialInvInfo, true)) {
			// 有效日期不允许在生产日期之前
			String msg=checkShelflifeDate(formView,date,oldExpiryDate,rowIndex,produceDateField,materialInvInfo);
			// When no expiry date can be calculated, only the production date is written. It is
			// written only if it does not fall after the row's existing expiry date; otherwise
			// checkShelflifeDate has already cleared the production date and the message is kept.
			if(StringUtils.isNotEmpty(msg)) {
				msgMap.put(rowIndex, msg);
			}else {
				DataChangeHelper.setValue(formView.getModel(), produceDateField, date, rowIndex, false);
			}
			return;
		}
		// 物料分录的保质期单位
		String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
		// 物料分录的保质期
		int shelflife = materialInvInfo.getInt("shelflife");
		// 计算到期日期方式
		String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
		// 计算保质期
		Date expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate);
		// 如果到期日期小于生产日期,校验失败，有效期不填充
		if (expirydate.before(date)) {
			// The expiry date is calculated from the shelf life, its unit and the end-date method.
			// If it comes out before the production date, the row gets a message and its
			// production date is cleared.
			String newExpirydateStr = getDateStr(expirydate);
			String newProduceDateStr = getDateStr(date);
			String msg = String.format(ResManager.loadKDString(
					"第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。",
					"ImBillPropChanged_9", "scmc-im-formplugin", new Object[0]), (rowIndex + 1), materialInvInfo.get("masterid.name"),
					newExpirydateStr, newProduceDateStr);
			msgMap.put(rowIndex, msg);
			DataChangeHelper.setValue(model, produceDateField, null, rowIndex, false);
			return;
		}
		// 校验是否即将过期，未过期则填充日期
		String msg = showExpiryDateConfirm(formView, rowIndex, materialInvInfo, expiryDateField, expirydate, produceDateField, date);
		// showExpiryDateConfirm writes both dates when they are not near expiry; otherwise its
		// message is queued for the confirm dialog.
		expiryDatePutMsgToCollection(msg, msgMap, alertMsgList, rowIndex, expirydate, oldExpiryDate, date, null, produceDateField);
	}

	/**
	 * Mirrors changeProduceDate for a copied expiry date. It does nothing when the copy is null,
	 * when the row already has an expiry date, or when the material has no shelf-life management.
	 * Otherwise it fills the row or records a message.
	 */
	private static void changeExpiryDate(IFormView view, Date newExpiryDate, int rowIndex, Map<Integer, String> msgMap, List<Map<String, Object>> alertMsgList,
										String produceDateField, String expiryDateField) {
		// 如果复制的日期为空，就不需要提示
		if (newExpiryDate == null) {
			return;
		}
		IDataModel model = view.getModel();
		// 该行的有效日期不为空，则不用填充
		Date oldExpiryDate = (Date) model.getValue(expiryDateField, rowIndex);
		if (oldExpiryDate != null) {
			return;
		}
		Date oldProduceDate = (Date) model.getValue(produceDateField, rowIndex);
		String materialField = "producedate1".equals(produceDateField) ? "material1" : "material";
		DynamicObject materialInvInfo = (DynamicObject) model.getValue(materialField, rowIndex);
		// 如果物料不启用保质期,返回空
		if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
			return;
		}
		// 先判断物料是否启用保质期,再判断保质期是否可以计算到期日期。如果不能计算生产日期不填充
		if (!MaterialHelper.isCalShelflife(materialInvInfo, false)) {
			// 如果有效期填充且生产日期不填充,有效日期正常填充
			// 如果有效日期填充且生产日期也填充,若到期日期大于生产日期,满足条件的有效日期填充,不满足的有效日期不填充
			String msg = null;
			// When no production date can be derived and the row has none, the transform bills
			// write the expiry directly. Other bills go through the near-expiry check.
			if (oldProduceDate == null) {
				String entityName = model.getDataEntity().getDataEntityType().getName();
				boolean isTransFormBill = "im_adjustbill".equals(entityName) || "im_assembbill".equals(entityName)
						|| "im_disassemblebill".equals(entityName);
				//调整单|组装单|拆卸单  直接填充有效期
				if(!isTransFormBill) {
					msg = showExpiryDateConfirm(view, rowIndex, materialInvInfo, expiryDateField, newExpiryDate, produceDateField, oldProduceDate);
					expiryDatePutMsgToCollection(msg, msgMap, alertMsgList, rowIndex, newExpiryDate, null, null, null, produceDateField);
				}else {
					DataChangeHelper.setValue(model, expiryDateField, newExpiryDate, rowIndex, false);
				}
			} else {
				// 生产日期若不为空，必须保证有效日期在生产日期之后
				msg = checkShelflifeDate(view, oldProduceDate, newExpiryDate, rowIndex, expiryDateField, materialInvInfo);
				// With an existing production date, the expiry must not fall before it. Only then
				// does the near-expiry check run.
				if (StringUtils.isEmpty(msg)) {
					msg = showExpiryDateConfirm(view, rowIndex, materialInvInfo, expiryDateField, newExpiryDate, produceDateField, oldProduceDate);
					expiryDatePutMsgToCollection(msg, msgMap, alertMsgList, rowIndex, newExpiryDate, null, oldProduceDate, oldProduceDate, produceDateField);
				}
				// The message can come from either check; when there is none, the expiry is
				// written, and it may already have been set by showExpiryDateConfirm.
				if (StringUtils.isNotEmpty(msg)) {
					msgMap.put(rowIndex, msg);
				} else {
					DataChangeHelper.setValue(model, expiryDateField, newExpiryDate, rowIndex, false);
				}
			}
			return;
		}
		// 物料分录的保质期单位
		String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
		// 物料分录的保质期
		int shelflife = materialInvInfo.getInt("shelflife");
		// 计算到期日期方式
		String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
		// 行的生产日期
		Date produceDate = oldProduceDate;
		// 根据到期日期计算生产日期
		if (!"2".equals(calculationForEndDate)) {
			// For any end-date method other than "2", the production date is calculated backwards
			// by negating the shelf life, e.g. 12 units back from the copied expiry.
			produceDate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife * (-1), newExpiryDate, calculationForEndDate);
		} else {
			// 行的生产日期不为空且复制的到期日期小于生产日期则不允许填充
			if (produceDate != null && newExpiryDate.before(produceDate)) {
				// With method "2" the existing production date is kept. An expiry before it is
				// refused, cleared and reported.
				String newExpiryDateStr = getDateStr(newExpiryDate);
				String newProduceDateStr = getDateStr(produceDate);
				String msg = String.format(ResManager.loadKDString(
						"第%1$s行的物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，不允许录入。请确认物料库存信息保质期到期日计算方式和保质期设置。", "ImBillPropChanged_99",
						"scmc-im-formplugin", new Object[0]), (rowIndex + 1), materialInvInfo.get("masterid.name"), newExpiryDateStr,
						newProduceDateStr);
				msgMap.put(rowIndex, msg);
				DataChangeHelper.setValue(model, expiryDateField, null, rowIndex, false);
				return;
			}
		}
		// 到期日期大于等于生产日期 满足条件有效日期填充
		String msg = showExpiryDateConfirm(view, rowIndex, materialInvInfo, expiryDateField, newExpiryDate, produceDateField, produceDate);
		// The calculated or existing production date is written together with the expiry when
		// neither is near expiry.
		expiryDatePutMsgToCollection(msg, msgMap, alertMsgList, rowIndex, newExpiryDate, null, produceDate, oldProduceDate, produceDateField);
	}

	/**
	 *  有效期是否可填充
	 * @param msg 提示信息
	 * @param msgMap 提示信息
	 * @param alertMsgList 提示信息
	 * @param rowIndex 要填充的行索引
	 * @param newExpiryDate 新的有效期
	 * @param oldExpiryDate 原有效期
	 * @param newProduceDate 新生产日期
	 * @param oldProduceDate 原生产日期
	 * @param produceDateField  生产日期字段
	 */
	private static void expiryDatePutMsgToCollection(String msg, Map<Integer, String> msgMap, List<Map<String, Object>> alertMsgList, int rowIndex,
													 Date newExpiryDate, Date oldExpiryDate, Date newProduceDate, Date oldProduceDate, String produceDateField) {
		// Does nothing for an empty message. Otherwise it adds one parameter map per row to
		// alertMsgList, with "newExpirydate" and "newExpiryDate" holding the same value. A later
		// message for the same row in msgMap replaces the earlier one. "isAfter" is true for
		// producedate1.
		if (StringUtils.isNotEmpty(msg)) {
			Map<String, Object> params = new HashMap<>(16);
			// 新到期日期
			String newExpirydateStr = getDateStr(newExpiryDate);
			// 原到期日期
			String oldExpirydateStr = getDateStr(oldExpiryDate);
			// 新生产日期
			String newProducedateStr = getDateStr(newProduceDate);
			// 原生产日期
			String oldProducedateStr = getDateStr(oldProduceDate);
			params.put("newProduceDate", newProducedateStr);
			params.put("oldProduceDate", oldProducedateStr);
			params.put("newExpirydate", newExpirydateStr);
			params.put("newExpiryDate", newExpirydateStr);
			params.put("oldExpirydate", oldExpirydateStr);
			params.put("index", rowIndex);
			params.put("isAfter", "producedate1".equals(produceDateField));
			alertMsgList.add(params);
			msgMap.put(rowIndex, msg);
		}
	}

	/**
	 *   有效期校验
	 * @param formView 视图模型
	 * @param produceDate 生产日期
	 * @param expirydate 有效期
	 * @param rowIndex 行索引
	 * @param key 字段名称
	 * @param materialInvInfo 物料
	 * @return String 日志message
	 */
	private static String checkShelflifeDate(IFormView formView, Date produceDate, Date expirydate, int rowIndex, String key, DynamicObject materialInvInfo) {
		// Fails only when both dates exist and expiry is strictly before production; equal dates
		// pass. On failure it clears the given field and returns the message; otherwise it returns
		// "".
		if (expirydate != null && produceDate != null && expirydate.before(produceDate)) {
			String newExpirydateStr = getDateStr(expirydate);
			String newProduceDateStr = getDateStr(produceDate);
			// 有效日期不允许在生产日期之前
			String msg = String.format(ResManager.loadKDString(
					"第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认物料库存信息的“到期日计算方式”设置是否正确。", "ImBillPropChanged_9",
					"scmc-im-formplugin", new Object[0]), (rowIndex + 1), materialInvInfo.get("masterid.name"), newExpirydateStr,
					newProduceDateStr);
			DataChangeHelper.setValue(formView.getModel(), key, null, rowIndex, false);
			return msg;
		}
		return "";
	}

	/**
	 *  将日期转换成yyyy-MM-dd格式的字符串
	 * @param date
	 * @return String 字符日期
	 */
	private static String getDateStr(Date date) {
		String dateStr = null;
		if (date == null)
			return null;
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. Output
		// looks like "yyyy-MM-dd".
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		dateStr = sd.format(date);
		return dateStr;
	}

	/**
	 *  提示信息返回
	 * @param formView  视图模型
	 * @param rowIndex 行索引
	 * @param materialInvInfo 物料
	 * @param expiryDateField 有效期字段
	 * @param newExpiryDate  新有效期
	 * @param produceDateField 生产日期
	 * @param newProducedate 新生产日期
	 * @return String 提示信息
	 */
	private static String showExpiryDateConfirm(IFormView formView, int rowIndex, DynamicObject materialInvInfo, String expiryDateField, Date newExpiryDate,
												String produceDateField, Date newProducedate) {
		// Besides building the message, this writes both date fields whenever they are not near
		// expiry, so callers rely on it to fill the row.
		String billName = formView.getModel().getDataEntityType().getName();
		String entryName = getFocusEntry(formView);
		// With no focus entry it returns "" and writes nothing.
		if (StringUtils.isEmpty(entryName))
			return "";
		boolean isOutBill = InvBillHelper.isOutEntry(billName, entryName);
		boolean isInBill = InvBillHelper.isInEntry(billName, entryName);
		// 超期警告的单位
		String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
		// 入库超期提前量
		int dateOfOverdueForIn = materialInvInfo.getInt("dateofoverdueforin");
		// 出库超期提前量
		int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
		// 根据单据的出入库方式，选择超期提前量
		int dateOfOverdue = 0;
		// A bill that is both inbound and outbound uses the larger lead time, e.g. out 5 and in 3
		// gives 5. One that is neither uses 0.
		if (isOutBill && isInBill) {
			dateOfOverdue = dateOfOverdueForOut > dateOfOverdueForIn ? dateOfOverdueForOut : dateOfOverdueForIn;
		} else if (isOutBill) {
			dateOfOverdue = dateOfOverdueForOut;
		} else if (isInBill) {
			dateOfOverdue = dateOfOverdueForIn;
		}
		// 是否超过超期日期：
		// true：超过超期日期超期警告
		// false：没有超期，正常填充
		boolean dateOver = false;
		// 物料请领单、调拨申请单不校验到期日期
		if (!("im_materialreqbill".equals(billName) || "im_transapply".equals(billName))) {
			// The overdue date is the expiry moved back by the lead time. If now is after it, a
			// confirm message is returned. im_materialreqbill and im_transapply skip this check
			// and are always filled.
			Date overdueDate = ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue, newExpiryDate);
			Date nowDate = new Date();
			dateOver = nowDate.after(overdueDate);
		}
		if (dateOver) {
			String newExpirydateStr = getDateStr(newExpiryDate);
			String msg = String.format(
					ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期为“%3$s”,即将过期或者已经过期，是否允许录入？", "ImBillPropChanged_7",
							"scmc-im-formplugin", new Object[0]), (rowIndex + 1), materialInvInfo.get("masterid.name"), newExpirydateStr);
			return msg;
		}
		// 如果不算超期则填充生产日期和有效期
		DataChangeHelper.setValue(formView.getModel(), produceDateField, newProducedate, rowIndex, false);
		DataChangeHelper.setValue(formView.getModel(), expiryDateField, newExpiryDate, rowIndex, false);
		return "";
	}

	/**
	 *  批量填充后的处理
	 * @param view 视图模型
	 * @param plugin 插件
	 */
	public static void afterBatchFillEntry(IFormView view, IFormPlugin plugin) {
		// Runs after the platform has filled the rows. It picks the follow-up by the focused
		// field; other fields need nothing further.
		String focusEntryField = getFocusEntry(view);
		if (StringUtils.isEmpty(focusEntryField)) {
			return;
		}
		EntryGrid entryGrid = view.getControl(focusEntryField);
		String selKey = entryGrid.getEntryState().getFocusField();
		int focusRow = entryGrid.getEntryState().getFocusRow();
		DynamicObjectCollection focusEntry = view.getModel().getEntryEntity(focusEntryField);
		// Rows from focusRow+1 to the end of the entry are processed.
		int endIndex = focusEntry.size();
		// 批量复制日期
		switch (selKey) {
			case "producedate":
			case "expirydate":
			case "producedate1":
			case "expirydate1":
				afterBatchFillEntryProduceDate(view, plugin, selKey, focusEntryField, focusRow, endIndex);
				break;
			// 批量复制批号
			case "lotnumber":
			case "inlotnumber":
			case "lotnumber1":
				afterBillFillEntryLotNumber(view, plugin, selKey, focusEntryField, focusRow, endIndex);
				break;
			// 批量复制价格和金额
			case "actualprice":
			case "actualtaxprice":
			case "discountamount":
			case "discountrate":
			case "taxamount":
				afterBatchFillEntryPriceAndAmount(view, selKey, focusRow, endIndex);
				break;
			// 批量复制数量
			case "qty":
			case "auditqty":
			case "qtyunit2nd":
			case "qualifiedqty":
			case "qtyunit2nd1":
			case "qty1":
			case "yreceiveqty":
			case "yreceiveqtyunit2nd":
			case "ysendqty":
			case "ysendqtyunit2nd":
				String msg = afterBatchFillEntryQty(view, focusRow, endIndex, selKey);
				if (StringUtils.isNotEmpty(msg)) {
					// Quantity errors are shown in an OK-only dialog with no callback.
					view.showConfirm((String) null, msg, MessageBoxOptions.OK, ConfirmTypes.Default, (ConfirmCallBackListener) null);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 复制批号后的处理:
	 *                1.复制的批号自动带出生产日期，有效期
	 *                2.弹出保质期提示
	 * @param view 视图模型
	 * @param plugin plugin
	 * @param selKey selKey
	 * @param focusEntryField focusEntryField
	 * @param focusRow focusRow
	 * @param endIndex endIndex
	 */
	private static void afterBillFillEntryLotNumber(IFormView view, IFormPlugin plugin, String selKey, String focusEntryField,
													int focusRow, int endIndex) {
		// 焦点在单据体
		DynamicObjectCollection focusEntry = getFocusEntryColl(view, focusEntryField);
		// An empty entry leaves nothing to copy.
		if (focusEntry.isEmpty()) {
			return;
		}
		// 读取复制行上的批号
		DynamicObject focusDyn = focusEntry.get(focusRow);
		String lotNumber = focusDyn.getString(selKey);
		// Any key containing "1" means the post-adjustment fields: "lotnumber1" is, "inlotnumber"
		// is not.
		boolean isTransEntity = selKey.contains("1");
		IDataModel model = view.getModel();
		// 查询库存组织
		DynamicObject org = (DynamicObject) model.getValue("org");
		// The lot lookup is keyed by org, so nothing happens without one.
		if (org == null) {
			return;
		}
		DynamicObject dataEntity = model.getDataEntity();
		// 获取单据类型标识
		String bizTypeNum = getBizTypeNum(dataEntity);
		// 查询物料字段名称
		String nowMaterialField = getNowMaterialField(focusEntryField);
		String produceDateField = isTransEntity ? "producedate1" : "producedate";
		String expiryDateField = isTransEntity ? "expirydate1" : "expirydate";
		// 保质期弹窗提示消息
		Map<Integer, String> msgMap = new LinkedHashMap<>(16);
		// 启用保质期的物料
		Set<Object> materialIdSet = new HashSet<>(16);
		// First pass: collects the shelf-life-managed materials of the rows below, so all lot
		// records can be fetched in one lookup.
		for (int i = focusRow + 1; i < endIndex; i++) {
			DynamicObject rowDyn = focusEntry.get(i);
			DynamicObject materialInvInfo = rowDyn.getDynamicObject(nowMaterialField);
			if (materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")) {
				materialIdSet.add(materialInvInfo.getPkValue());
			}
		}
		// 保质期弹窗提示参数
		List<Map<String, Object>> alertMsgList = new ArrayList<>();
		List<Object> orgIds = new ArrayList<>(1);
		List<String> lotNumbers = new ArrayList<>(1);
		orgIds.add(org.getPkValue());
		lotNumbers.add(lotNumber);
		// Map keys have the form org_material_lot, as built below.
		Map<String, DynamicObject> lotIntrackMap = ImLotHelper.getLotIntrackMap(orgIds, materialIdSet, lotNumbers);
		String entityName = model.getDataEntity().getDataEntityType().getName();
		List<Integer> fillNumList = new ArrayList<>();
		// Writes in this loop happen between beginInit and endInit; the view is refreshed
		// afterwards with updateViewField.
		model.beginInit();
		for (int i = focusRow + 1; i < endIndex; i++) {
			DynamicObject rowDyn = focusEntry.get(i);
			String nowLotNumber = rowDyn.getString(selKey);
			// Rows that already have a lot number keep it.
			if (StringUtils.isNotEmpty(nowLotNumber)) {
				continue;
			}
			DynamicObject materialInvInfo = rowDyn.getDynamicObject(nowMaterialField);
			if (materialInvInfo == null) {
				continue;
			}
			if ("lotnumber".equals(selKey) || "inlotnumber".equals(selKey)) {
				// Note that both lotnumber and inlotnumber check lot enablement on the "material"
				// field.
				if (!getMaterialInvEnable(rowDyn.getDynamicObject("material"), "enablelot")) {
					// 物料不启用批号，不填充
					continue;
				}
				DataChangeHelper.setValue(model, selKey, lotNumber, i, false);
				fillNumList.add(i);
			} else if ("lotnumber1".equals(selKey)) {
				// 检查批号复制条件
				if (!checkAfterLotNumber(rowDyn, bizTypeNum, entityName)) {
					continue;
				}
				DataChangeHelper.setValue(model, selKey, lotNumber, i, false);
				fillNumList.add(i);
			}
			// 启用保质期时：根据批号获取生产日期和到期日期
			if (!materialInvInfo.getBoolean("enableshelflifemgr")) {
				// Rows without shelf-life management get the lot number but no dates.
				continue;
			}
			String key = org.getPkValue() + "_" + materialInvInfo.getPkValue() + "_" + lotNumber;
			DynamicObject lotinTrack = lotIntrackMap.get(key);
			if (lotinTrack == null) {
				continue;
			}
			Date produceDate = lotinTrack.getDate("producedate");
			Date expiryDate = lotinTrack.getDate("expirydate");
			// 上个到期日期
			Date oldExpiryDate = rowDyn.getDate(expiryDateField);
			// 批次没有到期日期时直接填充
			if (expiryDate == null) {
				// When the lot record has no expiry date, its production date is copied and the
				// expiry set to null.
				DataChangeHelper.setValue(model, produceDateField, produceDate, i, false);
				DataChangeHelper.setValue(model, expiryDateField, expiryDate, i, false);
				continue;
			}
			// 到期日期未变化则不处理
			if (oldExpiryDate != null && expiryDate.compareTo(oldExpiryDate) == 0) {
				// An unchanged expiry date needs no check and no message.
				continue;
			}
			String msg = showExpiryDateConfirm(view, i, materialInvInfo, expiryDateField, expiryDate, produceDateField,
					produceDate);
			expiryDatePutMsgToCollection(msg, msgMap, alertMsgList, i, expiryDate, oldExpiryDate, produceDate, null,
					produceDateField);
		}
		model.endInit();
		// 如果保质期管理有异常消息，则显示异常消息
		if (!msgMap.isEmpty()) {
			// All messages are joined into one OK/Cancel confirm. Its "MaterialLifeDate" callback
			// goes to the plugin, with alertMsgList passed as JSON.
			StringBuilder sb = new StringBuilder();
			for (String msg : msgMap.values()) {
				if (StringUtils.isNotEmpty(msg)) {
					sb.append(msg).append("\r\n");
				}
			}
			ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", plugin);
			view.showConfirm((String) null, sb.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, (String) null,
					SerializationUtils.toJsonString(alertMsgList));
		}
		// Only rows that received a lot number are refreshed. On im_transdirbill the inbound lot
		// number is set to the same value first.
		for (int i = 0; i < fillNumList.size(); i++) {
			Integer num = fillNumList.get(i);
			// 直接调拨单需要同时填充调入批号
			if ("im_transdirbill".equals(entityName)) {
				DataChangeHelper.setValue(model, "inlotnumber", lotNumber, num, true);
				BillViewHelper.updateViewField(view, num, focusEntryField, "inlotnumber");
			}
			BillViewHelper.updateViewField(view, num, focusEntryField, produceDateField, expiryDateField, selKey);
		}
	}

	/**
	 * 复制数量后的处理
	 * @param view  视图模型
	 * @param focusRow  焦点行
	 * @param endIndex  结束行
	 * @param nowQtyField  字段
	 * @return 处理结果
	 */
	private static String afterBatchFillEntryQty(IFormView view, int focusRow, int endIndex, String nowQtyField) {
		// Writes the scaled source quantity into each row below that has a material, a unit and a
		// zero quantity, after the field's own extra checks. It returns the collected error text,
		// or "" when there is none.
		String focusEntryField = getFocusEntry(view);
		if (StringUtils.isEmpty(focusEntryField)) {
			return "";
		}
		String nowMaterialField = getNowMaterialField(focusEntryField);
		String qtyBaseField = getNowBaseQtyField(focusEntryField);
		// Assumes both fields are QtyProp; their related unit fields give the row's unit and base
		// unit.
		String nowUnitField = ((QtyProp) view.getModel().getProperty(nowQtyField)).getRelatedUnit();
		String nowBaseUnitField = ((QtyProp) view.getModel().getProperty(qtyBaseField)).getRelatedUnit();
		DynamicObjectCollection focusEntry = getFocusEntryColl(view, focusEntryField);
		StringBuilder sb = new StringBuilder();
		if (focusEntry.isEmpty()) {
			return sb.toString();
		}
		// 获取选中的值
		DynamicObject focusDyn = focusEntry.get(focusRow);
		BigDecimal qty;
		boolean isQtyFill;
		for (int i = focusRow + 1; i < endIndex; i++) {
			DynamicObject rowDyn = focusEntry.get(i);
			qty = rowDyn.getBigDecimal(nowQtyField);
			DynamicObject matInv = rowDyn.getDynamicObject(nowMaterialField);
			// 本行物料或单位为空，或本行数量不为0时不填充
			isQtyFill = rowDyn.getDynamicObject(nowMaterialField) == null || rowDyn.getDynamicObject(nowUnitField) == null
					|| (BigDecimal.ZERO.compareTo(qty) != 0);
			// True here means skip: no material, no unit, or a quantity that is not zero.
			if (isQtyFill) {
				continue;
			}
			// auditqty is skipped when the row's qty is below the source auditqty.
			boolean isAuditQtyFill = "auditqty".equals(nowQtyField) && !checkAuditQty(rowDyn, focusDyn);
			if (isAuditQtyFill) {
				continue;
			}
			if ("qtyunit2nd".equals(nowQtyField) || "qtyunit2nd1".equals(nowQtyField)) {
				// Second-unit quantities need a master material with an auxptyunit.
				boolean isQtyUnit2ndFill = !checkQtyUnit2nd(focusEntryField, rowDyn);
				if (isQtyUnit2ndFill) {
					continue;
				}
			}
			// qualifiedqty uses checkQualifiedQty, which reads billentry at index i.
			boolean isQualifiedQtyFill = "qualifiedqty".equals(nowQtyField) && !checkQualifiedQty(view.getModel().getDataEntity(), i);
			if (isQualifiedQtyFill) {
				continue;
			}
			// 焦点行数量
			BigDecimal focusQty = focusDyn.getBigDecimal(nowQtyField);
			//按单位精度处理，启用物料精度时取物料的多计量精度
			qty =dealQtyPrecision(rowDyn.getDynamicObject(nowUnitField), rowDyn.getDynamicObject(nowBaseUnitField),
					matInv.getDynamicObject("masterid").getLong("id"),focusQty);
			try {
				// A rejected write sets the cell to zero. Only error messages containing the
				// literal checked here are added to the report; others are dropped.
				DataChangeHelper.setValue(view.getModel(), nowQtyField, qty, i, true);
			} catch (KDBizException e) {
				DataChangeHelper.setValue(view.getModel(), nowQtyField, BigDecimal.ZERO, i, true);
				String msg = e.getErrorCode().getMessage();
				if (msg.contains("9999999999999")) {
					String rowMsg = ResManager.loadKDString("第%s行", "ImBillEditPlugin_12", "scmc-im-formplugin", new Object[]{i + 1});
					sb.append(rowMsg).append(msg).append("\r\n");
				}
			}
		}
		// Rows that stayed zero are then listed in their own dialog.
		if("qualifiedqty".equals(nowQtyField) || "auditqty".equals(nowQtyField)){
			afterBatchFillEntryQtyConfirm(view, nowQtyField, focusRow, endIndex);
		}
		return sb.toString();
	}

	/**
	 * <p>根据物料多计量精度设置数量精度</p>
	 * @param beAssignedUnit 数量的计量单位
	 * @param basicUnit 基本计量单位
	 * @param materialInvId 物料
	 * @param qty 数量
	 * @return 处理精度后的数量
	 */
	private static BigDecimal dealQtyPrecision(DynamicObject beAssignedUnit, DynamicObject basicUnit, Long materialInvId,BigDecimal qty) {
		// Starts from the unit's precision. When material precision applies, a bd_multimeasureunit
		// record for this material and unit overrides it. The rounding mode comes from the unit's
		// precisionaccount, e.g. 1.2345 at precision 2 becomes 1.23 when rounding down.
		int precision = beAssignedUnit.getInt("precision");
		if(FmtInfoUtils.applyMaterialPrecision()){
			QFilter materialFilter = new QFilter("materialid","=",materialInvId);
			materialFilter.and("measureunitid","=",Long.valueOf(beAssignedUnit.getLong("id")));

			DynamicObject measureUnit = BusinessDataServiceHelper.loadSingleFromCache("bd_multimeasureunit","precision", materialFilter.toArray());
			if(null != measureUnit){
				precision = measureUnit.getInt("precision");
			}
		}
		return qty.setScale(precision, PrecisionAccountEnum.getEnumByVal(beAssignedUnit.getInt("precisionaccount")));
	}


	/**
	 * 批量填充生产日期|有效期后的处理:
	 *                逐行填充日期，并对即将过期或日期不合法的行显示确认框
	 * @param view View
	 * @param plugin IFormPlugin
	 * @param selKey String
	 * @param focusEntry String
	 * @param focusRow int
	 * @param endIndex int
	 */
	private static void afterBatchFillEntryProduceDate(IFormView view, IFormPlugin plugin, String selKey,
													   String focusEntry, int focusRow, int endIndex) {
		// "producedate1" and "expirydate1" select the post-adjustment fields.
		boolean isTransEntity = selKey.contains("1");
		String produceDateField = isTransEntity ? "producedate1" : "producedate";
		String expiryDateField = isTransEntity ? "expirydate1" : "expirydate";

		// 变更生产日期|有效期后的新日期
		Date newProduceDate = (Date) view.getModel().getValue(produceDateField, focusRow);
		// The source row's values as the platform left them after the fill.
		Date newExpiryDate = (Date) view.getModel().getValue(expiryDateField, focusRow);
		List<Map<String, Object>> alertMsgList = new ArrayList<>();

		// LinkedHashMap keeps messages in row order.
		Map<Integer, String> msgMap = new LinkedHashMap<>(16);
		// 处理数据模型
		view.getModel().beginInit();
		// 逐行处理
		for (int i = focusRow + 1; i < endIndex; i++) {
			// 处理复制生产日期
			if ("producedate1".contains(selKey)) {
				// "producedate1".contains matches both "producedate" and "producedate1", and
				// neither expiry key.
				changeProduceDate(view, newProduceDate, i, msgMap, alertMsgList, produceDateField, expiryDateField);
			}
			// 处理复制有效期
			if ("expirydate1".contains(selKey)) {
				// Likewise, this matches both expiry keys.
				changeExpiryDate(view, newExpiryDate, i, msgMap, alertMsgList, produceDateField, expiryDateField);
			}
		}
		view.getModel().endInit();
		// 如果保质期管理有异常消息，则显示异常消息
		if (!msgMap.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String msg : msgMap.values()) {
				if (StringUtils.isNotEmpty(msg)) {
					sb.append(msg).append("\r\n");
				}
			}
			ConfirmCallBackListener cb = new ConfirmCallBackListener("MaterialLifeDate", plugin);
			view.showConfirm((String) null, sb.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, (String) null,
					SerializationUtils.toJsonString(alertMsgList));
		}

		// Every row below the source is refreshed, including rows that were not changed.
		for (int i = focusRow + 1; i < endIndex; i++) {
			BillViewHelper.updateViewField(view, i, focusEntry, produceDateField, expiryDateField);
		}
	}

	/**
	 * 批量填充价格和金额后的处理:
	 *                提示未能填充的行
	 * @param view  视图模型
	 * @param selKey 字段
	 * @param focusRow 目标行索引
	 * @param endIndex 结束行
	 */
	private static void afterBatchFillEntryPriceAndAmount(IFormView view, String selKey, int focusRow, int endIndex) {
		// Reports rows that are still null or zero after the fill. Rows with an empty or different
		// discount type, and gift rows for tax or actual prices, were never meant to be filled and
		// are left out.
		StringBuilder sb = new StringBuilder();
		IDataModel model = view.getModel();
		BigDecimal selKeyPrice;
		for (int i = focusRow + 1; i < endIndex; i++) {
			selKeyPrice = (BigDecimal) model.getValue(selKey, i);
			if ("discountamount".equals(selKey) || "discountrate".equals(selKey)) {
				String focusDiscountType = (String) model.getValue("discounttype", focusRow);
				String discountType = (String) model.getValue("discounttype", i);
				if (StringUtils.isEmpty(focusDiscountType) || StringUtils.isEmpty(discountType)) {
					continue;
				}
				if (!discountType.equals(focusDiscountType)) {
					continue;
				}
			}
			// 本行值仍为空或为0，说明未能填充
			if (selKeyPrice == null || BigDecimal.ZERO.compareTo(selKeyPrice) == 0) {
				//赠品本来就不填充
				if("taxamount".equals(selKey) || "actualtaxprice".equals(selKey) || "actualprice".equals(selKey)){
					Boolean isPresent = (Boolean) model.getValue("ispresent", i);
					if(isPresent){
						continue;
					}
				}
				// Each reported row gets a prefix and a reason chosen by field.
				sb.append(ResManager.loadKDString("第%s行", "ImBillEditPlugin_12", "scmc-im-formplugin", new Object[] { i + 1 }));
				if ("actualprice".equals(selKey)) {
					sb.append(ResManager.loadKDString("实际单价不得高于单价。", "PurInBillEditPlugin_9", "scmc-im-formplugin"));
				} else if ("actualtaxprice".equals(selKey)) {
					sb.append(ResManager.loadKDString("实际含税单价不能大于含税单价。", "PurInBillEditPlugin_10", "scmc-im-formplugin"));
				} else if ("discountamount".equals(selKey)) {
					sb.append(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_UNITDISAMOUNT()));
				} else if ("taxamount".equals(selKey)) {
					sb.append(ResManager.loadKDString("税额不能小于0且不能大于价税合计。", "PurInBillEditPlugin_7", "scmc-im-formplugin"));
				} else if ("discountrate".equals(selKey)) {
					// 折扣率
					boolean haveIsTax = model.getDataEntity().getDataEntityType().getProperties().containsKey("istax");
					String rateMsgErr = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。", "PurInBillEditPlugin_6",
							"scmc-im-formplugin");
					// The unit-discount message names the tax-inclusive price when istax exists
					// and is set.
					if(haveIsTax) {
						boolean isTax = (boolean) model.getValue("istax");
						if (isTax) {
							rateMsgErr = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PurInBillEditPlugin_5",
									"scmc-im-formplugin");
						}
					}
					sb.append(rateMsgErr);
				}
				sb.append("\r\n");
			}
		}
		// 不允许填充金额的增加提示
		if (StringUtils.isNotEmpty(sb)) {
			// Shown only when at least one row was reported.
			view.showConfirm((String) null, sb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default,
					(ConfirmCallBackListener) null);
		}
	}

	/**
	 * 批量填充合格数量/核准数量后的处理:
	 *                复制后，合格数量不能大于基本数量，核准数量不能大于数量
	 * @param view  编辑视图
	 * @param selKey  字段
	 * @param focusRow 目标
	 * @param endIndex 结束目标
	 */
	private static void afterBatchFillEntryQtyConfirm(IFormView view, String selKey, int focusRow, int endIndex) {
		// Every row below that still has a null or zero value is reported, whatever the reason it
		// was skipped.
		StringBuilder qtySb = new StringBuilder();
		// 本行值仍为空或为0时提示
		IDataModel model = view.getModel();
		BigDecimal qualifiedQty;
		for (int i = focusRow + 1; i < endIndex; i++) {
			qualifiedQty = (BigDecimal) model.getValue(selKey, i);
			if (qualifiedQty == null || BigDecimal.ZERO.compareTo(qualifiedQty) == 0) {
				String msg = "";
				if("auditqty".equals(selKey)){
					msg = ResManager.loadKDString("物料明细第{0}行：核准数量不能大于数量。", "FillBatchHelper_5", "scmc-im-business", new Object[] { i + 1 });
				}else if("qualifiedqty".equals(selKey)){
					msg = ResManager.loadKDString("物料明细第{0}行：合格基本数量不能大于基本数量。", "InvInspectBillEditPlugin_4", "scmc-im-formplugin", new Object[] { i + 1 });
				}
				qtySb.append(msg);
				qtySb.append("\r\n");
			}
		}
		if (StringUtils.isNotEmpty(qtySb)) {
			// One OK-only dialog lists all the rows.
			view.showConfirm((String) null, qtySb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, (ConfirmCallBackListener) null);
		}
	}
}
