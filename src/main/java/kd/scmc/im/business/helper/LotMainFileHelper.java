/*
 * Connects bill forms and bill operations to a remote lot master service, called through
 * DispatchServiceHelper, and applies what that service returns to form models or bill data
 * packages. handleLotMainFileNumber writes generated lot ids or error messages back into form
 * rows. setLotMainfFileF7Filter and showPageLotMainfileList narrow which lots a user can pick, and
 * changeLot copies attributes of a chosen lot into mapped fields. matchBillLotId asks the service
 * for lot ids per bill, entry and sub-entry, sets them on the data packages, and throws when any
 * match comes back negative. The static column lists drive the dirty check that chooses between
 * per-bill and batch generation.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.StreamSupport;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 批号主档帮助类 <br/>
 * 
 */
public class LotMainFileHelper {

	/**
	 * 处理批号主档：按单据操作生成批号主档，回写批号字段，并显示错误消息。<br/>
	 *
	 * @param view                  单据视图
	 * @param bill                  单据
	 * @param entryEntity           分录集合
	 * @param operate               操作Key
	 * @param lotidField            批号字段
	 * @param lotnumber             批号编号字段
	 *
	 */
	public static void handleLotMainFileNumber(IFormView view, DynamicObject bill, DynamicObjectCollection entryEntity, String operate, String lotidField,
			String lotnumber) {
		// The service returns a map from 1-based entry sequence to either a lot id string or a
		// message starting with "ERROR".
		@SuppressWarnings("unchecked")
		Map<Integer, String> result = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService",
				"saveLotMainFileByBillOperate", new Object[] {operate, bill, entryEntity, lotidField });

		// 显示消息
		StringBuilder sb = new StringBuilder();
		Set<Entry<Integer, String>> entrySet = result.entrySet();

		// Only the last path segment names the row field: "billentry.lot" gives "lot", and a plain
		// "lot" is used as it is.
		String[] paramNodes = lotidField.split("\\.");
		String lotIDKey = "";
		if (paramNodes.length > 1) {
			lotIDKey = paramNodes[paramNodes.length - 1];
		} else {
			lotIDKey = lotidField;
		}

		for (Entry<Integer, String> entry : entrySet) {
			Integer seq = entry.getKey();
			String msg = entry.getValue();
			if (msg.startsWith("ERROR")) {
				// The longer prefix must be tested first because it also starts with "ERROR". For
				// example, "ERRORLOTNUMBERCLEARabc" adds "abc" to the message and blanks the lot
				// number on row seq-1, while a plain "ERROR..." message leaves the row untouched.
				if (msg.startsWith("ERRORLOTNUMBERCLEAR")) {
					sb.append(msg.substring("ERRORLOTNUMBERCLEAR".length())).append('\n');
					view.getModel().setValue(lotnumber, "", seq - 1);
				} else {
					sb.append(msg.substring("ERROR".length())).append('\n');
				}
			} else {
				// Non-error values are lot ids written into the row; seq is 1-based, so seq 1 maps
				// to row index 0.
				view.getModel().setValue(lotIDKey, msg, seq - 1);
			}
		}

		view.getModel().endInit(); // 需要加
		view.updateView(entryEntity.getDynamicObjectType().getName());

		// All collected errors are shown together in one dialog, and only if at least one error
		// was found.
		if (sb.length() > 0) {
			view.showMessage(ResManager.loadKDString("“批号主档”生成异常。", "LotmainfileGenError", "scmc-im-business"), sb.toString(), MessageTypes.Commit);
		}
	}

	/**
	 * 设置批号F7过滤条件
	 * 
	 * @param e
	 *            字段选择事件
	 * @param bill
	 *            单据数据包
	 * @param selectEntry
	 *            选择行的分录
	 * @param lotidField
	 *            批号字段，可支持选择其他实体字段
	 */
	public static void setLotMainfFileF7Filter(BeforeF7SelectEvent e, DynamicObject bill, DynamicObject selectEntry, String lotidField) {
		FormShowParameter formShowParameter = e.getFormShowParameter();
		// The cast requires the F7 to open as a list.
		ListFilterParameter listFilterParameter = ((ListShowParameter) formShowParameter).getListFilterParameter();
		QFilter filter = (QFilter) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getLotMainfFileFilter",
				new Object[] {bill, selectEntry, lotidField });
		// If the service gives no filter, the list keeps its current filter; otherwise only lots
		// with status "A" that also meet the service filter are offered.
		if (filter != null) {
			filter = filter.and("lotstatus", "=", "A");
			listFilterParameter.setFilter(filter);
		}
	}

	/**
	 * 设置批号变化后回转的相关字段<br/>
	 * 
	 * @param e
	 *            属性变化事件
	 * @param model
	 *            单据模型
	 * @param view
	 *            单据视图
	 * @param entryName
	 *            分录row或item标识，本参数必须与lotidField参数支持的实体一致
	 * @param rowIndex
	 *            属性变化的分录行，规则同上
	 * @param lotidField
	 *            批号字段，可支持选择其他实体字段
	 * @param lotnumberField
	 *            批号编号字段
	 *
	 */
	public static void changeLot(PropertyChangedArgs e, IDataModel model, IFormView view, String entryName, int rowIndex, String lotidField, String lotnumberField) {
		// 获取变化后的值
		ChangeData changeSet = e.getChangeSet()[0];
		Object lotValue = changeSet.getNewValue();
		// Clearing the lot also clears the lot number on the same row and skips the mapping
		// lookup.
		if (lotValue == null) {
			model.setValue(lotnumberField, "", rowIndex);
			return;
		}
		DynamicObject bill = (DynamicObject) model.getDataEntity();
		DynamicObject selectEntry = (DynamicObject) model.getEntryRowEntity(entryName, rowIndex);
		// The service maps each lot property name to the target field path that should receive its
		// value.
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) DispatchServiceHelper
				.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getReturnParamMapping", new Object[] {bill, selectEntry, lotidField });

		// 设值
		model.beginInit();
		// Values are set between beginInit and endInit, and afterwards only the changed row is
		// refreshed.
		if (map.size() > 0) {
			for (Entry<String, String> entry : map.entrySet()) {
				setParamField(entry, model, lotValue, rowIndex);
			}
		}
		model.endInit();
		view.updateView(entryName, rowIndex);
	}

	/**
	 * 设值
	 * 
	 * @param entry
	 * @param model
	 * @param lotValue
	 * @param rowIndex
	 */
	private static void setParamField(Entry<String, String> entry, IDataModel model, Object lotValue, int rowIndex) {
		// A dotted target such as "billentry.qty" is set on the row by its last segment. A target
		// without a dot is set without a row index, as a bill-level field. In both cases the value
		// is read from the lot object by the map key.
		String param = entry.getValue();
		String[] paramNodes = param.split("\\.");
		if (paramNodes.length > 1) {
			model.setValue(paramNodes[paramNodes.length - 1], ((DynamicObject) lotValue).get(entry.getKey()), rowIndex);
		} else {
			model.setValue(entry.getValue(), ((DynamicObject) lotValue).get(entry.getKey()));
		}
	}

	/**
	 * 是否使用了批号主档，供其他公共代码参考。
	 * 
	 * @return true：使用批号主档；false：没有使用。
	 */
	public static boolean isUseLotMainFile() {
		// Reads an application-level parameter switch; every entry point of
		// showPageLotMainfileList depends on it.
		return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0003");
	}

	/**
	 * 获取唯一性控制规则
	 * 
	 * @return 唯一性控制规则
	 */
	public static int getUnqctrl() {
		// The service result is cast to Integer and unboxed on return.
		Integer unqCtrl = (Integer) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getUnqctrl", new Object[] { });
		return unqCtrl;
	}

	/**
	 * 弹出选择批号主档页面
	 * 
	 * @param form
	 *            调用插件的本对象
	 * @param view
	 *            调用插件的视图
	 * @param bill
	 *            单据数据包
	 * @param selectEntry
	 *            具体业务单据明细（用于加入对应字段）
	 * @param lotnumField
	 *            批号编号字段
	 */
	public static void showPageLotMainfileList(IFormPlugin form, IFormView view, DynamicObject bill, DynamicObject selectEntry, String lotnumField) {
		// Opening the picker requires the lot master to be enabled, a main org on the bill type
		// with a value filled in, and at least one bill configuration. Each failed check shows a
		// tip and returns without opening the form.
		if (isUseLotMainFile()) {

			MainEntityType entityType = (MainEntityType) bill.getDataEntityType();
			String mainOrg = entityType.getMainOrg();

			// Bill types whose metadata has no main org property return here with no message.
			if (mainOrg == null) {
				return;
			}

			DynamicProperty orgProp = entityType.getProperty(mainOrg);
			if (bill.get(mainOrg) == null) {
				view.showTipNotification(ResManager.loadKDString("请选择{0}。", "IM-W-068466", "scmc-im-business", orgProp.getDisplayName()));
				return;
			}
			String billtype = entityType.getName();
			@SuppressWarnings("unchecked")
			Set<DynamicObject> cfgDynamicObject = (Set<DynamicObject>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService",
					"getLotMainFileBillConfigByBillAndLotNum", new Object[] {billtype, selectEntry.getDataEntityType().getName(), bill, lotnumField });

			if (cfgDynamicObject == null || cfgDynamicObject.size() == 0) {
				view.showTipNotification(ResManager.loadKDString("读取不到批号单据配置。", "LotmainfileNoRule", "scmc-im-business"));
				return;
			}

			// The configuration set has no defined order, so when there are several
			// configurations, whichever element the copied list yields first supplies lotidfield.
			String lotidfield = new ArrayList<DynamicObject>(cfgDynamicObject).get(0).getString("lotidfield");

			QFilter filter = (QFilter) DispatchServiceHelper
					.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getLotMainfFileFilterByLotnum", new Object[] {bill, selectEntry, lotnumField });

			Map<String, Object> paramMap = new HashMap<>(4);
			paramMap.put("formId", "msmod_selectlot");
			paramMap.put("lotidfield", lotidfield);
			paramMap.put("lotnumfield", lotnumField);
			// The filter travels as a serialized string, or null when the service returns none.
			// The callback key "msmod_selectlot" is what the calling plugin receives when the
			// modal closes.
			paramMap.put("filter", filter == null ? null : filter.toSerializedString());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(form, "msmod_selectlot"));
			view.showForm(showParameter);
		} else {
			view.showTipNotification(ResManager.loadKDString("未启用批号主档。", "LotmainfileDisable", "scmc-im-business"));
			return;
		}
	}

	/**
	 * Sets lot ids on bill entries, and on "afterentity" sub-entries for the types in
	 * hasSubEntryBilltypes, from service match results keyed by billno, then entry key, then lot
	 * column name. It throws KDBizException if any match fails.
	 */
	public static void matchBillLotId(DynamicObject[] bills, String operate) {
		if (bills == null || bills.length == 0) {
			return;
		}

		String billtype = null;
		int billsize = bills.length;
		List<Long> billids = new ArrayList<>(billsize);
		boolean isHasSubEntry = false;
		boolean isFromDataBase = true;

		boolean dirtyflag = false;
		for (DynamicObject bill : bills) {
			// The bill type, origin and sub-entry flag are read from the first bill only and
			// applied to every bill in the array.
			if (billtype == null) {
				billtype = bill.getDynamicObjectType().getName();
				isFromDataBase = bill.getDataEntityState().getFromDatabase();
				isHasSubEntry = getHasSubEntry(billtype);
				
				// Unsaved bills, or a single bill with business changes in the watched columns,
				// use the per-bill service, which is sent the data packages. Otherwise only the
				// ids are sent, in one batch call.
				if(!isFromDataBase) {
					dirtyflag = true;
				}
				if(billsize == 1 && checkDirtyFlag(bill, isHasSubEntry)) {
					dirtyflag = true;
				}
			}
			Long billid = (Long) bill.getPkValue();
			billids.add(billid);
		}

		Map<String, Map<String, Map<String, Long>>> allLotMatchMap = null;
		if(dirtyflag) {
			allLotMatchMap = new HashMap<>();
			for (DynamicObject bill : bills) {
				allLotMatchMap.putAll((Map<String, Map<String, Map<String, Long>>>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService",
						"genLotBySingleOperate", new Object[] { billtype, operate, bill }));
			}
		}else {
			allLotMatchMap = (Map<String, Map<String, Map<String, Long>>>) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService",
					"genLotByOperate", new Object[] { billtype, operate, billids });

		}
		
		// With no matches, no bill is changed and no error is raised.
		if (allLotMatchMap.isEmpty()) {
			return;
		}
		
		// Lot objects are preloaded only for a single bill; with several bills, raw ids are set
		// instead.
		Map<Object, DynamicObject> lotDynamicObjects = getLotDynamicObjects(dirtyflag,billsize, allLotMatchMap);

		Map<String, Map<String, List<String>>> errBillsMap = new HashMap<>();

		for (DynamicObject bill : bills) {
			String billno = bill.getString("billno");
			if (!allLotMatchMap.containsKey(billno)) {
				continue;
			}

			Map<String, Map<String, Long>> billMatchMap = allLotMatchMap.get(billno);
			DynamicObjectCollection billentries = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject billentry : billentries) {
				// Entry keys look like "billentry.3"; they must match the keys the service uses in
				// billMatchMap.
				String billentrykey = new StringBuilder("billentry").append('.').append(billentry.getInt("seq")).toString();
				Set<String> errCols = setEntryLotidByMatch(billentry, billMatchMap, billentrykey, lotDynamicObjects);
				if (!errCols.isEmpty()) {
					assembErrMap(errBillsMap, billno, billentry, null);
				}

				if (isHasSubEntry) {
					String parentSeq = String.valueOf(billentry.getInt("seq"));
					DynamicObjectCollection subbillentries = billentry.getDynamicObjectCollection("afterentity");
					for (DynamicObject subbillentry : subbillentries) {
						// Sub-entry keys nest under the parent sequence, for example
						// "billentry.3.afterentity.2".
						String subbillentrykey = new StringBuilder("billentry").append('.').append(parentSeq).append('.').append("afterentity").append('.')
								.append(subbillentry.getInt("seq")).toString();
						Set<String> subErrCols = setEntryLotidByMatch(subbillentry, billMatchMap, subbillentrykey, lotDynamicObjects);
						if (!subErrCols.isEmpty()) {
							assembErrMap(errBillsMap, billno, subbillentry, parentSeq);
						}
					}
				}
			}
		}

		if (!errBillsMap.isEmpty()) {
			showMatchErrmsg(errBillsMap, billtype);
		}
	}

	/**
	 * For a single bill, collects every positive lot id across all matches and loads them from
	 * cache in one call, keyed by primary key. In every other case it returns an empty map.
	 */
	private static Map<Object, DynamicObject> getLotDynamicObjects(boolean dirtyflag, int billsize, Map<String, Map<String, Map<String, Long>>> allLotMatchMap) {
		if (billsize == 1) {
			Set<Long> lotids = new HashSet<>();
			for (Map<String, Map<String, Long>> billMatchMap : allLotMatchMap.values()) {
				for (Map<String, Long> billentryMatchMap : billMatchMap.values()) {
					for (Long lotid : billentryMatchMap.values()) {
						if (lotid > 0L) {
							lotids.add(lotid);
						}
					}
				}
			}
			if (!lotids.isEmpty()) {
				return BusinessDataServiceHelper.loadFromCache(lotids.toArray(), "bd_lot");
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * A positive id sets the preloaded lot object if there is one, otherwise the raw id. A
	 * negative id marks the column as failed, and zero leaves the column untouched. Entries with
	 * no key in the map return an empty set.
	 */
	private static Set<String> setEntryLotidByMatch(DynamicObject billentry, Map<String, Map<String, Long>> billMatchMap, String billentrykey,
			Map<Object, DynamicObject> lotDynamicObjects) {
		if (billMatchMap.containsKey(billentrykey)) {
			Set<String> errCols = new HashSet<>();
			Map<String, Long> billentryMatchMap = billMatchMap.get(billentrykey);
			for (Entry<String, Long> billentryMatchEntry : billentryMatchMap.entrySet()) {
				String lotidcol = billentryMatchEntry.getKey();
				Long lotid = billentryMatchEntry.getValue();

				if (lotid > 0L) {
					DynamicObject lotDynamicObject = lotDynamicObjects.get(lotid);
					if (lotDynamicObject != null) {
						billentry.set(lotidcol, lotDynamicObject);
					} else {
						billentry.set(lotidcol, lotid);
					}
				} else if (lotid < 0L) {
					errCols.add(lotidcol);
				}
			}
			return errCols;
		}
		return Collections.emptySet();
	}

	/**
	 * Groups failed rows by billno and then by entity type name. Sub-entry rows are recorded as
	 * "parent-seq", for example "3-2", and top-level rows as "3". The getOrDefault and put pair
	 * stores a newly created map or list only the first time it is needed.
	 */
	private static void assembErrMap(Map<String, Map<String, List<String>>> errBillsMap, String billno, DynamicObject billentry, String parantSeq) {
		String seq = String.valueOf(billentry.getInt("seq"));
		String entrytype = billentry.getDataEntityType().getName();
		Map<String, List<String>> errEntriesMap = errBillsMap.getOrDefault(billno, new HashMap<>());
		List<String> errEntries = errEntriesMap.getOrDefault(entrytype, new ArrayList<>());
		if (parantSeq != null) {
			errEntries.add(new StringBuilder(parantSeq).append('-').append(seq).toString());
		} else {
			errEntries.add(seq);
		}

		if (!errEntriesMap.containsKey(entrytype)) {
			errEntriesMap.put(entrytype, errEntries);
		}

		if (!errBillsMap.containsKey(billno)) {
			errBillsMap.put(billno, errEntriesMap);
		}
	}

	// 汇总批号已存在但物料不一致的分录行，并抛出异常
	private static void showMatchErrmsg(Map<String, Map<String, List<String>>> errBillsMap, String billtype) {
		// Builds one string: each billno followed by every entity display name with its row list,
		// printed through List.toString, such as "[3, 3-2]". It then always throws, which aborts
		// the caller's operation.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billtype);

		Map<String, EntityType> entrytypes = mainEntityType.getAllEntities();

		StringBuilder errEntryMsgBuilder = new StringBuilder();

		for (Entry<String, Map<String, List<String>>> errBillsEntry : errBillsMap.entrySet()) {
			String billno = errBillsEntry.getKey();
			errEntryMsgBuilder.append(billno);

			Map<String, List<String>> errEntriesMap = errBillsEntry.getValue();
			for (Entry<String, List<String>> errEntry : errEntriesMap.entrySet()) {
				String entrytype = errEntry.getKey();

				// Every entity type name collected in assembErrMap must exist among the bill
				// type's entities; otherwise getDisplayName fails on null.
				String entryname = entrytypes.get(entrytype).getDisplayName().getLocaleValue();

				errEntryMsgBuilder.append(entryname).append(ResManager.loadKDString("第", "LotMainFileEntryPre", "scmc-im-business"))
						.append(errEntry.getValue()).append(ResManager.loadKDString("行.", "LotMainFileEntryPost", "scmc-im-business"));
			}
		}

		throw new KDBizException(String.format(ResManager.loadKDString("以下单据分录的批号已存在,但物料不一致，请修改:%s。", "LotMainFileMaterialNotSame", "scmc-im-business"),
				errEntryMsgBuilder.toString()));
	}

	private static String ID_SUF = "_id";
	/**
	 * Head, entry and sub-entry fields, in plain and "_id" form, whose business change on a single
	 * bill forces per-bill generation in matchBillLotId.
	 */
	private static List<String> headColumns = Arrays.asList("org", "inorg", "outorg", "invscheme", "org" + ID_SUF, "inorg" + ID_SUF, "outorg" + ID_SUF,
			"invscheme" + ID_SUF);

	private static List<String> entryColumns = Arrays.asList("material", "lotnumber", "lot", "inlotnumber", "inlot", "material" + ID_SUF, "lot" + ID_SUF,
			"inlot" + ID_SUF);

	private static List<String> subentryColumns = Arrays.asList("material1", "lotnumber1", "lot1", "material1" + ID_SUF, "lot1" + ID_SUF);

	/**
	 * Returns true on the first match found: a changed watched head field, removed items at head
	 * level, a changed watched entry field, removed items on an entry, or a changed watched
	 * sub-entry field. Removed items are not checked on sub-entries.
	 */
	private static boolean checkDirtyFlag(DynamicObject bill, boolean isHasSubEntry) {
		DataEntityState state = bill.getDataEntityState();
		long dirtySize = StreamSupport.stream(state.getBizChangedProperties().spliterator(), false)
				.filter(dirtyProp -> {
					if (headColumns.contains(dirtyProp.getName())) {
						return true;
					}
					return false;
				}).count();
		if (dirtySize > 0L || state.getRemovedItems()) {
			return true;
		}

		DynamicObjectCollection billentries = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject billentry : billentries) {
			state = billentry.getDataEntityState();
			dirtySize = StreamSupport.stream(state.getBizChangedProperties().spliterator(), false)
					.filter(dirtyProp -> {
						if (entryColumns.contains(dirtyProp.getName())) {
							return true;
						}
						return false;
					}).count();

			if (dirtySize > 0L || state.getRemovedItems()) {
				return true;
			}
			
			if (isHasSubEntry) {
				DynamicObjectCollection subentries = billentry.getDynamicObjectCollection("afterentity");
				for (DynamicObject subentry : subentries) {
					state = subentry.getDataEntityState();

					dirtySize = StreamSupport.stream(state.getBizChangedProperties().spliterator(), false)
							.filter(dirtyProp -> {
								if (subentryColumns.contains(dirtyProp.getName())) {
									return true;
								}
								return false;
							}).count();

					if (dirtySize > 0L) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Only these bill types are walked for "afterentity" sub-entries in matchBillLotId and
	 * checkDirtyFlag.
	 */
	private static List<String> hasSubEntryBilltypes = Arrays.asList("im_adjustbill", "im_assembbill", "im_disassemblebill");
	// 是否有子分录
	private static boolean getHasSubEntry(String billtype) {
		if(hasSubEntryBilltypes.contains(billtype)) {
			return true;
		}
		return false;
	}
	
}
