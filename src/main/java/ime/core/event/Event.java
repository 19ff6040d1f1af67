/*
 * A fired event: its type selects the EventManager handlers, and its target is handed to them.
 */
package ime.core.event;

public class Event {
	private String type;
	private Object target;

	public Event(String type, Object target) {
		this.type = type;
		this.target = target;
	}

	public String getType() {
		return type;
	}

	public Object getTarget() {
		return target;
	}
}
