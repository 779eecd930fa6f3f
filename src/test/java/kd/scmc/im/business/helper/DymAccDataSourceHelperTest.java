/*
 * Checks how DymAccDataSourceHelper turns registered update rules of im_inv_realbalance into data
 * sources of the dynamic account, one per enabled rule. The test swaps the metadata of both period
 * balance entities for entities holding org, material and qty and registers four rules. It calls
 * the helper on a separate thread and checks direction, column mapping, filter and the balance
 * update keys that are kept.
 */
package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/** The bills that update the balance, as data sources of the dynamic account. */
class DymAccDataSourceHelperTest {

	/**
	 * Every rule updates on key columns org, material, lotnum and nosuchcol, and maps balance
	 * column qty to source baseqty, whose full name is billentry.baseqty.
	 */
	private static UpdateRule rule(String id, String bill, int updateType, boolean enable) {
		UpdateRule rule = new UpdateRule(id, bill, "im_inv_realbalance");
		rule.setUpdateType(updateType);
		rule.setEnable(enable);
		rule.getUpdateKeyCol().addAll(Arrays.asList("org", "material", "lotnum", "nosuchcol"));
		rule.getTargetSrcColMap().put("org", "org");
		rule.getTargetSrcColMap().put("qty", "baseqty");
		rule.getSrcColFullNameMap().put("org", "org");
		rule.getSrcColFullNameMap().put("baseqty", "billentry.baseqty");
		return rule;
	}

	@Test
	void enabledRulesGiveOneDataSourceEachWithDirectionAndMapping() throws Exception {
		// the old and the new period balance entity alike, whichever engine is on (put back after)
		MainEntityType[] before = { EntityMetadataCache.getDataEntityType("im_invbalance"),
				EntityMetadataCache.getDataEntityType("im_inv_periodbalance") };
		for (String entity : new String[] { "im_invbalance", "im_inv_periodbalance" }) {
			// Only org, material and qty are declared, so a key column missing here can be seen to
			// be dropped.
			MainEntityType balance = new MainEntityType(entity);
			balance.registerProperty(new TextProp("org"));
			balance.registerProperty(new TextProp("material"));
			balance.registerProperty(new DecimalProp("qty"));
			EntityMetadataCache.putDataEntityType(balance);
		}

		UpdateRule in = rule("ds-in", "im_dsinbill", 1, true);
		// Only the inbound rule carries a filter, which must reach its data source.
		in.setFilter(new QFilter("billstatus", "=", "C"));
		UpdateRuleCache.register(in);
		UpdateRule out = rule("ds-out", "im_dsoutbill", -1, true);
		UpdateRuleCache.register(out);
		// Disabled, so it gives no data source.
		UpdateRuleCache.register(rule("ds-off", "im_dsoffbill", 1, false));
		// im_initbill gives a data source only when the helper is asked to include init bills.
		UpdateRule init = rule("ds-init", "im_initbill", 1, true);
		UpdateRuleCache.register(init);

		// AtomicReference carries each result out of the caller thread to the assertions.
		AtomicReference<List<DymAccDSMappingBill>> withoutInit = new AtomicReference<>();
		AtomicReference<List<DymAccDSMappingBill>> withInit = new AtomicReference<>();
		AtomicReference<String[]> keys = new AtomicReference<>();
		AtomicReference<String[]> keysOfChangedRules = new AtomicReference<>();
		// the helper keeps the balance keys per thread, so the call runs on a thread of its own
		Thread caller = new Thread(() -> {
			withoutInit.set(DymAccDataSourceHelper.getUpdateBillFromDymAccDS(false));
			withInit.set(DymAccDataSourceHelper.getUpdateBillFromDymAccDS(true));
			keys.set(DymAccDataSourceHelper.getBalanceUpdateKeys().get());
			for (UpdateRule enabled : new UpdateRule[] { in, out, init }) {
				// Dropping material from every enabled rule changes what the next call on this
				// thread derives.
				enabled.getUpdateKeyCol().remove("material");
			}
			DymAccDataSourceHelper.getUpdateBillFromDymAccDS(false);
			keysOfChangedRules.set(DymAccDataSourceHelper.getBalanceUpdateKeys().get());
		});
		caller.start();
		// join makes the results written by the thread visible here before the metadata is
		// restored and the assertions run.
		caller.join();
		for (MainEntityType type : before) {
			EntityMetadataCache.putDataEntityType(type);
		}

		Map<String, DymAccDSMappingBill> sources = new HashMap<>();
		for (DymAccDSMappingBill source : withoutInit.get()) {
			sources.put(source.getSrcbill(), source);
		}
		// updateType 1 becomes ADD and -1 becomes SUB.
		assertEquals("ADD", sources.get("im_dsinbill").getUpdateType());
		assertEquals("SUB", sources.get("im_dsoutbill").getUpdateType());
		// The mapping goes from balance column to the source column's full name: qty to
		// billentry.baseqty.
		assertEquals("billentry.baseqty", sources.get("im_dsoutbill").getMapping().get("qty"));
		assertEquals("org", sources.get("im_dsinbill").getMapping().get("org"));
		assertEquals("billstatus", sources.get("im_dsinbill").getqFilter().getProperty());
		assertNull(sources.get("im_dsoffbill"));
		assertNull(sources.get("im_initbill"));
		// Including init bills adds exactly one source, the im_initbill one.
		assertEquals(withoutInit.get().size() + 1, withInit.get().size());
		// only the key columns the period balance has are kept; the rule's lotnum is kept as lotnumber
		assertArrayEquals(new String[] { "org", "material", "lotnumber" }, keys.get());
		// a later call on the same thread reads the rules as they are then
		assertArrayEquals(new String[] { "org", "lotnumber" }, keysOfChangedRules.get());
	}
}
