/*
 * Tests IMEAuthProvider against the SOA sign-in service, which is started before the tests on the
 * port of the IMEServer.soa.url setting. A successful login in either name form must leave a local
 * Openfire user under exactly that name. Each way the service can fail, from a wrong password to a
 * reply without returnValue, must come out as UnauthorizedException.
 */
package ime.xmpp.openfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ime.PartStart;
import ime.soa.SOAServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class IMEAuthProviderTest {
	private static String soa = JiveGlobals.getXMLProperty("IMEServer.soa.url");

	@BeforeClass
	public static void startSoa() throws Exception {
		// SOAServer binds localhost, so only the port is taken from the configured URL; the
		// providers reach it only if that URL names this host.
		SOAServer.start(new URL(soa).getPort());
	}

	@Test
	public void bothNameFormsSignInAndLeaveALocalAccount() throws Exception {
		// The first form joins login id and domain with '#'; the second is a JID whose node
		// escapes '@' as "\40". In both cases the whole string must come back as the local
		// username.
		for (String name : new String[] { "alice#ime.example", "alice\\40ime.example@xmpp-host.example" }) {
			new IMEAuthProvider().authenticate(name, "alice");
			assertEquals(name, UserManager.getInstance().getUser(name).getUsername());
		}
	}

	@Test
	public void passwordWithFormCharactersSignsIn() throws Exception {
		// frank is in the system group, so no roster lists him
		PartStart.sql("insert into IME_Principal (id, loginId, name, password, email, state, Domain_ID, Group_ID) values (91, 'frank', 'Frank', 'a+b&c%d', null, 0, 1, 1)");
		// '+', '&' and '%' all have a meaning in a form body: the SOA server splits its body on
		// '&' and URL-decodes the req field, so the password has to reach it intact for this login
		// to pass.
		new IMEAuthProvider().authenticate("frank#ime.example", "a+b&c%d");
	}

	@Test
	public void adminIsSentAsAdministrator() throws Exception {
		// This passes only if no exception is thrown. The bare name has no domain part, while
		// "admin#ime.example" is among the cases the failure test expects to be refused.
		new IMEAuthProvider().authenticate("admin", "admin");
	}

	@Test
	public void failuresEndInUnauthorizedException() throws Exception {
		// Port 0 gives a free port. The path picks the reply: /json gives JSON with status OK and
		// no returnValue, /500 gives an error status, and any other path gives an HTML body with
		// status 200.
		HttpServer bad = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		bad.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			byte[] b = (path.equals("/json") ? "{\"status\":\"OK\"}" : "<html>busy</html>").getBytes();
			x.sendResponseHeaders(path.equals("/500") ? 500 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		bad.start();
		// Opening and closing a socket yields a port that nothing listens on, so that case ends in
		// a refused connection.
		ServerSocket down = new ServerSocket(0);
		down.close();
		String base = "http://localhost:" + bad.getAddress().getPort();
		// wrong password; unknown user (no "admin" account); SOA down; non-2xx; not JSON; JSON without returnValue
		String[][] cases = { { soa, "alice#ime.example", "bob" }, { soa, "admin#ime.example", "admin" },
				{ "http://localhost:" + down.getLocalPort() + "/soa", "alice#ime.example", "alice" },
				{ base + "/500", "alice#ime.example", "alice" }, { base + "/text", "alice#ime.example", "alice" },
				{ base + "/json", "alice#ime.example", "alice" } };
		// soaUrl is private, so it is set by reflection, which points each fresh provider at the
		// URL of its case.
		Field url = IMEAuthProvider.class.getDeclaredField("soaUrl");
		url.setAccessible(true);
		try {
			for (String[] c : cases) {
				IMEAuthProvider p = new IMEAuthProvider();
				url.set(p, c[0]);
				try {
					p.authenticate(c[1], c[2]);
					// The message lists the case's URL, name and password, so the case that
					// wrongly signed in is named in the report.
					fail(String.join(" ", c));
				} catch (UnauthorizedException expected) {
				}
			}
		} finally {
			bad.stop(0);
		}
	}
}
