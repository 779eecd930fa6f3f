/*
 * Checks whether a balance run may start, in this order: the total-reserve setting, the context's
 * distributed lock, then the balance scheme record and its domain object. Each failure adds an
 * error message and returns early, so the later checks do not run. On success, the built scheme
 * and the debug flag are stored in the context.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.BalanceInvSchemeChecker;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.helper.InvDbParamHelper;

/**
 * 平衡库存-工作台：准备步骤
 *
 * 校验方案是否满足运算要求
 */
public class BalanceInvWorkBenchPrepareStep extends AbstractBalanceInvWorkBenchStep {

	@Override
	public void innerExecute() {

		// 单据级总量预留互斥
		if (reserveValidate()) {
			return;
		}

		// 检查调度互斥
		if (!checkMutex()) {
			return;
		}

		// 1.校验方案是否满足运算要求！
		DynamicObject scheme = BalanceInvExecuteHelper.getBalanceSchemeInfo(ctx.getSchemeId());
        BalanceInvSchemeChecker schemeChecker = new BalanceInvSchemeChecker();
        // 1.1校验方案DynamicObject
        String checkMsg = schemeChecker.checkSchemeDynamicObj(scheme, true);
        if (StringUtils.isNotBlank(checkMsg)) {
            addErrorMessage(checkMsg);
            return;
        }
        // 1.2构建方案domain
		BalanceInventoryScheme   balanceScheme = new BalanceInventoryScheme(scheme);
		// The scheme is stored before the 1.3 check, so the context holds it even when that check
		// fails.
		ctx.setScheme(balanceScheme); // 载入上下文

        // 1.3校验方案对象domain
        checkMsg = schemeChecker.checkSchemeInfo(balanceScheme);
        if (StringUtils.isNotBlank(checkMsg)) {
            addErrorMessage(checkMsg);
            return;
        }

		// The debug flag is set only when every check passes.
		boolean debugMode = InvDbParamHelper.getInvDbParam("balanceinvdebugmode");
		ctx.setDebugMode(debugMode);
	}

	/**
	 * 利库校验调度互斥
	 */
	private boolean checkMutex() {
		BalanceInvContext ctx = BalanceInvContext.get();
		DLock lock = ctx.getLock();
		// tryLock does not wait; if the lock is held, the step stops with an error.
		if (!lock.tryLock()) {
			String errorMsg = ResManager.loadKDString("当前利库组织正在进行平衡利库运算，请稍后再试。", "BalanceInvPrepareStep_0", "scmc-im-business");
			addErrorMessage(errorMsg);
			return false;
		}
		return true;
	}

	/**
	 * 单据级总量预留和平衡利库互斥
	 */
	private boolean reserveValidate() {
		// Loads only the "isenable" field of one fixed setting record; when it is true, the step
		// stops.
		DynamicObject reserveSet = BusinessDataServiceHelper.loadSingle(1406552222187325440L,
				"msmod_total_reserveset", "isenable");
		boolean isSumReserve = reserveSet.getBoolean("isenable");
		if (isSumReserve) {
			String errorMsg = ResManager.loadKDString("启用总量预留和平衡利库不能同时使用，请修改。", "BalanceInvPrepareStep_21", "scmc-im-business");
			addErrorMessage(errorMsg);
		}

		return isSumReserve;
	}
}
