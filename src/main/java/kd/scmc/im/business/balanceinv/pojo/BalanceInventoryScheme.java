/*
 * Reads a balance-inventory scheme record once, in the constructor, into typed fields and plain
 * collections that the getters then hand out. Each org entry yields a supply policy and a supply
 * relation keyed by demand org id, and may add that org to the safe-inventory set. Supply and
 * demand data sources are kept only when flagged for balancing. It also loads the inventory
 * dimension from cache when one is set, and it collects the demand order strings, the paired
 * null-match fields and the split-rule fields. Two fixed maps from match field names to result
 * field names are filled as well.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BalanceInventoryScheme {

	private Long id;

	private String number;

	private String name;

	private Long balanceOrgId;

	private Map<Long, SupplyPolicy> supplyPolicyMap = new HashMap<>();

	private Map<Long, SupplyRelation> supplyRelationMap = new HashMap<>();
	
	/**
	 * Demand org ids whose entry has containsafeinv set, plus the balance org id.
	 */
	private Set<Long> containSafeInvOrgs = new HashSet<>();

	private SupplyModel supplyModel;

	private DemandModel demandModel;

	private MatchDimension matchDimension;

	private boolean autoAuditResult = false;

	private boolean autoPutResult = false;

	// 需求排序，每项为 "字段 排序方式"
	private String[] demandOrderArr;

	/**
	 * Numbers of supply source entities flagged supplyinbalanceinv, in entry order and with
	 * repeats kept.
	 */
	List<String> supplyDsList = new ArrayList<>();
	// demand dsNum->botpRuleId
	Map<String, String> demandDsMap = new HashMap<>();

	DynamicObjectCollection outPutParamColl;

	/**
	 * Fixed maps from match-entry field key to result field name, filled by buildMatchResultMap.
	 */
	Map<String, String> demandMatchResultFieldMap = new HashMap<>();
	Map<String, String> supplyMatchResultFieldMap = new HashMap<>();
	InvDimensionInfo invDimensionInfo;
	/**
	 * Stays 0, and invDimensionInfo stays null, when the scheme has no dimension.
	 */
	Long invLevelInfoId=0L;
	/**
	 * Filled pairwise from matchentry rows, so index i of the demand list and index i of the
	 * supply list come from the same row. Empty keys are added as they are.
	 */
	private List<String> demandNullMatchFields = new ArrayList<>();
	private List<String> supplyNullMatchFields = new ArrayList<>();
    private List<String> splitRuleFields = new ArrayList<>();
	public BalanceInventoryScheme(DynamicObject balanceInventoryScheme) {
		init(balanceInventoryScheme);
    }

	private void init(DynamicObject balanceInventoryScheme) {
		id = balanceInventoryScheme.getLong("id");
		number = balanceInventoryScheme.getString("number");
		name = balanceInventoryScheme.getString("name");
		//结存组织
		balanceOrgId = balanceInventoryScheme.getDynamicObject("balanceinvorg").getLong("id");
		//需求组织
		DynamicObjectCollection orgEntries = balanceInventoryScheme.getDynamicObjectCollection("orgentryentity");
		//策略
		for (DynamicObject orgEntry : orgEntries) {
			// A demand org listed twice keeps the policy and relation of its last entry.
			long demandOrgId = orgEntry.getDynamicObject("demandorg").getLong("id");
			supplyPolicyMap.put(demandOrgId, new SupplyPolicy(orgEntry.getDynamicObject("invstrategy")));
			// Orgs without a supply relation still get an entry with a null value, so containsKey
			// is true for every listed org and callers must null-check the value.
			if (orgEntry.getDynamicObject("supplyrelation") != null) {
				//供应关系 需求组织id -> 供应关系
				supplyRelationMap.put(demandOrgId,
						new SupplyRelation(orgEntry.getDynamicObject("supplyrelation")));
			} else {
				//供应关系 需求组织id -> 供应关系
				supplyRelationMap.put(demandOrgId, null);
			}
			//包含安全库存
			if (orgEntry.getBoolean("containsafeinv")) {
				containSafeInvOrgs.add(demandOrgId);
			}
			// This runs on each pass, so the balance org is in the set only when at least one org
			// entry exists.
			containSafeInvOrgs.add(balanceOrgId);
		}
		//维度
		matchDimension = new MatchDimension(balanceInventoryScheme.getDynamicObject("mappingdimen"));
		//供给模型
		supplyModel = new SupplyModel(balanceInventoryScheme.getDynamicObject("supplymodel"));
		//需求模型
		demandModel = new DemandModel(balanceInventoryScheme.getDynamicObject("demandmodel"));
		//获取排列顺序值
		demandOrderArr = getDemandOrder(balanceInventoryScheme);
		DynamicObjectCollection supplyDsCol = balanceInventoryScheme.getDynamicObjectCollection("supplysrcentry");
		for (DynamicObject supplyDs : supplyDsCol) {
			if (supplyDs.getBoolean("supplyinbalanceinv")) {
				supplyDsList.add(supplyDs.getDynamicObject("supplysrc").getString("number"));
			}
		}
		DynamicObjectCollection demandDsCol = balanceInventoryScheme.getDynamicObjectCollection("demandsrcentry");
		for (DynamicObject demandDs : demandDsCol) {
			// Maps demand entity number to the id of its BOTP rule as a string; a repeated entity
			// keeps the last rule id.
			if (demandDs.getBoolean("deminbalanceinv")) {
				String entityNumber = demandDs.getDynamicObject("demandsrc").getString("number");
				String botpRuleId = demandDs.getDynamicObject("demoutputbotp").getString("id");
				demandDsMap.put(entityNumber, botpRuleId);
			}
		}
		outPutParamColl = balanceInventoryScheme.getDynamicObjectCollection("autoputparamentry");
		buildMatchResultMap();
		// 库存维度
		if (balanceInventoryScheme.getDynamicObject("dimension") != null) {
			// Only the id of the referenced dimension is read here. The full record is loaded
			// through the cache from msplan_plan_dimension, and its primary key becomes
			// invLevelInfoId.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
					Long.valueOf(balanceInventoryScheme.getDynamicObject("dimension").getLong("id")),
					"msplan_plan_dimension");
			invDimensionInfo = new InvDimensionInfo(dynamicObject);
			invLevelInfoId = (Long) dynamicObject.getPkValue();
		}
		// 匹配字段
		DynamicObjectCollection matchEntries = balanceInventoryScheme.getDynamicObjectCollection("matchentry");
		for (DynamicObject matchEntry : matchEntries) {
			demandNullMatchFields.add(matchEntry.getString("demandfieldkey"));
			supplyNullMatchFields.add(matchEntry.getString("supplyfieldkey"));
        }
		// 拆分规则
		DynamicObject splitRule = balanceInventoryScheme.getDynamicObject("splitrule");
		// Without a split rule, splitRuleFields stays empty.
		if (splitRule != null) {
			DynamicObjectCollection entries = splitRule.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entries) {
				splitRuleFields.add(entry.getString("fieldkey"));
            }
        }
    }

    /**
     * Keys are match field names and values are result field names. The demand and supply maps
     * share keys such as entryentity.billtype and entryentity.material but map them to different
     * result fields.
     */
    private void buildMatchResultMap() {
        demandMatchResultFieldMap.put("entryentity.material", "materiel");
        demandMatchResultFieldMap.put("entryentity.auxpty", "auxpty");
        demandMatchResultFieldMap.put("entryentity.demandorg", "demandorg");
        demandMatchResultFieldMap.put("entryentity.biztype", "biztype");
        demandMatchResultFieldMap.put("entryentity.demandtype", "demandkind");
        demandMatchResultFieldMap.put("entryentity.baseunit", "baseunit");
        demandMatchResultFieldMap.put("entryentity.billtype", "demandbilltype");
        demandMatchResultFieldMap.put("entryentity.billnumber", "demandbillno");
        demandMatchResultFieldMap.put("entryentity.billdate", "demanddate");
        demandMatchResultFieldMap.put("entryentity.billid", "demandbillid");
        demandMatchResultFieldMap.put("entryentity.billentryid", "demandentryid");
        demandMatchResultFieldMap.put("entryentity.billentryseq", "demandbillseq");
        demandMatchResultFieldMap.put("entryentity.ownerid", "demandowner");
        demandMatchResultFieldMap.put("entryentity.ownertype", "demandownertype");
		demandMatchResultFieldMap.put("entryentity.demandqty", "previousbaseqty");
        demandMatchResultFieldMap.put("entryentity.demandqty", "demandbaseqty");
        supplyMatchResultFieldMap.put("entryentity.originbaseqty", "srcsupplybaseqty");
        supplyMatchResultFieldMap.put("entryentity.invtype", "invstocktype");
        supplyMatchResultFieldMap.put("entryentity.supplyorgunit", "supplyorg");
        supplyMatchResultFieldMap.put("entryentity.billtype", "supplybilltype");
        supplyMatchResultFieldMap.put("entryentity.billnumber", "supplybillno");
        supplyMatchResultFieldMap.put("entryentity.billid", "supplybillid");
        supplyMatchResultFieldMap.put("entryentity.billentryid", "supplybillentryid");
        supplyMatchResultFieldMap.put("entryentity.billentryseq", "supplybillseq");
        supplyMatchResultFieldMap.put("entryentity.billdate", "supplybilldate");
        supplyMatchResultFieldMap.put("entryentity.material", "supplymateriel");
        supplyMatchResultFieldMap.put("entryentity.stock", "supplywarehouse");
        supplyMatchResultFieldMap.put("entryentity.stockindex", "supplylocation");
        supplyMatchResultFieldMap.put("entryentity.owner", "supplyowner");
        supplyMatchResultFieldMap.put("entryentity.owertype", "supplyownertype");
        supplyMatchResultFieldMap.put("entryentity.materialflexprops", "supplyauxpty");
        supplyMatchResultFieldMap.put("entryentity.stockorg", "supplyinvorg");
        supplyMatchResultFieldMap.put("entryentity.unit", "supplyunit");
        supplyMatchResultFieldMap.put("entryentity.assistunit", "supplyunit2nd");
        supplyMatchResultFieldMap.put("entryentity.stockstatus", "invstatus");
        supplyMatchResultFieldMap.put("entryentity.stocktype", "supplystoretype");
    }

    /**
     * Each dempriorityentry row becomes "<entrydemandlogo> <sorttype>", in row order; for example,
     * field entryentity.billdate with sort type value s gives "entryentity.billdate s". With no
     * rows the result is an empty array, not null.
     */
    private String[] getDemandOrder(DynamicObject balanceScheme) {
        DynamicObjectCollection demandOrderCol = balanceScheme.getDynamicObjectCollection("dempriorityentry");
        List<String> orderList = new ArrayList<>();
        for (DynamicObject demandOrderEntry : demandOrderCol) {
            String demandOrderField = demandOrderEntry.getString("entrydemandlogo");
            String demandOrderType = demandOrderEntry.getString("sorttype");
            orderList.add(demandOrderField + " " + demandOrderType);
        }
        return orderList.toArray(new String[0]);
    }

    /**
     * The getters below return the internal objects themselves, so callers that modify them modify
     * this scheme.
     */
    public Map<Long, SupplyPolicy> getSupplyPolicyMap() {
		return supplyPolicyMap;
	}

	public Map<Long, SupplyRelation> getSupplyRelationMap() {
		return supplyRelationMap;
	}

	public SupplyModel getSupplyModel() {
		return supplyModel;
	}

	public DemandModel getDemandModel() {
		return demandModel;
	}

	public boolean isAutoAuditResult() {
		return autoAuditResult;
	}

	public boolean isAutoPutResult() {
		return autoPutResult;
	}

	public String[] getDemandOrderArr() {
		return demandOrderArr;
	}

	public MatchDimension getMatchDimension() {
		return matchDimension;
	}

	public List<String> getSupplyDsList() {
		return supplyDsList;
	}

	public Map<String, String> getDemandDsMap() {
		return demandDsMap;
	}

	public DynamicObjectCollection getOutPutParamColl() {
		return outPutParamColl;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

    public Map<String, String> getDemandMatchResultFieldMap() {
        return demandMatchResultFieldMap;
    }

    public Map<String, String> getSupplyMatchResultFieldMap() {
        return supplyMatchResultFieldMap;
    }

	public InvDimensionInfo getInvDimensionInfo() {
		return invDimensionInfo;
	}

	public Long getBalanceOrgId() {
		return balanceOrgId;
	}

	public Long getInvLevelInfoId() {
		return invLevelInfoId;
	}

	public List<String> getDemandNullMatchFields() {
		return demandNullMatchFields;
	}

	public List<String> getSupplyNullMatchFields() {
		return supplyNullMatchFields;
	}

	public Set<Long> getContainSafeInvOrgs() {
		return containSafeInvOrgs;
	}
	
	public List<String> getSplitRuleFields() {
		return splitRuleFields;
	}
}
