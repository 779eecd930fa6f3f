// Stand-in for the reservation app's ReserveService: reserves supply rows for demand rows. Each
// parameter map (billId, billEntryId, billEntrySeq: the demand; invId, invEntryId: the supply; baseQty,
// qty, qty2nd, org, material, isPredict) becomes one msmod_reserve_record in the store. A batch with
// a parameter lacking its supply row or a positive base quantity reserves nothing and fails.
package kd.mpscmm.msbd.reserve.mservice;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MemoryStore;

public class ReserveService {

	/** Reserves without looking at the supply bill's status. */
	public static InventorySearchResult reserveBatchNotSup(String supplyEntity, String demandEntity, boolean isCheck,
			List<Map<String, Object>> params) {
		return reserve(supplyEntity, demandEntity, params);
	}

	/** Reserves without a reservation scheme. */
	public static InventorySearchResult reserveBatchNoScheme(String supplyEntity, String demandEntity, boolean isCheck,
			List<Map<String, Object>> params) {
		return reserve(supplyEntity, demandEntity, params);
	}

	public static InventorySearchResult reserve(String supplyEntity, String demandEntity,
			List<Map<String, Object>> params) {
		InventorySearchResult result = new InventorySearchResult();
		ORM orm = ORM.create();
		for (Map<String, Object> param : params) {
			BigDecimal baseQty = param.get("baseQty") == null ? BigDecimal.ZERO : new BigDecimal(param.get("baseQty").toString());
			if (param.get("invEntryId") == null || baseQty.signum() <= 0) {
				result.setSuccess(false);
				result.setErrMsg("Demand row " + param.get("billEntryId") + " has no supply row or quantity to reserve.");
				result.getCol().clear();
				return result;
			}
			DynamicObject record = orm.newDynamicObject("msmod_reserve_record");
			record.set("bill_obj", entity(orm, demandEntity));
			record.set("bill_id", param.get("billId"));
			record.set("billentry_id", param.get("billEntryId"));
			record.set("billentry_seq", param.get("billEntrySeq"));
			record.set("bal_obj", entity(orm, supplyEntity));
			record.set("bal_id", param.get("invId"));
			record.set("bal_entryid", param.get("invEntryId"));
			record.set("base_qty", baseQty);
			record.set("qty", param.get("qty"));
			record.set("qty2nd", param.get("qty2nd"));
			record.set("org", param.get("org"));
			record.set("material", param.get("material"));
			record.set("ispredict", Boolean.TRUE.equals(param.get("isPredict")));
			result.getCol().add(record);
		}
		MemoryStore.save(result.getCol().toArray(new DynamicObject[0]));
		return result;
	}

	private static DynamicObject entity(ORM orm, String entityNumber) {
		DynamicObject entity = orm.newDynamicObject("bos_entityobject", entityNumber);
		entity.set("number", entityNumber);
		return entity;
	}
}
