package ime.message;

/**
 * Delivers a text message to a user given as loginId@domainName.
 */
public interface IMessageSender {
	void sendMessage(String to, String message);
}
