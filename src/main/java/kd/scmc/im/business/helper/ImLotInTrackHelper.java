/*
 * Records the latest business date on which bills touched each lot, in table t_im_lotintrack on
 * the scm route, keyed by organisation, material master, lot number, production date and expiry
 * date. dealLotInTrack filters the bills by type and turns qualifying entry lines into
 * LotInTrackModel objects, deduplicated by key. It passes them to batchUpdate in slices of at most
 * MAX_RECORD_NUM. For each slice, queryExistData stamps the fid of existing rows onto matching
 * models, getSqlParams sorts models into insert rows (no fid) and update rows (fid found), and
 * storeDB runs both as JDBC batches.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.consts.AdjustBillConst;
import kd.scmc.im.consts.LotInTrackModel;

public class ImLotInTrackHelper {

    /**
     * 插入时写入的字段
     */
    private static final String[] insertDBFields = {
            "fid", "forgid", "fbiztime", "fmaterialmasterid", "flotnumber",
            "fproducedate", "fexpirydate", "fcreatorid", "fcreatetime",
            "fmodifierid", "fmodifytime"};

    /**
     * Columns rewritten on an existing row; the statement appends where fid =?, so each update
     * parameter array holds these three values followed by the id.
     */
    private static final String[] updateDBFields = {
            "fbiztime", "fmodifierid", "fmodifytime"};

    /**
     * Largest batch handled by one updateTable call, bounding both the number of OR groups in the
     * lookup query and the rows in each executeBatch call.
     */
    private static final int MAX_RECORD_NUM = 512;

    /**
     * @param dataEntities 业务单据
     */
    public static void dealLotInTrack(DynamicObject[] dataEntities) {
        // Null or empty input must exit here, because getBillList reads dataEntities[0] and would
        // fail on an empty array.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        Map<String, LotInTrackModel> prepareDatas = prepareData(dataEntities);
        batchUpdate(prepareDatas);
    }

    /**
     * With 1100 entries the loop flushes at 512 and again at 1024, and the final 76 go out after
     * the loop; maps below 512 entries go straight to updateTable as one batch.
     */
    private static void batchUpdate(Map<String, LotInTrackModel> prepareDatas) {
        if (prepareDatas.isEmpty()) {
            return;
        }
        int size = prepareDatas.size();
        if (size >= MAX_RECORD_NUM) {
            Map<String, LotInTrackModel> datas = new HashMap<>(MAX_RECORD_NUM);
            // 分批次进行批量更新操作（一个更新批次数据量为512行）
            for (Map.Entry<String, LotInTrackModel> entry : prepareDatas.entrySet()) {
                datas.put(entry.getKey(), entry.getValue());
                if (datas.size() >= MAX_RECORD_NUM) {
                    // 累计512条数据后更新一次
                    updateTable(datas);
                    datas = new HashMap<>(MAX_RECORD_NUM);
                }
            }
            if (!datas.isEmpty()) {
                // 最后的批次更新
                updateTable(datas);
            }
        } else {
            // 小于512，直接进行更新
            updateTable(prepareDatas);
        }
    }

    /**
     * Ids must be filled before parameters are built, because getSqlParams decides insert or
     * update only from whether a model received an id; a model the lookup fails to match is
     * inserted as a new row for its dimensions.
     */
    private static void updateTable(Map<String, LotInTrackModel> prepareDatas) {
        // 查询已存在数据填充其id
        queryExistData(prepareDatas);
        int size = prepareDatas.size();
        List<Object[]> updateParams = new ArrayList<>(size);
        List<Object[]> insertParams = new ArrayList<>(size);
        // 遍历获取数据行
        List<Long> lockRecords = getSqlParams(prepareDatas, updateParams, insertParams);
        // 存储数据库
        storeDB(insertParams, updateParams, lockRecords);
    }

    /**
     * Inserts run before updates on the scm route, and each list is skipped when empty so no
     * statement is sent for it.
     */
    private static void storeDB(List<Object[]> insertParams, List<Object[]> updateParams,
                                List<Long> lockRecords) {
        if (!insertParams.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("insert into ").append("t_im_lotintrack").append('(');
            insertSql.append(String.join(",", insertDBFields));
            insertSql.append(") VALUES(");
            // 参数?的数量
            List<String> params = new ArrayList<>(insertDBFields.length);
            // One placeholder per insert column, giving 11 question marks joined by commas.
            for (int i = 0; i < insertDBFields.length; i++) {
                params.add("?");
            }
            insertSql.append(String.join(",", params));
            insertSql.append(')');
            DB.executeBatch(DBRoute.of("scm"), insertSql.toString(), insertParams);
        }

        if (!updateParams.isEmpty()) {
            StringBuilder updateSql = new StringBuilder();
            updateSql.append("update ").append("t_im_lotintrack").append(" set ");
            List<String> updateFileds = new ArrayList<>(updateDBFields.length);
            for (String dbField : updateDBFields) {
                // Each column becomes "name= ?", so the statement reads update t_im_lotintrack set
                // fbiztime= ?,fmodifierid= ?,fmodifytime= ? where fid =?.
                updateFileds.add(new StringBuffer(dbField).append("= ?").toString());
            }
            updateSql.append(String.join(",", updateFileds));
            updateSql.append(" where fid =?");
            DB.executeBatch(DBRoute.of("scm"), updateSql.toString(), updateParams);
        }
    }

    private static List<Long> getSqlParams(Map<String, LotInTrackModel> prepareDatas,
                                           List<Object[]> updateParams, List<Object[]> insertParams) {
        List<Long> checkRecords = new ArrayList<>();
        // The current user and one timestamp are read once, so every row of the batch carries the
        // same modify time and user.
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        int prepareDatasSize = prepareDatas.size();

        // Ids are reserved for the whole batch, and inserts take them counting down from the end:
        // with 5 models and 2 inserts they get longIds[4] and longIds[3], and since inserts never
        // outnumber models the index cannot drop below zero.
        long[] longIds = DB.genLongIds("t_im_lotintrack", prepareDatasSize);

        for (LotInTrackModel model : prepareDatas.values()) {
            Long id = model.getId();
            // 更新时不更新创建人和创建时间，插入时编辑人id、修改时间等于创建人id、创建时间
            if (id == null) {
                Object[] insertParam = new Object[]{
                        longIds[--prepareDatasSize], model.getOrgId(), model.getBizTime(), model.getMaterial(), model.getLotNumber(),
                        model.getProduceDate(), model.getExpiryDate(),
                        userId, now, userId, now
                };
                insertParams.add(insertParam);
            } else {
                // Order follows updateDBFields, with the id last for the where clause.
                Object[] updateParam = new Object[]{model.getBizTime(), userId, now, id};
                updateParams.add(updateParam);
            }
        }
        return checkRecords;
    }

    private static void queryExistData(Map<String, LotInTrackModel> prepareDatas) {
        // Builds SELECT <dimension columns>,fid,fbiztime FROM t_im_lotintrack where (..) or (..)
        // with one group per model, then maps each returned row back to its model.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        // 先查询维度字段，再查询id和业务日期
        String[] keys = LotInTrackModel.getDbDimensions();
        for (String key : keys) {
            sql.append(key).append(',');
        }
        sql.append("fid");
        sql.append(",fbiztime");
        sql.append(" FROM ").append("t_im_lotintrack").append(" where ");
        List<Object> params = new ArrayList<>(prepareDatas.size() * keys.length);
        buildDimensionFilter(prepareDatas, keys, params, sql);
        DataSet datas = DB.queryDataSet(ImLotInTrackHelper.class.getName(),
                DBRoute.of("scm"), sql.toString(), params.toArray());
        try {
            for (Row row : datas) {
                Long id = row.getLong("fid");
                // Values are gathered in getDbDimensions order. A row matches only if
                // LotInTrackModel.getKey(values) yields the same string as the model's own getKey,
                // and rows whose key is not in the map are ignored.
                Object[] values = new Object[keys.length];
                int i = 0;
                for (String dimension : keys) {
                    values[i] = row.get(dimension);
                    i++;
                }
                String key = LotInTrackModel.getKey(values);
                LotInTrackModel lotInTrackModel = prepareDatas.get(key);
                if (lotInTrackModel != null) {
                    lotInTrackModel.setId(id);
                    Date storedBizTime = row.getDate("fbiztime");
                    // Keeps the later of the stored and incoming business dates, so the written
                    // date never moves backwards: stored day 10 with incoming day 5 keeps day 10,
                    // while incoming day 12 wins. If either date is null, the incoming value
                    // stays.
                    if (storedBizTime != null && lotInTrackModel.getBizTime() != null
                            && storedBizTime.after(lotInTrackModel.getBizTime())) {
                        lotInTrackModel.setBizTime(storedBizTime);
                    }
                }
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row throws.
            datas.close();
        }
    }

    /**
     * @param prepareDatas 去重之后的数据
     * @param keys         维度字段
     * @param params       存放对应的数据sql参数
     * @param filters      追加过滤条件的sql
     */
    public static void buildDimensionFilter(Map<String, LotInTrackModel> prepareDatas, String[] keys,
                                            List<Object> params, StringBuilder filters) {
        // Appends one parenthesised group per model, joined by or, and leaves null dimension
        // values out of their group. With keys a,b,c and values 1,null,3 the group is (a=? and c=?
        // ) and params receive 1 and 3, keeping params aligned with the ? marks; values[i] is read
        // by key index, so getDimensions must follow the order of keys.
        int count = 0;
        for (LotInTrackModel k : prepareDatas.values()) {
            StringBuffer filterSql = new StringBuffer();
            filterSql.append('(');
            Object[] values = k.getDimensions();
            boolean needAnd = false;
            for (int i = 0; i < keys.length; i++) {
                if (values[i] != null) {
                    if (needAnd) {
                        filterSql.append(" and ");
                    }
                    filterSql.append(keys[i]).append("=? ");
                    params.add(values[i]);
                    needAnd = true;
                }
            }
            filterSql.append(')');
            if (count != 0) {
                filters.append(" or ");
            }
            count++;
            filters.append(filterSql);
        }
    }

    private static Map<String, LotInTrackModel> prepareData(DynamicObject[] dataEntities) {
        // Lines without a material, or whose material enables neither lot nor shelf-life
        // management, are skipped. Material, lot and dates come from the line, while org and
        // business date come from the bill header.
        Map<String, LotInTrackModel> lotInTrackMap = new HashMap<>(MAX_RECORD_NUM);

        //处理单据
        List<DynamicObject> list = getBillList(dataEntities);
        if (list == null || list.isEmpty()) {
            return lotInTrackMap;
        }

        for (DynamicObject inBill : list) {
            String billName = inBill.getDataEntityType().getName();
            // Adjustment and disassembly bills carry the tracked data in afterentity sub-entries,
            // read through material1, lotnumber1, producedate1 and expirydate1 instead of the
            // plain entry fields.
            if ("im_adjustbill".equals(billName) || "im_disassemblebill".equals(billName)) {
                //处理多对应单据（调整单、拆装单）
                DynamicObjectCollection entrys = inBill.getDynamicObjectCollection("billentry");
                //循环分录
                for (DynamicObject entry : entrys) {
                    DynamicObjectCollection entitys = entry.getDynamicObjectCollection("afterentity");
                    for (DynamicObject entity : entitys) {
                        DynamicObject materialInvInfo = entity.getDynamicObject("material1");
                        if (null == materialInvInfo) {
                            continue;
                        }
                        if (!materialInvInfo.getBoolean("enablelot") && !materialInvInfo.getBoolean("enableshelflifemgr")) {
                            // 未启用批号及保质期管理，跳过
                            continue;
                        }
                        LotInTrackModel lotInTrackModel = new LotInTrackModel();
                        // 填充实际参数
                        lotInTrackModel.setOrgId(inBill.getDynamicObject("org").getLong("id"));
                        // 业务日期
                        Date bizTime = inBill.getDate("biztime");
                        lotInTrackModel.setBizTime(bizTime);
                        // 过入单据分录字段 物料、批号、生产日期、有效期
                        lotInTrackModel.setMaterial(materialInvInfo.getLong("masterid.id"));
                        // 拆装单｜调整单，拿的是entity.lotnumber1
                        lotInTrackModel.setLotNumber(entity.getString("lotnumber1"));
                        lotInTrackModel.setProduceDate(entity.getDate("producedate1"));
                        lotInTrackModel.setExpiryDate(entity.getDate("expirydate1"));

                        String key = lotInTrackModel.getKey();
                        LotInTrackModel oldLotInTrackModel = lotInTrackMap.get(key);
                        // On a repeated key only the business date is overwritten, with the
                        // later-processed line's bill date whether it is earlier or later; the
                        // first model's other fields stay.
                        if (oldLotInTrackModel == null) {
                            lotInTrackMap.put(key, lotInTrackModel);
                        } else {
                            // 覆盖原来的业务日期
                            oldLotInTrackModel.setBizTime(bizTime);
                        }
                    }
                }

            } else {
                //处理一对一数组
                DynamicObjectCollection entrys = inBill.getDynamicObjectCollection("billentry");
                //循环分录
                for (DynamicObject entry : entrys) {
                    DynamicObject materialInvInfo = entry.getDynamicObject("material");
                    if (null == materialInvInfo) {
                        continue;
                    }

                    if (!materialInvInfo.getBoolean("enablelot") && !materialInvInfo.getBoolean("enableshelflifemgr")) {
                        // 未启用批号及保质期管理，跳过
                        continue;
                    }
                    LotInTrackModel lotInTrackModel = new LotInTrackModel();
                    // 填充实际参数
                    lotInTrackModel.setOrgId(inBill.getDynamicObject("org").getLong("id"));
                    // 业务日期
                    Date bizTime = inBill.getDate("biztime");
                    lotInTrackModel.setBizTime(bizTime);
                    // 过入单据分录字段 物料、批号、生产日期、有效期
                    lotInTrackModel.setMaterial(entry.getDynamicObject("material").getLong("masterid.id"));
                    lotInTrackModel.setLotNumber(entry.getString("lotnumber"));
                    lotInTrackModel.setProduceDate(entry.getDate("producedate"));
                    lotInTrackModel.setExpiryDate(entry.getDate("expirydate"));

                    String key = lotInTrackModel.getKey();
                    LotInTrackModel oldLotInTrackModel = lotInTrackMap.get(key);
                    // As in the branch above, a repeat overwrites only the business date, in
                    // processing order rather than by comparing dates.
                    if (oldLotInTrackModel == null) {
                        lotInTrackMap.put(key, lotInTrackModel);
                    } else {
                        // 单据行中物料批号信息相同，则取最后一条单据行的业务日期作为该批次的使用记录时间
                        oldLotInTrackModel.setBizTime(bizTime);
                    }
                }

            }
        }
        return lotInTrackMap;
    }

    // 过滤掉部分业务单据并处理（调拨方向单需替换为调入物料）
    private static List<DynamicObject> getBillList(DynamicObject[] dataEntities) {
        // Bill type and inventory scheme are read from the first element only, so every bill
        // passed in one call is handled as that type.
        List<DynamicObject> billList = new ArrayList<>(dataEntities.length);
        String billName = dataEntities[0].getDynamicObjectType().getName();
        boolean existInvscheme = MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(billName),
                "invscheme");

        // The scheme check applies to any bill type that has an invscheme field except
        // im_initbill; a scheme flagged isnotupdate returns the empty list, so nothing in the call
        // is tracked.
        if (existInvscheme && !billName.equals("im_initbill")) {
            DynamicObject invscheme = dataEntities[0].getDynamicObject("invscheme");
            Boolean notUpdate = invscheme.getBoolean("isnotupdate");
            if (notUpdate) {
                return billList;
            }
        }
        switch (billName) {
            case "im_purreceivebill":
            case "im_productinbill":
            case "im_purinbill":
            case "im_ospurinbill":
            case "im_otherinbill":
            case "im_transinbill":
            case "im_locationtransfer":
            case "im_assembbill":
            case "im_initbill":
            case "im_disassemblebill":
            case "im_mdc_mftmanuinbill":
            case "im_mdc_omcmplinbill":
                //这些单据不需要特殊处理
                billList = Arrays.asList(dataEntities);
                break;
            case "im_transdirbill":
                // 调拨方向单
                billList = transFormMaterial(dataEntities);
                break;
            case "im_adjustbill":
                //只有 调整类型为 物料调整/批号调整/其他调整/质检调整 的单据才算做领用
                int length = dataEntities.length;
                for (int i = 0; i < length; i++) {
                    DynamicObject dataEntitie = dataEntities[i];
                    DynamicObject bizType = dataEntitie.getDynamicObject("biztype");
                    boolean isTrack = trackByBizType(bizType);
                    if (isTrack) {
                        billList.add(dataEntitie);
                    }
                }
                break;
            default:
                // 其他单据不进行处理
                break;
        }
        return billList;
    }

    /**
     * For transfer-direction bills whose transtype is "B", works on copies: each entry's material
     * is replaced by the inventory-info record found under the bill's org, and its lot number by
     * inlotnumber. Entries with no material or no matching record keep their values.
     */
    private static List<DynamicObject> transFormMaterial(DynamicObject[] dataEntities) {
        List<DynamicObject> list = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // 创建副本不对原单造成影响
            DynamicObject cloneDataEntity = (DynamicObject) OrmUtils.clone(dataEntity, false, true);
            String transType = cloneDataEntity.getString("transtype");
            // The first bill with a transtype other than "B" ends the method and returns the
            // unchanged input array for every bill, including ones already copied.
            if (!"B".equals(transType)) {
                // 其他调拨方向不用处理部分逻辑
                return Arrays.asList(dataEntities);
            }
            DynamicObject org = cloneDataEntity.getDynamicObject("org");
            DynamicObjectCollection entrys = cloneDataEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                DynamicObject material = entry.getDynamicObject("material");
                if (null == material) {
                    continue;
                }
                DynamicObject inMaterial = getInMaterial(org, material);
                if (null == inMaterial) {
                    // 没有对应的物料
                    continue;
                }

                // 替换为调入的物料及批号
                entry.set("material", inMaterial);
                entry.set("lotnumber", entry.get("inlotnumber"));
            }
            list.add(cloneDataEntity);
        }
        return list;
    }

    /**
     * 业务类型为物料调整、批号调整、其他调整或质检调整时返回true，业务类型为空时抛出异常
     */
    private static boolean trackByBizType(DynamicObject bizType) {
        if (Objects.isNull(bizType)) {
            throw new KDBizException(
                    ResManager.loadKDString("业务类型不能为空。", "ImLotInTrackHelper_0", "scmc-im-business",
                            new Object[0]));
        }
        Long bizTypeId = bizType.getLong("id");
        // Matching uses equals on each constant, so it succeeds only when a constant equals the
        // boxed Long id.
        if (AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)
                || AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizTypeId)
                || AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)
                || AdjustBillConst.BIZTYPE_INSPECTADJUST.equals(bizTypeId)) {
            return true;
        }
        return false;
    }

    private static DynamicObject getInMaterial(DynamicObject org, DynamicObject material) {
        // Loads every field of bd_materialinventoryinfo for records sharing the material's master
        // id and passing the org's base-data filter; returns null when none exist.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue());
        // 获取元数据对象类型
        MainEntityType dt = EntityMetadataCache.getDataEntityType("bd_materialinventoryinfo");
        // 根据实体编码，获取对应的实体对象字段
        List<String> selectorSet = new ArrayList<>(dt.getAllFields().keySet());
        DynamicObject[] materialinventory = BusinessDataServiceHelper.load("bd_materialinventoryinfo",
                String.join(",", selectorSet),
                new QFilter[]{new QFilter("masterid.id", "=",
                        Long.valueOf(material.getLong("masterid.id"))),baseDataFilter});
        if (materialinventory == null || materialinventory.length == 0) {
            return null;
        }

        // The first record is the default, but any record whose ctrlstrategy is "7" replaces it;
        // with several such records, the last in load order wins.
        DynamicObject materialInfo = materialinventory[0];
        String privateCtrlStrategy = "7";
        for (DynamicObject dynamicObject : materialinventory) {
            String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
            if (privateCtrlStrategy.equals(ctrlStrategy)) {
                materialInfo = dynamicObject;
            }
        }
        return materialInfo;
    }
}
