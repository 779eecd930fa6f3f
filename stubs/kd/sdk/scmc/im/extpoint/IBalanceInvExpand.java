// Stand-in for the extension-point interface IBalanceInvExpand of the IM app's SDK: a plug-in may
// give the advise type of demand entries (bill entity -> entry ids) in a balance-inventory run.
package kd.sdk.scmc.im.extpoint;

import java.util.Map;
import java.util.Set;

public interface IBalanceInvExpand {
	Map<Long, String> getEntryAdviseType(Long schemeId, Map<String, Set<Long>> billEntryMap);
}
