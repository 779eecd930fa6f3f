// Stand-in for the host platform's BaseDataService. The stand-in builds basedata filters from the
// store every time and keeps no filter cache, so there is nothing to clear.
package kd.bos.servicehelper.basedata;

public class BaseDataService {
	public void clearBaseDataFilterCache(String entityName, Long useOrgId) {
		// no cache is kept
	}
}
