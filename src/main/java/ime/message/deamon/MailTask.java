/*
 * Background mail sender. Callers enqueue mails with addMailTask, and this thread drains the
 * queue, sends each through sendMail, and requeues failures for the next round. SMTP host and
 * notify account come from domain 1's properties and are read at construction and again on every
 * "domain config change" event. They live in static fields, so the static sendMail shares them.
 * Between rounds the thread sleeps for a minute, and addMailTask or stopTask cut the sleep short
 * with an interrupt.
 */
package ime.message.deamon;

import apf.util.BusinessException;

import ime.core.Environment;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.event.IEventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MailTask extends Thread implements IEventHandler {
	private static Logger logger = Logger.getLogger(MailTask.class.getName()); 
	
	private static MailTask task = null;
	
	/**
	 * Start empty, so sendMail fails until configuration supplies a host and account.
	 */
	private static String SMTP_HOST = "";
	private static String NOTIFY_ACCOUNT = "";
	private static String NOTIFY_PASSWORD = "";
	
	private boolean finish = false;
	
	private String info = "正在启动";
	
	public static MailTask instance() {
		if (task == null)
			task = new MailTask();
		return task;
	}
	
	private MailTask() {
		initialize();
	}
	
	private void initialize() {
		readConfiguration();
		EventManager.instance().addEventHandler("domain config change", this);
	}
	
	public void handleEvent(Event event) throws Exception {
		readConfiguration();
	}
	
	private void readConfiguration() {
		try {
			// Only non-empty values overwrite the current settings, so a key removed from the
			// properties keeps its old value.
			Map properties = Environment.instance().getDomainProperties(1L);
			if (properties == null)
				return;
			
			String server = (String)properties.get("EMail.NotifyAccount.SmtpHost");
			if (server != null && server.length() > 0)
				SMTP_HOST = server;
			
			String account = (String)properties.get("EMail.NotifyAccount.Account");
			if (account != null && account.length() > 0)
				NOTIFY_ACCOUNT = account;
			
			String password = (String)properties.get("EMail.NotifyAccount.Password");
			if (password != null && password.length() > 0)
				NOTIFY_PASSWORD = password;
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Set only around the sleep, so wakeup interrupts a sleeping thread and not one in the middle
	 * of sending.
	 */
	private boolean isSleeping = false;
	
	public class Mail {
		private String to;
		private String subject;
		private String content;
		
		public Mail(String to, String subject, String content) {
			this.to = to;
			this.subject = subject;
			this.content = content;
		}
		
		public String getContent() {
			return content;
		}
		
		public void setContent(String content) {
			this.content = content;
		}
		
		public String getSubject() {
			return subject;
		}
		
		public void setSubject(String subject) {
			this.subject = subject;
		}
		
		public String getTo() {
			return to;
		}
		
		public void setTo(String to) {
			this.to = to;
		}
	}
	
	// offered by callers' threads and polled by this thread
	private Queue<Mail> mailtasks = new ConcurrentLinkedQueue<Mail>();
	
	public void addMailTask(String to, String subject, String content) {
		Mail mail = new Mail(to, subject, content);
		mailtasks.offer(mail);
		this.wakeup();
	}
	
	@Override
	public void run() {
		try {
			Mail mail;
			List<Mail> coll = new ArrayList<Mail>();
			while (!finish) {
				try {
					coll.clear();
					// Failed mails go into coll rather than straight back into the queue;
					// requeueing them here would make this loop poll the same failing mail
					// forever.
					while ( (mail = mailtasks.poll()) != null) {
						if (!sendMail(mail.getTo(), mail.getSubject(), mail.getContent())) {
							coll.add(mail);
						}
					}
					
					// Failures are retried each round with no limit. With no account configured,
					// every mail fails and is retried about every 60 seconds until a config event
					// supplies one.
					for (int i = 0; i < coll.size(); i ++)
						mailtasks.offer(coll.get(i));
					isSleeping = true;
					Thread.sleep(60000);
				} catch (InterruptedException e) {
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					// An interrupt during this back-off sleep propagates to the outer catch and
					// ends the thread.
					Thread.sleep(10000);
				} finally {
					isSleeping = false;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			info = e.getMessage();
		}
		info = "已经停止";
		finish = true;
	}
	
	public void wakeup() {
		if (isSleeping)
			this.interrupt();
	}
	
	public boolean isFinish() {
		return finish;
	}
	
	public String getInfo() {
		return info;
	}
	
	public void stopTask() {
		finish = true;
		info = "正在停止";
		this.interrupt();
	}
	
	/**
	 * Returns false instead of throwing for every failure, including a missing host or account,
	 * which run treats as a reason to retry.
	 */
	public static boolean sendMail(String mailAddr, String title, String content) {
		try {
			if (NOTIFY_ACCOUNT == null || NOTIFY_ACCOUNT.length() == 0 || SMTP_HOST == null || SMTP_HOST.length() == 0)
				throw new BusinessException("MailService.NoAccount", "邮件发送帐户尚未指定，无法将邮件发送用户。");
			
			Properties props = new Properties();
			props.put("mail.smtp.host", SMTP_HOST);
			props.put("mail.smtp.auth", "true");
			// PopupAuthenticator is an inner class, so it needs an enclosing instance, taken from
			// the shared MailTask.
			Session ses = Session.getInstance(props, MailTask.instance().new PopupAuthenticator(NOTIFY_ACCOUNT, NOTIFY_PASSWORD));
			
			MimeMessage msg = new MimeMessage(ses);
			msg.setFrom(new InternetAddress(NOTIFY_ACCOUNT));
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(mailAddr));
			msg.setSubject(title);
			// Sends the body as HTML text in UTF-8.
			msg.setText(content, "utf-8", "html");
			msg.saveChanges();

			Transport trans = ses.getTransport("smtp");
			trans.connect(SMTP_HOST, NOTIFY_ACCOUNT, NOTIFY_PASSWORD);
			try {
				trans.sendMessage(msg, msg.getAllRecipients());
			} finally {
				// Closes the transport even when sending throws; the outer catch then reports
				// false.
				trans.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public class PopupAuthenticator extends Authenticator {
		String username = null;
		String password = null;

		public PopupAuthenticator(String username, String password) {
			this.username = username;
			this.password = password;
		}

		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(username, password);
		}
	}
}
