/*
 * Called once for each fired event of a registered type; the dispatcher catches anything it
 * throws.
 */
package ime.core.event;

public interface IEventHandler {
	void handleEvent(Event event) throws Exception;
}
