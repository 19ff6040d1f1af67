/*
 * Delivers chat messages through the VysperServer singleton, always from the same fixed sender
 * address. sendMessage takes a ready recipient address. The static helpers build each recipient
 * address as loginId@domainName, looking up the domain in Environment by the principal's domain
 * id.
 */
package ime.message.services;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.message.IMessageSender;
import ime.security.entity.Principal;
import ime.security.services.RoleService;
import ime.xmpp.vysper.VysperServer;

import java.util.List;

public class MessageSender implements IMessageSender {
	@Override
	public void sendMessage(String to, String message) {
		VysperServer.instance().sendMessage("messenger@chat.example", to, message);
	}
	
	
	public static void sendToRole(String message, long roleId, List<Long> except) throws Exception {
		RoleService rs = new RoleService();
		// The arguments 0 and -1 are passed to RoleService.getPrincipals as given. The result is
		// then filtered against except before sending.
		List<Principal> lt = rs.getPrincipals(roleId, 0, -1);
		for (Principal p : lt) {
			if (except != null && except.contains(p.getId())) {
				continue;
			}
			// The domain name is looked up for each recipient. A recipient whose domain is not
			// found gets no message.
			Domain domain = Environment.instance().getDomain(p.getDomain().getId());
			if (domain == null) {
				continue;
			}
			String to = p.getLoginId() + "@" + domain.getName();
			VysperServer.instance().sendMessage("messenger@chat.example", to, message);
		}
	}
	
	public static void sendToUsers(String message, List<Principal> users) throws Exception {
		for (Principal user : users) {
			// As in sendToRole, a user whose domain is not found in Environment is skipped
			// silently.
			Domain domain = Environment.instance().getDomain(user.getDomain().getId());
			if (domain == null) {
				continue;
			}
			String to = user.getLoginId() + "@" + domain.getName();
			VysperServer.instance().sendMessage("messenger@chat.example", to, message);
		}
	}
}
