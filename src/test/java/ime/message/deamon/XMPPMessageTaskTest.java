/*
 * Drives XMPPMessageTask end to end through the msn and qq gateways of IMGateway. Contacts are
 * switched online and offline and made to speak with say(), and the texts they got are read back
 * with received(). The methods run in name order, and later tests rely on earlier ones: contacts
 * put online in test2, the employee and leave rows inserted by sql, and loggedIn set in start().
 * send logs alice in before each message. await polls a contact's received texts and wakes the
 * task between polls. chat builds on await to send one line and wait for the reply.
 */
package ime.message.deamon;

import static ime.PartStart.sql;
import static org.junit.Assert.*;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.PartStart;
import ime.message.entity.Message;
import ime.message.services.MessageService;
import ime.security.LoginSession;
import ime.xmpp.gateway.IMGateway;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XMPPMessageTaskTest {
	static IMGateway msn, qq;
	static long loggedIn;

	@BeforeClass
	public static void start() throws Exception {
		PartStart.ensure();
		msn = IMGateway.get("msn");
		qq = IMGateway.get("qq");
		// Waits up to 1500 rounds of 100 ms (150 s) for both gateways to register; loggedIn is
		// stamped afterwards for test5.
		for (int i = 0; i < 1500 && (msn.getRegistered().isEmpty() || qq.getRegistered().isEmpty()); i++)
			Thread.sleep(100);
		assertFalse(qq.getRegistered().isEmpty());
		loggedIn = System.currentTimeMillis();
	}

	static void send(String to, String title, String body) throws Exception {
		assertTrue(LoginSession.auth("alice", "alice", "ime.example"));
		Message m = new Message();
		m.setTitle(title);
		m.setBody(body);
		new MessageService().sendToUser(m, to, true);
	}

	// waits, waking the task, for a text the contact received after index from that starts with text
	static String await(IMGateway g, String acct, int from, String text) throws Exception {
		// Up to 300 rounds of 100 ms (about 30 s). Only texts at index from and later count.
		// Math.min keeps subList valid when the list is shorter: from=5 with 3 texts gives
		// subList(3,3), which is empty.
		for (int i = 0; i < 300; i++) {
			List<String> got = g.received(acct);
			for (String s : got.subList(Math.min(from, got.size()), got.size()))
				if (s.startsWith(text))
					return s;
			XMPPMessageTask.instance().wakeup();
			Thread.sleep(100);
		}
		// fail throws, so the return below is never reached.
		fail(acct + " got no " + text + " in " + g.received(acct));
		return null;
	}

	static String chat(IMGateway g, String acct, String text, String reply) throws Exception {
		// Counting first makes await ignore earlier replies that start with the same text.
		int n = g.received(acct).size();
		g.say(acct, text);
		return await(g, acct, n, reply);
	}

	static long stored(String body) throws Exception {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			return (Long) ctx.getEntityManager().createQuery("select count(m) from UserReceivedMessage m where m.body = :b")
				.setParameter("b", body).getSingleResult();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	@Test
	public void test1Delivery() throws Exception {
		String c = "admin@msn.example", body = "to admin " + System.nanoTime();
		// Inserts employee 90, linking operator 5 to the msn address, so administrator's messages
		// go to that contact.
		sql("insert into IME_Employee (id, operator_id, msn, qq) values (?, ?, ?, null)", 90L, 5L, c);
		msn.online(c);
		assertFalse(msn.isSubscribed(c));
		send("administrator@ime.example", null, body);
		await(msn, c, 0, body);
		assertTrue(msn.isSubscribed(c));
		// Waits up to 10 s for the stored copy to go; the test expects a delivered message to
		// leave no UserReceivedMessage row with its body.
		for (int i = 0; i < 100 && stored(body) > 0; i++)
			Thread.sleep(100);
		assertEquals(0, stored(body));
	}

	@Test
	public void test2Role() throws Exception {
		msn.online("alice@msn.example");
		msn.online("bob@msn.example");
		qq.online("10006");
		assertTrue(LoginSession.auth("alice", "alice", "ime.example"));
		String body = "to staff " + System.nanoTime();
		// One role message to role 1 must reach alice and bob on msn and 10006 on qq.
		new MessageService().sendToRole("notice", "role", body, 1L, null);
		await(msn, "alice@msn.example", 0, body);
		await(msn, "bob@msn.example", 0, body);
		await(qq, "10006", 0, body);
	}

	@Test
	public void test3Scenario() throws Exception {
		String a = "alice@msn.example";
		int n = msn.received(a).size();
		send("alice@ime.example", null, "<message scenario=\"task\" action=\"list\"/>");
		assertEquals("您有2项工作任务需要处理:\n 1 请假审批 请假流程\n 2 病假审批 请假流程\n>>[输入序号获取详情]", await(msn, a, n, "您有"));
		n = msn.received(a).size();
		send("alice@ime.example", "审批", "<message scenario=\"task\" action=\"taskDetail\"><workItemId>1</workItemId>"
			+ "<taskAction>openEntity({entityUID:'leave-request', entityId:1})</taskAction></message>");
		assertEquals("审批详细内容:\n 申请人 : Alice\n 类别 : 年假\n 天数 : 3\n>>[1 更多..., 其他返回上一级]", await(msn, a, n, "审批详细"));
		// Answering "1" to the more-prompt yields the next page of fields, with no prompt since it
		// is the last.
		assertEquals("详细内容:\n 开始日期 : 2026-12-21 09:00:00\n 事由 : 探亲\n", chat(msn, a, "1", "详细"));
		// a line longer than the entry's maxlen (40) gets a page of its own
		String name = "Alexandra Bartholomew-Castellanos de la Vega";
		sql("insert into APP_LeaveRequest (id, domainId, applicant, kind, days, startDate, reason) values (90, 1, ?, 'sick', 1, '2026-12-18 09:00:00', 'x')", name);
		n = msn.received(a).size();
		send("alice@ime.example", null, "<message scenario=\"task\" action=\"taskDetail\"><workItemId>90</workItemId>"
			+ "<taskAction>openEntity({entityUID:'leave-request', entityId:90})</taskAction></message>");
		// The name is 44 characters, over the maxlen of 40, so page one holds only the applicant
		// line and the prompt, and the kind moves to page two.
		assertEquals("详细内容:\n 申请人 : " + name + "\n>>[1 更多..., 其他返回上一级]", await(msn, a, n, "详细"));
		assertTrue(chat(msn, a, "1", "详细").startsWith("详细内容:\n 类别 : 病假\n"));
	}

	@Test
	public void test4Conversation() throws Exception {
		String a = "alice@msn.example", x = "nobody@msn.example";
		assertEquals("可用的命令：任务（待办任务列表），你好", chat(msn, a, "帮助", "可用"));
		assertEquals("输入“任务”查看您的待办任务。", chat(msn, a, "任务列表", "输入"));
		assertEquals("没有理解您的意思，输入“帮助”查看可用的命令。", chat(msn, a, "什么", "没有"));
		assertTrue(chat(msn, a, "帮助", "可用").length() > 0);
		assertTrue(chat(msn, a, "待办", "您有2项").contains(" 2 病假审批 请假流程\n"));
		assertTrue(chat(msn, a, "task", "您有2项").contains(" 1 请假审批 请假流程\n"));
		assertEquals("详细内容:\n 申请人 : Bob\n 类别 : 病假\n 天数 : 1\n>>[1 更多..., 其他返回上一级]", chat(msn, a, "2", "详细"));
		assertEquals("详细内容:\n 开始日期 : 2026-12-18 09:00:00\n 事由 : 感冒\n", chat(msn, a, "1", "详细"));
		msn.say(x, "帮助");
		assertEquals("你好！", chat(qq, "10006", "你好", "你好"));
		assertTrue(msn.received(x).isEmpty());
	}

	@Test
	public void test5ContactOnline() throws Exception {
		String b = "bob@msn.example", body = "queued " + System.nanoTime();
		// Work item 90 (state 4) gives worker 4 a task opening leave request 2; the init scenario
		// lists it when bob comes online.
		sql("insert into WF_WorkItem (id, name, processName, action, worker_id, state) values (?, ?, ?, ?, ?, 4)", 90L, "销假", "请假流程",
			"openEntity({entityUID:'leave-request', entityId:2})", 4L);
		msn.offline(b);
		send("bob@ime.example", null, body);
		// Sleeps until five minutes after loggedIn; when that much time has already passed, max(0,
		// …) makes the wait zero.
		Thread.sleep(Math.max(0, loggedIn + 300000 - System.currentTimeMillis()));
		int n = msn.received(b).size();
		msn.online(b);
		for (int i = 0; i < 100 && !msn.received(b).subList(n, msn.received(b).size()).contains(body); i++)
			Thread.sleep(100);
		assertTrue(msn.received(b).subList(n, msn.received(b).size()).contains(body));
		// the init scenario listed bob's task, so a number gives its detail
		assertTrue(chat(msn, b, "1", "详细内容:\n 申请人 : Bob").length() > 0);
		assertEquals("你好！", chat(msn, b, "你好", "你好"));
		msn.offline(b);
		msn.online(b);
		// After going offline and online again, the test expects the earlier list to be gone, so
		// "1" gets the not-understood reply.
		assertEquals("没有理解您的意思，输入“帮助”查看可用的命令。", chat(msn, b, "1", "没有"));
	}

	@Test
	public void test6Reconnect() throws Exception {
		// the robot loses its connection after alice chatted with it, and connects again
		java.lang.reflect.Field robot = XMPPMessageTask.class.getDeclaredField("robot");
		robot.setAccessible(true);
		((ime.message.robot.XMPPRobot) robot.get(XMPPMessageTask.instance())).close();
		String body = "after reconnect " + System.nanoTime();
		send("alice@ime.example", null, body);
		await(msn, "alice@msn.example", 0, body);
	}
}
