// Stand-in for the supply-chain base app's BillSNRelationService: the serial-number relations of
// bills (sbs_billsnrelation: billtype, billid, entrykey, entryid, entryentity of serials).
package kd.bos.servicehelper.dispatch.scmc.sbs;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BillSNRelationService {
	/** Deletes the relations of these bills whose entry is not among the given serial entries. */
	public Object deleteSurplusRelation(String billType, Set<Object> billIds, Set<Object> entryIds) {
		QFilter filter = new QFilter("billtype", "=", billType).and("billid", "in", billIds).and("entryid", "not in",
				entryIds);
		return DeleteServiceHelper.delete("sbs_billsnrelation", filter.toArray());
	}
}
