/*
 * Seeds per-organization planning setup data. It records which initialization steps an
 * organization still has pending, runs them on request, and then marks them done. Steps run either
 * by executing preset SQL scripts or by cloning serialized template records into copies owned by
 * the organization. initMrpData dispatches each step to initData or initException; initData picks
 * the preset numbers to create and hands each to insertData, which chooses between
 * insertPrivateData and insertSharedData. Both branches seed dependent entities first through
 * loopInsertValue, and every insertData call ends by clearing base data caches for the entity and
 * organization.
 */
package kd.scmc.im.business.helper.invplan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.SAXReaderUtil;
import kd.scmc.im.consts.InvPlanConst;
import kd.scmc.im.enums.InitContextEnum;

import org.dom4j.Document;

/**
 * Holds only static members and no mutable fields, so calls share state only through the database,
 * caches and the current request context.
 */
public class InvPlanInitHelper {

    private static final Log log = LogFactory.getLog(InvPlanInitHelper.class);
    // 创建组织
    private static final String CREATEORG = "createorg";
    // 是否红色灯号
    private static final String ISREDLIGHT = "isredlight";
    // 是否黄色灯号
    private static final String ISYELLOWLIGHT = "isyellowlight";
    // 是否绿灯灯号
    private static final String ISGREENLIGHT = "isgreenlight";
    // 是否显示
    private static final String ISSHOW = "isshow";
    // 优先级
    private static final String PRIORITY = "priority";
    // 异常分组
    private static final String MRP_EXCEPTIONGROUP = "mrp_exceptiongroup";
    // 事件定义
    private static final String MRP_DEFINITIONEXCEPTION = "mrp_definitionexception";
    // 编码
    private static final String NUMBER = "number";
    // 状态
    private static final String STATUS = "status";
    // 名称
    private static final String NAME = "name";
    // 启用
    private static final String ENABLE = "enable";
    // 状态
    private static final String INIT_STATUS = "initstatus";
    // 创建人
    private static final String CREATOR = "creator";
    // 创建时间
    private static final String CREATETIME = "createtime";
    // 策略
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    // 是否可见
    private static final String ISVISIBLE = "isvisible";
    // 分组
    private static final String GROUP = "group";

    /**
     * 初始化配置数据
     * 
     * @param orgId 组织ID
     */
    public static void initConfigData(long orgId) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        List<DynamicObject> list = new ArrayList<>(8);
        // Starts from every enum constant and strikes out each type already recorded for the org,
        // so only missing steps get a new row; an inittype string that matches no constant maps to
        // null and is skipped.
        List<InitContextEnum> values = new ArrayList<InitContextEnum>(Arrays.asList(InitContextEnum.values()));
        DataSet initItems = QueryServiceHelper.queryDataSet(InvPlanInitHelper.class.getName(), "im_invplaninit", "inittype", new QFilter[]{qFilter}, null);
        while(initItems.hasNext()) {
            Row row = initItems.next();
            InitContextEnum initEnum = InitContextEnum.fromName(row.getString("inittype"));
            if(initEnum != null) {
                values.remove(initEnum);
            }
        }
        // Each new row starts with initstatus "0", which initMrpData later sets to "1"; if every
        // type already exists, an empty array is passed to save.
        for(InitContextEnum initContextEnum : values) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("im_invplaninit");
            data.set("org", orgId);
            data.set("createtime", new Date());
            data.set("creator", RequestContext.get().getCurrUserId());
            data.set("initstatus", "0");
            data.set("inittype", initContextEnum.getName());
            data.set("inittext", initContextEnum.getValue());

            list.add(data);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * 初始化Mrp配置数据
     *
     * @param useOrgId 使用组织ID
     * @param idList 需要更新的ID集合
     * @param calcId 基础计算ID
     */
    public static void initMrpData(long useOrgId, List<Long> idList, long calcId) {
        // An empty id list does nothing at all, not even the status update below.
        if(!idList.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", idList);
            List<InitContextEnum> initEnums = new ArrayList<>(idList.size());
            DataSet dataSet = QueryServiceHelper.queryDataSet(InvPlanInitHelper.class.getName(), "im_invplaninit", "id,inittype", new QFilter[]{qFilter}, null);
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                InitContextEnum initEnum = InitContextEnum.fromName(row.getString("inittype"));
                if(initEnum != null) {
                    initEnums.add(initEnum);
                }
            }
            // Every step here reloads, so existing preset rows are rewritten. For AlgoModule a
            // positive calcId seeds only the business plan, while 0 or a negative value seeds the
            // calculation plan, which itself pulls in business plans.
            for(InitContextEnum initEnum : initEnums) {
                switch(initEnum) {
                    case ResModule:
                        initData(useOrgId, "mrp_resourceregister_cf", true);
                        break;
                    case AlgoModule:
                        if(calcId > 0) {
                            initData(useOrgId, "mrp_businessplan", true);
                        } else {
                            initData(useOrgId, "mrp_calplanconfig", true);
                        }
                        break;
                    case ExceptionMsg:
                        InvPlanInitHelper.initException(useOrgId);
                        break;
                    default:break;
                }
            }

            // 更新状态
            long userId = RequestContext.get().getCurrUserId();
            Timestamp timestamp = new Timestamp(new Date().getTime());
            // Every id in idList is marked "1", including ids whose inittype matched no enum
            // constant, because the loop runs over idList rather than over the matched steps; one
            // batch with one parameter row per id.
            String updateSql = "update t_im_invplaninit set finitstatus = '1',fmodifierid = ?, fmodifytime = ? where fid = ?";
            List<Object[]> params = new ArrayList<>(idList.size());
            for(Long id : idList) {
                Object[] p = {userId, timestamp, id};
                params.add(p);
            }
            DB.executeBatch(new DBRoute("scm"), updateSql, params);
        }

    }

    /**
     *
     * 初始化数据
     * @param orgId 组织
     * @param entity 实体
     * @param isReload 是否替换
     */
    public static void initData(long orgId, String entity, boolean isReload) {
        // A blank entity, or an entity with no preset SQL map, is a silent no-op; the map is keyed
        // by record number, each value being the script that creates that record.
        if(StringUtils.isBlank(entity)) {
            return;
        }
        // 获取实体的初始化Sql，没有则直接退出
        Map<String, String> initSql = (Map) InvPlanConst.SQL.get(entity);
        if(initSql == null) {
            return;
        }
        String defaultCtrlStrategy = getDefaultCtrlStrategy(entity);

        // The org and user are loaded once from cache and passed through every nested insert,
        // including dependents.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        // Parameters are built once for this top entity; dependents seeded later build their own
        // in loopInsertValue.
        Object[] value = getInsertValue(entity, defaultCtrlStrategy, orgId);
        Map<String, String> exeSqls = new HashMap<>(initSql.size());
        // Strategy "7", returned for the calculation plan and business plan, is handled as
        // organization-owned data; every other entity gets "5" and takes the shared path.
        boolean isPrivate = StringUtils.equals(defaultCtrlStrategy, "7");
        Map<String, Long> oldPrivateDataId = null;
        // On reload every preset number is rerun, and for private entities the org's existing ids
        // per number are gathered so rewritten copies keep them. Without reload only numbers not
        // yet present are run, checked within the org for private entities and across all rows
        // otherwise.
        if(isReload) {
            if (isPrivate) {
                oldPrivateDataId = getPrivateOldData(entity, initSql.keySet(), orgId);
            }
            exeSqls.putAll(initSql);
        } else {
            for (Entry<String, String> entry : initSql.entrySet()) {
                // 未覆盖初始数据时，不存在即覆盖
                QFilter qFilter = new QFilter(NUMBER, "=", entry.getKey());
                if(isPrivate) {
                    qFilter.and(new QFilter(CREATEORG, "=", orgId));
                }
                if(!QueryServiceHelper.exists(entity, new QFilter[]{qFilter})) {
                    exeSqls.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // 获取实体预留ID
        Map<String, Long> idMap = (Map) InvPlanConst.DATA_IDS.getOrDefault(entity, new HashMap<>(0));
        // Each selected number is inserted with its reserved id and, for a private reload, the
        // org's existing id for that number, else null.
        for (Entry<String, String> entry : exeSqls.entrySet()) {
            Long id = idMap.getOrDefault(entry.getKey(), 0L);
            Long oldId = oldPrivateDataId != null ? oldPrivateDataId.get(entry.getKey()) : null;
            insertData(isPrivate, isReload, entity, id, entry.getKey(), entry.getValue(), org, user, value, oldId);
        }
    }

    /**
     * 清除基础资料的缓存
     */
    private static void clearCache(String entity, Long useorgId) {
        // Runs after every insertData call: drops the entity's filter cache for the organization,
        // then refreshes the use range for a one-element org list.
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache(entity, useorgId);
        List<Long> orgIdList = new ArrayList<>(8);
        orgIdList.add(useorgId);
        BaseDataServiceHelper.refreshBaseDataUseRange(entity, orgIdList);
    }

    /**
     * 获取组织下已有的私有基础资料
     *
     * @param entity 实体
     * @param nums 编码集合
     * @param orgId 使用组织ID
     * @return Map<编码, ID>
     */
    private static Map<String, Long> getPrivateOldData(String entity, Set<String> nums, Long orgId) {
        // Maps number to id for rows created by the organization; if two rows share a number the
        // later row read wins, and numbers with no row are absent, so lookups return null.
        Map<String, Long> oldPrivateDataId = new HashMap<>(nums.size());
        QFilter qFilter = new QFilter(NUMBER, "in", nums);
        qFilter.and(new QFilter(CREATEORG, "=", orgId));
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(InvPlanInitHelper.class.getName(), entity, "number,id", new QFilter[]{qFilter}, null)) {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                oldPrivateDataId.put(row.getString(NUMBER), row.getLong("id"));
            }
        }

        return oldPrivateDataId;
    }

    /**
     * 新增私有、共享数据
     *
     * @param isPrivate 是否为私有
     * @param isReload 是否替换
     * @param entity 实体
     * @param id 预留ID
     * @param num 编码
     * @param sql 初始化Sql
     * @param org 组织
     * @param user 用户
     * @param value 插入值（除实体基础事务外数据参数）
     * @param oldId 已有数据ID
     * @return 数据ID
     */
    private static Long insertData(boolean isPrivate, boolean isReload, String entity, Long id, String num, String sql, DynamicObject org, DynamicObject user, Object[] value, Long oldId) {
        Long result;
        // Private data takes the clone path only when a row with the reserved id already exists;
        // otherwise, and for every shared entity, the preset SQL is executed.
        if(isPrivate && QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", id)})) {
            result = insertPrivateData(entity, id, num, org, user, oldId, isReload);
        } else {
            result = insertSharedData(entity, sql, id, org, value, user, isReload);
        }
        // A null org clears the cache for org 0.
        Long orgId = org == null ? 0L : org.getLong("id");
        clearCache(entity, orgId);
        return result;
    }

    /**
     * 插入共享数据
     * 假如是计算方案，需要将业务计划一并插入
     * 假如是业务计划，需要将算法注册和单据字段匹配插入
     * 假如是资源登记，需要将单据字段匹配插入
     *
     * @param entity 实体
     * @param sql SQL
     * @param id 预留ID
     * @param org 组织
     * @param value 字段值
     * @param user 用户
     * @param isReload 是否替换
     * @return 数据ID
     */
    private static Long insertSharedData(String entity, String sql, Long id, DynamicObject org, Object[] value, DynamicObject user, boolean isReload) {
        // Without reload an existing reserved id returns at once, so neither dependents nor the
        // SQL run; on reload everything reruns.
        if(!isReload
                && QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", id)})) {
            return id;
        }
        // 假如是计算方案
        switch (entity) {
            case "mrp_calplanconfig": {
                loopInsertValue("mrp_businessplan", "7", org, user, isReload);
                break;
            }
            // 假如是业务计划
            case "mrp_businessplan": {
                loopInsertValue("mrp_algoregister", "5", org, user, isReload);
                // 假如是资源登记
            }
            case "mrp_resourceregister_cf": {
                loopInsertValue("mrp_billfieldtransfer", "5", org, user, isReload);
                break;
            }
            default: break;
        }
        // Runs on the entity's own DB route, unlike the status update in initMrpData, which uses
        // the scm route.
        executeSql(new DBRoute(getDbKey(entity)), sql, value);
        return id;
    }

    /**
     * 执行SQL
     *
     * @param dbRoute 库ID
     * @param sql SQL
     * @param value 参数
     */
    private static void executeSql(DBRoute dbRoute, String sql, Object[] value) {
        // A script holds several statements separated by a semicolon followed by a newline. Each
        // statement containing any '?' receives the whole value array, so its placeholders must
        // follow the order getInsertValue builds; statements without '?' run with no parameters.
        String[] sqls = sql.split(";\n");
        for(String s : sqls) {
            if(s.contains("?")) {
                DB.execute(dbRoute, s, value);
            } else {
                DB.execute(dbRoute, s);
            }
        }
    }

    /**
     * 循环插入数据，SQL中的数据关联需要被传递
     *
     * @param entity 实体ID
     */
    private static void loopInsertValue(String entity, String ctrl, DynamicObject org, DynamicObject user, boolean isReload) {
        // Seeds every preset record of a dependent entity with the given strategy instead of
        // getDefaultCtrlStrategy. "7" marks the records private and looks up the org's existing
        // rows; any other value uses an empty map, so oldId is null. Numbers missing from the
        // reserved-id map pass a null id.
        Map<String, String> bizSqls = (Map) InvPlanConst.SQL.getOrDefault(entity, new HashMap<>(0));
        Map<String, Long> bizIds = (Map) InvPlanConst.DATA_IDS.getOrDefault(entity, new HashMap<>(0));
        Long orgId = org == null ? 0L : org.getLong("id");
        Object[] value = getInsertValue(entity, ctrl, orgId);
        boolean isPrivate = StringUtils.equals("7", ctrl);
        Map<String, Long> oldPrivateDataId = null;
        if(isPrivate) {
            oldPrivateDataId = getPrivateOldData(entity, bizSqls.keySet(), orgId);
        } else {
            oldPrivateDataId = new HashMap<>(0);
        }
        for(Entry<String, String> entry : bizSqls.entrySet()) {
            insertData(isPrivate, isReload, entity, bizIds.get(entry.getKey()), entry.getKey(), entry.getValue(), org, user, value, oldPrivateDataId.get(entry.getKey()));
        }
    }


    /**
     * 插入私有数据到单据
     *
     * @param entity 实体
     * @param id 预留ID
     * @param num 编码
     * @param org 组织
     * @param user 用户
     * @param oldId 已有数据ID
     * @param isReload 是否替换
     * @return 数据ID
     */
    private static Long insertPrivateData(String entity, Long id, String num, DynamicObject org, DynamicObject user, Long oldId, boolean isReload) {
        Long newId = 0L;
        // 无预留ID时不插入
        if(id == null || id <= 0) {
            return newId;
        }
        Long orgId = org == null ? 0L : org.getLong("id");
        Long userId = user == null ? 0L : user.getLong("id");
        String base64 = "";
        switch (entity) {
            case "mrp_calplanconfig": {
                base64 = getInitDataCache("calcPlanBase64Cache");
                break;
            }
            case "mrp_businessplan": {
                base64 = getInitDataCache("bizBase64Cache");
                break;
            }
            default: return newId;
        }
        // The template text comes from the init cache resource, is deserialized against the entity
        // metadata, and is then cloned; only the first deserialized object is used.
        ORM orm = ORM.create();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        Object[] deserialize = DynamicObjectSerializeUtil.deserialize(base64, entityType);
        DynamicObject newData = (DynamicObject) OrmUtils.clone(deserialize[0], entityType, true, true);
        boolean isSave = false;
        // 生成ID
        if(oldId != null && oldId > 0) {
            newId = oldId;
        } else {
            newId = orm.genLongId(entityType);
            isSave = true;
        }
        // 处理数据
        if(StringUtils.equalsIgnoreCase(entity, "mrp_calplanconfig")) {
            Map<String, Long> bizIds = (Map) InvPlanConst.DATA_IDS.getOrDefault("mrp_businessplan", new HashMap<>(0));
            Map<String, String> bizSqls = (Map) InvPlanConst.SQL.getOrDefault("mrp_businessplan", new HashMap<>(0));
            // 业务计划只初始化一条数据
            Object[] value = getInsertValue("mrp_businessplan", "7", orgId);
            String bizNum = "IM-YWFA-Orignal";
            Set<String> bizNums = new HashSet<>(1);
            bizNums.add(bizNum);
            Map<String, Long> oldPrivateDataId = getPrivateOldData("mrp_businessplan", bizNums, orgId);
            Long bizId = insertData(true, isReload, "mrp_businessplan", bizIds.get(bizNum), bizNum, bizSqls.get(bizNum), org, user, value, oldPrivateDataId.get(bizNum));

            DynamicObjectCollection entryentity = newData.getDynamicObjectCollection("entryentity");
            if(entryentity.size() > 0) {
                DynamicObject entry = entryentity.get(0);
                entry.set("bizplan", BusinessDataServiceHelper.loadSingle(bizId, "mrp_businessplan"));
                entry.set("bizplan_id", bizId);
            }
        } else if(StringUtils.equalsIgnoreCase(entity, "mrp_businessplan")) {
            // A business plan copy also seeds algorithm registrations as shared data before being
            // saved.
            loopInsertValue("mrp_algoregister", "5", org, user, isReload);
        }
        Date nowTime = new Date();
        // Both id and masterid take the chosen id, and each org and user field is set as object
        // and as id, so none of the template's values remain in them; the strategy is forced to
        // "7".
        newData.set("masterid", newId);
        newData.set("id", newId);
        newData.set("createorg_id", orgId);
        newData.set("org_id", orgId);
        newData.set("org", org);
        newData.set(CREATEORG, org);
        newData.set(CTRLSTRATEGY, "7");
        newData.set("creator_id", userId);
        newData.set("modifier_id", userId);
        newData.set("creator", user);
        newData.set("modifier", user);
        newData.set("createtime", nowTime);
        newData.set("modifytime", nowTime);
        newData.set("fieldtype", "1");
        // Deleting by id before saving turns the save into a replace; when the save returns a
        // DynamicObject, its id replaces newId.
        if(isReload || isSave) {
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", newId)});
            Object[] objs = SaveServiceHelper.save(new DynamicObject[] { newData });
            if(objs.length > 0 && objs[0] instanceof DynamicObject) {
                newId = ((DynamicObject) objs[0]).getLong("id");
            }
        }
        return newId;
    }

    /**
     * 获取默认控制策略
     *
     * @param entity 实体
     * @return 控制策略
     */
    private static String getDefaultCtrlStrategy(String entity) {
        // "7" for the calculation plan and business plan, "5" for everything else; callers treat
        // "7" as private.
        String defaultCtrlStrategy;
        switch (entity) {
            case "mrp_calplanconfig": {
                defaultCtrlStrategy = "7";
                break;
            }
            case "mrp_businessplan": {
                defaultCtrlStrategy = "7";
                break;
            }
            default: defaultCtrlStrategy = "5"; break;
        }

        return defaultCtrlStrategy;
    }

    /**
     * 获取路由库
     *
     * @param entity 实体
     * @return 路由库
     */
    private static String getDbKey(String entity) {
        // Reads the route key from the entity's metadata, so each entity's SQL runs on the
        // database that stores it.
        return ORM.create().getDataEntityType(entity).getDBRouteKey();
    }

    /**
     * 获取需要初始化的数据
     */
    private static Object[] getInsertValue(String entityKey, String defaultctrlstrategy, Long orgId) {
        // Builds positional parameters for each entity's preset SQL, and the order differs per
        // entity: the calculation plan starts with the time, while algorithm registration starts
        // with the org twice. The business plan also carries cell data from the init cache and the
        // XML document text. Unknown entities get an empty array. The user id is parsed from the
        // request context's string id.
        Date nowTime = new Date();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Object[] value;
        switch (entityKey) {
            case "mrp_algoregister": {
                value = new Object[]{ orgId, orgId, defaultctrlstrategy, nowTime, userId, nowTime, userId };
                break;
            }
            case "mrp_resourceregister_cf":
            case "mrp_billfieldtransfer": {
                value = new Object[]{ orgId, orgId, nowTime, userId };
                break;
            }
            case "mrp_calplanconfig": {
                value = new Object[]{ nowTime, orgId, orgId, userId };
                break;
            }
            case "mrp_businessplan": {
                value = new Object[]{ getInitDataCache("bizCellStr"), orgId, orgId, defaultctrlstrategy, nowTime, userId, nowTime, xmlToString(), userId };
                break;
            }
            default: value = new Object[]{}; break;
        }

        return value;
    }

    private static String getInitDataCache(String key) {
        // The resource is read in full on every call. It alternates key lines and value lines, and
        // the line after the first line equal to key is returned. The loop stops one short of the
        // end, so a key on the last line yields null, as does an absent key. A read error is
        // logged, and the search runs over the lines read so far.
        InputStream in = InvPlanInitHelper.class.getResourceAsStream("/initCache-data");
        List<String> strs = new ArrayList<>(6);
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                strs.add(line);
            }
        } catch (IOException e) {
            log.error(e);
        }
        for(int i = 0; i < strs.size() - 1; i++) {
            if(StringUtils.equals(key, strs.get(i))) {
                return strs.get(i + 1);
            }
        }
        return null;
    }

    private static Document load() {
        Document document = null;
        // Any failure while reading or parsing is logged and yields null.
        try (InputStream in = InvPlanInitHelper.class.getResourceAsStream("/bizPlanXml.xml")) {
            document = SAXReaderUtil.getSAXReader().read(in);
        } catch (Exception ex) {
            log.error(ex);
        }
        return document;
    }

    /**
     * Returns the serialized document, or an empty string when loading failed, so the business
     * plan parameter is never null.
     */
    private static String xmlToString() {
        Document document = load();
        String result = "";
        if (document != null) {
            result = document.asXML();
        }
        return result;
    }

    /**
     * Rebuilds the org's exception catalog from scratch. Groups and definitions created by the org
     * are deleted first, so repeated runs do not duplicate them; then eight groups and 35
     * definitions are saved with strategy "7".
     */
    public static void initException(Object createOrgId) {
        //删除之前的异常数据
        DeleteServiceHelper.delete(MRP_EXCEPTIONGROUP, new QFilter[]{new QFilter(CREATEORG + ".id", "=", createOrgId)});
        DeleteServiceHelper.delete(MRP_DEFINITIONEXCEPTION, new QFilter[]{new QFilter(CREATEORG + ".id", "=", createOrgId)});

        // List position decides each group's number (index + 1) and which definitions below
        // reference it, so reordering shifts the mapping.
        List<String> groupList = new ArrayList<>();
        groupList.add(ResManager.loadKDString("过去日期开始", "InvPlanInitHelper_1", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("过去日期结束", "InvPlanInitHelper_2", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("BOM例外", "InvPlanInitHelper_3", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("库存例外", "InvPlanInitHelper_4", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("物料替代", "InvPlanInitHelper_5", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("排程例外", "InvPlanInitHelper_6", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("新创建计划", "InvPlanInitHelper_7", "scmc-im-business", new Object[0]));
        groupList.add(ResManager.loadKDString("数据例外", "InvPlanInitHelper_8", "scmc-im-business", new Object[0]));

        DynamicObject[] groupEntities = new DynamicObject[groupList.size()];
        for (int i = 0; i < groupList.size(); i++) {
            DynamicObject groupObj = BusinessDataServiceHelper.newDynamicObject(MRP_EXCEPTIONGROUP);
            // The number is stored from an int, 1 through 8.
            groupObj.set(NUMBER, i + 1);
            groupObj.set(NAME, groupList.get(i));
            groupObj.set(STATUS, "C");
            groupObj.set(ENABLE, "1");
            groupObj.set(CREATOR, RequestContext.get().getUserId());
            groupObj.set(CREATETIME, new Date());
            groupObj.set(CREATEORG, createOrgId);
            groupObj.set(CTRLSTRATEGY, "7");
            groupEntities[i] = groupObj;
        }
        // Groups are saved before the definitions that reference them. The filter cache key is the
        // entity name plus the org id, for example "mrp_exceptiongroup100" for org 100.
        SaveServiceHelper.save(groupEntities);
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        String key = MRP_EXCEPTIONGROUP + createOrgId;
        BaseDataCtrlCacheMrg.clearCache(type, key);
        // The array length must match the 35 switch cases; an index without a case would save a
        // definition with no number, name or group.
        DynamicObject[] exceptionEntities = new DynamicObject[35];
        for (int i = 0; i < exceptionEntities.length; i++) {
            DynamicObject exceptionObj = BusinessDataServiceHelper.newDynamicObject(MRP_DEFINITIONEXCEPTION);
            exceptionObj.set(CREATEORG, createOrgId);
            exceptionObj.set(ISVISIBLE, "1");
            exceptionObj.set(STATUS, "C");
            // Definitions take the creator from UserServiceHelper, while the groups above use the
            // request context user id.
            exceptionObj.set(CREATOR, UserServiceHelper.getCurrentUserId());
            exceptionObj.set(ENABLE, "1");
            exceptionObj.set(CREATETIME, new Date());
            exceptionObj.set("ctrlstrategy", "7");
            // Each case fixes group, code, name, lights and priority. Priority is always index +
            // 1, isShow is "1" in every case, and exactly one of the red, yellow and green flags
            // is "1". Codes start at ten times the group's number; for example, index 6 gets
            // groupEntities[3], code "40", yellow, priority 7.
            switch (i) {
                case 0:
                    setExceptionObj(exceptionObj, groupEntities[0], "10", ResManager.loadKDString("新增计划开始日期在过去。", "InvPlanInitHelper_9", "scmc-im-business", new Object[0]), "1", "0", "0", "1", 1);
                    break;
                case 1:
                    setExceptionObj(exceptionObj, groupEntities[0], "11", ResManager.loadKDString("过去的开始日期。", "InvPlanInitHelper_10", "scmc-im-business", new Object[0]), "1", "0", "0", "1", 2);
                    break;
                case 2:
                    setExceptionObj(exceptionObj, groupEntities[1], "20", ResManager.loadKDString("新增计划结束日期在过去。", "InvPlanInitHelper_11", "scmc-im-business", new Object[0]), "1", "0", "0", "1",  3);
                    break;
                case 3:
                    setExceptionObj(exceptionObj, groupEntities[1], "21", ResManager.loadKDString("过去的结束日期。", "InvPlanInitHelper_12", "scmc-im-business", new Object[0]), "1", "0", "0", "1", 4);
                    break;
                case 4:
                    setExceptionObj(exceptionObj, groupEntities[2], "30", ResManager.loadKDString("不存在制造BOM。", "InvPlanInitHelper_13", "scmc-im-business", new Object[0]), "1", "0", "0", "1", 5);
                    break;
                case 5:
                    setExceptionObj(exceptionObj, groupEntities[2], "31", ResManager.loadKDString("没有制造BOM被系统选定，检查BOM的当前时间是否有效。", "InvPlanInitHelper_14", "scmc-im-business", new Object[0]), "1", "0", "0", "1", 6);
                    break;
                case 6:
                    setExceptionObj(exceptionObj, groupEntities[3], "40", ResManager.loadKDString("超出最高库存量。", "InvPlanInitHelper_15", "scmc-im-business", new Object[0]), "0", "1", "0", "1", 7);
                    break;
                case 7:
                    setExceptionObj(exceptionObj, groupEntities[3], "41", ResManager.loadKDString("低于安全库存", "InvPlanInitHelper_16", "scmc-im-business", new Object[0]), "0", "1", "0", "1", 8);
                    break;
                case 8:
                    setExceptionObj(exceptionObj, groupEntities[3], "42", ResManager.loadKDString("安全库存减少", "InvPlanInitHelper_17", "scmc-im-business", new Object[0]), "0", "1", "0", "1",  9);
                    break;
                case 9:
                    setExceptionObj(exceptionObj, groupEntities[4], "50", ResManager.loadKDString("中止物料部分被后续物料替代。", "InvPlanInitHelper_18", "scmc-im-business", new Object[0]), "0", "1", "0", "1",  10);
                    break;
                case 10:
                    setExceptionObj(exceptionObj, groupEntities[5], "60", ResManager.loadKDString("建议提前", "InvPlanInitHelper_19", "scmc-im-business", new Object[0]), "0", "1", "0", "1",  11);
                    break;
                case 11:
                    setExceptionObj(exceptionObj, groupEntities[5], "61", ResManager.loadKDString("建议延后", "InvPlanInitHelper_20", "scmc-im-business", new Object[0]), "0", "1", "0", "1", 12);
                    break;
                case 12:
                    setExceptionObj(exceptionObj, groupEntities[5], "62", ResManager.loadKDString("建议取消", "InvPlanInitHelper_21", "scmc-im-business", new Object[0]), "0", "1", "0", "1", 13);
                    break;
                case 13:
                    setExceptionObj(exceptionObj, groupEntities[5], "63", ResManager.loadKDString("依计划排程", "InvPlanInitHelper_22", "scmc-im-business", new Object[0]), "0", "0", "1", "1", 14);
                    break;
                case 14:
                    setExceptionObj(exceptionObj, groupEntities[5], "64", ResManager.loadKDString("订单建议被修改。", "InvPlanInitHelper_23", "scmc-im-business", new Object[0]), "0", "1", "0", "1", 15);
                    break;
                case 15:
                    setExceptionObj(exceptionObj, groupEntities[6], "70", ResManager.loadKDString("新创建计划", "InvPlanInitHelper_24", "scmc-im-business", new Object[0]), "0", "0", "1", "1", 16);
                    break;
                case 16:
                    setExceptionObj(exceptionObj, groupEntities[7], "80", ResManager.loadKDString("供应组织为空，将供应组织设置为需求组织。", "InvPlanInitHelper_25", "scmc-im-business", new Object[0]), "1", "0", "0", "1",  17);
                    break;
                case 17:
                    setExceptionObj(exceptionObj, groupEntities[7], "81", ResManager.loadKDString("需求组织不匹配异常。", "InvPlanInitHelper_26", "scmc-im-business", new Object[0]), "1", "0", "0", "1",  18);
                    break;
                case 18:
                    setExceptionObj(exceptionObj, groupEntities[7], "82", ResManager.loadKDString("超出计算范围，仅产生协同计划订单供应。", "InvPlanInitHelper_27", "scmc-im-business", new Object[0]), "0", "1", "0", "1",  19);
                    break;
                case 19:
                    setExceptionObj(exceptionObj, groupEntities[7], "83", ResManager.loadKDString("需求单据组织超出计算范围。", "InvPlanInitHelper_28", "scmc-im-business", new Object[0]), "1", "0", "0", "1",  20);
                    break;
                case 20:
                    setExceptionObj(exceptionObj, groupEntities[7], "84", ResManager.loadKDString("需求时间超出计算范围。", "InvPlanInitHelper_29", "scmc-im-business", new Object[0]), "0", "1", "0", "1",  21);
                    break;
                case 21:
                    setExceptionObj(exceptionObj, groupEntities[7], "85", ResManager.loadKDString("供应单据组织超出计算范围。", "InvPlanInitHelper_30", "scmc-im-business", new Object[0]), "0", "1", "0", "1",  22);
                    break;
                case 22:
                    setExceptionObj(exceptionObj, groupEntities[7], "86", ResManager.loadKDString("供应时间超出计算范围。", "InvPlanInitHelper_31", "scmc-im-business", new Object[0]), "0", "1", "0", "1", 23);
                    break;
                case 23:
                    setExceptionObj(exceptionObj, groupEntities[7], "87", ResManager.loadKDString("BOM已经失效。", "InvPlanInitHelper_32", "scmc-im-business", new Object[0]), "0", "1", "0", "1",  24);
                    break;
                case 24:
                    setExceptionObj(exceptionObj, groupEntities[7], "88", ResManager.loadKDString("相关需求物料属性不存在。", "InvPlanInitHelper_33", "scmc-im-business", new Object[0]), "0", "1", "0", "1",  25);
                    break;
                case 25:
                    setExceptionObj(exceptionObj, groupEntities[7], "89", ResManager.loadKDString("外协组织死循环。", "InvPlanInitHelper_34", "scmc-im-business", new Object[0]), "0", "1", "0", "1", 26);
                    break;
                case 26:
                    setExceptionObj(exceptionObj, groupEntities[7], "90", ResManager.loadKDString("未找到物料计划信息。", "InvPlanInitHelper_35", "scmc-im-business", new Object[0]), "0", "1", "0", "1", 27);
                    break;
                case 27:
                    setExceptionObj(exceptionObj, groupEntities[7], "91", ResManager.loadKDString("内协件需求组织不能等于供应组织。", "InvPlanInitHelper_36", "scmc-im-business", new Object[0]), "0", "1", "0", "1",  28);
                    break;
                case 28:
                    setExceptionObj(exceptionObj, groupEntities[7], "92", ResManager.loadKDString("供应数据因为安全库存调整。", "InvPlanInitHelper_37", "scmc-im-business", new Object[0]), "0", "0", "1", "1", 29);
                    break;
                case 29:
                    setExceptionObj(exceptionObj, groupEntities[7], "93", ResManager.loadKDString("未设置转换率的三品仓库物料。", "InvPlanInitHelper_38", "scmc-im-business", new Object[0]), "0", "0", "1", "1",  30);
                    break;
                case 30:
                    setExceptionObj(exceptionObj, groupEntities[7], "94", ResManager.loadKDString("需求日期因为安全库存提前。", "InvPlanInitHelper_39", "scmc-im-business", new Object[0]), "0", "0", "1", "1",  31);
                    break;
                case 31:
                    setExceptionObj(exceptionObj, groupEntities[7], "95", ResManager.loadKDString("未找到制造策略。", "InvPlanInitHelper_40", "scmc-im-business", new Object[0]), "0", "1", "0", "1", 32);
                    break;
                case 32:
                    setExceptionObj(exceptionObj, groupEntities[7], "96", ResManager.loadKDString("未找到库存水位信息。", "InvPlanInitHelper_41", "scmc-im-business", new Object[0]), "0", "1", "0", "1", 33);
                    break;
                case 33:
                    setExceptionObj(exceptionObj, groupEntities[7], "97", ResManager.loadKDString("计划方式超出计算范围。", "InvPlanInitHelper_42", "scmc-im-business", new Object[0]), "0", "1", "0", "1", 34);
                    break;
                case 34:
                    setExceptionObj(exceptionObj, groupEntities[7], "98", ResManager.loadKDString("库存水位占用", "InvPlanInitHelper_43", "scmc-im-business", new Object[0]), "0", "1", "0", "1",  35);
                    break;
                default:
            }
            exceptionEntities[i] = exceptionObj;
        }
        SaveServiceHelper.save(exceptionEntities);
        // Clears the definition cache using the same entity-plus-org key scheme.
        key = MRP_DEFINITIONEXCEPTION+createOrgId;
        BaseDataCtrlCacheMrg.clearCache(type, key);
    }

    /**
     * 设置异常对象
     *
     * @param exceptionObj 异常对象
     * @param group 分组
     * @param number 异常编码
     * @param name 异常名称
     * @param isRedLight 是否红色灯号
     * @param isYellowLight 是否黄色灯号
     * @param isGreenLight 是否绿色灯号
     * @param isShow 是否展示
     * @param priority 优先级
     */
    private static void setExceptionObj(DynamicObject exceptionObj, DynamicObject group, String number, String name, String isRedLight, String isYellowLight, String isGreenLight, String isShow, int priority) {
        // A null target is ignored; the flags are stored as the strings "0" or "1", and priority
        // as an int.
        if(exceptionObj == null) {
            return;
        }
        exceptionObj.set(GROUP, group);
        exceptionObj.set(NUMBER, number);
        exceptionObj.set(NAME, name);
        exceptionObj.set(ISREDLIGHT, isRedLight);
        exceptionObj.set(ISYELLOWLIGHT, isYellowLight);
        exceptionObj.set(ISGREENLIGHT, isGreenLight);
        exceptionObj.set(ISSHOW, isShow);
        exceptionObj.set(PRIORITY, priority);
    }
}
