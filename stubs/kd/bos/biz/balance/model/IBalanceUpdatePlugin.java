// Stand-in for the host platform's IBalanceUpdatePlugin: a balance table's plug-in, called by the
// balance engine around an update.
package kd.bos.biz.balance.model;

import java.util.List;

public interface IBalanceUpdatePlugin {
	void addTransform(List<IDataTransform> transformCollector, UpdateRule rule);

	void afterUpdate(BalanceUpdateArgs args);
}
