package ime.message.robot;

/**
 * Callbacks for IM events from a sender, each given the IM type it arrived on.
 */
public interface RobotListener {
	String messageReceived(String from, XMPPRobot.IMType im, String message);
	String userAvailable(String from, XMPPRobot.IMType im);
	boolean userSubscribe(String from, XMPPRobot.IMType im);
}
