/*
 * Checks that MailTask keeps a mail it could not send and sends it on a later attempt, and that a
 * "domain config change" event makes it use a new sender account. A bare socket on port 25 accepts
 * one connection and drops it, so the first attempt fails. Then a GreenMail SMTP server takes the
 * port, and the kept mail must arrive. The finally block restores the default account and stops
 * the server, so later tests see domain 1 as before.
 */
package ime.message.deamon;

import static org.junit.Assert.assertEquals;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import ime.PartStart;
import ime.core.entity.Domain;
import ime.core.event.Event;
import ime.core.event.EventManager;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;

import org.junit.Test;

public class MailTaskTest {
	/**
	 * Writes the sender account into domain 1's properties in a transaction of its own, and fires
	 * the event only after the commit, so the new value is already stored when the event goes out.
	 */
	private static void setAccount(String account) {
		SessionContext c = EntityManagerUtil.currentContext();
		try {
			EntityManager em = c.getEntityManager();
			em.getTransaction().begin();
			em.find(Domain.class, 1L).getProperties().put("EMail.NotifyAccount.Account", account);
			em.getTransaction().commit();
		} finally {
			EntityManagerUtil.closeSession(c);
		}
		EventManager.instance().fireEvent(new Event("domain config change", null));
	}

	private static MimeMessage next(GreenMail smtp) throws Exception {
		// Polls up to 100 times, 100 ms apart (about 10 s), calling wakeup() each round so the
		// task retries without waiting for its own schedule. If nothing arrives, indexing [0]
		// throws and the test fails. Purging afterwards means the next call sees only newer mail.
		for (int i = 0; i < 100 && smtp.getReceivedMessages().length == 0; i++) {
			MailTask.instance().wakeup();
			Thread.sleep(100);
		}
		MimeMessage m = smtp.getReceivedMessages()[0];
		smtp.purgeEmailFromAllMailboxes();
		return m;
	}

	@Test
	public void failedMailIsSentLaterAndChangedSettingsAreUsed() throws Exception {
		PartStart.ensure();
		// a port 25 that drops the connection: the server is down, and the attempt is seen
		ServerSocket down = new ServerSocket(25);
		// If the task never connects within 10 s, accept() throws SocketTimeoutException instead
		// of blocking the test.
		down.setSoTimeout(10000);
		MailTask.instance().addMailTask("kept@mail.ime.example", "Kept", "k");
		// Closing at once makes that send fail. Closing the listener frees port 25 for GreenMail.
		down.accept().close();
		down.close();
		GreenMail smtp = new GreenMail(new ServerSetup(25, "localhost", "smtp"));
		// Both sender accounts are set up with the same password, so either account set through
		// setAccount can log in.
		smtp.setUser("notify@ime.example", "notify@ime.example", "notify");
		smtp.setUser("other@ime.example", "other@ime.example", "notify");
		smtp.start();
		try {
			assertEquals("Kept", next(smtp).getSubject());
			setAccount("other@ime.example");
			MailTask.instance().addMailTask("carol@mail.ime.example", "Changed", "c");
			// The From address of the next mail shows that the changed setting was applied.
			assertEquals("other@ime.example", next(smtp).getFrom()[0].toString());
		} finally {
			setAccount("notify@ime.example");
			smtp.stop();
		}
	}
}
