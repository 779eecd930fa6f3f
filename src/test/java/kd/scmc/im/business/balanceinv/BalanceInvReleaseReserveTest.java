/*
 * Checks that BalanceInvExecuteHelper.releaseReserveRecord, given demand entry ids, deletes the
 * predicted reserve records that balanceinv_pre_record links to those entries. The check also
 * covers the link rows and leaves the records of other entries in place.
 */
package kd.scmc.im.business.balanceinv;

import static kd.scmc.im.business.HostData.obj;
import static kd.scmc.im.business.HostData.save;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E1;
import static kd.scmc.im.business.balanceinv.BalanceInvHostData.E2;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

/** Releasing the predicted reservations a run made for demand entries. */
class BalanceInvReleaseReserveTest {

	/**
	 * Saves a predicted reserve record on purchase orders for the entry, plus a pre record that
	 * ties it to REQ and that entry.
	 */
	private static DynamicObject reservation(long demandEntryId) {
		DynamicObject record = save(obj("msmod_reserve_record", "bal_obj", BalanceInvHostData.entity("pm_purorderbill"),
				"billentry_id", demandEntryId, "base_qty", BigDecimal.ONE, "ispredict", true));
		save(obj("balanceinv_pre_record", "reserverecord", record.getPkValue(), "billid", BalanceInvHostData.REQ,
				"billentryid", demandEntryId));
		return record;
	}

	@Test
	void predictedReservationsOfTheEntriesAreReleased() {
		// Only these reservations are needed, so no host data is loaded.
		MemoryStore.clear();
		reservation(E1);
		reservation(E2);
		DynamicObject other = reservation(7777L);

		BalanceInvExecuteHelper.releaseReserveRecord(new HashSet<>(Arrays.asList(E1, E2)));

		// Only the reservation of entry 7777 remains, and so does its one pre record.
		assertEquals(Arrays.asList(other.getPkValue()), Arrays.asList(MemoryStore.load("msmod_reserve_record", null,
				null).stream().map(DynamicObject::getPkValue).toArray()));
		assertEquals(1, MemoryStore.load("balanceinv_pre_record", null, null).size());
	}
}
