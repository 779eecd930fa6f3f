// Stand-in for the host platform's LinkEntryType: the row type of an entry's link sub-entry, which
// holds the source rows a bill row was converted from (stableid, sbillid, sid).
package kd.bos.entity;

public class LinkEntryType extends EntryType {
	private static final long serialVersionUID = 1L;

	public LinkEntryType(String name) {
		super(name);
	}
}
