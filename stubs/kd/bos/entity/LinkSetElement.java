// Stand-in for the host platform's LinkSetElement: the conversion link settings of an entity; its
// items are the entity's link sub-entries.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {
	private final List<LinkEntryType> items = new ArrayList<>();

	public List<LinkEntryType> getItems() {
		return items;
	}
}
