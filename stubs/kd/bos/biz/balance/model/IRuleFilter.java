// Stand-in for the host platform's IRuleFilter: picks update rules.
package kd.bos.biz.balance.model;

public interface IRuleFilter {
	boolean filter(UpdateRule rule);
}
