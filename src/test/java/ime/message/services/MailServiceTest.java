/*
 * Checks MailService against a GreenMail SMTP server on port 25 that knows the notify account. The
 * server starts once per class and is purged before each test. received(n) waits up to 10 s for n
 * mails. It renders each mail as "recipient subject sender" and sorts the lines, so comparisons do
 * not depend on delivery order. fails expects a BusinessException with the given code.
 */
package ime.message.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import apf.util.BusinessException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import ime.PartStart;
import ime.security.services.PrincipalService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MailServiceTest {
	private static GreenMail smtp;
	private MailService service = new MailService();

	@BeforeClass
	public static void up() throws Exception {
		PartStart.ensure();
		smtp = new GreenMail(new ServerSetup(25, "localhost", "smtp"));
		smtp.setUser("notify@ime.example", "notify@ime.example", "notify");
		smtp.start();
	}

	@AfterClass
	public static void down() {
		smtp.stop();
	}

	@Before
	public void purge() throws Exception {
		smtp.purgeEmailFromAllMailboxes();
	}

	private static List<String> received(int n) throws Exception {
		assertTrue(smtp.waitForIncomingEmail(10000, n));
		List<String> l = new ArrayList<String>();
		for (MimeMessage m : smtp.getReceivedMessages())
			l.add(m.getAllRecipients()[0] + " " + m.getSubject() + " " + m.getFrom()[0]);
		Collections.sort(l);
		return l;
	}

	private void fails(String address, String code) throws Exception {
		try {
			service.sendToUser("x", "x", address);
			fail(address);
		} catch (BusinessException e) {
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void sendToUserMailsHtmlFromTheNotifyAccount() throws Exception {
		// An address with no principal gives Mail.NoReceiver; bob exists but has no e-mail, so he
		// gives Mail.NoAccount.
		fails("nobody@ime.example", "Mail.NoReceiver");
		fails("bob@ime.example", "Mail.NoAccount");
		service.sendToUser("Hi", "<b>hello</b>", "alice@ime.example");
		assertEquals(Arrays.asList("alice@mail.ime.example Hi notify@ime.example"), received(1));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertTrue(m.getContentType(), m.getContentType().startsWith("text/html"));
		assertEquals("<b>hello</b>", m.getContent());
	}

	@Test
	public void sendToRoleSkipsMembersWithoutEmail() throws Exception {
		// Role 1 mails only its members with an address: alice and carol, not bob.
		service.sendToRole("Staff", "s", 1, null);
		assertEquals(Arrays.asList("alice@mail.ime.example Staff notify@ime.example",
				"carol@mail.ime.example Staff notify@ime.example"), received(2));
		smtp.purgeEmailFromAllMailboxes();
		// Principal 3 is named in the list, and only carol gets "Some", so the list leaves those
		// members out. The extra mail to alice makes two the expected count, so the check waits
		// for both and shows that alice got no "Some".
		service.sendToRole("Some", "s", 1, Arrays.asList(3L));
		service.sendToUser("After", "a", "alice@ime.example");
		assertEquals(Arrays.asList("alice@mail.ime.example After notify@ime.example",
				"carol@mail.ime.example Some notify@ime.example"), received(2));
	}

	@Test
	public void sendToUsersMailsEachWithEmail() throws Exception {
		// Of principals 3, 4 and 7, bob (4) has no address and is skipped; 7 lives in another
		// domain and still gets mail.
		service.sendToUsers("All", "a", Arrays.asList(PrincipalService.getPrincipal(3L),
				PrincipalService.getPrincipal(4L), PrincipalService.getPrincipal(7L)));
		assertEquals(Arrays.asList("alice@mail.ime.example All notify@ime.example",
				"dave@mail.chat.example All notify@ime.example"), received(2));
	}
}
