// Stand-in for the supply-chain base app's SerialNumberService, answering from the store. The
// serials of a bill entry are the rows of its relation (sbs_billsnrelation: billtype, billid,
// entrykey, entryid, entryentity of snnumber, invorg, handlestatus A = entered, B = handled). A
// serial-managed entry (material.enableserial) needs as many serials as its whole base qty. An
// audit registers the serials in the serial master (bd_serialnumber: number, invorg, billtype,
// billid) and marks them handled; an unaudit takes them back.
package kd.bos.servicehelper.dispatch.scmc.sbs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SerialNumberService {
	private static final String RELATION = "sbs_billsnrelation";

	private static DynamicObject[] relations(String billType, Collection<?> billIds) {
		return BusinessDataServiceHelper.load(RELATION, "billid,entryid,entryentity",
				new QFilter("billtype", "=", billType).and("billid", "in", billIds).toArray());
	}

	/** Refuses when an entry no longer on the bill still has handled serials. */
	public Object validateSNByBillDelEntry(String billType, String operate, List<Long> billIds, List<Object> entryIds) {
		for (DynamicObject relation : relations(billType, billIds)) {
			if (entryIds.contains(relation.getLong("entryid"))) {
				continue;
			}
			for (DynamicObject sn : relation.getDynamicObjectCollection("entryentity")) {
				if ("B".equals(sn.getString("handlestatus"))) {
					throw new KDBizException("删除的分录已有处理过的序列号" + sn.getString("snnumber") + "。");
				}
			}
		}
		return null;
	}

	public Map<Object, List<String>> validateSNBySingleBillOperate(String billType, String operate, DynamicObject bill) {
		Map<Object, List<String>> errors = new HashMap<>();
		checkCount(billType, bill, errors);
		return errors;
	}

	public Map<Object, List<String>> validateSNByBillOperate(String billType, String operate, List<Long> billIds) {
		Map<Object, List<String>> errors = new HashMap<>();
		for (DynamicObject bill : BusinessDataServiceHelper.load(billType, "billentry",
				new QFilter("id", "in", billIds).toArray())) {
			checkCount(billType, bill, errors);
		}
		return errors;
	}

	private static void checkCount(String billType, DynamicObject bill, Map<Object, List<String>> errors) {
		Map<Long, Integer> counts = new HashMap<>();
		for (DynamicObject relation : relations(billType, java.util.Collections.singleton(bill.getPkValue()))) {
			counts.put(relation.getLong("entryid"), relation.getDynamicObjectCollection("entryentity").size());
		}
		for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
			DynamicObject material = entry.getDynamicObject("material");
			if (material == null || !material.getBoolean("enableserial")) {
				continue;
			}
			int count = counts.getOrDefault(entry.getLong("id"), 0);
			if (count != entry.getBigDecimal("baseqty").intValue()) {
				errors.computeIfAbsent(bill.getPkValue(), k -> new ArrayList<>()).add("第" + entry.getInt("seq")
						+ "行：序列号数量" + count + "与基本数量" + entry.getBigDecimal("baseqty").stripTrailingZeros().toPlainString()
						+ "不一致。");
			}
		}
	}

	public Map<String, Object> handleSNByBillOperate(String billType, String operate, List<Long> billIds) {
		Map<String, Object> result = new HashMap<>();
		result.put("result", Boolean.TRUE);
		DynamicObject[] relations = relations(billType, billIds);
		if ("unaudit".equals(operate)) {
			DeleteServiceHelper.delete("bd_serialnumber",
					new QFilter("billtype", "=", billType).and("billid", "in", billIds).toArray());
		}
		for (DynamicObject relation : relations) {
			for (DynamicObject sn : relation.getDynamicObjectCollection("entryentity")) {
				if ("audit".equals(operate)) {
					DynamicObject master = BusinessDataServiceHelper.loadSingle("bd_serialnumber", "number",
							new QFilter("number", "=", sn.getString("snnumber")).toArray());
					if (master != null) {
						result.put("result", Boolean.FALSE);
						result.put("failreason", "序列号" + sn.getString("snnumber") + "已存在。");
						return result;
					}
					master = BusinessDataServiceHelper.newDynamicObject("bd_serialnumber");
					master.set("number", sn.getString("snnumber"));
					master.set("invorg", sn.get("invorg"));
					master.set("billtype", billType);
					master.set("billid", relation.get("billid"));
					SaveServiceHelper.save(new DynamicObject[] { master });
					sn.set("handlestatus", "B");
				} else if ("unaudit".equals(operate)) {
					sn.set("handlestatus", "A");
				}
			}
		}
		SaveServiceHelper.save(relations);
		return result;
	}
}
