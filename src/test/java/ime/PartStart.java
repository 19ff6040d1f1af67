package ime;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.server.Main;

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
}
