package kd.scmc.im.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Host data the tests put into the stand-in's store. */
public final class HostData {
	private HostData() {
	}

	/** A new object of the entity with the given property/value pairs, not saved. */
	public static DynamicObject obj(String entity, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		// Arguments come as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException,
		// and a non-String key throws ClassCastException.
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1]);
		}
		return obj;
	}

	/** Sets the property/value pairs on the object and saves it. */
	public static DynamicObject save(DynamicObject obj, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1]);
		}
		// Saved only after every pair is set, so the store gets the final values.
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	/** Saves a new object of the entity with the given property/value pairs. */
	public static DynamicObject save(String entity, Object... kv) {
		return save(obj(entity, kv));
	}

	/** A conversion link from a source bill entry row to a target one, as the host keeps it. */
	public static void link(String sEntity, long sBill, long sEntry, String tEntity, long tBill, long tEntry) {
		// Saves one link row for each source/target entry pair.
		save("botp_link", "sentity", sEntity, "sbillid", sBill, "sentryid", sEntry, "tentity", tEntity, "tbillid",
				tBill, "tentryid", tEntry);
	}
}
