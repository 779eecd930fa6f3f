/*
 * Checks the page keys ImWorkbenchMapper.convertByBillId gives for a purchase receipt, a material
 * requisition and an unmapped form.
 */
package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The toolbar and entry keys a workbench page uses for a bill type. */
class ImWorkbenchMapperTest {

	@Test
	void keysFollowTheBillType() {
		ImWorkbenchMapper purIn = ImWorkbenchMapper.convertByBillId("im_purinbill");
		ImWorkbenchMapper reqOut = ImWorkbenchMapper.convertByBillId("im_materialreqoutbill");
		ImWorkbenchMapper other = ImWorkbenchMapper.convertByBillId("im_otherinbill");

		assertEquals("scmcgenlotnum", purIn.getLotNumKey());
		assertEquals("invbill_invquery", purIn.getInvQueryKey());
		assertEquals("bar_print", reqOut.getPrintKey());
		assertEquals("fillbatch", reqOut.getBatchFillKey());
		// A mapped form without a lot key gives an empty string, while the unmapped form gives
		// null for its keys.
		assertEquals("", reqOut.getLotNumKey());
		assertEquals("billentry", reqOut.getEntity());
		assertNull(other.getPrintKey());
		assertNull(other.getEntity());
	}
}
