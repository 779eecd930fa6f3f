/*
 * Balances safe-stock shortfalls against available supply and records both the matches and what
 * stays unmatched. The entry method checks that the scheme supports safe stock, loads the
 * safe-stock demand rows, and loads supply split into real-time balance rows and all other rows,
 * treated as pre-inbound. Demand and real-time supply are grouped by the scheme's inventory-level
 * dimension key; pre-inbound supply is grouped by a business-org plus material key. Each demand
 * group is filled greedily, first from real-time balance and then from pre-inbound supply. Matches
 * and leftovers are appended to the context's match detail entries, and the leftovers are also
 * gathered in a shared map for a final advise-type pass.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.InvDimensionInfo;
import kd.scmc.im.business.balanceinv.pojo.MatchInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;

/**
 * <p>安全库存平衡库存处理</p>
 */
public class BalanceInvWorkBenchProcessSafeInvStep extends AbstractBalanceInvWorkBenchStep {
  public static final String SCMC_IM_BUSINESS = "scmc-im-business";
  /**
   * Algo key for the supply, reserve and material-group queries; the demand query uses this
   * class's own name instead.
   */
  private static String ALGO = "kd.scmc.im.business.balanceinv.workbench.steps.impl.BalanceInvWorkBenchProcessSaveInvStep";

  /**
   * Unit id to decimal precision, filled by the helper's precision lookups and shared by every
   * quantity conversion in one run.
   */
  private Map<Long, Integer> unitPrecisionCache = new HashMap<>();
  /**
   * Unmatched safe-stock demand keyed by the unmatched info's bill id; filled only by
   * buildPureDemand and passed to the helper at the end of innerExecute.
   */
  Map<Long, List<UnMatchInfo>> entryIdUnMatchMap = new HashMap<>();
  /**
   * 需求单据顺序
   */
  private Map<Long,Integer> demandOrderCache = new HashMap<>();
  /**
   * 保存需求单原始需求数量
   */
  private Map<Long, BigDecimal> demandOriginQtyCache = new HashMap<>();

  /**
   * <p>
   * 步骤执行入口方法，处理安全库存平衡库存逻辑
   * </p>
   * <p class="detail">
   * 处理逻辑先执行安全库存支持的检查，然后获取安全库存缺货单据。 将缺货信息按照包含维度分组，获取供给单据，对供给单据按照包含维度分组。 再将缺货单与供给单据数量根据单据顺序进行多维穿透。
   * </p>
   * <p>
   * 最后将匹配后产生的未匹配记录，根据实际情况修改对应的库存建议类型。
   * </p>
   */
  @Override
  public void innerExecute() {
    // When the check fails, nothing is queried and no match entries or unmatched records are
    // produced.
    if (!doCheck()) {
      return;
    }

    // Each row carries two keys: the dimension key in entryentity.flexmetricid and the org plus
    // material key in preinmatchfields.
    DynamicObjectCollection invLevelBillCol = this.getSafeInvCollection();
    Map<String, DynamicObjectCollection> demandBillByDimension =
        this.groupBillByMatchDimension(invLevelBillCol, "entryentity.flexmetricid");

    DynamicObjectCollection realBalCollection = new DynamicObjectCollection();
    DynamicObjectCollection preInCollection = new DynamicObjectCollection();
    // Both collections are filled in place; pre-inbound rows already have predicted reservations
    // taken off their usable quantity.
    getSupplyData(realBalCollection, preInCollection);

    Map<String, DynamicObjectCollection> realBalColByDimension =
        this.groupBillByMatchDimension(realBalCollection, "entryentity.flexmetricid");

    // Pre-inbound supply is keyed by supply org plus material, which matches the demand row's own
    // preinmatchfields (demand org plus material).
    Map<String, DynamicObjectCollection> preInColByDimension =
        this.groupBillByMatchDimension(preInCollection, "preinmatchfields");

    // Mutates demandqty on demand rows and usablebaseqty on supply rows, so supply used by one
    // demand group is no longer available to later groups.
    matchDemandByDimension(demandBillByDimension, realBalColByDimension, preInColByDimension);

    // 根据未匹配记录处理建议类型
    BalanceInvExecuteHelper.getGroupedUnMatchInfoWithAdviseType("invp_safestock_record", entryIdUnMatchMap);
  }

  /**
   * 安全库存检查条件判断
   */
  private boolean doCheck() {
    // 需求包含安全库存，且安全库存维度含库存组织和物料或物料分类
    if (!needBalanceInvLevel(ctx.getScheme())) {
      // The message lists all three conditions checked by needBalanceInvLevel, whichever of them
      // failed.
      StringBuilder detailMsg = new StringBuilder();
      detailMsg.append(ResManager.loadKDString("不满足安全库存平衡利库条件：", "BalanceInvLevelStep_0", SCMC_IM_BUSINESS, new Object[0]))
          .append("\n");// 不满足安全库存平衡利库条件：
      detailMsg.append(ResManager.loadKDString("1.需求数据源中包含安全库存。", "BalanceInvLevelStep_1", SCMC_IM_BUSINESS, new Object[0]))
          .append("\n");// 需求数据源中包含安全库存。
      detailMsg.append(ResManager.loadKDString("2.平衡利库方案中维护了库存水位维度。", "BalanceInvLevelStep_2", SCMC_IM_BUSINESS, new Object[0]))
          .append("\n");// 平衡利库方案中维护了库存水位维度。
      detailMsg
          .append(ResManager.loadKDString("3.库存水位维度中包含业务组织，且包含物料或物料分类。", "BalanceInvLevelStep_3", SCMC_IM_BUSINESS, new Object[0]))
          .append("\n");// 库存水位维度中包含业务组织，且包含物料或物料分类。
      addInfoMessage(detailMsg.toString());
      return false;
    }

    // 本次利库的物料不能为空
    Set<Long> materialIdSet = ctx.getMaterialIdSet();
    // Without materials the filters would have nothing to select, so the step stops quietly
    // without a message.
    if (materialIdSet == null || materialIdSet.isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * 处理供给预留信息
   */
  private DynamicObjectCollection handleReserveQty(DynamicObjectCollection preInCollection) {
    // Null or empty input is returned as it is, so the caller's null and empty check still
    // applies.
    if (preInCollection == null || preInCollection.isEmpty()) {
      // 无未到货数据，无需处理
      return preInCollection;
    }
    Map<Long, BigDecimal> reserveQtyMap = getReserveData(preInCollection);
    if (reserveQtyMap.isEmpty()) {
      return preInCollection;
    }
    for (DynamicObject preInData : preInCollection) {
      // The row's bill entry id is the key that reservation records point to through bal_entryid.
      Long billEntryId = preInData.getLong("entryentity.billentryid");
      if (reserveQtyMap.get(billEntryId) == null) {
        continue;
      }
      BigDecimal reserveBaseQty = reserveQtyMap.get(billEntryId);

      BigDecimal supplyQtyValue = preInData.getBigDecimal("entryentity.usablebaseqty");
      // Example: usable 100 with predicted reservations 30 and 80 (summed to 110) gives -10, which
      // is raised to 0 below.
      supplyQtyValue = supplyQtyValue.subtract(reserveBaseQty);
      if (supplyQtyValue.compareTo(BigDecimal.ZERO) < 0) {
        supplyQtyValue = BigDecimal.ZERO;
      }

      // Written back into the same row object, which the caller then adds to the pre-inbound
      // collection.
      preInData.set("entryentity.usablebaseqty", supplyQtyValue);
    }

    return preInCollection;
  }

  /**
   * 获取预留信息
   */
  private Map<Long, BigDecimal> getReserveData(DynamicObjectCollection preInCollection) {
    Set<Long> entryIds = new HashSet<>(preInCollection.size());
    for (DynamicObject preInData : preInCollection) {
      Long entryId = preInData.getLong("entryentity.billentryid");
      entryIds.add(entryId);
    }

    Map<Long, BigDecimal> reserveQtyMap = new HashMap<>(preInCollection.size());
    if (entryIds.isEmpty()) {
      return reserveQtyMap;
    }

    // Only predicted reservations with a positive base quantity count toward the reduction.
    QFilter qFilter = new QFilter("bal_entryid", "in", entryIds).and("base_qty", ">", 0)
        .and("ispredict", "=", true);
    DataSet reserveRecord = QueryServiceHelper.queryDataSet(ALGO, "msmod_reserve_record",
        "bal_entryid,qty,base_qty, qty2nd", new QFilter[] {qFilter}, null);
    while (reserveRecord.hasNext()) {
      Row row = reserveRecord.next();
      Long balEntryId = row.getLong("bal_entryid");
      BigDecimal baseQty = row.getBigDecimal("base_qty");
      // Several reservation rows for one entry are summed; for example 30 and 80 become 110.
      if (reserveQtyMap.get(balEntryId) != null) {
        baseQty = baseQty.add(reserveQtyMap.get(balEntryId));
      }

      reserveQtyMap.put(balEntryId, baseQty);
    }
    return reserveQtyMap;
  }

  /**
   * <p>
   * 根据维度匹配安全库存缺货单与可现供给关系。
   * </p>
   * 
   * @param demandBillByDimension 按维度分组的安全库存缺货单据
   * @param realBalColByDimension 按维度分组的实时库存单据
   * @param preInColByDimension 按维度分组的预测入库单据
   */
  private void matchDemandByDimension(Map<String, DynamicObjectCollection> demandBillByDimension,
      Map<String, DynamicObjectCollection> realBalColByDimension,
      Map<String, DynamicObjectCollection> preInColByDimension) {
    // Nothing to match, so no match entries and no unmatched records are created.
    if (demandBillByDimension == null || demandBillByDimension.isEmpty()) {
      return;
    }
    // 获取平衡利库方案，用于定义维度
    BalanceInventoryScheme balanceScheme = ctx.getScheme();
    ORM orm = ORM.create();
    // A single business type object, built once per run from a fixed id, is set on every match
    // entry this step creates.
    DynamicObject bizType = orm.newDynamicObject("bd_biztype", 422857170485263360L);
    for (Map.Entry<String, DynamicObjectCollection> demandBillEntry : demandBillByDimension.entrySet()) {
      String dimensionKey = demandBillEntry.getKey();
      DynamicObjectCollection demandBills = demandBillEntry.getValue();
      if (demandBills == null || demandBills.isEmpty()) {
        continue;
      }

      // Real-time supply is looked up by the group's own dimension key; fully satisfied demand
      // rows are removed from demandBills.
      this.matchByDimension(demandBills, realBalColByDimension, dimensionKey, bizType);
      if (!demandBills.isEmpty()) {
        // The marker key makes matchByDimension look up pre-inbound supply per demand row by that
        // row's preinmatchfields, not by the group key.
        this.matchByDimension(demandBills, preInColByDimension, "preinmatchfields", bizType);
      }

      // Whatever demand is still positive after both passes becomes a no-supply entry.
      this.buildPureDemand(demandBills, balanceScheme, bizType);
    }
  }

  /**
   * 为匹配后仍有剩余需求的单据生成无供给匹配结果，并记录未匹配信息
   */
  private void buildPureDemand(DynamicObjectCollection demandBills, BalanceInventoryScheme balanceScheme,
      DynamicObject bizType) {
    // Empty when both passes satisfied every demand in the group.
    if (demandBills == null || demandBills.isEmpty()) {
      return;
    }
    for (DynamicObject demandBill : demandBills) {
      // Rows with zero or negative demand were skipped during matching and are skipped again here,
      // so they produce no entry.
      if (demandBill.getBigDecimal("entryentity.demandqty").compareTo(BigDecimal.ZERO) <= 0) {
        continue;
      }
      long demandBillId = demandBill.getLong("id");
      // Reports the quantity first cached for the bill as the original, the remaining demand as
      // the unmatched quantity, and the order cached by the last matching pass.
      DynamicObject matchResultEntry = BalanceInvExecuteHelper.addNoSupplyMatchResultEntry(demandBill, demandOriginQtyCache.get(demandBillId), demandBill.getBigDecimal("entryentity.demandqty"),
              demandOrderCache.get(demandBillId));
      ctx.getMatchDetailEntries().add(matchResultEntry);
      matchResultEntry.set("biztype", bizType);
      // B-安全库存
      matchResultEntry.set("demandkind", "B");
      BigDecimal demandQty = demandBill.getBigDecimal("entryentity.demandqty");
      UnMatchInfo unMatchInfo = BalanceInvExecuteHelper.buildUnMatchInfo(demandBill, demandQty);
      // The balance org comes from the scheme, not from the demand row.
      unMatchInfo.setBalanceOrgId(balanceScheme.getBalanceOrgId());
      unMatchInfo.setMatchEntryInfo(matchResultEntry);
      // B-安全库存
      unMatchInfo.setDemandKind("B");

      // 保存未匹配需求与未匹配单据关联关系
      entryIdUnMatchMap.computeIfAbsent(unMatchInfo.getBillId(), k -> new ArrayList<>()).add(unMatchInfo);
    }
  }

  /**
   * <p>
   * 根据维度将安全库存缺货单，匹配可现供给。
   * </p>
   * 
   * @param demandBills 安全库存缺货单据
   * @param supplyColByDimension 按维度字段分组后的供给单据
   * @param dimensionKey 维度字段
   */
  private void matchByDimension(DynamicObjectCollection demandBills,
      Map<String, DynamicObjectCollection> supplyColByDimension, String dimensionKey, DynamicObject bizType) {

    // An explicit iterator is needed so satisfied demands can be removed from the caller's
    // collection while looping.
    Iterator<DynamicObject> iterator = demandBills.iterator();
    BigDecimal matchBaseQty = BigDecimal.ZERO;
    BigDecimal matchQty = BigDecimal.ZERO;
    BigDecimal matchQty2nd = BigDecimal.ZERO;
    // Counts every demand row visited in this call, including skipped ones; it restarts at 1 on
    // each call, so the pre-inbound pass overwrites the order cached by the real-time pass.
    int demandOrder = 0;
    // The local context shadows the inherited ctx field within this method.
    BalanceInvContext ctx = BalanceInvContext.get();
    while (iterator.hasNext()) {
      demandOrder++;

      DynamicObject demandBill = iterator.next();
      long demandBillId = demandBill.getLong("id");
      // 缓存顺序
      demandOrderCache.put(demandBillId, demandOrder);
      BigDecimal originDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
      // 缓存源数量
      demandOriginQtyCache.putIfAbsent(demandBillId, originDemandBaseQty);
      // Such rows are not removed, so they stay in the collection for the next pass and for
      // buildPureDemand.
      if (originDemandBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
        // 需求数量小于等于0的数据，不做匹配
        continue;
      }

      // 预测入库按每张需求单自身的组织+物料维度取供给
      String supplyKey = "preinmatchfields".equals(dimensionKey) ? demandBill.getString("preinmatchfields") : dimensionKey;
      // A missing group leaves the demand untouched for the next pass.
      DynamicObjectCollection supplyBills = supplyColByDimension.get(supplyKey);
      if (supplyBills == null || supplyBills.isEmpty()) {
        continue;
      }

      // Supply rows are used in their collection order; one supply row can serve several demand
      // rows until its usable quantity reaches zero.
      for (DynamicObject supplyBill : supplyBills) {
        // Read again on each pass of the loop because the previous match has already reduced it.
        BigDecimal curDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
        if (curDemandBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
          // 需求单数量当前为0，处理下一单据
          iterator.remove();
          break;
        }
        BigDecimal supplyBaseQty = supplyBill.getBigDecimal("entryentity.usablebaseqty");
        // Supply already used up by earlier demands is passed over.
        if (supplyBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
          continue;
        }

        // 取需求与供给中较小的数量作为匹配数量
        if (curDemandBaseQty.compareTo(supplyBaseQty) <= 0) {
          matchBaseQty = curDemandBaseQty;
        } else {
          matchBaseQty = supplyBaseQty;
        }

        matchQty = BigDecimal.ZERO;
        matchQty2nd = BigDecimal.ZERO;
        if (BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.unit") != null) {
          // The main-unit quantity is converted from the base quantity through the supply's
          // material, unit and base unit.
          matchQty = BalanceInvExecuteHelper.calculateQtyByBaseQty(matchBaseQty,
              supplyBill.getLong("entryentity.material"), supplyBill.getLong("entryentity.unit"),
              supplyBill.getLong("entryentity.baseunit"), unitPrecisionCache);
        }
        if (BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.assistunit") != null
            && BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.originassitqty") != null
            && supplyBill.getBigDecimal("entryentity.originassitqty").compareTo(BigDecimal.ZERO) != 0) {
          // Scales by the supply's own assist-to-base ratio, rounded HALF_UP to the assist unit's
          // precision; for example base 6 with 3 assist per 12 base gives 1.5.
          matchQty2nd = matchBaseQty.multiply(supplyBill.getBigDecimal("entryentity.originassitqty"))
              .divide(supplyBill.getBigDecimal("entryentity.originbaseqty"),
                  BalanceInvExecuteHelper.getUnitPrecision(supplyBill.getLong("entryentity.assistunit"), unitPrecisionCache),
                  RoundingMode.HALF_UP);
        }

        // Carries the three matched quantities, the cached original demand, and the demand as it
        // stood before this match.
        MatchInfo matchInfo = new MatchInfo(matchQty, matchBaseQty, matchQty2nd, demandOriginQtyCache.get(demandBillId), curDemandBaseQty);

        // 将需求单收集数量减去匹配数量
        BigDecimal demandRemainQty = curDemandBaseQty.subtract(matchBaseQty);
        // The demand row is updated in place, so later supply rows and later passes see only what
        // is left.
        demandBill.set("entryentity.demandqty", demandRemainQty);
        // 将供给单可用数量减去匹配数量
        supplyBill.set("entryentity.usablebaseqty", supplyBaseQty.subtract(matchBaseQty));

        // One match entry is created for each demand and supply pair that actually moved quantity.
        DynamicObject matchResultEntry = BalanceInvExecuteHelper.addMatchResultEntry(demandBill, supplyBill, matchInfo, demandOrder);
        ctx.getMatchDetailEntries().add(matchResultEntry);
        matchResultEntry.set("biztype", bizType);
        // B-安全库存
        matchResultEntry.set("demandkind", "B");

        // Once the demand is fully covered it is removed from the group so later passes and
        // buildPureDemand skip it.
        if (demandRemainQty.compareTo(BigDecimal.ZERO) <= 0) {
          // 需求已满足，移除当前需求单据
          iterator.remove();
          break;
        }
      }
    }
  }

  /**
   * <p>
   * 根据平衡利库方案获取可用供给数据，并分别按照实时库存、预测入库单两种类型进行拆分。
   * </p>
   * 
   * @param realBalCollection 实时库存单据容器
   * @param preInCollection 预测入库单据容器
   */
  private void getSupplyData(DynamicObjectCollection realBalCollection, DynamicObjectCollection preInCollection) {
    Set<Long> materialIdSet = ctx.getMaterialIdSet();
    BalanceInventoryScheme balanceScheme = ctx.getScheme();
    // Each supply data source in the scheme is queried separately and sorted into one of the two
    // collections.
    List<String> supplyDsList = balanceScheme.getSupplyDsList();
    ORM orm = ORM.create();
    for (String supplyEntityNumber : supplyDsList) {
      // Only im_inv_realbalance counts as real-time balance; every other source is handled as
      // pre-inbound supply.
      boolean isRealBalSupply = "im_inv_realbalance".equals(supplyEntityNumber);
      DataSet srcDataSet = this.getSafeStockSupplyDataSet(balanceScheme, supplyEntityNumber, materialIdSet, isRealBalSupply);
      DynamicObjectCollection srcDataCollection = orm.toPlainDynamicObjectCollection(srcDataSet);

      if (srcDataCollection == null || srcDataCollection.isEmpty()) {
        continue;
      }

      if (isRealBalSupply) {
        realBalCollection.addAll(srcDataCollection);
      } else {
        // Predicted reservations are deducted only from pre-inbound supply, never from real-time
        // balance.
        preInCollection.addAll(handleReserveQty(srcDataCollection));
      }
    }
  }

  /**
   * <p>
   * 根据平衡利库方案，获取单据信息，按照安全库存维度进行分组。
   * </p>
   * 
   * @param balanceScheme 平衡利库方案
   * @param supplyEntityNumber 供给单据标识
   * @param materialIdSet 物料范围
   * @param isRealBalSupply 是否实时库存
   * @return kd.bos.algo.DataSet
   */
  private DataSet getSafeStockSupplyDataSet(BalanceInventoryScheme balanceScheme, String supplyEntityNumber,
      Set<Long> materialIdSet, boolean isRealBalSupply) {
    SupplyModel supplyModel = balanceScheme.getSupplyModel();
    // Maps target field names to the source entity's own field names, so the filters below use the
    // source's field names.
    Map<String, String> target2SourceFieldMap = supplyModel.getTarget2SourceFieldMap(supplyEntityNumber);

    String materialField = target2SourceFieldMap.get("entryentity.material");
    String supplyOrgField = target2SourceFieldMap.get("entryentity.supplyorgunit");

    QFilter supplyFilter = supplyModel.getDataSourceFilter(supplyEntityNumber);
    // Restricts supply to the materials of this run plus the data source's own configured filter.
    QFilter filter = new QFilter(materialField, "in", materialIdSet).and(supplyFilter);
    if (!StringUtils.isBlank(supplyOrgField)) {
      // Applied only when the source maps a supply org field; the org filter after the transforms
      // below still applies in every case.
      filter.and(supplyOrgField, "in", balanceScheme.getContainSafeInvOrgs());
    }

    String selector = supplyModel.getMatchSelector(supplyEntityNumber);
    StringBuilder selectorBuilder = new StringBuilder();
    selectorBuilder.append(selector);
    // Constant ordering and priority columns are added, so these supply rows all carry 0 for them.
    selectorBuilder.append(",0 as ").append("supplyorder");
    selectorBuilder.append(",0 as ").append("priority");
    selectorBuilder.append(",0 as ").append("supplypriority");
    selectorBuilder.append(",0 as ").append("invstatuspriority");
    // 预留预匹配字段设置为空
    selectorBuilder.append(",'' as ").append("preinmatchfields");

    DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, supplyEntityNumber, selectorBuilder.toString(),
        filter.toArray(), "");

    selectorBuilder.setLength(0);

    RowMeta rowMeta = dataSet.getRowMeta();
    InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();
    Map<String, String> targetFormulaMap = supplyModel.getTargetExpressionMap(supplyEntityNumber);

    // Real-time supply is keyed like the demand groups; pre-inbound supply gets the org plus
    // material key instead.
    String matchKey = isRealBalSupply ? "entryentity.flexmetricid" : "preinmatchfields";
    List<String> matchFields = invDimensionInfo.getSupplyFields();
    if (!isRealBalSupply) {
      // 预测入库数据集的维度字段包含业务组织+物料
      matchFields = Arrays.asList(new String[] {"entryentity.supplyorgunit", "entryentity.material"});
    }
    // 计算目标字段值并添加维度字段
    dataSet = dataSet.map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap)).map(new MatchDimensionTransFunc(rowMeta, matchFields, matchKey));

    QFilter expressFilterVal = new QFilter("entryentity.supplyorgunit", "in", balanceScheme.getContainSafeInvOrgs());
    // Filters again on the mapped target org field, after the target values have been computed.
    dataSet = dataSet.filter(expressFilterVal.toString());
    return dataSet;
  }

  /**
   * <p>
   * 根据过滤字段，将单据集合按照维度分组。
   * </p>
   * 
   * @param billCol 单据集合
   * @param matchKey 过滤字段
   * @return java.util.Map<java.lang.String,kd.bos.dataentity.entity.DynamicObjectCollection>
   */
  private Map<String, DynamicObjectCollection> groupBillByMatchDimension(DynamicObjectCollection billCol,
      String matchKey) {
    Map<String, DynamicObjectCollection> dimensionGroupBillMap = new HashMap<>(16);
    // Rows keep their relative order within each group, and that order decides which rows are
    // matched first.
    for (DynamicObject demandBill : billCol) {
      // Rows with equal key strings share one group; a null key also becomes its own group in the
      // HashMap.
      String flexMetricId = demandBill.getString(matchKey);
      dimensionGroupBillMap.computeIfAbsent(flexMetricId, k -> new DynamicObjectCollection()).add(demandBill);
    }
    return dimensionGroupBillMap;
  }

  /**
   * <p>
   * 是否满足安全库存功能条件。
   * </p>
   * <p class="detail">
   * 满足安全库存功能：
   * <ol>
   * <li><p>
   * 在平衡利库方案的需求模型中包含库存水位模型。
   * </p>
   * </li>
   * <li>
   * <p>
   * 平衡利库方案中的库存水位维度维护了【库存组织】与【物料】或者【物料分类】
   * </p>
   * </li>
   * </ol>
   * </p>
   * 
   * @param balanceScheme 平衡利库方案
   * @return boolean
   */
  private boolean needBalanceInvLevel(BalanceInventoryScheme balanceScheme) {

    // All three conditions must hold: the demand model has a safe-stock source, the scheme has
    // inventory dimension info, and the dimensions include bos_org together with bd_material or
    // bd_materialgroup.
    if (balanceScheme.getDemandModel().getDataSourceMap().containsKey("invp_safestock_record")) {
      if (balanceScheme.getInvDimensionInfo() == null) {
        return false;
      }
      Set<String> dimensionFields = balanceScheme.getInvDimensionInfo().getDimensions();
      if (dimensionFields.contains("bos_org")
          && (dimensionFields.contains("bd_material") || dimensionFields.contains("bd_materialgroup"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * 获取安全库存数据集合。
   * 
   * @return kd.bos.dataentity.entity.DynamicObjectCollection
   */
  private DynamicObjectCollection getSafeInvCollection() {
    BalanceInventoryScheme balanceScheme = ctx.getScheme();
    DemandModel demandModel = balanceScheme.getDemandModel();
    InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();

    List<QFilter> filterList = getSafeInvFilter();

    // 物料不在维度中，则需要通过物料+物料分组中间表进行关联
    String selector = demandModel.getMatchSelector("invp_safestock_record");
    // When material is not a dimension, safe-stock records are set per material group and must be
    // expanded to single materials.
    if (!invDimensionInfo.containsMaterial()) {
      // 先把物料分组添加进去，后续转化目标字段时，再和其他目标字段统一处理
      selector += "," + "bd_materialgroup";
    }
    // The record id is what keys the demand order and original quantity caches.
    selector += ("," + "id");
    // 安全库存不分预测，实时库存，将同组织、同物料的维度，放在同一个维度中
    selector += (",'' as " + "preinmatchfields");
    // Ordered by modifytime descending, so more recently modified records come first in the query
    // result.
    DataSet demandDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "invp_safestock_record",
        selector, filterList.toArray(new QFilter[0]), "modifytime desc");

    try {
      // 补充设置对物料分组的条件
      if (!invDimensionInfo.containsMaterial()) {
        // Only group members among this run's materials are joined, which also limits the demand
        // to those materials.
        QFilter materialFilter = new QFilter("material", "in", ctx.getMaterialIdSet());
        DataSet matGroupDataSet = QueryServiceHelper.queryDataSet(ALGO, "bd_materialgroupdetail",
            "group,material,material.baseunit", new QFilter[] {materialFilter}, "");
        List<String> selectorList = new ArrayList<>(demandDataSet.getRowMeta().getFields().length);
        for (Field field : demandDataSet.getRowMeta().getFields()) {
          selectorList.add(field.getName());
        }
        // 物料 和 基本单位 无论如何都要设置回维度字段中
        selectorList.remove("entryentity.material");
        selectorList.remove("entryentity.baseunit");
        selectorList.add("material as " + "entryentity.material");
        selectorList.add("material.baseunit as " + "entryentity.baseunit");
        // 移除基本单位目标表达式，防止后续使用
        demandModel.getTargetExpressionMap("invp_safestock_record").remove("entryentity.baseunit");

        // 通过物料分组中间表对物料进行过滤
        demandDataSet = demandDataSet.join(matGroupDataSet).on("bd_materialgroup", "group")
            .select(selectorList.toArray(new String[0])).finish();
      }
      // 补充维度字段
      RowMeta rowMeta = demandDataSet.getRowMeta();
      Map<String, String> targetFormulaMap = demandModel.getTargetExpressionMap("invp_safestock_record");
      // This key is built from demand org plus material so it equals the pre-inbound supply key
      // built from supply org plus material.
      List<String> preInMatchFields = Arrays.asList("entryentity.demandorg", "entryentity.material");
      demandDataSet =
          demandDataSet
              .map(new BillFormulaValueTransFunc(rowMeta, targetFormulaMap)).map(new MatchDimensionTransFunc(rowMeta,
                  invDimensionInfo.getDemandFields(), "entryentity.flexmetricid"))
              .map(new MatchDimensionTransFunc(rowMeta, preInMatchFields, "preinmatchfields"));

      // The rows are loaded into a collection before the finally block closes the data set.
      return ORM.create().toPlainDynamicObjectCollection(demandDataSet);
    } finally {
      demandDataSet.close();
    }
  }

  /**
   * <p>
   * 获取安全库存单的数据集，过滤条件如下：
   * </p>
   * <p>
   * <ul>
   * <li><p>
   * 根据平衡利库方案中安全库存的过滤条件。
   * </p>
   * </li>
   * <li>
   * <p>
   * 根据平衡利库方案中的具体的库存组织。
   * </p>
   * </li>
   * <li>
   * <p>
   * 本次需要平衡利库的物料。
   * </p>
   * </li>
   * <li>
   * <p>
   * 库存维度主表对象
   * </p>
   * </li>
   * </ul>
   * </p>
   * 
   * @return java.util.List<kd.bos.orm.query.QFilter>
   */
  private List<QFilter> getSafeInvFilter() {
    Set<Long> materialIdSet = ctx.getMaterialIdSet();
    BalanceInventoryScheme balanceScheme = ctx.getScheme();
    DemandModel demandModel = balanceScheme.getDemandModel();
    InvDimensionInfo invDimensionInfo = balanceScheme.getInvDimensionInfo();

    List<QFilter> filterList = new ArrayList<>();

    // The safe-stock data source's own filter from the demand model.
    QFilter dataSourceFilter = demandModel.getDataSourceFilter("invp_safestock_record");
    filterList.add(dataSourceFilter);

    // Limits demand to the orgs the scheme includes for safe stock, the same org set used for
    // supply.
    Set<Long> orgIds = balanceScheme.getContainSafeInvOrgs();
    QFilter orgFilter = new QFilter("bos_org", "in", orgIds);
    filterList.add(orgFilter);

    // When material is not a dimension, the material limit is applied later through the
    // material-group join instead.
    if (invDimensionInfo.containsMaterial()) {
      QFilter materialFilter = new QFilter("bd_material", "in", materialIdSet);
      filterList.add(materialFilter);
    }

    Long dimensionId = balanceScheme.getInvLevelInfoId();
    // Keeps only safe-stock records that belong to the scheme's inventory-level dimension.
    QFilter dimensionFilter = new QFilter("dimension", "=", dimensionId);
    filterList.add(dimensionFilter);

    return filterList;
  }
}
