/*
 * Keeps a workbench form's entry grid in step with copies of target bills held in the page cache,
 * so each grid row can be edited and written back to the bill and entry it came from. Target bills
 * come from BOTP pushes or from newTarBill. addEntryRowData then maps them into 'entryentity' rows
 * through the InterfaceCfgField list cached under 'interfaceFieldCache', and stores each bill
 * serialized in a JSON map under CAKEY_TAR_ENTITY_DYNAMIC_KEY, keyed by bill id. Row edits made
 * through setValue and setNullValue update the model cell and, through the row's billid and rowid,
 * the cached bill; reading a cached bill back needs the target entity type cached under
 * CAKEY_TAR_ENTITY_TYPE_KEY. The event helpers pass property and row changes between this view and
 * a detail or parent view through a shared 'cache_event_params' entry, while other page-cache keys
 * hold load times and the focus row index.
 */
package kd.scmc.im.business.workbench;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * Every member is static and no instance state exists, so all shared state between calls lives in
 * the given view's page cache and model.
 */
public class WorkbenchServiceHelper {

    private static final Log log = LogFactory.getLog(WorkbenchServiceHelper.class);

    /**
     * 目标实体缓存key
     */
    public static final String CAKEY_TAR_ENTITY_TYPE_KEY = "tarEntityType";

    /**
     * 动态对象缓存key
     */
    public static final String CAKEY_TAR_ENTITY_DYNAMIC_KEY = "tarEntityDynamic";

    /**
     * 源实体缓存key
     */
    public static final String CAKEY_SRC_ENTITY_TYPE_KEY = "srcEntityType";

    /**
     * 界面字段
     */
    private static final String INTERFACE_FIELD = "interfacefield";

    /**
     * 目标字段
     */
    private static final String TAR_BILL_FIELD = "tarbillfield";

    /**
     * 详情页面id
     */
    public static final String DETAIL_PAGE_ID = "detailPageId";

    /**
     * 焦点行
     */
    public static final String DETAIL_ROW_INDEX = "detail_row_index";

    /**
     * 数据加载时间
     */
    public static final String DATA_LOAD_TIME_CACHE_KEY = "data_load_time";

    /**
     * 每行数据加载时间
     */
    public static final String BILL_NO_LOAD_TIME_CACHE_KEY = "bill_no_load_time";

    /**
     * 通过任务单bill_id数据包下推，直接生成的数据列表
     *
     * @param taskDataColl
     * @param billNo
     * @param botp
     * @param view
     * @return
     */
    public static List<DynamicObject> getTarBillByBOTP(DynamicObjectCollection taskDataColl, String billNo, DynamicObject botp,
            IFormView view) {
        // An empty task collection means there is nothing to push; the not-found tip appears only
        // when the user typed a bill number, so an empty lookup with no number stays silent.
        if (taskDataColl == null || taskDataColl.isEmpty()) {
            if (StringUtils.isNotEmpty(billNo)) {
                view.showTipNotification(ResManager.loadKDString("录入失败，未找到单据或任务单。", "WorkbenchServiceHelper_1", "scmc-im-business", new Object[0]));
            }
            return Collections.emptyList();
        }

        // The push always runs and the error text is always built from its result, but pushed
        // bills are read back only on success, so a failed push returns the empty list.
        ConvertOperationResult convertOperationResult = PushServiceHelper.push(botp, taskDataColl);
        // Collections.emptyList is immutable, so a caller must not add to the returned list when
        // no bills were produced.
        List<DynamicObject> botpPushBill = Collections.emptyList();
        if (convertOperationResult.isSuccess()) {
            botpPushBill = PushServiceHelper.getBOTPPushBill(botp, convertOperationResult);
        }

        // Error text takes priority over the not-found tip, so at most one notification is shown.
        // For example, a successful push with no bills and billNo 'A001' shows the tip, while the
        // same result with an empty billNo shows nothing.
        StringBuilder tipInfo = getBOTPPushErrorInfo(convertOperationResult);
        if (tipInfo.length() > 0) {
            view.showErrorNotification(tipInfo.toString());
        } else if ((botpPushBill == null || botpPushBill.isEmpty()) && StringUtils.isNotEmpty(billNo)) {
            view.showTipNotification(ResManager.loadKDString("录入失败，未找到单据或任务单。", "WorkbenchServiceHelper_1", "scmc-im-business", new Object[0]));
        }

        return botpPushBill;
    }

    /**
     * 通过源单id列表下推，直接生成的数据列表
     *
     * @param srcIdList
     * @param botp
     * @param view
     * @return
     */
    public static List<DynamicObject> getTarBillByBOTP(List<Object> srcIdList, DynamicObject botp, IFormView view) {
        // Unlike the task-based overload, an empty id list always shows the not-found tip, because
        // there is no bill number to make it conditional.
        if (srcIdList == null || srcIdList.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("录入失败，未找到单据或任务单。", "WorkbenchServiceHelper_1", "scmc-im-business", new Object[0]));
            return Collections.emptyList();
        }

        ConvertOperationResult convertOperationResult = PushServiceHelper.push(botp, srcIdList);
        List<DynamicObject> botpPushBill = Collections.emptyList();
        if (convertOperationResult.isSuccess()) {
            botpPushBill = PushServiceHelper.getBOTPPushBill(botp, convertOperationResult);
        }

        StringBuilder tipInfo = getBOTPPushErrorInfo(convertOperationResult);
        if (tipInfo.length() > 0) {
            view.showErrorNotification(tipInfo.toString());
        } else if (botpPushBill == null || botpPushBill.isEmpty()) {
            // Shown whenever the push left no error text but produced no bills, whether it failed
            // silently or succeeded with nothing to return.
            view.showTipNotification(ResManager.loadKDString("录入失败，未找到单据或任务单。", "WorkbenchServiceHelper_1", "scmc-im-business", new Object[0]));
        }

        return botpPushBill;
    }

    /**
     * 获取BOTP下推错误信息
     *
     * @param convertOperationResult
     * @return
     */
    private static StringBuilder getBOTPPushErrorInfo(ConvertOperationResult convertOperationResult) {
        // Builds one line per fully failed source bill, each ending in a newline, so several
        // failed bills show up together in a single notification.
        StringBuilder tipInfo = new StringBuilder();

        List<SourceBillReport> billReports = convertOperationResult.getBillReports();
        String errTip = ResManager.loadKDString("单据", "WorkbenchServiceHelper_0", "scmc-im-business", new Object[0]);
        for (SourceBillReport billReport : billReports) {
            int failRowCount = billReport.getFailRowCount();
            int rowCount = billReport.getRowCount();
            // Only a bill whose every row failed is reported. For example, 3 failed of 3 rows
            // appends the localized bill label, the bill number in parentheses and the fail
            // message, while 2 failed of 3 adds nothing.
            if (failRowCount > 0 && rowCount == failRowCount) {
                tipInfo.append(errTip);
                tipInfo.append('(');
                tipInfo.append(billReport.getBillNo());
                tipInfo.append(')');
                tipInfo.append(billReport.getFailMessage());
                tipInfo.append('\n');
            }
        }
        // The overall message is used only as a fallback when the push failed but no single bill
        // had all its rows fail, so a failed push never yields empty text.
        if (!convertOperationResult.isSuccess() && tipInfo.length() == 0) {
            tipInfo.append(convertOperationResult.getMessage());
        }
        return tipInfo;
    }

    public static DynamicObjectCollection getCurrentUserTaskDataByTaskTypeId(long taskTypeId, String srcEntityNumber, String billNo) {
        // Selects task-manage records with task status 'A' for the given source entity and task
        // type whose business user's operator is the current user.
        QFilter taskManageQf = new QFilter("taskstatus", "=", "A");
        taskManageQf.and("srcobj.number", "=", srcEntityNumber);
        taskManageQf.and("bizuser.operatorid", "=", UserServiceHelper.getCurrentUserId());
        taskManageQf.and("tasktype", "=", taskTypeId);
        if (StringUtils.isNotBlank(billNo)) {
            // Several bill numbers may be typed separated by single spaces: 'A001 A002' becomes an
            // 'in' filter on both. Two spaces in a row add an empty token to the array.
            String[] splitBillNos = billNo.split(" ");
            taskManageQf.and("srcbillno", "in", splitBillNos);
        }
        // Returns plain query rows, not full bills, with the record id exposed under the alias
        // 'manangeid' next to the source id, entry id and bill number.
        DynamicObjectCollection taskDataColl = QueryServiceHelper.query("msbd_wb_task_manage",
                "id as manangeid,srcid,srcentryid,tasktype,srcentrykey,srcbillno", taskManageQf.toArray(), null);
        return taskDataColl;
    }

    public static void setEntryRowDynamicData(IFormView view, String id, String rowId, String key, Object value) {
        // Works on a deserialized copy of the cached bill, so nothing changes in the cache until
        // updateDynamicObjCache writes it back; a bill that is not cached is ignored.
        DynamicObject entryRowDynamicData = getEntryRowDynamicData(view, id);
        if (entryRowDynamicData == null) {
            return;
        }
        // A dotted key 'entry.field' targets entry rows. For example, 'entry.qty' with rowId '123'
        // sets qty only on the entry whose id string is '123'. Keys with more than two parts use
        // only the first two.
        String[] split = key.split("\\.");
        String entryKey = "";
        if (split.length >= 2) {
            entryKey = split[0];
            DynamicObjectCollection entryCol = entryRowDynamicData.getDynamicObjectCollection(entryKey);
            // Every entry with a matching id is updated; if none matches, the bill is unchanged
            // but is still written back to the cache.
            for (DynamicObject entryData : entryCol) {
                String oriRowId = entryData.getString("id");
                if (rowId.equals(oriRowId)) {
                    entryData.set(split[1], value);
                }
            }
        } else {
            entryRowDynamicData.set(key, value);
        }
        // The cache holds serialized strings, so changes to the deserialized object are kept only
        // after this write.
        updateDynamicObjCache(view, entryRowDynamicData);
    }

    public static void updateDynamicObjCache(IFormView view, DynamicObject billInfo) {
        IPageCache pageCache = view.getPageCache();
        // Serializes the bill as a one-element array, the same shape getEntryRowDynamicData reads
        // back with cacheData[0].
        String dy = DynamicObjectSerializeUtil.serialize(new Object[] {billInfo}, billInfo.getDynamicObjectType());
        String cacheDataStr = pageCache.get(CAKEY_TAR_ENTITY_DYNAMIC_KEY);
        // Reads the existing map first so that the other cached bills survive when the whole map
        // is rewritten.
        Map<String, String> cacheDataMap = SerializationUtils.fromJsonString(cacheDataStr, Map.class);
        String id = billInfo.getString("id");
        // The key is the bill id as a string, the same key addEntryRowData uses, so an existing
        // entry for this bill is replaced.
        cacheDataMap.put(id, dy);
        pageCache.put(CAKEY_TAR_ENTITY_DYNAMIC_KEY, SerializationUtils.toJsonString(cacheDataMap));
    }

    public static DynamicObject getEntryRowDynamicData(IFormView view, String id) {
        IPageCache pageCache = view.getPageCache();
        // Returns null when the target entity type, the cached map or this id is missing. The type
        // is needed because deserialization looks up the entity's metadata.
        String tarEntityType = pageCache.get(CAKEY_TAR_ENTITY_TYPE_KEY);
        if (StringUtils.isEmpty(tarEntityType)) {
            return null;
        }
        String cacheDataStr = pageCache.get(CAKEY_TAR_ENTITY_DYNAMIC_KEY);
        if (StringUtils.isEmpty(cacheDataStr)) {
            return null;
        }
        Map<String, String> cacheDataMap = SerializationUtils.fromJsonString(cacheDataStr, Map.class);
        String cacheDataDyStr = cacheDataMap.get(id);
        if (StringUtils.isEmpty(cacheDataDyStr)) {
            return null;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(tarEntityType);
        Object[] cacheData = DynamicObjectSerializeUtil.deserialize(cacheDataDyStr, dataEntityType);
        // Each call returns a fresh deserialized object, so changes to it affect neither the cache
        // nor objects returned earlier.
        DynamicObject dynamicObject = (DynamicObject) cacheData[0];
        return dynamicObject;
    }

    /**
     * Same lookup as getEntryRowDynamicData but returns the serialized text without deserializing
     * it; selectedFocusRow forwards this text to the detail view.
     */
    public static String getEntryRowStrData(IFormView view, String id) {
        IPageCache pageCache = view.getPageCache();
        String tarEntityType = pageCache.get(CAKEY_TAR_ENTITY_TYPE_KEY);
        if (StringUtils.isEmpty(tarEntityType)) {
            return null;
        }
        String cacheDataStr = pageCache.get(CAKEY_TAR_ENTITY_DYNAMIC_KEY);
        if (StringUtils.isEmpty(cacheDataStr)) {
            return null;
        }
        Map<String, String> cacheDataMap = SerializationUtils.fromJsonString(cacheDataStr, Map.class);
        String cacheDataDyStr = cacheDataMap.get(id);
        return cacheDataDyStr;
    }

    /**
     * Returns the raw cached entity number, or whatever the page cache gives for a missing key.
     */
    public static String getTargetEntityType(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        return pageCache.get(CAKEY_TAR_ENTITY_TYPE_KEY);
    }

    public static String getSrcEntityType(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        return pageCache.get(CAKEY_SRC_ENTITY_TYPE_KEY);
    }

    /**
     * Returns a new empty HashMap when nothing is cached, so callers can put into it and store it
     * back, as addEntryRowData does.
     */
    public static Map<String, String> getCacheDataMap(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String cacheDataStr = pageCache.get(CAKEY_TAR_ENTITY_DYNAMIC_KEY);
        if (StringUtils.isEmpty(cacheDataStr)) {
            return new HashMap<>();
        }
        Map<String, String> cacheDataMap = SerializationUtils.fromJsonString(cacheDataStr, Map.class);
        return cacheDataMap;
    }

    /**
     * 获取字段对照列表
     *
     * @param interfaceCfgDy
     * @return
     */
    public static List<InterfaceCfgField> getInterfaceFieldList(DynamicObject interfaceCfgDy) {
        // A null config yields an immutable empty list; otherwise each row of its 'entryentity'
        // becomes one InterfaceCfgField, in row order.
        if (interfaceCfgDy == null) {
            return Collections.emptyList();
        } else {
            DynamicObjectCollection interfaceCfgColl = interfaceCfgDy.getDynamicObjectCollection("entryentity");
            List<InterfaceCfgField> interfaceCfgFieldList = new ArrayList<>(interfaceCfgColl.size());
            for (DynamicObject interfaceColumn : interfaceCfgColl) {
                String interfaceFiled = interfaceColumn.getString("interfacefield");
                String tarBillFiled = interfaceColumn.getString("tarbillfield");
                String wbTab = interfaceColumn.getString("wbtab");
                boolean isShow = interfaceColumn.getBoolean("isshow");
                // The flag read from 'islock' is the one passed to setLock below.
                boolean isEdit = interfaceColumn.getBoolean("islock");
                boolean isMustInput = interfaceColumn.getBoolean("ismustinput");

                InterfaceCfgField interfaceCfgField = new InterfaceCfgField();
                interfaceCfgField.setInterfaceField(interfaceFiled);
                interfaceCfgField.setTarBillField(tarBillFiled);
                interfaceCfgField.setTab(wbTab);
                interfaceCfgField.setShow(isShow);
                interfaceCfgField.setLock(isEdit);
                interfaceCfgField.setMustInput(isMustInput);
                interfaceCfgFieldList.add(interfaceCfgField);
            }
            return interfaceCfgFieldList;
        }
    }

    /**
     * 工作台分录紧凑行，动态属性获取值
     *
     * @param billInfo 单据dy
     * @param entryInfo 分录行dy
     * @param field 字段|分录.字段
     * @return
     */
    public static Object getValue(DynamicObject billInfo, DynamicObject entryInfo, String field) {
        // A key 'entry.field' reads split[1] from the entry row and a plain key reads from the
        // bill. For example, 'entry.qty' with a null entry row, or a key with three parts, returns
        // null.
        String[] split = field.split("\\.");
        if (split.length == 2 && entryInfo != null) {
            return entryInfo.get(split[1]);
        } else {
            if (split.length == 1 && billInfo != null) {
                return billInfo.get(field);
            }
        }
        return null;
    }

    /**
     * 工作台分录紧凑行，动态属性设置值
     *
     * @param billInfo
     * @param entryInfo
     * @param field
     * @param value
     */
    public static void setValue(DynamicObject billInfo, DynamicObject entryInfo, String field, Object value) {
        // Uses the same key rule as getValue: if the matching object is null or the key has more
        // than one dot, nothing is set and nothing is reported.
        String[] split = field.split("\\.");
        if (split.length == 2 && entryInfo != null) {
            entryInfo.set(split[1], value);
        } else {
            if (split.length == 1 && billInfo != null) {
                billInfo.set(field, value);
            }
        }
    }

    /**
     * 获取目标单据分录的key
     *
     * @param fieldsMappingList
     * @return
     */
    public static String getTarBillEntryKey(List<InterfaceCfgField> fieldsMappingList) {
        /**
         * 如果含有"."符号的分录字段，则认为是目标单据的分录类型，进行分录拆分
         */
        Optional<InterfaceCfgField> firstTarBillEntryField = fieldsMappingList.stream().filter(p -> p.getTarBillField().contains(".")).findFirst();
        // Only the first dotted mapping decides the key. For example, 'entry.qty' gives 'entry'.
        // An empty result means every mapping reads from the bill header, and callers then build
        // one grid row per bill.
        String tarBillEntryKey = "";
        if (firstTarBillEntryField.isPresent()) {
            InterfaceCfgField firstTarBillEntryFieldOBj = firstTarBillEntryField.get();
            String tarBillField = firstTarBillEntryFieldOBj.getTarBillField();
            String[] keySplit = tarBillField.split("\\.");
            tarBillEntryKey = keySplit[0];
        }
        return tarBillEntryKey;
    }

    /**
     * 表格控件追加分录行
     *
     * @param fieldsMappingList
     * @param tarBillData
     * @param view
     */
    public static void appendEntryRow(List<InterfaceCfgField> fieldsMappingList, DynamicObject tarBillData, IFormView view) {
        IDataModel model = view.getModel();
        // 'entryentity' is the workbench grid; its field map supplies the interface properties
        // that setFieldValue uses to pick how to convert each value.
        EntryGrid entryGrid = view.getControl("entryentity");
        EntityType entityType = model.getDataEntityType().getAllEntities().get("entryentity");
        Map<String, IDataEntityProperty> fields = entityType.getFields();

        /**
         * 如果含有"."符号的分录字段，则认为是目标单据的分录类型，进行分录拆分
         */
        String tarBillEntryKey = getTarBillEntryKey(fieldsMappingList);
        if (StringUtils.isNotEmpty(tarBillEntryKey)) {
            DynamicObjectCollection tarBillEntryCollection = tarBillData.getDynamicObjectCollection(tarBillEntryKey);
            // Ids are fetched in one batch sized to the entry count, one per entry, though each is
            // used only when that entry's own id is 0.
            long[] ids = DB.genGlobalLongIds(tarBillEntryCollection.size());
            int j = 0;
            for (DynamicObject tarBillEntry : tarBillEntryCollection) {
                // The model row is created before appendRowByTarBillEntry runs, because that
                // method fetches the row by this index.
                int ridx = model.createNewEntryRow("entryentity");
                long id = ids[j];
                appendRowByTarBillEntry(fieldsMappingList, tarBillData, tarBillEntry, id, ridx, view);
                j++;
            }
        } else {
            // 创建新行，得到rowIndex
            int ridx = model.createNewEntryRow("entryentity");
            // Header-only branch: one grid row per bill, and billid and rowid are set here only if
            // a mapping names them.
            DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", ridx);
            for (InterfaceCfgField interfaceCfg : fieldsMappingList) {
                String interfaceField = interfaceCfg.getInterfaceField();
                String tarBillField = interfaceCfg.getTarBillField();
                IDataEntityProperty interfaceFieldProperty = fields.get(interfaceField);
                setFieldValue(tarBillData, entryRowEntity, interfaceField, tarBillField, interfaceFieldProperty, view);
            }
            // Referenced basedata on the row is loaded before binding, so the values sent to the
            // client include the loaded references.
            BusinessDataServiceHelper.loadRefence(new Object[] {entryRowEntity}, entryRowEntity.getDataEntityType());
            BindingContext bindCtx = new BindingContext(entryRowEntity.getDataEntityType(), entryRowEntity, ridx);
            List<Object> rowValues = entryGrid.getRowBindValue(bindCtx);
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            // Sends the bound row values to the client, in addition to the model row created
            // above.
            proxy.appendRow("entryentity", rowValues);
        }
    }

    /**
     * 通过目标单据的分录生成工作台分录行
     *
     * @param fieldsMappingList
     * @param tarBillData
     * @param tarBillEntry
     * @param newEntryId
     * @param ridx
     * @param view
     */
    public static void appendRowByTarBillEntry(List<InterfaceCfgField> fieldsMappingList, DynamicObject tarBillData,
            DynamicObject tarBillEntry, long newEntryId, int ridx, IFormView view) {
        IDataModel model = view.getModel();
        EntryGrid entryGrid = view.getControl("entryentity");
        EntityType entityType = model.getDataEntityType().getAllEntities().get("entryentity");
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        // The row at ridx must already exist in the model; callers create it or pass an existing
        // index.
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", ridx);
        // billid and rowid link the grid row back to the cached bill and entry;
        // setTarDynamicObjectValue and selectedFocusRow read them to locate the cache data.
        entryRowEntity.set("billid", tarBillData.getPkValue());
        // The entry's primary key must be a Long here; any other type fails the cast.
        long entryId = (long) tarBillEntry.getPkValue();
        // An unsaved entry has id 0, so it takes the pre-generated id and the same id is written
        // onto the entry, keeping grid rowid and entry id equal. For example, entryId 0 and
        // newEntryId 9001 make both 9001.
        if (entryId == 0) {
            entryRowEntity.set("rowid", newEntryId);
            tarBillEntry.set("id", newEntryId);
        } else {
            entryRowEntity.set("rowid", entryId);
        }
        for (InterfaceCfgField interfaceCfg : fieldsMappingList) {
            String interfaceField = interfaceCfg.getInterfaceField();
            IDataEntityProperty interfaceFieldProperty = fields.get(interfaceField);
            String tarBillField = interfaceCfg.getTarBillField();
            String[] keySplit = tarBillField.split("\\.");
            // Dotted mappings read the part after the dot from this entry, whatever the prefix,
            // while plain mappings read from the bill header, so one row mixes entry and header
            // values.
            if (keySplit.length >= 2) {
                tarBillField = keySplit[1];
                setFieldValue(tarBillEntry, entryRowEntity, interfaceField, tarBillField, interfaceFieldProperty, view);
            } else {
                setFieldValue(tarBillData, entryRowEntity, interfaceField, tarBillField, interfaceFieldProperty, view);
            }
        }
        BusinessDataServiceHelper.loadRefence(new Object[] {entryRowEntity}, entryRowEntity.getDataEntityType());
        BindingContext bindCtx = new BindingContext(entryRowEntity.getDataEntityType(), entryRowEntity, ridx);
        List<Object> rowValues = entryGrid.getRowBindValue(bindCtx);
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.appendRow("entryentity", rowValues);
    }

    /**
     * 字段赋值
     *
     * @param billData 目标单据dy
     * @param entryRowEntity 工作台单据dy
     * @param interfaceField 界面字段
     * @param tarBillField 目标单据字段
     * @param interfaceFieldProperty 界面字段属性
     * @param view
     */
    public static void setFieldValue(DynamicObject billData, DynamicObject entryRowEntity, String interfaceField,
            String tarBillField, IDataEntityProperty interfaceFieldProperty, IFormView view) {
        // Returns without touching the row when the target field is not a property of billData's
        // type, so a mapping to a field the type lacks is skipped silently.
        IDataEntityProperty tarBillFiledProperty = billData.getDataEntityType().getProperties().get(tarBillField);
        if (tarBillFiledProperty == null) {
            return;
        }
        try {
            Object tarFieldVal = billData.get(tarBillField);
            // A null source value clears the interface field; only 'bookdate' gets a fallback
            // value.
            if (Objects.isNull(tarFieldVal)) {
                entryRowEntity.set(interfaceField, null);
                // For 'bookdate', the bill field mapped to the 'bizdate' interface field is copied
                // into both the row and the target bill. When no 'bizdate' mapping exists,
                // getInterfaceFieldByKey gives an empty config whose empty target field skips the
                // copy.
                if ("bookdate".equals(interfaceField)) {
                    InterfaceCfgField interfaceFieldCfg = getInterfaceFieldByKey(getFieldsMappingList(view), "bizdate");
                    String bizDateTarBillField = interfaceFieldCfg.getTarBillField();
                    if (!StringUtils.isEmpty(bizDateTarBillField)) {
                        //通过界面映射关系获取目标单据的bizDate值
                        Object bizDate = null;
                        // If reading the bizdate field fails, the error is logged and bookdate is
                        // then set to null on both objects.
                        try {
                            bizDate = billData.get(bizDateTarBillField);
                        } catch (Exception e) {
                            log.error("获取目标单业务日期出错：", e);
                        }
                        entryRowEntity.set(interfaceField,bizDate);
                        billData.set(tarBillField,bizDate);
                    }
                }
                return;
            }

            //需要赋值给工作台似最终界面属性值
            if (interfaceFieldProperty instanceof BasedataProp) {
                /* 如果目标单据字段也是 BasedataProp, 即都是下拉框, 就存基础资料类型就好了 */
                if (tarBillFiledProperty instanceof BasedataProp) {
                    // When both fields are basedata, only the referenced id is copied into the
                    // '_id' companion field. For example, target 'supplier' sets row 'supplier_id'
                    // to the value of 'supplier.id'.
                    entryRowEntity.set(interfaceField + "_id", billData.get(tarBillField + ".id"));
                } else {//如果目标单据字段不是下拉框，拿当前值作为id赋值给目标单据的文本下拉框
                    // A plain target value is used as the basedata id, read with getLong when the
                    // reference id is a LongProp and with getString otherwise.
                    IDataEntityProperty refIdProp = ((BasedataProp) interfaceFieldProperty).getRefIdProp();
                    if (refIdProp instanceof LongProp) {
                        entryRowEntity.set(interfaceField + "_id", billData.getLong(tarBillField));
                    } else {
                        entryRowEntity.set(interfaceField + "_id", billData.getString(tarBillField));
                    }
                }
            } else {
                // Non-basedata interface fields take the raw target value unchanged.
                entryRowEntity.set(interfaceField, tarFieldVal);
            }
        } catch (Exception e) {
            // Any exception in assignment is logged and, when the interface property is known,
            // rethrown as a business error naming the field's display name. With no interface
            // property the error is only logged and the row keeps whatever was set.
            log.error("工作台字段赋值发生异常", e);
            if (interfaceFieldProperty != null) {
                LocaleString displayNameLocale = interfaceFieldProperty.getDisplayName();
                String displayName = displayNameLocale.getLocaleValue();
                throw new KDBizException(ResManager.loadKDString("界面字段“{0}”与目标单字段类型不一致，请联系管理员在工作台界面配置中修改后重试。",
                        "IM-D-671622", "scmc-im-business", new Object[] {displayName}));
            }
        }
    }

    /**
     * 更新一条分录记录
     *
     * @param tarBillData
     * @param rowId
     * @param rowIndex
     * @param view
     */
    public static void updateEntryRow(DynamicObject tarBillData, String rowId, int rowIndex, IFormView view) {
        // Rebuilds an existing grid row at rowIndex from the bill, using the mappings from the
        // page cache rather than a passed-in list.
        List<InterfaceCfgField> fieldsMappingList = getFieldsMappingList(view);
        IDataModel model = view.getModel();
        EntryGrid entryGrid = view.getControl("entryentity");
        EntityType entityType = model.getDataEntityType().getAllEntities().get("entryentity");
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        String tarBillEntryKey = getTarBillEntryKey(fieldsMappingList);
        if (StringUtils.isNotEmpty(tarBillEntryKey)) {
            DynamicObjectCollection tarBillEntryCollection = tarBillData.getDynamicObjectCollection(tarBillEntryKey);
            for (DynamicObject tarBillEntry : tarBillEntryCollection) {
                String entryPkValue = tarBillEntry.getString("id");
                // Only the entry whose id string equals rowId is rebuilt, and the method returns
                // right after; if no entry matches, nothing is updated.
                if (entryPkValue.equals(rowId)) {
                    long entryId = Long.parseLong(entryPkValue);
                    // The entry's own id is passed as the new id, so the row's rowid stays the
                    // same.
                    appendRowByTarBillEntry(fieldsMappingList, tarBillData, tarBillEntry, entryId, rowIndex, view);
                    return;
                }
            }
        } else {
            // Header-only branch: the row at rowIndex is refilled from the bill header in place.
            DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
            for (InterfaceCfgField interfaceCfg : fieldsMappingList) {
                String interfaceField = interfaceCfg.getInterfaceField();
                String tarBillField = interfaceCfg.getTarBillField();
                IDataEntityProperty interfaceFieldProperty = fields.get(interfaceField);
                setFieldValue(tarBillData, entryRowEntity, interfaceField, tarBillField, interfaceFieldProperty, view);
            }
            BusinessDataServiceHelper.loadRefence(new Object[] {entryRowEntity}, entryRowEntity.getDataEntityType());
            BindingContext bindCtx = new BindingContext(entryRowEntity.getDataEntityType(), entryRowEntity, rowIndex);
            List<Object> rowValues = entryGrid.getRowBindValue(bindCtx);
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            proxy.appendRow("entryentity", rowValues);
        }
    }

    /**
     * 获取字段对照列表
     *
     * @param view
     * @return
     */
    public static List<InterfaceCfgField> getFieldsMappingList(IFormView view) {
        // The mapping list is stored as JSON under 'interfaceFieldCache'; when it is missing an
        // empty list is returned, so the loops over it do nothing.
        String cacheStr = view.getPageCache().get("interfaceFieldCache");
        if (StringUtils.isEmpty(cacheStr)) {
            return Collections.emptyList();
        }
        return SerializationUtils.fromJsonStringToList(cacheStr, InterfaceCfgField.class);
    }

    public static Map<String, DynamicObject> getSingleRowDynamicData(IFormView view, String entryEntityKey) {
        Map<String, DynamicObject> entryMap = new HashMap<>();
        Map<String, String> cacheDataMap = getCacheDataMap(view);
        // An empty or missing cache gives an empty map without needing the target entity type.
        if (cacheDataMap == null || cacheDataMap.isEmpty()) {
            return new HashMap<>();
        }
        String targetEntityType = getTargetEntityType(view);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetEntityType);
        // Splits each cached bill into one copy per entry row, keyed by row id. For example, a
        // bill with entry rows 11 and 12 yields keys '11' and '12', each a full bill holding just
        // that row.
        for (Map.Entry<String, String> entry : cacheDataMap.entrySet()) {
            String cacheDataDyStr = entry.getValue();
            // This first copy is used only to list the entry rows.
            Object[] cacheData = DynamicObjectSerializeUtil.deserialize(cacheDataDyStr, dataEntityType);
            DynamicObject dynamicObject = (DynamicObject) cacheData[0];
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(entryEntityKey);
            for (DynamicObject row : entryEntity) {
                DynamicObjectCollection singleList = new DynamicObjectCollection();
                singleList.add(row);
                // A second deserialize per row gives each result its own bill object, so replacing
                // the entry collection on one copy leaves the others intact.
                DynamicObject rowBill = (DynamicObject) DynamicObjectSerializeUtil.deserialize(cacheDataDyStr, dataEntityType)[0];
                rowBill.set(entryEntityKey, singleList);
                // Rows with the same id in different bills overwrite each other, and the last one
                // read is kept.
                entryMap.put(row.getString("id"), rowBill);
            }
        }

        return entryMap;
    }

    public static InterfaceCfgField getInterfaceFieldByKey(List<InterfaceCfgField> fieldsMappingList, String key) {
        // The mapping whose interface field is the key is returned.
        Optional<InterfaceCfgField> firstTarBillEntryField = fieldsMappingList.stream().filter(p -> p.getInterfaceField().equals(key)).findFirst();
        // When several mappings share the key the first wins; when none matches, a new empty
        // InterfaceCfgField is returned instead of null, so callers can call its getters directly.
        return firstTarBillEntryField.orElseGet(InterfaceCfgField::new);
    }

    public static void setTarDynamicObjectValue(int rowIndex, String key, Object value, IFormView view) {
        IDataModel model = view.getModel();
        // Both columns are cast to String, so the model must hold string values in billid and
        // rowid or the cast fails.
        String billId = (String) model.getValue("billid", rowIndex);
        String rowId = (String) model.getValue("rowid", rowIndex);

        List<InterfaceCfgField> fieldsMappingList = getFieldsMappingList(view);
        // Only an exact match of the interface field is used here; a field with no mapping leaves
        // the cache unchanged.
        Optional<InterfaceCfgField> firstTarBillEntryField = fieldsMappingList.stream().filter(p -> p.getInterfaceField().equals(key)).findFirst();
        if (firstTarBillEntryField.isPresent()) {
            InterfaceCfgField firstTarBillEntryFieldOBj = firstTarBillEntryField.get();
            // The mapping's target field, plain or 'entry.field', names the property set on the
            // cached bill.
            setEntryRowDynamicData(view, billId, rowId, firstTarBillEntryFieldOBj.getTarBillField(), value);
        }
    }

    /**
     * Hands a field change from the workbench to its detail view: the event is stored under
     * 'propertyChangedEvent' in this view's 'cache_event_params', then the detail view's
     * 'handleevent' operation runs with that event id.
     */
    public static void sendPropertyChangeEvent(IFormView view, String key, Object newValue) {
        Map<String, Object> eventMap = new HashMap<>(2);
        eventMap.put("key", key);
        // Basedata values are sent as their primary key only; other values go into the map
        // unchanged.
        if (newValue instanceof DynamicObject) {
            eventMap.put("val", newValue == null ? null : ((DynamicObject) newValue).getPkValue());
        } else {
            eventMap.put("val", newValue);
        }
        IPageCache pageCache = view.getPageCache();
        String detailPageId = pageCache.get(DETAIL_PAGE_ID);
        IFormView detailView = view.getView(detailPageId);
        // Without a cached detail page id or an open detail view, nothing is cached or sent.
        if (detailView != null) {
            String cacheEventParams = pageCache.get("cache_event_params");
            Map<String, Map<String, Object>> eventParamMap = new HashMap<>();
            if (StringUtils.isNotEmpty(cacheEventParams)) {
                // Merging into the existing map keeps a pending 'rowChangedEvent' while replacing
                // any earlier property event.
                eventParamMap = (Map) SerializationUtils.fromJsonString(cacheEventParams, Map.class);
            }
            eventParamMap.put("propertyChangedEvent", eventMap);
            pageCache.put("cache_event_params", SerializationUtils.toJsonString(eventParamMap));
            // A failure in the operation or in sending the form action is logged and not thrown,
            // so the caller continues.
            try {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("eventid", "propertyChangedEvent");
                detailView.invokeOperation("handleevent", operateOption);
                view.sendFormAction(detailView);
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Sends a change in the other direction, from a detail view to its parent: the event goes into
     * the parent's page cache and the parent's 'propertyChangedEvent' operation is invoked. Unlike
     * sendPropertyChangeEvent, exceptions reach the caller.
     */
    public static void detailSendPropertyChangeEvent(IFormView view, String key, Object newValue) {
        Map<String, Object> eventMap = new HashMap<>(2);
        eventMap.put("key", key);
        if (newValue instanceof DynamicObject) {
            eventMap.put("val", newValue == null ? null : ((DynamicObject) newValue).getPkValue());
        } else {
            eventMap.put("val", newValue);
        }
        String parentPageId = view.getFormShowParameter().getParentPageId();
        IFormView parentView = view.getView(parentPageId);
        if (parentView != null) {
            // Merges into the parent's existing 'cache_event_params' so other pending events there
            // are kept.
            String cacheEventParams = parentView.getPageCache().get("cache_event_params");
            Map<String, Map<String, Object>> eventParamMap = new HashMap<>();
            if (StringUtils.isNotEmpty(cacheEventParams)) {
                eventParamMap = (Map) SerializationUtils.fromJsonString(cacheEventParams, Map.class);
            }
            eventParamMap.put("propertyChangedEvent", eventMap);
            parentView.getPageCache().put("cache_event_params", SerializationUtils.toJsonString(eventParamMap));
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("eventid", "propertyChangedEvent");
            parentView.invokeOperation("propertyChangedEvent", operateOption);
            view.sendFormAction(parentView);
        }
    }

    /**
     * Uses the same mechanism as sendPropertyChangeEvent but stores the caller's map unchanged
     * under 'rowChangedEvent'.
     */
    public static void sendRowChangeEvent(IFormView view, Map<String, Object> eventMap) {
        IPageCache pageCache = view.getPageCache();
        String detailPageId = pageCache.get(DETAIL_PAGE_ID);
        IFormView detailView = view.getView(detailPageId);
        if (detailView != null) {
            String cacheEventParams = pageCache.get("cache_event_params");
            Map<String, Map<String, Object>> eventParamMap = new HashMap<>();
            if (StringUtils.isNotEmpty(cacheEventParams)) {
                eventParamMap = (Map) SerializationUtils.fromJsonString(cacheEventParams, Map.class);
            }
            eventParamMap.put("rowChangedEvent", eventMap);
            pageCache.put("cache_event_params", SerializationUtils.toJsonString(eventParamMap));

            try {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("eventid", "rowChangedEvent");
                detailView.invokeOperation("handleevent", operateOption);
                view.sendFormAction(detailView);
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * 清空工作台分录及目标单缓存
     *
     * @param view
     */
    public static void clearEntryData(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Deletes every grid row by listing the indexes 0 to n-1; for example, 3 rows gives {0, 1,
        // 2}.
        int rowCount = entryEntity.getRowCount();
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        model.deleteEntryRows("entryentity", rows);
        // Only the cached bills are dropped; the entity type, mappings, load times and focus index
        // stay in the page cache.
        view.getPageCache().remove(CAKEY_TAR_ENTITY_DYNAMIC_KEY);
    }

    /**
     * 数据添加到工作台分录中
     *
     * @param tarBillList 目标单据
     * @param view
     */
    public static void addEntryRowData(List<DynamicObject> tarBillList, IFormView view) {
        // The mappings are read once and used for every bill in the list.
        List<InterfaceCfgField> fieldsMappingList = getFieldsMappingList(view);
        IDataModel model = view.getModel();
        // Rows are built between beginInit and endInit, so values are set in the model's init
        // state, and the grid is refreshed once by updateView at the end.
        model.beginInit();
        // Starts from the existing map, so bills loaded earlier stay cached and a bill with the
        // same id is replaced.
        Map<String, String> cacheMap = WorkbenchServiceHelper.getCacheDataMap(view);
        for (DynamicObject tarBillData : tarBillList) {
            appendEntryRow(fieldsMappingList, tarBillData, view);
            String id = tarBillData.getString("id");
            String dy = DynamicObjectSerializeUtil.serialize(new Object[] {tarBillData}, tarBillData.getDynamicObjectType());
            cacheMap.put(id, dy);
        }
        model.endInit();
        // The map is written to the page cache only after every bill has been appended, in one
        // write.
        view.getPageCache().put(CAKEY_TAR_ENTITY_DYNAMIC_KEY, SerializationUtils.toJsonString(cacheMap));
        view.updateView("entryentity");
    }

    /**
     * 调度执行任务反馈
     *
     * @param taskData
     * @param srcEntityNumber
     * @param taskTypeId
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> doTaskComplete(List<Map<String, String>> taskData, String srcEntityNumber, long taskTypeId) {
        // Calls 'completeWbTask' of the 'WorkBenchTaskCompleteService' service of app 'msbd' in
        // cloud 'mpscmm' with the three arguments as given, and returns that service's result map
        // cast without checks.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "WorkBenchTaskCompleteService",
                "completeWbTask", new Object[] {taskData, srcEntityNumber, taskTypeId});
        return result;
    }

    /**
     * 针对空值处理
     * 
     * @param key
     * @param rowIndex
     * @param view
     */
    public static void setNullValue(String key, int rowIndex, IFormView view) {
        IDataModel model = view.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Keys that are not fields of the form are ignored without error.
        boolean containsKey = allFields.containsKey(key);
        if (!containsKey) {
            return;
        }
        // A rowIndex of -1 means a header field, which is cleared in the model only; any other
        // index clears the row cell and the mapped field of the cached bill.
        if (rowIndex == -1) {
            view.getModel().setValue(key, null);
        } else {
            view.getModel().setValue(key, null, rowIndex);
            setTarDynamicObjectValue(rowIndex, key, null, view);
        }
    }

    /**
     * 设置界面字段值，分录行同时更新目标单缓存
     * 
     * @param key
     * @param value
     * @param rowIndex
     * @param view
     */
    public static void setValue(String key, Object value, int rowIndex, IFormView view) {
        IDataModel model = view.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Uses the same key check and -1 header rule as setNullValue.
        boolean containsKey = allFields.containsKey(key);
        if (!containsKey) {
            return;
        }
        if (rowIndex == -1) {
            view.getModel().setValue(key, value);
        } else {
            view.getModel().setValue(key, value, rowIndex);
            // The model cell is set first and the cached target bill second, through the row's
            // billid and rowid and the field mapping.
            setTarDynamicObjectValue(rowIndex, key, value, view);
        }
    }

    /**
     * Refreshes one field on the client: the header field for -1, otherwise a single cell; unknown
     * keys do nothing.
     */
    public static void updateView(String key, int rowIndex, IFormView view) {
        IDataModel model = view.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        boolean containsKey = allFields.containsKey(key);
        if (!containsKey) {
            return;
        }
        if (rowIndex == -1) {
            view.updateView(key);
        } else {
            view.updateView(key, rowIndex);
        }
    }

    public static Object getValue(String key, int rowIndex, IFormView view) {
        IDataModel model = view.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        boolean containsKey = allFields.containsKey(key);
        // Returns null both for an unknown key and for an empty value, so callers cannot tell the
        // two apart.
        if (!containsKey) {
            return null;
        }
        Object value;
        if (rowIndex == -1) {
            value = view.getModel().getValue(key);
        } else {
            value = view.getModel().getValue(key, rowIndex);
        }
        return value;
    }

    public static void setValueNoChange(String key, Object value, int rowIndex, IFormView view) {
        IDataModel model = view.getModel();
        // Sets the value in init state; the cached-bill update inside setValue still runs.
        model.beginInit();
        WorkbenchServiceHelper.setValue(key, value, rowIndex, view);
        model.endInit();
        // For rowIndex -1 the change goes to the parent view through
        // detailSendPropertyChangeEvent; for a row it goes to the detail view through
        // sendPropertyChangeEvent.
        if (rowIndex == -1) {
            detailSendPropertyChangeEvent(view, key, value);
        } else {
            sendPropertyChangeEvent(view, key, value);
        }
        WorkbenchServiceHelper.updateView(key, rowIndex, view);
    }

    public static Date parseDate(String dateStr) {
        // Parses 'yyyy-MM-dd'; empty input gives null, and a parse error is logged and also gives
        // null.
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }
        Date date = null;
        // Created on every call; SimpleDateFormat instances are not thread-safe and must not be
        // shared across threads.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = sd.parse(dateStr);
        } catch (ParseException e) {
            log.error("日期转换错误 in WorkbenchServiceHelper.parseDate", e);
        }
        return date;
    }

    /**
     * 设置界面属性：是否锁定，是否显示
     * 
     * @param view
     */
    public static void setPageShowProperty(IFormView view, boolean dataFromBOTP) {
        // For each mapping, sets the must-input flag when the field has a FieldEdit control and
        // sets its visibility, then enables or disables the field cell by cell across every grid
        // row.
        int rowCount = view.getModel().getEntryRowCount("entryentity");
        List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(view);
        for (InterfaceCfgField interfaceCfgField : fieldsMappingList) {
            String interfaceField = interfaceCfgField.getInterfaceField();
            boolean isShow = interfaceCfgField.getShow();
            boolean isLock = interfaceCfgField.getLock();
            boolean isMustInput = interfaceCfgField.getMustInput();
            // getControl may return null for a field with no editor on the form; visibility and
            // cell locking are still applied.
            FieldEdit control = view.getControl(interfaceField);
            if (control != null) {
                control.setMustInput(isMustInput);
            }
            view.setVisible(isShow, interfaceField);

            for (int i = 0; i < rowCount; i++) {
                DynamicObject rowData = view.getModel().getEntryRowEntity("entryentity", i);
                String billNo = (String) rowData.get("billno");
                // A row with a non-empty billno is locked for every mapped field, even when the
                // mapping's lock flag is false.
                if (StringUtils.isNotEmpty(billNo)) {
                    view.setEnable(Boolean.FALSE, i, interfaceField);
                } else {
                    // Other rows are locked when the mapping's lock flag is set or the conditional
                    // rule locks them, and are explicitly re-enabled otherwise.
                    boolean conditionLock = WorkbenchFieldsConditionShowAndLockHelper.isLock(rowData, dataFromBOTP, interfaceField);
                    if (isLock || conditionLock) {
                        view.setEnable(Boolean.FALSE, i, interfaceField);
                    } else {
                        view.setEnable(Boolean.TRUE, i, interfaceField);
                    }
                }

            }
        }
    }

    /**
     * 是否是由BOTP下推生成的目标单
     * 
     * @return
     */
    public static boolean isDataFromBOTP(IFormView view) {
        String dataFromBOTPStr = view.getPageCache().get("dataFromBOTP");
        boolean dataFromBOTP = false;
        // Only the exact string 'true' counts; a missing entry or any other text gives false.
        if ("true".equals(dataFromBOTPStr)) {
            dataFromBOTP = true;
        }
        return dataFromBOTP;
    }

    /**
     * 创建一张目标单
     * 
     * @param tarEntityNumber
     * @param view
     * @return
     */
    public static DynamicObject newTarBill(String tarEntityNumber, IFormView view) {
        DynamicObject bizObj = BusinessDataServiceHelper.newDynamicObject(tarEntityNumber);
        // A text primary key gets a generated string id and any other key type gets a global long
        // id, so the new bill can be cached by id before it is saved.
        ISimpleProperty primaryKey = bizObj.getDataEntityType().getPrimaryKey();
        if (primaryKey instanceof TextProp) {
            bizObj.set("id", DB.genStringId(""));
        } else {
            bizObj.set("id", DB.genGlobalLongId());
        }
        List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(view);
        String tarBillEntryKey = WorkbenchServiceHelper.getTarBillEntryKey(fieldsMappingList);
        // When the mappings name an entry, one blank entry with its own long id is added, so
        // appendRowByTarBillEntry gets a non-zero id and keeps it as the row's rowid.
        if (StringUtils.isNotEmpty(tarBillEntryKey)) {
            DynamicObjectCollection entryDataCollection = bizObj.getDynamicObjectCollection(tarBillEntryKey);
            DynamicObject newEntry = entryDataCollection.addNew();
            newEntry.set("id", DB.genGlobalLongId());
        }
        return bizObj;
    }

    public static int getFocusLineIndex(IFormView view) {
        // Returns -1 when no index is cached or the cached text is not a number; the parse error
        // is logged.
        String cacheIndex = view.getPageCache().get(DETAIL_ROW_INDEX);
        int detailIndex = -1;
        if (StringUtils.isNotBlank(cacheIndex)) {
            try {
                detailIndex = Integer.parseInt(cacheIndex);
            } catch (NumberFormatException e) {
                log.error("获取焦点行出错：", e);
            }
        }
        return detailIndex;
    }

    public static void selectedFocusRow(IFormView view) {
        int focusLineIndex = getFocusLineIndex(view);
        // The cached index must fall within the entry collection for the get below.
        if (focusLineIndex >= 0) {
            EntryGrid control = view.getControl("entryentity");
            control.selectRows(focusLineIndex);
            DynamicObjectCollection entryDataColl = (DynamicObjectCollection) view.getModel().getDataEntity(true).get("entryentity");
            DynamicObject rowData = entryDataColl.get(focusLineIndex);
            String billId = rowData.getString("billid");
            String rowId = rowData.getString("rowid");
            // The bill text may be null when that bill is not cached; it is sent to the detail
            // view as it is.
            String entryRowDynamicDataStr = getEntryRowStrData(view, billId);
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put("rowId", rowId);
            paramMap.put("rowData", entryRowDynamicDataStr);
            sendRowChangeEvent(view, paramMap);
        }
    }

    /**
     * 设置单据数据加载时间
     * 
     * @param view
     */
    public static void setDataLoadTime(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        // Stored as epoch milliseconds in string form.
        pageCache.put(DATA_LOAD_TIME_CACHE_KEY, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 获取单据数据加载时间
     * 
     * @param view
     * @return
     */
    public static long getDataLoadTime(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String loadTimeStr = pageCache.get(DATA_LOAD_TIME_CACHE_KEY);
        // Falls back to the current time when nothing is stored, so a comparison against it shows
        // no time elapsed.
        if (StringUtils.isNotBlank(loadTimeStr)) {
            return Long.parseLong(loadTimeStr);
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * 设置单据编号加载时间
     * 
     * @param view
     */
    public static void setBillNoLoadTime(IFormView view, String... billNos) {
        IPageCache pageCache = view.getPageCache();
        String billNoTimeStr = pageCache.get(BILL_NO_LOAD_TIME_CACHE_KEY);
        // Stamps every given bill number with the same current time, keeping earlier entries;
        // calling with no numbers just rewrites the existing map.
        Map<String, Long> billNoTimeMap = new HashMap<>(16);
        if (StringUtils.isNotBlank(billNoTimeStr)) {
            billNoTimeMap = SerializationUtils.fromJsonString(billNoTimeStr, Map.class);
        }
        long nowTime = System.currentTimeMillis();
        for (String billNo : billNos) {
            billNoTimeMap.put(billNo, nowTime);
        }
        String timeMapStr = SerializationUtils.toJsonString(billNoTimeMap);
        pageCache.put(BILL_NO_LOAD_TIME_CACHE_KEY, timeMapStr);
    }

    /**
     * 获取全部单据编号加载时间
     * 
     * @param view
     * @return
     */
    public static Map<String, Long> getBillNoLoadTimeMap(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String billNoTimeStr = pageCache.get(BILL_NO_LOAD_TIME_CACHE_KEY);
        // Returns a new empty map when nothing is stored, otherwise the whole deserialized map.
        Map<String, Long> billNoTimeMap = new HashMap<>(16);
        if (StringUtils.isNotBlank(billNoTimeStr)) {
            billNoTimeMap = SerializationUtils.fromJsonString(billNoTimeStr, Map.class);
        }
        return billNoTimeMap;
    }

    /**
     * 获取单据编号加载时间
     * 
     * @param view
     * @param billNo
     * @return
     */
    public static long getBillNoLoadTime(IFormView view, String billNo) {
        IPageCache pageCache = view.getPageCache();
        String billNoTimeStr = pageCache.get(BILL_NO_LOAD_TIME_CACHE_KEY);
        Map<String, Long> billNoTimeMap = new HashMap<>(16);
        if (StringUtils.isNotBlank(billNoTimeStr)) {
            billNoTimeMap = SerializationUtils.fromJsonString(billNoTimeStr, Map.class);
        }
        Long time = billNoTimeMap.get(billNo);
        // An unknown bill number gets the current time, the same fallback that getDataLoadTime
        // uses.
        if (time == null) {
            time = System.currentTimeMillis();
        }
        return time;
    }
}
