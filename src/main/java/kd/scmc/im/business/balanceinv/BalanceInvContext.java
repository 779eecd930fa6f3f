/*
 * Holds the working state of one balance-inventory matching run in a per-thread singleton. get()
 * lazily creates an instance for the calling thread, and clear() or release() discards it. Code on
 * the same thread shares every map, set and list through the getters, which return the fields
 * themselves, so the steps of a run write into and read from the same objects. Because the
 * instance lives in a ThreadLocal, a run must end with clear() or release(); otherwise the next
 * task on a reused thread sees the previous run's data.
 */
package kd.scmc.im.business.balanceinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.InvLevelInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;

public class BalanceInvContext {
    private String calcNum; // 匹配单号
    private BalanceInventoryScheme scheme;
    private DynamicObject matchResultInfo; // 匹配结果信息
    private String entityNum; // 单据编码
    private List<Long> entryIds; // 单据分录id

    private Long schemeId; // 方案
    private Long balanceOrgId; // 结存组织
    private Long matchDetailId;// 匹配明细单ID
    /**
     * Starts null, unlike the sets and maps created with the instance, so callers must set it
     * before reading it or check for null.
     */
    private Set<Long> materialIdSet = null; // 物料id集合

    /**
     * This field and the next five collections start null and stay so until their setter runs.
     * Code reading them before the run fills them must handle null.
     */
    private DynamicObjectCollection demandBillCol; // 本次匹配单据（需求单据）
    private Map<Long, SupplyQtyInfo> entryId2SupplyQtyMap; // 供给计划相关
    private Map<String, List<DynamicObject>> supplyBillGroupedMap; // 需求和供给数量大于0,按物料、供应维度分组的供给计划单据
    private Map<String, List<DynamicObject>> supplyNullGroupedMap; // 需求和供给数量为0,按物料、供应维度分组的供给计划单据
    // ###匹配
    private Map<String, List<DynamicObject>> groupedMatchMap;
    private Map<Long, List<UnMatchInfo>> entryIdUnMatchMap; // 存放未匹配数量单据行id对应的多维度信息
    private Set<Long> adviseIdSet = new HashSet<>(); // 立项删除供需关系引用的建议单ID

    /**
     * The context only stores the distributed lock, so acquiring and releasing it is left to the
     * code that sets it.
     */
    private DLock lock;

    /**
     * Has no setter, so callers fill it through the map returned by the getter. After clear(), the
     * next get() starts with an empty map.
     */
    private Map<Long, Long> demandCompanyMap = new HashMap<>(); // 需求核算单元缓存

    /**
     * Like demandCompanyMap, it has no setter. Values are sets because one supply inventory
     * organization can map to several accounting units.
     */
    private Map<Long, Set<Long>> supplyInvOrgCompanyMap = new HashMap<>(); // 供给库存组织-核算单元缓存

    private Map<Long, Map<String, Object>> botpLinkBillMap = new HashMap<>(); // BOTP关联单据缓存

    private boolean debugMode = false; // 调试模式
    
    /**
     * Package-private, so classes in this package can reach it directly as well as through the
     * accessors.
     */
    Map<String, InvLevelInfo> supplyInvLevelMap = new HashMap<>();
    // 匹配明细分录
    private List<DynamicObject> matchDetailEntries = new ArrayList<>();

    // 项目立项需求单没有关联采购申请单的数量（删除时，记录计划采购数量用）
    private Map<Long, BigDecimal> entryPurDemandQtyMap = new HashMap<>();
    /**
     * Static ThreadLocal: each thread sees its own context, and nothing here hands it to other
     * threads. Work run on another thread gets a separate, empty context from get().
     */
    private static ThreadLocal<BalanceInvContext> ctx = new ThreadLocal<>();

    /**
     * Private, so instances come only from get(), one per thread until cleared.
     */
    private BalanceInvContext() {
    }

    /**
     * Two calls on one thread return the same object. A call after clear() returns a fresh
     * instance with empty maps, null scheme and debugMode false.
     */
    public static BalanceInvContext get() {
        if (ctx.get() == null) {
            ctx.set(new BalanceInvContext());
        }
        return ctx.get();
    }

    /**
     * Removes only the calling thread's context. A reference already held by callers stays usable,
     * but get() no longer returns it.
     */
    public static void clear() {
        ctx.remove();
    }

    public String getCalcNum() {
        return calcNum;
    }

    public void setCalcNum(String calcNum) {
        this.calcNum = calcNum;
    }

    public BalanceInventoryScheme getScheme() {
        return scheme;
    }

    public void setScheme(BalanceInventoryScheme scheme) {
        this.scheme = scheme;
    }

    public DynamicObject getMatchResultInfo() {
        return matchResultInfo;
    }

    public void setMatchResultInfo(DynamicObject matchResultInfo) {
        this.matchResultInfo = matchResultInfo;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Long> entryIds) {
        this.entryIds = entryIds;
    }

    public Map<Long, Map<String, Object>> getBotpLinkBillMap() {
        return botpLinkBillMap;
    }

    /**
     * Replaces the cache object, so a map obtained earlier from the getter is no longer the one
     * this context holds.
     */
    public void setBotpLinkBillMap(Map<Long, Map<String, Object>> botpLinkBillMap) {
        this.botpLinkBillMap = botpLinkBillMap;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getBalanceOrgId() {
        return balanceOrgId;
    }

    public void setBalanceOrgId(Long balanceOrgId) {
        this.balanceOrgId = balanceOrgId;
    }

    public Set<Long> getMaterialIdSet() {
        return materialIdSet;
    }

    public void setMaterialIdSet(Set<Long> materialIdSet) {
        this.materialIdSet = materialIdSet;
    }

    public DynamicObjectCollection getDemandBillCol() {
        return demandBillCol;
    }

    public void setDemandBillCol(DynamicObjectCollection demandBillCol) {
        this.demandBillCol = demandBillCol;
    }

    public Map<Long, SupplyQtyInfo> getEntryId2SupplyQtyMap() {
        return entryId2SupplyQtyMap;
    }

    public void setEntryId2SupplyQtyMap(Map<Long, SupplyQtyInfo> entryId2SupplyQtyMap) {
        this.entryId2SupplyQtyMap = entryId2SupplyQtyMap;
    }

    public Map<String, List<DynamicObject>> getSupplyBillGroupedMap() {
        return supplyBillGroupedMap;
    }

    public void setSupplyBillGroupedMap(Map<String, List<DynamicObject>> supplyBillGroupedMap) {
        this.supplyBillGroupedMap = supplyBillGroupedMap;
    }

    public Map<String, List<DynamicObject>> getGroupedMatchMap() {
        return groupedMatchMap;
    }

    public void setGroupedMatchMap(Map<String, List<DynamicObject>> groupedMatchMap) {
        this.groupedMatchMap = groupedMatchMap;
    }

    public Map<Long, List<UnMatchInfo>> getEntryIdUnMatchMap() {
        return entryIdUnMatchMap;
    }

    public void setEntryIdUnMatchMap(Map<Long, List<UnMatchInfo>> entryIdUnMatchMap) {
        this.entryIdUnMatchMap = entryIdUnMatchMap;
    }

    public Set<Long> getAdviseIdSet() {
        return adviseIdSet;
    }

    public void setAdviseIdSet(Set<Long> adviseIdSet) {
        this.adviseIdSet = adviseIdSet;
    }

    public DLock getLock() {
        return lock;
    }

    public void setLock(DLock lock) {
        this.lock = lock;
    }

    public Map<String, List<DynamicObject>> getSupplyNullGroupedMap() {
        return supplyNullGroupedMap;
    }

    public void setSupplyNullGroupedMap(Map<String, List<DynamicObject>> supplyNullGroupedMap) {
        this.supplyNullGroupedMap = supplyNullGroupedMap;
    }

    public Map<Long, Long> getDemandCompanyMap() {
        return demandCompanyMap;
    }

    public Map<Long, Set<Long>> getSupplyInvOrgCompanyMap() {
        return supplyInvOrgCompanyMap;
    }

    /**
     * Same effect as clear(). It removes the calling thread's context even when this instance was
     * obtained on another thread.
     */
    public void release() {
        ctx.remove();
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public Long getMatchDetailId() {
        return matchDetailId;
    }

    public void setMatchDetailId(Long matchDetailId) {
        this.matchDetailId = matchDetailId;
    }

	public Map<String, InvLevelInfo> getSupplyInvLevelMap() {
		return supplyInvLevelMap;
	}

	public void setSupplyInvLevelMap(Map<String, InvLevelInfo> supplyInvLevelMap) {
		this.supplyInvLevelMap = supplyInvLevelMap;
	}

    /**
     * Returns the field itself, so callers append match detail entries in place rather than
     * through the setter.
     */
    public List<DynamicObject> getMatchDetailEntries() {
        return matchDetailEntries;
    }

    public void setMatchDetailEntries(List<DynamicObject> matchDetailEntries) {
        this.matchDetailEntries = matchDetailEntries;
    }

    public Map<Long, BigDecimal> getEntryPurDemandQtyMap() {
        return entryPurDemandQtyMap;
    }

    /**
     * Replacing the map drops quantities recorded so far. Code that only adds entries should write
     * into the map from the getter.
     */
    public void setEntryPurDemandQtyMap(Map<Long, BigDecimal> entryPurDemandQtyMap) {
        this.entryPurDemandQtyMap = entryPurDemandQtyMap;
    }
}
