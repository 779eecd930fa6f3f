// Stand-in for the host platform's BeforeItemClickEvent: a toolbar item is about to be clicked;
// the handler may cancel it.
package kd.bos.form.control.events;

public class BeforeItemClickEvent {
	private final Object source;
	private final String itemKey;
	private boolean cancel;

	public BeforeItemClickEvent(Object source, String itemKey) {
		this.source = source;
		this.itemKey = itemKey;
	}

	public Object getSource() {
		return source;
	}

	public String getItemKey() {
		return itemKey;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
