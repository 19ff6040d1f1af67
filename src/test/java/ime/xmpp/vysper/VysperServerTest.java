/*
 * Runs Smack clients against the Vysper server that PartStart.ensure brings up, all sharing one
 * database and one server. The tests cover login by password or token, rosters built from
 * department groups, and offline messages kept in MSGMessage rows and delivered at a later login.
 * They also cover VysperServer.sendMessage and XMPP over two WebSocket endpoints. Because rows
 * build up across tests, a test counts a receiver's rows before it sends and checks only the new
 * ones; until() polls for effects that the server applies asynchronously.
 */
package ime.xmpp.vysper;

import static ime.PartStart.sql;
import static org.junit.Assert.*;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.PartStart;
import ime.security.LoginSession;
import ime.security.OnlineState;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.BeforeClass;
import org.junit.Test;

public class VysperServerTest {
	/**
	 * The server domain is added to user JIDs, whose node joins login id and back-end domain with
	 * '$'.
	 */
	static final String H = "@xmpp-host.example";

	@BeforeClass
	public static void start() throws Exception {
		PartStart.ensure();
	}

	/**
	 * in is a one-element array, so the collector made inside the callback can be handed back;
	 * passing null skips it. Tests treat a null result as a refused login.
	 */
	static XMPPConnection login(String user, String pw, PacketCollector[] in) throws Exception {
		return PartStart.xmpp(user, pw, c -> {
			if (in != null)
				in[0] = c.createPacketCollector(new PacketTypeFilter(Message.class));
		});
	}

	/**
	 * This stops only after ms pass with no message, so each call lasts at least ms beyond the
	 * last message received.
	 */
	static List<String> bodies(PacketCollector in, long ms) {
		List<String> l = new ArrayList<String>();
		for (Message m; (m = (Message) in.nextResult(ms)) != null;)
			l.add(m.getBody());
		return l;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> rows(long receiver) {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			return ctx.getHibernateSession().createQuery("from MSGMessage where user_receiver_id = :r order by id").setParameter("r", receiver).list();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Polls every 100 ms and fails after 100 tries, about 10 seconds.
	 */
	static void until(Callable<Boolean> c) throws Exception {
		for (int i = 0; !c.call(); i++) {
			assertTrue("timed out", i < 100);
			Thread.sleep(100);
		}
	}

	@Test
	public void loginWithPasswordOrTokenOfTheOnlineState() throws Exception {
		// A password login succeeds, while a wrong password and a login id without a domain are
		// refused. LoginSession.auth then yields an online state whose token, prefixed "token:",
		// also signs in. A changed token is refused, and so is the right token once the state is
		// set to 2.
		login("alice$ime.example", "alice", null).disconnect();
		assertNull(login("alice$ime.example", "wrong", null));
		assertNull(login("alice", "alice", null));
		assertTrue(LoginSession.auth("alice", "alice", "ime.example"));
		OnlineState os = LoginSession.getUserOnlineState("alice@ime.example");
		assertNull(login("alice$ime.example", "token:x" + os.token, null));
		login("alice$ime.example", "token:" + os.token, null).disconnect();
		os.state = 2;
		assertNull(login("alice$ime.example", "token:" + os.token, null));
	}

	@Test
	public void rosterListsColleaguesInDepartmentPathGroups() throws Exception {
		XMPPConnection c = login("bob$ime.example", "bob", null);
		Map<String, String> got = new TreeMap<String, String>();
		for (RosterEntry e : c.getRoster().getEntries()) {
			Set<String> g = new TreeSet<String>();
			for (RosterGroup rg : e.getGroups())
				g.add(rg.getName());
			got.put(e.getUser(), e.getName() + g);
		}
		c.disconnect();
		// TreeMap and TreeSet make the string order fixed. Each name and group carries a "/number"
		// suffix; for the users it matches the ids used as message sender and receiver elsewhere
		// here (alice 3, bob 4, carol 6). carol sits in two groups, and bob's roster lists bob.
		assertEquals("{alice$ime.example" + H + "=Alice/3[Sales/3], bob$ime.example" + H + "=Bob/4[Engineering/4], carol$ime.example" + H
				+ "=Carol/6[Engineering/4, Support/5]}", got.toString());
	}

	@Test
	public void rosterThatFailedIsBuiltAgain() throws Exception {
		// erin's group hangs below a group outside the department tree, whose chain ends without the root
		sql("insert into IME_Group (id, name, Parent_ID) values (21, 'Gone', null)");
		sql("insert into IME_Group (id, name, Parent_ID) values (20, 'Lost', 21)");
		sql("insert into IME_Principal (id, loginId, name, password, email, state, Domain_ID, Group_ID) values (90, 'erin', 'Erin', 'erin', null, 0, 1, 20)");
		try {
			XMPPConnection c = login("erin$ime.example", "erin", null);
			// The roster that failed to build holds no entry for her own JID.
			assertNull(c.getRoster().getEntry("erin$ime.example" + H));
			sql("update IME_Principal set Group_ID = 3 where id = 90");
			c.getRoster().reload();
			// The entry appears only after the reload has been processed, hence the polling.
			until(() -> c.getRoster().getEntry("erin$ime.example" + H) != null);
			c.disconnect();
		} finally {
			sql("delete from IME_Principal where id = 90");
			sql("delete from IME_Group where id = 20");
			sql("delete from IME_Group where id = 21");
		}
	}

	@Test
	public void offlineMessagesAreStoredByTypeAndDeliveredOnce() throws Exception {
		// Five types are sent and only four rows are expected. kinds is indexed by send order, so
		// Chat must store "1 1 messenger", NotifyMessage "2 1 messenger", FCFATaskAccepted "3 2
		// workflow" and CalendarAlert "2 2 messenger" as msg_type, msg_kind and sys_sender.
		String[] types = { "Chat", "NotifyMessage", "FCFATaskAccepted", "CalendarAlert", "TaskDeliver" };
		String[] kinds = { "1 1 messenger", "2 1 messenger", "3 2 workflow", "2 2 messenger" };
		final int n = rows(6).size();
		XMPPConnection alice = login("alice$ime.example", "alice", null);
		List<String> sent = new ArrayList<String>();
		for (String t : types) {
			Message m = new Message("carol$ime.example" + H, Message.Type.chat);
			m.setBody("<m type=\"" + t + "\">off " + t + "</m>");
			alice.sendPacket(m);
			sent.add(m.getBody());
		}
		until(() -> rows(6).size() == n + 4);
		for (Map<String, Object> r : rows(6).subList(n, n + 4)) {
			// Rows are matched to what was sent by body, so the order in which they were stored
			// does not matter.
			int i = sent.indexOf(r.get("msg_body"));
			assertEquals(kinds[i], r.get("msg_type") + " " + r.get("msg_kind") + " " + r.get("sys_sender"));
			// Each new row names sender id 3 and is still unread (status 0).
			assertEquals(Arrays.asList(3L, 0L), Arrays.asList(r.get("user_sender_id"), r.get("msg_status")));
		}
		PacketCollector[] in = new PacketCollector[1];
		XMPPConnection carol = login("carol$ime.example", "carol", in);
		// Compared as sets, so delivery order is not checked; the fifth message, TaskDeliver, must
		// not arrive.
		assertEquals(new HashSet<String>(sent.subList(0, 4)), new HashSet<String>(bodies(in[0], 3000)));
		carol.disconnect();
		// After the login every row for receiver 6 is marked delivered, including rows from
		// earlier tests.
		for (Map<String, Object> r : rows(6))
			assertEquals(1L, r.get("msg_status"));

		Message m = new Message("carol$ime.example" + H, Message.Type.chat);
		m.setBody("<m type=\"Chat\">later</m>");
		alice.sendPacket(m);
		until(() -> rows(6).size() == n + 5);
		String token = "token:" + LoginSession.getUserOnlineState("carol@ime.example").token;
		carol = login("carol$ime.example", token, in);
		// A token login using the state left by carol's earlier session gets nothing. Only after
		// LoginSession.auth runs again and the token is read afresh does the stored message
		// arrive, exactly once.
		assertEquals(0, bodies(in[0], 1500).size());
		carol.disconnect();
		assertTrue(LoginSession.auth("carol", "carol", "ime.example"));
		token = "token:" + LoginSession.getUserOnlineState("carol@ime.example").token;
		carol = login("carol$ime.example", token, in);
		assertEquals(Arrays.asList(m.getBody()), bodies(in[0], 3000));
		carol.disconnect();
		alice.disconnect();
	}

	@Test
	public void sendMessageRelaysToOnlineAndStoresForOffline() throws Exception {
		final VysperServer v = VysperServer.instance();
		final int n = rows(4).size();
		PacketCollector[] in = new PacketCollector[1];
		XMPPConnection bob = login("bob$ime.example", "bob", in);
		assertTrue(v.isUserOnline("bob@ime.example"));
		// sendMessage takes '@'-style back-end addresses, not the '$' JIDs that clients use.
		v.sendMessage("alice@ime.example", "bob@ime.example", "<m type=\"Chat\">relay</m>");
		assertEquals(Arrays.asList("<m type=\"Chat\">relay</m>"), bodies(in[0], 3000));
		// Delivery to an online user still writes a row, already marked delivered.
		assertEquals(1L, rows(4).get(n).get("msg_status"));
		until(() -> v.getUserOnlineTime("bob@ime.example") > 0);
		bob.disconnect();
		until(() -> !v.isUserOnline("bob@ime.example"));
		// Online time becomes positive some time after login and returns to 0 once the user is
		// gone.
		assertEquals(0L, v.getUserOnlineTime("bob@ime.example"));
		v.sendMessage("alice@ime.example", "bob@ime.example", "<m type=\"Chat\">stored</m>");
		until(() -> rows(4).size() == n + 2);
		assertEquals(0L, rows(4).get(n + 1).get("msg_status"));
	}

	/**
	 * Shared by both transports through send. SASL PLAIN carries an empty authorization identity,
	 * NUL, the user, NUL and the password, Base64-encoded.
	 */
	static void streamAndAuth(Consumer<String> send, BlockingQueue<String> in) throws Exception {
		send.accept("<stream:stream to=\"xmpp-host.example\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
		expect(in, "<mechanism>PLAIN</mechanism>");
		String cred = Base64.getEncoder().encodeToString("\0dave$chat.example\0dave".getBytes());
		send.accept("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">" + cred + "</auth>");
		expect(in, "<success");
	}

	/**
	 * Skips frames until one contains part; a 10-second wait with no frame fails with part as the
	 * message.
	 */
	static void expect(BlockingQueue<String> in, String part) throws Exception {
		for (String s = ""; !s.contains(part);)
			assertNotNull(part, s = in.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void xmppOverBothWebSocketEndpoints() throws Exception {
		final BlockingQueue<String> in = new LinkedBlockingQueue<String>();
		// The listener joins partial text frames until last and queues each whole message.
		// request(1) is needed because this client delivers only the messages that have been
		// requested.
		final WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("xmpp")
				.buildAsync(URI.create("ws://localhost:8080/xmpp-websocket"), new WebSocket.Listener() {
					StringBuilder sb = new StringBuilder();

					public CompletionStage<?> onText(WebSocket w, CharSequence d, boolean last) {
						sb.append(d);
						if (last) {
							in.add(sb.toString());
							sb.setLength(0);
						}
						w.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		assertEquals("xmpp", ws.getSubprotocol());
		streamAndAuth(s -> ws.sendText(s, true).join(), in);
		ws.abort();

		// Jetty 7.2 under Vysper's own endpoint speaks only the draft-75/76 WebSocket handshake and framing
		final Socket s = new Socket("localhost", 5280);
		final OutputStream out = s.getOutputStream();
		// A raw handshake carrying the older WebSocket-Protocol header; no Sec-WebSocket-Key is
		// sent.
		out.write("GET /xmpp/ws HTTP/1.1\r\nHost: localhost:5280\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nOrigin: http://localhost\r\nWebSocket-Protocol: xmpp\r\n\r\n".getBytes());
		final InputStream is = s.getInputStream();
		// Drops frames left over from the first endpoint.
		in.clear();
		// Splits the stream at each 0xFF byte. The handshake reply and the leading 0x00 bytes end
		// up inside frames, which expect() tolerates because it only checks for a substring.
		new Thread(() -> {
			try {
				StringBuilder sb = new StringBuilder();
				for (int c; (c = is.read()) >= 0;)
					if (c == 0xFF) {
						in.add(sb.toString());
						sb.setLength(0);
					} else
						sb.append((char) c);
			} catch (Exception e) {
			}
		}).start();
		// Each frame is written as 0x00, the UTF-8 text, then 0xFF.
		streamAndAuth(m -> {
			try {
				out.write(0);
				out.write(m.getBytes("UTF-8"));
				out.write(0xFF);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, in);
		// Closing the socket ends the reader thread's read, and the thread swallows the resulting
		// exception.
		s.close();
	}
}
