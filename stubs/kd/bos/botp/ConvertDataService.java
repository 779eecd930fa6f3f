// Stand-in for the host platform's ConvertDataService: the table definitions that conversion links
// use (see BFTrackerServiceHelper).
package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class ConvertDataService {
	/** The table of the entity's rows in conversion links (the stand-in keeps one per entity). */
	public TableDefine loadTableDefine(String entityNumber, String entryKey) {
		return new TableDefine(BFTrackerServiceHelper.getTableId(entityNumber), entityNumber);
	}
}
