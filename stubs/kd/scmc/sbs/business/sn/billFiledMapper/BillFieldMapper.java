// Stand-in for the serial-number service's BillFieldMapper: where a bill keeps its serial-number
// related fields; the entry is the bill's first entry in its entity metadata.
package kd.scmc.sbs.business.sn.billFiledMapper;

import java.util.Iterator;

import kd.bos.entity.EntityMetadataCache;

public class BillFieldMapper {
	private final String billKey;

	public BillFieldMapper(String billKey) {
		this.billKey = billKey;
	}

	/** The key of the bill's (first) entry, or null when the bill has none. */
	public String getBillEntryKey() {
		Iterator<String> keys = EntityMetadataCache.getDataEntityType(billKey).getAllEntities().keySet().iterator();
		keys.next();
		return keys.hasNext() ? keys.next() : null;
	}
}
