// Stand-in for the host platform's OperationServiceHelper: runs a bill operation on the in-memory
// store. save stores the bills (status A, a number in their code field when it is empty: billno, or
// number where the type has that and no billno); submit turns A into B, audit B into C, unaudit C
// into A, unsubmit B into A; delete removes bills in status A. A bill that is missing or in another
// status gets an error and is left as it is.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class OperationServiceHelper {
	private static final String[][] STATUS_CHANGES = { {"submit", "A", "B"}, {"audit", "B", "C"},
			{"unaudit", "C", "A"}, {"unsubmit", "B", "A"}, {"delete", "A", null} };

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		if (!"save".equals(operationKey)) {
			Object[] ids = new Object[dataEntities.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = dataEntities[i].getPkValue();
			}
			return executeOperate(operationKey, entityNumber, ids, option);
		}
		OperationResult result = new OperationResult();
		for (DynamicObject bill : dataEntities) {
			if (bill.getString("billstatus") == null || bill.getString("billstatus").isEmpty()) {
				bill.set("billstatus", "A");
			}
			MemoryStore.save(new DynamicObject[] {bill});
			String code = bill.getDataEntityType().getProperty("billno") == null
					&& bill.getDataEntityType().getProperty("number") != null ? "number" : "billno";
			if (bill.getString(code) == null || bill.getString(code).isEmpty()) {
				bill.set(code, entityNumber + "-" + bill.getPkValue());
				MemoryStore.save(new DynamicObject[] {bill});
			}
			result.getSuccessPkIds().add(bill.getPkValue());
			result.getBillNos().put(bill.getPkValue(), bill.getString(code));
		}
		return result;
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
			OperateOption option) {
		String[] change = null;
		for (String[] c : STATUS_CHANGES) {
			change = c[0].equals(operationKey) ? c : change;
		}
		OperationResult result = new OperationResult();
		for (Object id : ids) {
			DynamicObject bill = MemoryStore.loadById(entityNumber, id);
			if (bill == null) {
				result.addErrorInfo(id, "The bill " + id + " does not exist.");
				continue;
			}
			result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
			if (change == null || !change[1].equals(bill.getString("billstatus"))) {
				result.addErrorInfo(bill.getPkValue(), "The bill " + bill.getString("billno") + " in status "
						+ bill.getString("billstatus") + " cannot be handled by " + operationKey + ".");
				continue;
			}
			if (change[2] == null) {
				MemoryStore.delete(entityNumber, new QFilter("id", "=", bill.getPkValue()).toArray());
			} else {
				bill.set("billstatus", change[2]);
				MemoryStore.save(new DynamicObject[] {bill});
			}
			result.getSuccessPkIds().add(bill.getPkValue());
		}
		if (!result.isSuccess()) {
			result.setMessage(operationKey + " failed for " + result.getAllErrorOrValidateInfo().size() + " bill(s).");
		}
		return result;
	}
}
