/*
 * Pages through a role's members, ordered by id so that successive pages neither repeat nor skip a
 * principal while membership stays the same.
 */
package ime.security.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.security.entity.Principal;

import java.util.List;

import javax.persistence.Query;

public class RoleService {
	/**
	 * The members of the role from first on, at most max of them (-1: all).
	 */
	@SuppressWarnings("unchecked")
	public List<Principal> getPrincipals(long roleId, int first, int max) {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			Query query = ctx.getEntityManager()
					.createQuery("select p from Principal p join p.roles r where r.id = :roleId order by p.id")
					.setParameter("roleId", roleId).setFirstResult(first);
			// For example, first 20 and max 10 return the 21st to 30th member. Any negative max,
			// not only -1, leaves the count open.
			if (max >= 0)
				query.setMaxResults(max);
			return query.getResultList();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
