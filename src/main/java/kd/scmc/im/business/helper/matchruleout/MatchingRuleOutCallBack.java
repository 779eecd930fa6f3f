/*
 * Writes stock-matching results back into a bill's entry grid. Each selected row is split into one
 * row per matched record, and a shortage row with the unmatched quantity can follow. handleEntry
 * runs the pass: it reads the entity metadata for copyable fields and the row-level link entity,
 * then calls handleSingleEntry and handleShortageEntry for the rows. When the bill has link rows,
 * every inserted row gets copies of the original row's link records. Grid cell updates stay paused
 * for the whole pass, and a summary for each selected row goes to extension plugins before one
 * final grid refresh.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.sdk.scmc.im.extpoint.IInvMatchruleoutExpand;

public class MatchingRuleOutCallBack {

    /**
     * 无论字段是否可复制，都需从原始行复制的关联字段set
     */
    private static final Set<String> relatedSet = new HashSet<>(Arrays.asList(new String[] {"mainbillid", "mainbillentryid",
        "mainbillnumber", "mainbillentity", "srcbillid", "srcbillentryid", "srcbillnumber", "srcbillentity", "mainbillentryseq",
        "srcbillentryseq", "srcsysbillentryid", "srcsystem", "srcsysbillno", "srcsysbillid", "conbillentity", "conbillid",
        "conbillnumber", "conbillrownum", "conbillentryid", "kitproducttype", "kitproduct", "kittransfermodel", "kitpid",
        "pricemodel"}));

    /**
     * 
     * <p>
     * 对分录进行匹配计算并赋值，并更新界面分录选择、分录计算、汇总信息
     * 
     * @param view 视图图层对象
     * @param formid 单据标识
     * @param entry 分录标识
     * @param operatekey 操作标识
     * @param selectRows 选中分录行
     * @param entryInfoList 监听视图的监听获取的匹配规则数据信息
     */
    @SuppressWarnings("unchecked")
    public static void handleEntry(IFormView view, String formid, String entry, String operatekey, List<Integer> selectRows,
        List<Map<String, Object>> entryInfoList) {
        // Sets matchingrule=1 on the form's show parameters before any row changes.
        view.getFormShowParameter().setCustomParam("matchingrule", "1");
        List<String> copyFields = getCopyFields(formid, entry);
        // 本体
        IDataModel model = view.getModel();
        model.getDataEntity(true);
        String linkEntityKey = getEntryLinkEntityKey(formid, entry);
        boolean isDraw = isDrawByBOTP(model, entry, linkEntityKey);
        // Cell updates on this grid stay stopped for the whole pass. The finally block turns them
        // back on even if a step throws.
        EntryGrid entryGrid = (EntryGrid)view.getControl(entry);
        // 停止换算事件
        entryGrid.setStopUpdateCell(true);
        try {
            // entryIndex is the row being written. selectRowIndex steps through selectRows in step
            // with entryInfoList. addRow counts the rows inserted so far, which pushes later
            // selected rows down. Example: selectRows is [2, 5] and the first result has 3
            // matches. Rows 3 and 4 are inserted, addRow becomes 2, and the second result is
            // applied at row 7.
            int entryIndex = 0;
            int selectRowIndex = 0;
            int addRow = 0;
            List<Map<String, Object>> returnRows = new ArrayList<>(entryInfoList.size());
            for (int i = 0; i < entryInfoList.size(); i++) {// NOSONAR
                Map<String, Object> entryInfoMap = entryInfoList.get(i);
                // An empty result still uses up its selected row, so entryInfoList and selectRows
                // stay matched by position. No return row is added for it.
                if (entryInfoMap.isEmpty()) {
                    selectRowIndex++;
                    continue;
                }
                // 数量字段
                String qtyCol = (String)entryInfoMap.get("qtyCol");
                // Each non-empty result must hold isUseAuxQty and plusQty. If either is missing,
                // unboxing or toString fails.
                boolean isUseAuxQty = (boolean)entryInfoMap.get("isUseAuxQty");
                String dQtyCol = (String)entryInfoMap.get("dQtyCol");
                // 实际数量
                BigDecimal qty = BigDecimal.ZERO;
                // A missing qty counts as zero.
                if (entryInfoMap.get("qty") != null) {
                    qty = new BigDecimal(entryInfoMap.get("qty").toString());
                }
                // This is the summary for extension plugins. It gets returnRowIndex, returnRowNums
                // and expandNeedFieldValues further down.
                Map<String, Object> returnRow = new HashMap<>(5);
                returnRow.put("qtyCol", qtyCol);
                returnRow.put("qty", qty);
                // 空数据
                if (entryInfoMap.isEmpty()) {
                    returnRow.put("returnRowIndex", selectRows.get(selectRowIndex) + addRow);
                    returnRow.put("returnRowNums", 0);
                    // 需要回传的字段，如：配件编码、商品编码、批号等信息
                    Map<String, Object> expandNeedFieldValues = Collections.emptyMap();
                    returnRow.put("expandNeedFieldValues", expandNeedFieldValues);
                    returnRows.add(returnRow);
                    selectRowIndex++;
                    continue;
                }
                // This is where the selected row sits after the earlier inserts. All matched rows
                // for this result start here.
                int index = selectRows.get(selectRowIndex) + addRow;
                List<Map<String, Object>> singleEntryInfoList = (List<Map<String, Object>>)entryInfoMap.get("entryInfo");
                int size = singleEntryInfoList.size();
                // 下推行，获取其分录的关联关系数据，如果有则需要复制
                DynamicObjectCollection srcEntryLks = null;
                // The link records are read from the original row before any insert, so each
                // inserted row can copy them.
                if (isDraw) {
                    srcEntryLks = getSrcRowRelation(model, entry, index, linkEntityKey);
                }
                // 下推行且有欠数，插入一行
                Boolean saveshortageRow = (Boolean)entryInfoMap.get("saveshortagerow");
                BigDecimal plusQty = new BigDecimal(entryInfoMap.get("plusQty").toString());
                // A shortage row is kept only when the result asks for one, at least one record
                // matched, and some quantity (plusQty) is left unmatched. Example: with plusQty 4
                // and two matched records, two matched rows are written and a third row gets
                // quantity 4.
                boolean needPlusqtyRow = saveshortageRow && size > 0 && plusQty.compareTo(BigDecimal.ZERO) > 0;
                DynamicObject shortageEntryDyn = null;
                // The original row is cloned now, before the first match overwrites its fields.
                // This lets the shortage row take back the starting values.
                if (needPlusqtyRow) {
                    // 将当前行的实体对象复制一份
                    DynamicObject backSelectEntryDyn = (DynamicObject)model.getEntryEntity(entry).get(index);
                    shortageEntryDyn = (DynamicObject)OrmUtils.clone(backSelectEntryDyn, false, true);
                } else if (plusQty.compareTo(qty) == 0) {
                    // 行未匹配到库存，将数据置为 0 
                    model.setValue(qtyCol, BigDecimal.ZERO, index);
                    // This branch means nothing matched, because plusQty equals qty (for example
                    // both are 10). The quantity has just been set to zero. The auxiliary quantity
                    // is also zeroed when it is in use and its column is named.
                    if (isUseAuxQty && !StringUtils.isEmpty(dQtyCol)) {
                        // 使用辅助单位数量，行未匹配到库存，将辅助数量也置为 0 
                        model.setValue(dQtyCol, BigDecimal.ZERO, index);
                    }
                    // The summary then shows quantity zero for this row.
                    returnRow.put("qty", qty.compareTo(plusQty) == 0 ? BigDecimal.ZERO : qty);
                }
                // The first match overwrites the selected row itself. Each further match gets a
                // new row inserted at entryIndex, right below the row written before it.
                entryIndex = index;
                for (int j = 0; j < size; j++) {// NOSONAR
                    // 第二行开始插入行
                    if (j != 0) {
                        // 插入行
                        model.beginInit();
                        // The insert and the link copy happen between beginInit and endInit.
                        // addRow goes up by one for each inserted row.
                        model.insertEntryRow(entry, entryIndex);
                        // 复制行级关联关系数据
                        if (isDraw) {
                            copyEntryRelation(model, entry, linkEntityKey, entryIndex, srcEntryLks);
                        }
                        model.endInit();
                        addRow++;
                    }
                    // 单行数据
                    Map<String, Object> entryMap = singleEntryInfoList.get(j);
                    // 当前新增行的行数据
                    DynamicObject entryDyn = (DynamicObject)model.getEntryEntity(entry).get(entryIndex);
                    // 如果分录行主键为空，则将传入的分录ID重新设置到分录行数据中。
                    Long entryId = (Long)entryDyn.getPkValue();
                    // A new row may have no primary key yet (null or 0). In that case it takes the
                    // entryId sent with the match.
                    if (null == entryId || entryId.equals(0L)) {
                        entryId = (Long)entryMap.get("entryId");
                        entryDyn.set("id", entryId);
                    }
                    // index is the original row, which is the source of copied fields. entryIndex
                    // is the row being written.
                    handleSingleEntry(model, index, entryIndex, entryMap, copyFields, qtyCol);
                    entryIndex++;
                }
                // 有欠数时处理欠数分录
                if (needPlusqtyRow) {
                    // 插入一行
                    model.beginInit();
                    // The shortage row goes right after the last matched row, for example at
                    // index+2 when two matches were written.
                    model.insertEntryRow(entry, entryIndex);
                    // 复制行级关联关系数据
                    if (isDraw) {
                        copyEntryRelation(model, entry, linkEntityKey, entryIndex, srcEntryLks);
                    }
                    model.endInit();
                    addRow++;
                    handleShortageEntry(formid, entry, model, shortageEntryDyn, entryIndex, qtyCol, plusQty, isUseAuxQty);
                }
                // returnRowIndex is the first row of this group. returnRowNums is the number of
                // matched rows, plus one when a shortage row was added.
                returnRow.put("returnRowIndex", index);
                returnRow.put("returnRowNums", needPlusqtyRow ? size + 1 : size);
                // 需要回传的字段，如：配件编码、商品编码、批号等信息
                Object expandNeedFieldValues = entryInfoMap.get("expandNeedFieldValues");
                returnRow.put("expandNeedFieldValues", expandNeedFieldValues);
                returnRows.add(returnRow);
                selectRowIndex++;
            }
            // Sets CheckDataChange in the page cache once all the rows are written.
            view.getPageCache().put("CheckDataChange", "true");
            
            // Extension plugins run while cell updates are still stopped, before the view is
            // refreshed.
            callMatchruleoutExpand(view, entry, returnRows);
        } finally {
            entryGrid.setStopUpdateCell(false);
        }
        // The entry grid is refreshed once, after all rows and extensions are done.
        view.updateView(entry);
    }

    /**
     * 获取需要复制内容的字段
     * 
     * @param formid
     * @param entry 分录标识
     * @return
     */
    private static List<String> getCopyFields(String formid, String entry) {
        // entry must be an entity of formid. The list holds the entry's fields marked copyable,
        // plus every relatedSet field whatever its copyable flag says.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formid);
        Map<String, IDataEntityProperty> entryFields = entityType.getAllEntities().get(entry).getFields();
        List<String> copyFields = new ArrayList<>(entryFields.size());
        for (Map.Entry<String, IDataEntityProperty> entryField : entryFields.entrySet()) {
            String field = entryField.getKey();
            IFieldHandle fieldHandle = (IFieldHandle)entryField.getValue();
            boolean copyable = fieldHandle.isCopyable();
            if (relatedSet.contains(field) || copyable) {
                copyFields.add(field);
            }
        }
        return copyFields;
    }

    /**
     * 对单行分录进行数据设置
     * 
     * @param model 模型对象
     * @param index 行号
     * @param entryIndex 实际需要设置的行号，通过这个行号去获取所需要的行对象
     * @param entryMap 此行匹配的数据信息
     * @param copyFields 此分录可复制的字段
     * @param qtyCol 数量字段
     */
    private static void handleSingleEntry(IDataModel model, int index, int entryIndex, Map<String, Object> entryMap,
        List<String> copyFields, String qtyCol) {
        // 赋值需要携带出来的数据
        for (Map.Entry<String, Object> entryAttr : entryMap.entrySet()) {
            String entryKey = entryAttr.getKey();
            // entryId is handled by handleEntry and invaccId is not written to the row here. The
            // quantity is skipped because it is written last.
            if ("entryId".equals(entryKey) || "invaccId".equals(entryKey)) {
                continue;
            }
            if (qtyCol.equals(entryKey)) {
                continue;
            }
            Object entryValue = entryAttr.getValue();
            // Values are written without change events.
            setValue(model, entryKey, entryValue, entryIndex, false);
        }
        // 复制数据
        if (index == entryIndex) {
            // 对于第一笔分录无需进入此赋值
        } else {
            // For inserted rows, any copy field the match does not supply is taken from the
            // original row at index. The first row is the original row itself, so it skips this
            // step.
            for (String copyField : copyFields) {
                if (entryMap.containsKey(copyField)) {
                    continue;
                }
                Object entryValue = model.getValue(copyField, index);
                setValue(model, copyField, entryValue, entryIndex, false);
            }
        }
        // 赋值数量
        BigDecimal qty = new BigDecimal(entryMap.get(qtyCol).toString());
        // The quantity is written last, with change events on, so anything that reacts to it sees
        // the other fields already filled. The match must contain qtyCol, or toString fails on
        // null.
        setValue(model, qtyCol, qty, entryIndex, true);
    }

    /**
     * <p>
     * 对下推行有欠数的分录进行数据填充
     * 
     * @param formid 单据标识
     * @param entry 分录标识
     * @param model 当前实体对象模型
     * @param shortageEntryDyn 欠数分录行的实体对象
     * @param entryIndex 欠数分录所在行号
     * @param qtyCol 数量字段标识
     * @param plusQty 欠数数量
     * @param isUseAuxQty 启用辅助单位
     */
    private static void handleShortageEntry(String formid, String entry, IDataModel model, DynamicObject shortageEntryDyn, int entryIndex,
        String qtyCol, BigDecimal plusQty, boolean isUseAuxQty) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formid);
        Map<String, IDataEntityProperty> entryFields = entityType.getAllEntities().get(entry).getFields();

        // Every entry field that the clone holds is written to the shortage row without change
        // events, which restores the values the original row had before matching. Fields the clone
        // lacks are skipped.
        for (String field : entryFields.keySet()) {
            if (!shortageEntryDyn.containsProperty(field)) {
                continue;
            }
            setValue(model, field, shortageEntryDyn.get(field), entryIndex, false);
        }

        // The unmatched quantity plusQty then replaces the cloned quantity, with change events on.
        setValue(model, qtyCol, plusQty, entryIndex, true);
    }

    /**
     * <p>
     * 判断原单是否为下推单据
     *
     * @param model 数据模型，不允许为空
     * @param entrykey 单据分录标识，不允许为空
     * @param linkEntityKey 分录关联子单据体，不允许为空
     * @return 是否为下推
     */
    private static boolean isDrawByBOTP(IDataModel model, String entrykey, String linkEntityKey) {
        // 获取分录数据集合
        DynamicObjectCollection entrys = model.getEntryEntity(entrykey);
        // 获取转单元数据
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(model.getDataEntityType().getName());
        // If the bill type has no convert link set, or the set has no items, the result is false.
        if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
            return false;
        }
        // 获取关联分录属性
        IDataEntityProperty dataEntityProperty = model.getDataEntityType().findProperty(linkEntityKey);
        // An unknown or empty link key, such as the empty string from getEntryLinkEntityKey, gives
        // false.
        if (dataEntityProperty == null) {
            return false;
        }

        // 判断是否存在带关联数据的分录行
        for (DynamicObject entry : entrys) {
            // Returns true as soon as any row of the entry has at least one link record.
            DynamicObjectCollection linkColl = entry.getDynamicObjectCollection(linkEntityKey);
            if (linkColl != null && linkColl.size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * <p>
     * 获取关联分录标识
     * 
     * @param formid 单据标识
     * @param entrykey 分录标识
     * @return 返回关联分录标识
     */
    private static String getEntryLinkEntityKey(String formid, String entrykey) {
        // 获取单据数据模型
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(formid);
        // 获取所有分录
        Map<String, EntityType> allEntities = mainType.getAllEntities();

        // 获取所有的关联分录
        for (EntityType entity : allEntities.values()) {
            // Returns the first link entry whose parent is the given entry, or the empty string
            // when there is none.
            if (entity instanceof LinkEntryType) {
                String parentEntry = entity.getParent().getName();
                if (entrykey.equals(parentEntry)) {
                    // 匹配则获取关联
                    return entity.getName();
                }
            }
        }

        return "";
    }

    /**
     * <p>
     * 获取原单分录上的上级单据行关联关系数据
     * 
     * @param model 数据模型
     * @param entrykey 需要处理的分录
     * @param index 分录行下标
     * @param linkEntityKey 行上关联分录标识
     * @return 上游关联数据集合
     */
    private static DynamicObjectCollection getSrcRowRelation(IDataModel model, String entrykey, int index, String linkEntityKey) {
        // 获取指定分录
        DynamicObjectCollection entrys = model.getEntryEntity(entrykey);
        // 获取指定行
        DynamicObject srcEntry = entrys.get(index);
        // 获取关联数据指定行数据
        return srcEntry.getDynamicObjectCollection(linkEntityKey);
    }

    /**
     * <p>
     * 复制分录上的行上关联关系
     * 
     * @param model
     * @param entrykey 分录标识
     * @param entrykey_lk 行级关联分录标识
     * @param entryIndex 新增行索引（0开始）
     * @param srcEntryLks 需要复制的行级关联数据
     */
    private static void copyEntryRelation(IDataModel model, String entrykey, String entrykey_lk, int entryIndex,
        DynamicObjectCollection srcEntryLks) {
        // Nothing is copied when the original row had no link records.
        if (srcEntryLks == null || srcEntryLks.isEmpty()) {
            return;
        }

        // 获取新增行
        DynamicObject entry = (DynamicObject)model.getEntryEntity(entrykey).get(entryIndex);

        // 行级关联信息
        DynamicObjectCollection newEntryLk = entry.getDynamicObjectCollection(entrykey_lk);
        // Each link record gets a fresh object of the same type. Only seq and the stableid,
        // sbillid and sid fields are copied, with the link key as a prefix (for example x_lk_sid
        // for the link key x_lk).
        for (DynamicObject srcEntryLk : srcEntryLks) {
            // 行级关联对象
            DynamicObject newLk = new DynamicObject(srcEntryLk.getDynamicObjectType());
            newLk.set("seq", srcEntryLk.get("seq"));
            newLk.set(entrykey_lk + "_stableid", srcEntryLk.get(entrykey_lk + "_stableid"));
            newLk.set(entrykey_lk + "_sbillid", srcEntryLk.get(entrykey_lk + "_sbillid"));
            newLk.set(entrykey_lk + "_sid", srcEntryLk.get(entrykey_lk + "_sid"));
            newEntryLk.add(newLk);
        }
    }

    /**
     * <p>
     * 扩展插件对外接口
     * 
     * @param view 存在当前单据视图的对象
     * @param entrykey 分录标识
     * @param returnRows 对传入 list 顺序和大小没有约束
     * 
     */
    private static void callMatchruleoutExpand(IFormView view, String entrykey, List<Map<String, Object>> returnRows) {
        // 调用扩展插件对外接口
        PluginProxy<IInvMatchruleoutExpand> pluginProxy =
            PluginProxy.create(new DefaultMatchingRuleOutExpand(), IInvMatchruleoutExpand.class, "SCMC_IM_INV_MATCHRULEOUT");
        // 调用后置方法
        pluginProxy.callAfter(expand -> {
            // handleAfter gets the view, the entry key and all the return rows. The proxy uses
            // DefaultMatchingRuleOutExpand as its default under the extension point
            // SCMC_IM_INV_MATCHRULEOUT.
            expand.handleAfter(view, entrykey, returnRows);
            return null;
        });
    }

    /**
     * 
     * <p>
     * 设置单据体字段值
     * 
     */
    private static void setValue(IDataModel model, String key, Object value, int rowIndex, boolean isTriggerChangeEvent) {
        // Every write in this class goes through DataChangeHelper, and the change-event flag is
        // passed on as given.
        DataChangeHelper.setValue(model, key, value, rowIndex, isTriggerChangeEvent);
    }
}
