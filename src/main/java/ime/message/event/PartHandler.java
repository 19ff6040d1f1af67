package ime.message.event;

import apf.event.IPartHandler;

import ime.core.Environment;
import ime.message.MessageManager;
import ime.message.deamon.FlashPolicyServer;
import ime.message.deamon.MailTask;
import ime.message.deamon.XMPPMessageTask;
import ime.message.services.MessageSender;
import ime.security.LoginSession;
import ime.xmpp.vysper.VysperServer;

import java.util.HashMap;
import java.util.Map;

public class PartHandler implements IPartHandler {
	/**
	 * Holds the map passed to handleLoad. Before that, getProperties lazily creates an empty map.
	 */
	private static Map<String, String> properties;
	
	public static Map<String, String> getProperties() {
		if(properties == null)
			properties = new HashMap<String, String>();
		
		return properties;
	}
	
	@Override
	public void handleLoad(Map<String, String> props) {
		try {
			properties = props;
			Environment.instance();

			//message sender, registered before the services so that a failing service leaves it in place
			MessageManager.getInstance().addMessageSender(new MessageSender());

			// Each service starts only when its property is exactly "true". A missing or different
			// value leaves it off.
			String v = props.get("service.robot");
			if(v != null && v.equals("true"))
				XMPPMessageTask.instance().start();
			
			v = props.get("service.email");
			if(v != null && v.equals("true"))
				MailTask.instance().start();
			
			v = props.get("service.flash_policy_server");
			if(v != null && v.equals("true"))
				FlashPolicyServer.instance().start();
			
			v = props.get("service.xmpp.vysper");
			if(v != null && v.equals("true"))
				VysperServer.instance().start();
			
			LoginSession.setGlobalInfo("service.xmpp.vysper_port", props.get("service.xmpp.vysper_port"));
		}
		catch(Exception e) {
			// Failures are only printed. Services started before the failure keep running.
			e.printStackTrace();
		}
	}

	@Override
	public void handleUnload() {
		// The tasks and the policy server are stopped only while still running. The Vysper server is
		// stopped whether or not it was started.
		if(XMPPMessageTask.instance().isFinish() == false)
			XMPPMessageTask.instance().stopTask();
		
		if(MailTask.instance().isFinish() == false)
			MailTask.instance().stopTask();
		
		if(FlashPolicyServer.instance().isFinish() == false)
			FlashPolicyServer.instance().stopTask();

		VysperServer.instance().stop();
	}

}
