/*
 * Looks up principals by login and domain name, by full login id, or by id. Each lookup uses the
 * thread's session and closes it only when this call opened it.
 */
package ime.security.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.security.entity.Principal;

import java.util.List;

public class PrincipalService {
	@SuppressWarnings("unchecked")
	public Principal findPrincipal(String loginId, String domainName) {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			List<Principal> list = ctx.getEntityManager()
					.createQuery("from Principal p where p.loginId = :loginId and p.domain.name = :domainName")
					.setParameter("loginId", loginId).setParameter("domainName", domainName).getResultList();
			// When several principals share one loginId in a domain, the first one returned wins,
			// in no fixed order.
			return list.isEmpty() ? null : list.get(0);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * By "loginId@domainName"; null for another form.
	 */
	public Principal getPrincipal(String fullLoginId) {
		if (fullLoginId == null)
			return null;
		// For example, "bob@acme" gives findPrincipal("bob", "acme"). "bob@a@b" has three parts,
		// and "bob@" splits to just "bob" because split drops trailing empty strings, so both
		// return null.
		String[] x = fullLoginId.split("@");
		if (x.length != 2)
			return null;
		return findPrincipal(x[0], x[1]);
	}

	public static Principal getPrincipal(Long id) {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			return ctx.getEntityManager().find(Principal.class, id);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
