/*
 * Runs one recalculation batch: the serialized filter selects bill ids from billName, and the
 * balance engine reapplies the single rule ruleId to them under the "audit" operation. The outcome
 * goes into the inherited count and message.
 */
package kd.scmc.im.business.balance.recal;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.util.ExceptionUtil;

/**
 * 按批次号重算：任务的单据条件选出单据，余额引擎按该规则更新
 */
class UpdateByBatchId extends AbstractReCalComsumer {
	private final String billName;
	private final String ruleId;
	private final String fsStr;

	public UpdateByBatchId(Long taskId, String billName, String ruleId, String fsStr) {
		super(taskId);
		this.billName = billName;
		this.ruleId = ruleId;
		this.fsStr = fsStr;
	}

	@Override
	public void doUpdate() {
		// The linked set keeps the query's id order and drops duplicate ids.
		Set<Object> billIds = new LinkedHashSet<>();
		try (DataSet ids = QueryServiceHelper.queryDataSet("kd.scmc.im.business.balance.recal.UpdateByBatchId",
				billName, "id", QFilter.fromSerializedString(fsStr).toArray(), "id asc")) {
			for (Row row : ids) {
				billIds.add(row.getLong("id"));
			}
		}
		// When no bills match, the run ends with zero successes and no error.
		if (billIds.isEmpty()) {
			return;
		}
		try {
			BalanceUpdateManager.doUpdate(
					new UpdateCtx("audit", billName, billIds, Collections.singletonList(ruleId)));
			// Success is all or nothing: every selected bill counts, and a failure leaves the
			// count at zero and appends the parsed message.
			succesCount = billIds.size();
		} catch (Exception e) {
			errorMsg.append(ExceptionUtil.parseMsg(e, 1600));
		}
	}
}
