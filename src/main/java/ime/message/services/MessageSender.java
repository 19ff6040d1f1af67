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
		List<Principal> lt = rs.getPrincipals(roleId, 0, -1);
		String domainName = null;
		for (Principal p : lt) {
			// except holds principal ids to leave out. A null list means nobody is excluded.
			if (except != null && except.contains(p.getId())) {
				continue;
			}
			// The domain name is looked up once, from the first recipient whose domain resolves,
			// and then reused for every later recipient. Recipients before that point whose domain
			// is not found get no message.
			if (domainName == null) {
				Domain domain = Environment.instance().getDomain(p.getDomain().getId());
				if (domain == null) {
					continue;
				}
				domainName = domain.getName();
			}
			String to = p.getLoginId() + "@" + domainName;
			VysperServer.instance().sendMessage("messenger@chat.example", to, message);
		}
	}
	
	public static void sendToUsers(String message, List<Principal> users) throws Exception {
		String domainName = null;
		for (Principal user : users) {
			if (domainName == null) {
				Domain domain = Environment.instance().getDomain(user.getDomain().getId());
				if (domain == null) {
					continue;
				}
				domainName = domain.getName();
			}
			String to = user.getLoginId() + "@" + domainName;
			VysperServer.instance().sendMessage("messenger@chat.example", to, message);
		}
	}
}
