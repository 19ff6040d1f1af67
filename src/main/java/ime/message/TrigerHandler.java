/*
 * Callback that MessageFilter runs for each message whose title matches a registered pattern.
 */
package ime.message;

import ime.message.entity.Message;

public interface TrigerHandler {
	public void handle(Message message);
}
