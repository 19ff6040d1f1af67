/*
 * Returns a list of message strings for a sender and IM type.
 */
package ime.message.robot;

import java.util.List;

public interface MessageProvider {
	List<String> getMessageList(String from, XMPPRobot.IMType im);
}
