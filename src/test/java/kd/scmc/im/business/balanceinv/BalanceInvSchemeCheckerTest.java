/*
 * Checks that the balance-inventory scheme checker accepts the host scheme through both of its
 * entry points, the raw dynamic object and the BalanceInventoryScheme wrapper, and that both
 * report a problem once one required column mapping is removed.
 */
package kd.scmc.im.business.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;

/** Checking a balance-inventory scheme (empty text when it is valid). */
class BalanceInvSchemeCheckerTest {

	@Test
	void schemeWithoutTheRequiredMaterialMappingIsReported() {
		DynamicObject scheme = BalanceInvHostData.putHostData();
		BalanceInvSchemeChecker checker = new BalanceInvSchemeChecker();
		// Each check returns an empty string for the untouched host scheme, so any message seen
		// later comes from the removal below.
		assertEquals("", checker.checkSchemeDynamicObj(scheme, false));
		assertEquals("", checker.checkSchemeInfo(new BalanceInventoryScheme(scheme)));

		// the demand model's mapping loses its material field, which is a match dimension and required
		DynamicObject demandSource = scheme.getDynamicObject("demandmodel").getDynamicObjectCollection("entryentityds")
				.get(0);
		demandSource.getDynamicObject("billfieldmap").getDynamicObjectCollection("colsmap")
				.removeIf(col -> "entryentity.material".equals(col.getString("targetobjcol")));
		// A new checker instance is built, so the second pass does not reuse the instance that ran
		// the first checks.
		checker = new BalanceInvSchemeChecker();

		// The same scheme object is checked again; the removal edited its mapping in place.
		String objMsg = checker.checkSchemeDynamicObj(scheme, false);
		String infoMsg = checker.checkSchemeInfo(new BalanceInventoryScheme(scheme));
		// Each assertion passes if its message names the removed target column
		// entryentity.material and the mapping code FM701. The whole message is shown on failure.
		assertTrue(objMsg.contains("“entryentity.material”在编码为“FM701”"), objMsg);
		assertTrue(infoMsg.contains("字段entryentity.material为必录字段，但通用映射（编码：FM701）"), infoMsg);
	}
}
