/*
 * Queues email notifications for platform users: each public method resolves recipients to
 * Principal entities, reads their email and hands title and content to the MailTask singleton.
 * sendToUser and sendToRole open a persistence session through EntityManagerUtil and close it in
 * finally, so the Principals are read inside that one session. sendToUsers takes already loaded
 * Principals and opens no session. In sendToUser a failure propagates to the caller; in the two
 * multi-recipient methods a recipient without an email is logged and skipped.
 */
package ime.message.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.message.deamon.MailTask;
import ime.security.entity.Principal;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class MailService {
	private static Logger logger = Logger.getLogger(MailService.class.getName());
	
	public void sendToUser(String title, String content, String address) throws Exception {
		SessionContext sctx = null;
		try {
			sctx = EntityManagerUtil.currentContext();
			EntityManager em = sctx.getEntityManager();
	
			// The address is split at '@' into login id and domain name, so 'bob@sales' looks up
			// loginId 'bob' in domain 'sales'. With no '@', reading sendTO[1] throws, and that
			// exception is logged and rethrown below.
			String[] sendTO = address.split("@");
			Query query = em.createQuery("from Principal p where p.loginId = :loginId and p.domain.name = :domainName");
			query.setParameter("loginId", sendTO[0]);
			query.setParameter("domainName", sendTO[1]);
			List list = query.getResultList();
			if (list.size() == 0) {
				throw new BusinessException("Mail.NoReceiver", "无法找到邮件的接收用户：" + address);
			}
	
			// If several Principals match, only the first result is used.
			String email = ((Principal) list.get(0)).getEmail();
			if (email == null) {
				throw new BusinessException("Mail.NoAccount", "接收用户没有指定邮件账户：" + address);
			}
			MailTask.instance().addMailTask(email, title, content);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sctx);
		}
	}

	public void sendToRole(String title, String content, long roleId, List<Long> except) throws Exception {
		SessionContext sctx = null;
		try {
			sctx = EntityManagerUtil.currentContext();
			EntityManager em = sctx.getEntityManager();

			Query query = em.createQuery("from Principal p where :roleId = p.roles.id");
			query.setParameter("roleId", roleId);
			List<Principal> lt = query.getResultList();
			// Ids listed in except are skipped. Per-recipient errors are caught inside the loop,
			// so one bad recipient does not stop the rest.
			for (Principal p : lt) {
				if (except != null && except.contains(p.getId())) {
					continue;
				}
				try {
					String email = p.getEmail();
					if (email == null) {
						throw new BusinessException("Mail.NoAccount", "接收用户没有指定邮件账户：" + p.getName());
					}
					MailTask.instance().addMailTask(email, title, content);
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sctx);
		}
	}
	
	public void sendToUsers(String title, String content, List<Principal> users) throws Exception {
		try {
			for (Principal user : users) {
				try {
					String email = user.getEmail();
					if (email == null) {
						throw new BusinessException("Mail.NoAccount", "接收用户没有指定邮件账户：" + user.getName());
					}
					MailTask.instance().addMailTask(email, title, content);
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		} catch (Exception e) {
			// Only failures outside the per-user try reach here, such as a null users list.
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
}
