// Stand-in for the IM app's extension point IInvBatchFillExpand: extra entry fields a customer
// plug-in allows to be batch filled on a bill.
package kd.sdk.scmc.im.extpoint;

import java.util.List;

public interface IInvBatchFillExpand {
	/** The entry fields of the bill that may be batch filled (null or empty: none). */
	List<String> getFieldKey(String entityName);
}
