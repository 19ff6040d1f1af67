/*
 * A process-wide sender list; each message goes to each sender in order of registration. The
 * copy-on-write list lets a sender be added during a send, while that send keeps iterating its old
 * snapshot. An exception from one sender stops the rest.
 */
package ime.message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the back end's messages to every registered sender.
 */
public class MessageManager {
	private static MessageManager manager = new MessageManager();
	private List<IMessageSender> senders = new CopyOnWriteArrayList<IMessageSender>();

	public static MessageManager getInstance() {
		return manager;
	}

	public void addMessageSender(IMessageSender sender) {
		senders.add(sender);
	}

	public void sendMessage(String to, String message) {
		for (IMessageSender sender : senders)
			sender.sendMessage(to, message);
	}
}
