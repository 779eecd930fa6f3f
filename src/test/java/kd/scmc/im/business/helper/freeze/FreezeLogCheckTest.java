/*
 * Tests FreezeLogCheckHelper.check4BalanceUpdate. Setup saves three real-time balance rows, two
 * count-scheme freeze logs and an other-out bill. It then builds BalanceUpdateArgs for auditing
 * that bill, with balances k1 and k2 being updated and one snapshot row for k1 and OUT-1. The
 * tests add freeze-ignore configs and check whether the check throws KDBizException. Because args
 * is rebuilt in setUp, calling setUp again resets both the store and args.
 */
package kd.scmc.im.business.helper.freeze;

import static kd.scmc.im.business.HostData.obj;
import static kd.scmc.im.business.HostData.save;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The freeze check the balance engine runs before it updates the real-time balance. */
class FreezeLogCheckTest {
	private BalanceUpdateArgs args;

	@BeforeEach
	void setUp() {
		MemoryStore.clear();
		save("im_inv_realbalance", "keycol", "k1", "org", 1L, "material", 101L, "warehouse", 11L);
		save("im_inv_realbalance", "keycol", "k2", "org", 1L, "material", 102L, "warehouse", 11L);
		save("im_inv_realbalance", "keycol", "k3", "org", 1L, "material", 101L, "warehouse", 12L);
		// a count freezes material 101 in every warehouse of org 1; another freezes warehouse 99 only
		save("msmod_freezelog", "providerentity", "im_inv_realbalance", "freezeentity", "im_invcountscheme",
				"org", 1L, "material", 101L, "warehouse", 0L, "freezebillno", "PD-1");
		save("msmod_freezelog", "providerentity", "im_inv_realbalance", "freezeentity", "im_invcountscheme",
				"org", 1L, "material", 102L, "warehouse", 99L, "freezebillno", "PD-2");
		DynamicObject out = save("im_otheroutbill", "billno", "OUT-1");

		Set<Object> billIds = new HashSet<>(Collections.singleton(out.getPkValue()));
		args = new BalanceUpdateArgs(new BalanceTB("im_inv_realbalance", "t_im_inv_realbalance"), "audit", billIds);
		args.setRule(new UpdateRule("r-freeze", "im_otheroutbill", "im_inv_realbalance"));
		args.setCtx(new UpdateCtx("audit", "im_otheroutbill", billIds));
		// Only k1 and k2 are being updated; k3 is left out even though PD-1 covers it.
		args.setUpdatingBalFs(new QFilter("keycol", "in", Arrays.asList("k1", "k2")));
		// Snapshot keys use column names with an "f" prefix. The bill number given here is the one
		// the error message quotes.
		Map<String, Object> snap = new HashMap<>();
		snap.put("fkeycol", "k1");
		snap.put("fbillno", "OUT-1");
		args.addSnapRow(snap);
	}

	/**
	 * Saves an enabled ignore config for count schemes on the real-time balance, with one row for
	 * bizEntity. filterJson may be null.
	 */
	private static void ignoreConfig(String bizEntity, String filterJson) {
		DynamicObject config = save("msmod_freezeignore", "providerentity", "im_inv_realbalance", "enable", true,
				"freezeentity", entityObject("im_invcountscheme"));
		DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
		row.set("bizentity", entityObject(bizEntity));
		row.set("filterjson_tag", filterJson);
		SaveServiceHelper.save(new DynamicObject[] { config });
	}

	private static DynamicObject entityObject(String number) {
		return obj("bos_entityobject", "id", number, "number", number);
	}

	@Test
	void aFreezeLogOnAnUpdatingBalanceBlocksTheUpdate() {
		// With no ignore config saved, the check passes here even though k1 is frozen.
		assertDoesNotThrow(() -> FreezeLogCheckHelper.check4BalanceUpdate(args));

		// Once a config exists for the count scheme, even one for another bill type, the frozen k1
		// blocks the update. The message names the bill's entity and number.
		ignoreConfig("im_transinbill", null);
		KDBizException e = assertThrows(KDBizException.class, () -> FreezeLogCheckHelper.check4BalanceUpdate(args));
		assertEquals("“im_otheroutbill”“OUT-1”冻结库存中，不允许库存更新。", e.getMessage());
	}

	@Test
	void billsMeetingAnIgnoreExpressionAreNotBlocked() {
		ignoreConfig("im_otheroutbill", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billno\","
				+ "\"compareType\":\"=\",\"value\":\"OUT-2\"}]}}");
		// The filter matches OUT-2, not OUT-1, so the bill is not ignored and the update is
		// blocked.
		assertThrows(KDBizException.class, () -> FreezeLogCheckHelper.check4BalanceUpdate(args));

		// Calling setUp clears the OUT-2 config so that only the next config applies.
		setUp();
		ignoreConfig("im_otheroutbill", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billno\","
				+ "\"compareType\":\"=\",\"value\":\"OUT-1\"}]}}");
		assertDoesNotThrow(() -> FreezeLogCheckHelper.check4BalanceUpdate(args));
	}
}
