package ime;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.server.Main;

import java.util.function.Consumer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Starts the back end's part once for all tests, as the README's start does.
 */
public class PartStart {
	private static Main main;

	public static synchronized void ensure() throws Exception {
		if (main == null) {
			main = new Main();
			main.start(Main.readProperties(null));
		}
	}

	/** Runs one SQL update, with ?1, ?2... taken from args, in a transaction of its own. */
	public static void sql(String sql, Object... args) {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			ctx.getEntityManager().getTransaction().begin();
			javax.persistence.Query q = ctx.getEntityManager().createNativeQuery(sql);
			for (int i = 0; i < args.length; i++)
				q.setParameter(i + 1, args[i]);
			q.executeUpdate();
			ctx.getEntityManager().getTransaction().commit();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Signs user in to the part's XMPP server, prepare running on the connection before the login; null when the
	 * server refuses. Vysper 0.7 handles a session's stanzas on a pool of threads, so now and then the answer to a
	 * client's quick next step is written as a stream opener, the client's parser fails and the login goes unanswered:
	 * such a login is tried again.
	 */
	public static XMPPConnection xmpp(String user, String pw, Consumer<XMPPConnection> prepare) throws Exception {
		for (int i = 0;; i++) {
			XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, "xmpp-host.example"));
			try {
				c.connect();
				prepare.accept(c);
				c.login(user, pw, "t");
				return c;
			} catch (XMPPException | IllegalStateException e) {
				c.disconnect();
				if (String.valueOf(e.getMessage()).startsWith("SASL authentication"))
					return null;
				if (i == 2)
					throw e;
			}
		}
	}
}
