/*
 * Checks the trigger registry behind MessageFilter.instance(). A trigger is keyed by message type,
 * receiver address and title pattern, and its callback runs on a received message only when all
 * three match. The first test calls onMessageReceived directly. The second starts the back end,
 * logs a user in and sends through MessageService.sendToUser, so it expects delivery to pass
 * through the same filter. Both tests register on the shared singleton, and the second never
 * removes its trigger.
 */
package ime.message;

import static org.junit.Assert.assertEquals;

import ime.PartStart;
import ime.message.entity.Message;
import ime.message.entity.UserReceivedMessage;
import ime.message.services.MessageService;
import ime.security.LoginSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MessageFilterTest {
	/**
	 * Wraps the title in the body as well, so each message's body differs with its title.
	 */
	private static Message message(String type, String title) {
		Message m = new UserReceivedMessage();
		m.setMessageType(type);
		m.setTitle(title);
		m.setBody("<m type=\"NotifyMessage\">" + title + "</m>");
		return m;
	}

	@Test
	public void triggersRunForTheirTypeReceiverAndWholeTitle() {
		final List<String> fired = new ArrayList<String>();
		MessageFilter filter = MessageFilter.instance();
		filter.addTriger("notice", "alice@ime.example", "order-\\d+", m -> fired.add("first:" + m.getTitle()));
		filter.onMessageReceived(message("notice", "order-42"), "alice@ime.example");
		// The pattern must match the whole title: "order-42 late" fits order-\d+ only as a prefix,
		// so nothing fires.
		filter.onMessageReceived(message("notice", "order-42 late"), "alice@ime.example");
		filter.onMessageReceived(message("mail", "order-42"), "alice@ime.example");
		filter.onMessageReceived(message("notice", "order-42"), "bob@ime.example");
		assertEquals(List.of("first:order-42"), fired);

		// Adding under the same type, receiver and pattern replaces the earlier callback: order-7
		// records only "second:order-7" and no "first:order-7".
		filter.addTriger("notice", "alice@ime.example", "order-\\d+", m -> fired.add("second:" + m.getTitle()));
		filter.onMessageReceived(message("notice", "order-7"), "alice@ime.example");
		assertEquals(List.of("first:order-42", "second:order-7"), fired);

		// Removing that key drops the trigger, so order-8 fires nothing and the list stays at two
		// entries.
		filter.removeTriger("notice", "alice@ime.example", "order-\\d+");
		filter.onMessageReceived(message("notice", "order-8"), "alice@ime.example");
		assertEquals(2, fired.size());
	}

	@Test
	public void receivedUserMessagesReachTheTriggers() throws Exception {
		PartStart.ensure();
		final List<String> fired = new ArrayList<String>();
		MessageFilter.instance().addTriger("alert", "carol@ime.example", "disk .*", m -> fired.add(m.getBody()));
		LoginSession.auth("alice", "alice", "ime.example");
		new MessageService().sendToUser(message("alert", "disk full"), "carol@ime.example", true);
		new MessageService().sendToUser(message("alert", "cpu hot"), "carol@ime.example", true);
		// The count is checked with no wait, so it relies on the trigger having run before
		// sendToUser returned; "cpu hot" does not fit "disk .*".
		assertEquals(1, fired.size());
	}
}
