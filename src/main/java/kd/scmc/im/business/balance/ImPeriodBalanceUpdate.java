/*
 * A balance update plugin with two effects. For a rule whose logic columns include
 * "noupdateinvfields", it adds a SetNull4NoUpdateCols transform built from the rule's
 * target-to-source column map. After each update, it runs the negative-stock check only when the
 * supply-chain parameter INV0010 is enabled.
 */
package kd.scmc.im.business.balance;

import java.util.List;
import java.util.Map;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;
import kd.mpscmm.msbd.reserve.business.check.NegativeChecker;
import kd.scmc.im.business.balance.transform.SetNull4NoUpdateCols;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;

/**
 * 添加转出中间算子(不参与库存计算的字段) 参与负库存检查
 *
 */
public class ImPeriodBalanceUpdate implements IBalanceUpdatePlugin {

	@Override
	public void addTransform(List<IDataTransform> transformCollector, UpdateRule rule) {
		// 不计算的字段处理
		Map<String, String> logicColMap = rule.getLogicColMap();
		if (logicColMap.containsKey("noupdateinvfields")) {
			Map<String, String> srcColMap = rule.getTargetSrcColMap();
			SetNull4NoUpdateCols transform = new SetNull4NoUpdateCols("noupdateinvfields", srcColMap);
			transformCollector.add(transform);
		}
	}

	@Override
	public void afterUpdate(BalanceUpdateArgs args) {

		boolean enableScmParam = SupplyChainParameterHelper.getEnableScmParam("INV0010");
		// 参与负库存检查
		if (enableScmParam) {
			NegativeChecker.check4Update(args);
		}
	}
}
