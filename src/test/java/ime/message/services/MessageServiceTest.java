/*
 * Exercises MessageService and MessageSender against the running back end. start() attaches an
 * adapter to the "ime-chat-message" destination that records each routed Flex message in routed
 * before passing it on, so tests can check what was pushed to clients. rows reads MSGMessage as
 * receiver<sender id pairs, and q runs HQL in a session of its own. daveOnline keeps one XMPP
 * login for dave, whose incoming bodies land in daveGot. Each test marks its messages with a fresh
 * tok(), so rows from other runs do not match.
 */
package ime.message.services;

import static ime.PartStart.sql;
import static org.junit.Assert.*;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageDestination;
import flex.messaging.services.messaging.adapters.ActionScriptAdapter;
import ime.PartStart;
import ime.message.entity.Message;
import ime.message.entity.UserReceivedMessage;
import ime.message.event.PartHandler;
import ime.security.LoginSession;
import ime.security.services.PrincipalService;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import org.jivesoftware.smack.*;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageServiceTest {
	/**
	 * A copy-on-write list, so a test can stream it while the adapter adds entries from another
	 * thread without a ConcurrentModificationException.
	 */
	static List<flex.messaging.messages.Message> routed = new CopyOnWriteArrayList<>();
	static BlockingQueue<String> daveGot = new LinkedBlockingQueue<>();
	static MessageService s = new MessageService();

	interface Call { void run() throws Exception; }

	@BeforeClass
	public static void start() throws Exception {
		PartStart.ensure();
		MessageDestination d = (MessageDestination) MessageBroker.getMessageBroker(null).getService("message-service").getDestination("ime-chat-message");
		ActionScriptAdapter a = new ActionScriptAdapter() {
			public Object invoke(flex.messaging.messages.Message m) {
				routed.add(m);
				return super.invoke(m);
			}
		};
		a.setId("recorder");
		a.setDestination(d);
		a.start();
	}

	static void login(String u) {
		assertTrue(LoginSession.auth(u, u, u.equals("dave") ? "chat.example" : "ime.example"));
	}

	/**
	 * Returns null on success, and otherwise the BusinessException's code, so a refusal can be
	 * compared with assertEquals.
	 */
	static String code(Call c) throws Exception {
		try {
			c.run();
			return null;
		} catch (BusinessException e) {
			return e.getCode();
		}
	}

	static List<?> q(String hql, Object... p) {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			org.hibernate.query.Query<?> query = ctx.getHibernateSession().createQuery(hql);
			for (int i = 0; i < p.length; i++)
				query.setParameter(i + 1, p[i]);
			return query.list();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/** receiver<sender ids of the MSGMessage rows whose body holds t, polled until n are there */
	static List<String> rows(String t, int n) throws Exception {
		List<String> r = new ArrayList<>();
		// Up to 100 passes. The sleep sits in the update clause and lasts 50 ms only while rows
		// are short, so the loop exits as soon as n rows exist. For example, with n=2 a pass that
		// finds one row sleeps and queries again. It may return fewer than n, letting the
		// assertion show what arrived.
		for (int i = 0; i < 100 && r.size() < n; i++, Thread.sleep(r.size() < n ? 50 : 0)) {
			r.clear();
			for (Object o : q("select concat(user_receiver_id,'<',user_sender_id) from MSGMessage where msg_body like ?1 order by user_receiver_id", "%" + t + "%"))
				r.add((String) o);
		}
		return r;
	}

	static String tok() {
		return "t" + UUID.randomUUID().toString().substring(0, 8);
	}

	static String body(String type, String t) {
		return "<m type=\"" + type + "\">" + t + "</m>";
	}

	static Message msg(String t) {
		Message m = new UserReceivedMessage();
		m.setMessageType("notice");
		m.setTitle(t);
		m.setBody(body("NotifyMessage", t));
		return m;
	}

	static XMPPConnection dave;

	static synchronized void daveOnline() throws Exception {
		if (dave != null)
			return;
		// The listener is added in prepare, before login, so a message pushed right after login is
		// not missed; a bodiless message is recorded as "null".
		dave = PartStart.xmpp("dave$chat.example", "dave", c -> c.addPacketListener(p -> daveGot.add("" + ((org.jivesoftware.smack.packet.Message) p).getBody()),
				new org.jivesoftware.smack.filter.PacketTypeFilter(org.jivesoftware.smack.packet.Message.class)));
	}

	@Test
	public void userMessages() throws Exception {
		login("bob");
		// Counting first lets the test run against a database that already holds messages.
		long before = s.getUserMessageCount(0);
		login("alice");
		String t = tok();
		s.sendToUser(msg(t + "a"), "bob@ime.example", true);
		s.sendToUser(msg(t + "b"), "bob@ime.example", true);
		assertEquals(List.of("3:alice@ime.example:bob@ime.example:1", "3:alice@ime.example:bob@ime.example:1"),
				q("select concat(m.owner.id,':',m.sender,':',m.receiver,':',m.state) from UserSendedMessage m where m.title like ?1", t + "%"));
		assertEquals(List.of("4<1", "4<1"), rows(t, 2));
		assertTrue(routed.stream().anyMatch(m -> "chat.bob@ime.example".equals(m.getHeader("DSSubtopic")) && m.getBody().equals(body("NotifyMessage", t + "b"))));
		// A receiver without a domain part is refused.
		assertEquals("Message.ErrReceiveUser", code(() -> s.sendToUser(msg(t), "bob", true)));
		login("bob");
		assertEquals(before + 2, s.getUserMessageCount(0));
		List<Long> ids = new ArrayList<>();
		for (UserReceivedMessage m : s.getUserMessages(0, 0, 1000))
			if (m.getTitle().startsWith(t))
				ids.add(m.getId());
		assertEquals(2, ids.size());
		login("alice");
		assertEquals("Message.NoPermission", code(() -> s.doneUserMessage(ids.get(0))));
		assertEquals("Message.NoPermission", code(() -> s.removeUserMessage(ids.get(0))));
		login("bob");
		s.doneUserMessage(ids.get(0));
		s.removeUserMessage(ids.get(1));
		assertEquals(before, s.getUserMessageCount(0));
		// Both done and removed user messages leave no received row with the title.
		assertEquals(List.of(), q("select id from UserReceivedMessage where title like ?1", t + "%"));
		login("dave");
		// A user of another domain is refused whether service.robot is "true" or "false"; finally
		// restores "true" for the other tests.
		assertEquals("Security.NoPermission", code(() -> s.sendToUser(msg(t + "d"), "bob@ime.example", true)));
		PartHandler.getProperties().put("service.robot", "false");
		try {
			assertEquals("Security.NoPermission", code(() -> s.sendToUser(msg(t + "d"), "bob@ime.example", true)));
		} finally {
			PartHandler.getProperties().put("service.robot", "true");
		}
		assertFalse(routed.stream().anyMatch(m -> m.getBody().equals(body("NotifyMessage", t + "d"))));
	}

	@Test
	public void roleMessage() throws Exception {
		login("alice");
		String t = tok();
		s.sendToRole("notice", t, body("NotifyMessage", t), 1L, null);
		// Unlike a user message, a role message is stored with the receiver "staff", role 1 and
		// state 0.
		assertEquals(List.of("3:alice@ime.example:staff:1:0"),
				q("select concat(m.owner.id,':',m.sender,':',m.receiver,':',m.receiverRole.id,':',m.state) from UserSendedMessage m where m.title = ?1", t));
		login("dave");
		assertEquals("Security.NoPermission", code(() -> s.sendToRole("notice", t, t, 2L, null)));
	}

	@Test
	public void domainMessages() throws Exception {
		login("dave");
		long before = s.getDomainMessageCount(0);
		login("alice");
		String t = tok();
		// A bare domain and an address in it both reach chat.example.
		s.sendToDomain(msg(t + "a"), "chat.example");
		s.sendToDomain(msg(t + "b"), "x@chat.example");
		assertEquals(List.of("1:ime.example:1", "1:ime.example:1"),
				q("select concat(m.owner.id,':',m.sender,':',m.state) from DomainSendedMessage m where m.title like ?1", t + "%"));
		login("dave");
		assertEquals(before + 2, s.getDomainMessageCount(0));
		List<Long> ids = new ArrayList<>();
		for (Object o : s.getDomainMessage(0, 0, 1000))
			if (((Message) o).getTitle().startsWith(t))
				ids.add(((ime.message.entity.DomainReceivedMessage) o).getId());
		assertEquals(2, ids.size());
		assertEquals("Security.NoPermission", code(() -> s.sendToDomain(msg(t), "ime.example")));
		login("alice");
		assertEquals("Message.NoPermission", code(() -> s.doneDomainMessage(ids.get(0))));
		assertEquals("Message.NoPermission", code(() -> s.removeDomainMessage(ids.get(0))));
		new LoginSession();
		// After new LoginSession(), with no login done, the expected error is
		// Enterprise.NoEnterprise rather than a permission code.
		assertEquals("Enterprise.NoEnterprise", code(() -> s.doneDomainMessage(ids.get(0))));
		login("dave");
		s.doneDomainMessage(ids.get(0));
		s.removeDomainMessage(ids.get(1));
		assertEquals(before, s.getDomainMessageCount(0));
		// Unlike user messages, a done domain message keeps its row with state 4, while the
		// removed one is gone.
		assertEquals(List.of("2:ime.example:4"), q("select concat(m.owner.id,':',m.sender,':',m.state) from DomainReceivedMessage m where m.title like ?1", t + "%"));
	}

	@Test
	public void chatNotice() throws Exception {
		daveOnline();
		String t = tok();
		MessageService.sendMessage("carol@ime.example", body("NotifyMessage", t + "off"));
		MessageService.sendMessage("dave@chat.example", body("NotifyMessage", t + "on"));
		// Dave is online and gets the notice within 5 s. Carol is not, so her row keeps status 0
		// while dave's has 1, ordered by receiver 6 then 7.
		assertEquals(body("NotifyMessage", t + "on"), daveGot.poll(5, TimeUnit.SECONDS));
		assertEquals(List.of("6<1", "7<1"), rows(t, 2));
		assertEquals(List.of(0L, 1L), q("select msg_status from MSGMessage where msg_body like ?1 order by user_receiver_id", "%" + t + "%"));
		flex.messaging.messages.Message m = routed.get(routed.size() - 1);
		assertEquals(List.of("ime-chat-message", "chat.dave@chat.example", body("NotifyMessage", t + "on")),
				List.of(m.getDestination(), m.getHeader("DSSubtopic"), m.getBody()));
	}

	@Test
	public void chatHistory() throws Exception {
		daveOnline();
		String t = tok();
		for (String b : new String[] { body("Chat", t + "a"), body("Chat", t + "b"), body("NotifyMessage", t + "c") })
			s.storageMessage(Map.of("from", "alice$ime.example", "to", "dave$chat.example", "messageBody", b));
		s.storageMessage(Map.of("from", "alice$ime.example", "to", "carol$ime.example", "messageBody", body("Chat", t + "d")));
		// Only the three messages to dave show up as 7<3; the test expects no row for the one to
		// carol.
		assertEquals(List.of("7<3", "7<3", "7<3"), rows(t, 3));
		List<Map<String, Object>> found = s.queryMessage("dave@chat.example", "alice@ime.example", Map.of("content", t), 0, 10);
		// Only the two Chat bodies count, not the NotifyMessage. Reversing the two addresses below
		// finds the same history.
		assertEquals(2, found.size());
		assertEquals(body("Chat", t + "a"), s.queryMessage("alice@ime.example", "dave@chat.example", Map.of("content", t + "a"), 0, 10).get(0).get("msg_body"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 86400000 ms is one day, so tomorrow as beginTime or yesterday as endTime must match
		// nothing.
		String today = f.format(new Date()), tomorrow = f.format(new Date(System.currentTimeMillis() + 86400000L)),
				yesterday = f.format(new Date(System.currentTimeMillis() - 86400000L));
		assertEquals(2L, s.queryMessageCount("alice@ime.example", "dave@chat.example", Map.of("content", t, "beginTime", today, "endTime", today)));
		assertEquals(0L, s.queryMessageCount("alice@ime.example", "dave@chat.example", Map.of("content", t, "beginTime", tomorrow)));
		assertEquals(0L, s.queryMessageCount("alice@ime.example", "dave@chat.example", Map.of("content", t, "endTime", yesterday)));
		Long id = (Long) found.get(0).get("id");
		s.setMessageState(id, 2L);
		MessageService.sendMessage("carol@ime.example", body("NotifyMessage", t + "e"));
		Long off = (Long) q("select id from MSGMessage where msg_body like ?1", "%" + t + "e%").get(0);
		s.setMessageState(off, 2L);
		s.setMessageState(off, 3L);
		// Ordering by status compares the two rows without depending on which id holds which
		// state.
		assertEquals(List.of(1L, 2L), q("select msg_status from MSGMessage where id in (?1, ?2) order by msg_status", id, off));
	}

	@Test
	public void messageSender() throws Exception {
		String t = tok();
		new MessageSender().sendMessage("carol@ime.example", body("NotifyMessage", t + "a"));
		// MessageSender stores sender 2, where MessageService.sendMessage stores 1.
		assertEquals(List.of("6<2"), rows(t + "a", 1));
		// dave of chat.example joins the role of ime.example's staff for a while
		sql("update IME_Principal set Role_ID = 1 where id = 7");
		try {
			MessageSender.sendToRole(body("NotifyMessage", t + "b"), 1L, List.of(3L));
		} finally {
			sql("update IME_Principal set Role_ID = 2 where id = 7");
		}
		// Principal 3 was listed and gets nothing, so the list names role members left out.
		assertEquals(List.of("4<2", "6<2", "7<2"), rows(t + "b", 3));
		MessageSender.sendToUsers(body("NotifyMessage", t + "c"),
				List.of(PrincipalService.getPrincipal(3L), PrincipalService.getPrincipal(6L), PrincipalService.getPrincipal(7L)));
		assertEquals(List.of("3<2", "6<2", "7<2"), rows(t + "c", 3));
		// MessageManager stores sender 2 as well.
		ime.message.MessageManager.getInstance().sendMessage("bob@ime.example", body("NotifyMessage", t + "d"));
		assertEquals(List.of("4<2"), rows(t + "d", 1));
	}
}
