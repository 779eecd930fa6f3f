// Stand-in for the host platform's BeforeItemClickEvent: a toolbar item is about to be clicked;
// the handler may cancel it (the stand-in has no toolbar to click).
package kd.bos.form.control.events;

public class BeforeItemClickEvent {
	public void setCancel(boolean cancel) {
	}
}
