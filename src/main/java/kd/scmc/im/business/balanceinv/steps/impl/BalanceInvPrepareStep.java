/*
 * Prepares a balance-inventory run by checking its preconditions and filling the shared
 * BalanceInvContext for the steps that follow. execute first checks the total-reserve switch, then
 * takes the context's distributed lock and requires a scheme id. It then loads the balance org's
 * enabled scheme and checks it twice. Finally it stores the scheme, a new match-result header, the
 * material id set and the debug flag in the context. Every failed check fills the one StepResult
 * through buildFailStepResult and returns it at once, while a full pass returns it as constructed.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.BalanceInvSchemeChecker;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;
import kd.scmc.im.helper.InvDbParamHelper;

public class BalanceInvPrepareStep implements IBalanceInventoryStep {
	private static final String STATUS_DISABLE = "0";

	/**
	 * One result object for all return paths; only buildFailStepResult changes it in this class.
	 */
	private StepResult stepResult = new StepResult();

	@Override
	public StepResult execute() {
		BalanceInvContext ctx = BalanceInvContext.get();
		// The reserve check runs before the lock is requested, so a run refused for this reason
		// never attempts the lock.
		if (reserveValidate()) {
			String errorMsg = ResManager.loadKDString("启用总量预留和平衡利库不能同时使用，请修改。",
					"BalanceInvPrepareStep_21", "scmc-im-business");
			buildFailStepResult(errorMsg);
			return stepResult;
		}
		// 1、获取分布式锁
		DLock lock = ctx.getLock();
		// tryLock returns at once instead of waiting, so a second run on the same balance org
		// fails immediately with the busy message.
		if (!lock.tryLock()) {
			String errorMsg = ResManager.loadKDString("当前利库组织正在进行平衡利库运算，请稍后再试。",
					"BalanceInvPrepareStep_0", "scmc-im-business");
			buildFailStepResult(errorMsg);
			return stepResult;
		}
		// 2、校验执行组织是否存在可用的平衡库存方案
		Long schemeId = ctx.getSchemeId();
		Long balanceOrgId = ctx.getBalanceOrgId();
		// With no scheme id, the message names the balance org, read by id from the cached bos_org
		// name.
		if (schemeId == null) {
			DynamicObject balanceOrgInfo = BusinessDataServiceHelper.loadSingleFromCache(balanceOrgId, "bos_org",
					"name");
			String errorMsg = String.format(ResManager.loadKDString("请先维护%1$s的利库方案。", "BalanceInvPrepareStep_1",
					"scmc-im-business"), balanceOrgInfo.getString("name"));
			buildFailStepResult(errorMsg);
			return stepResult;
		}

		// The scheme is looked up by balance org and enable = 1, not by schemeId, and is null when
		// no enabled scheme matches; the checker receives it as is.
		DynamicObject scheme = getBalanceSchemeByBalanceOrg(balanceOrgId);
		// 3、检测平衡库存方案，设置库存维度信息和需求、供应维度值
		BalanceInvSchemeChecker checker = new BalanceInvSchemeChecker();
		// The first check works on the raw dynamic object; the second, after wrapping, works on
		// the BalanceInventoryScheme. The scheme is put into the context before the second check,
		// so it stays there even when that check fails.
		String checkMsg = checker.checkSchemeDynamicObj(scheme, false);
		if (!StringUtils.isEmpty(checkMsg)) {
			buildFailStepResult(checkMsg);
			return stepResult;
		}
		BalanceInventoryScheme balanceScheme = new BalanceInventoryScheme(scheme);
		ctx.setScheme(balanceScheme);
		checkMsg = checker.checkSchemeInfo(balanceScheme);
		if (!StringUtils.isEmpty(checkMsg)) {
			buildFailStepResult(checkMsg);
			return stepResult;
		}
		// 4、创建利库匹配结果对象
		DynamicObject matchResultInfo = buildMatchResultInfo(balanceScheme);
		// calculatenum ties the header to this run; BalanceInvLogUtils.processBalanceLog deletes
		// match details by this number when the run does not end in success.
		matchResultInfo.set("calculatenum", ctx.getCalcNum());
		ctx.setMatchResultInfo(matchResultInfo);
		// 5、获取本次计算物料范围
		Set<Long> materialIdSet = BalanceInvExecuteHelper.getDemandMaterialIdSet(ctx.getEntityNum(), balanceScheme,
				ctx.getEntryIds());
		// The material range comes from the context's entity number and entry ids, filtered
		// through the scheme.
		ctx.setMaterialIdSet(materialIdSet);
		// 6、校验是否进入调试模式
		boolean debugMode = InvDbParamHelper.getInvDbParam("balanceinvdebugmode");
		ctx.setDebugMode(debugMode);
		return stepResult;
	}

	// 总量预留启用时不能执行平衡利库
	private boolean reserveValidate() {
		// Reads only isenable from one msmod_total_reserveset record fixed by id; true makes
		// execute fail.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				Long.valueOf(1406552222187325440L),
				"msmod_total_reserveset", "isenable");
		boolean isenable = dynamicObject.getBoolean("isenable");
		return isenable;
	}

	/**
	 * Builds an unsaved im_balanceinv_matchdetail header; later steps fill its entries and
	 * BalanceInvSaveMatchResultStep saves it.
	 */
	private DynamicObject buildMatchResultInfo(BalanceInventoryScheme balanceScheme) {
		DynamicObject matchResult = BusinessDataServiceHelper.newDynamicObject("im_balanceinv_matchdetail");
		matchResult.set("scheme", balanceScheme.getId());
		matchResult.set("createtime", TimeServiceHelper.now());
		matchResult.set("comfirmstatus", "1");
		matchResult.set("creator", UserServiceHelper.getCurrentUserId());
		return matchResult;
	}

	private void buildFailStepResult(String errorMsg) {
		stepResult.setSuccess(false);
		// STEP_RESULT_B is the code this step writes for every failure.
		stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_B);
		stepResult.setDetailMsg(errorMsg);
	}

	/**
	 * planOrgId receives the balance org id. Both model references are replaced with full
	 * balanceinv_register records, and then each entry's billfieldmap is replaced with the full
	 * sbs_billfieldmapping record.
	 */
	private DynamicObject getBalanceSchemeByBalanceOrg(Long planOrgId) {
		QFilter[] filterArr = new QFilter("balanceinvorg", "=", planOrgId).and("enable", "=",
				"1").toArray();
		DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("balanceinv_scheme", filterArr);
		if (scheme == null) {
			return null;
		}
		// 加载供需注册类型和字段
		DynamicObject demandModel = BusinessDataServiceHelper.loadSingle(
				scheme.getDynamicObject("demandmodel").getLong("id"), "balanceinv_register");
		scheme.set("demandmodel", demandModel);
		DynamicObject supplyModel = BusinessDataServiceHelper.loadSingle(
				scheme.getDynamicObject("supplymodel").getLong("id"), "balanceinv_register");
		scheme.set("supplymodel", supplyModel);
		// A set removes ids shared by demand and supply entries, so each mapping is requested once
		// in the single batched load below.
		Set<Long> filedMapIdSet = new HashSet<>();
		DynamicObjectCollection demandEntries = demandModel.getDynamicObjectCollection("entryentityds");
		for (DynamicObject entry : demandEntries) {
			filedMapIdSet.add(entry.getDynamicObject("billfieldmap").getLong("id"));
		}
		DynamicObjectCollection supplyEntries = supplyModel.getDynamicObjectCollection("entryentityds");
		for (DynamicObject entry : supplyEntries) {
			filedMapIdSet.add(entry.getDynamicObject("billfieldmap").getLong("id"));
		}
		Map<Object, DynamicObject> fieldMap = BusinessDataServiceHelper.loadFromCache(filedMapIdSet.toArray(),
				"sbs_billfieldmapping");
		for (DynamicObject demandEntry : demandEntries) {
			long fieldMapId = demandEntry.getDynamicObject("billfieldmap").getLong("id");
			// The long id is boxed to Long for the map lookup; an id absent from the loaded map
			// leaves the entry's billfieldmap null.
			demandEntry.set("billfieldmap", fieldMap.get(fieldMapId));
		}
		for (DynamicObject supplyEntry : supplyEntries) {
			long fieldMapId = supplyEntry.getDynamicObject("billfieldmap").getLong("id");
			supplyEntry.set("billfieldmap", fieldMap.get(fieldMapId));
		}
		return scheme;
	}

}
