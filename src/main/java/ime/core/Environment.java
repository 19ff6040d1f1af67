/*
 * A process-wide singleton that reads domains, groups, domain settings and dictionary labels. Each
 * lookup takes the thread's session through currentContext and closes it in finally only if it
 * opened it, so a lookup made inside an outer context reuses that session.
 */
package ime.core;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Dictionary;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.services.DomainService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The back end's domains, groups, settings and dictionaries, read from the persistence unit.
 */
public class Environment {
	private static Environment environment = null;

	/**
	 * Builds the session factory before the instance exists, so a bad configuration fails here
	 * rather than on the first lookup.
	 */
	public static synchronized Environment instance() {
		if (environment == null) {
			EntityManagerUtil.getSessionFactory();
			environment = new Environment();
		}
		return environment;
	}

	public Domain getDomain(Long id) {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			return ctx.getEntityManager().find(Domain.class, id);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public Domain getDomain(String name) {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			return new DomainService().findDomainFromName(ctx.getEntityManager(), name);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public Group getGroup(Long id) {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			return ctx.getEntityManager().find(Group.class, id);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public Map<String, String> getDomainProperties(Long id) {
		Domain domain = getDomain(id);
		// Returns a copy, so edits to it never reach the entity, and null when no domain has that
		// id. The settings are fetched eagerly, so the copy works after the session has closed.
		return domain == null ? null : new HashMap<String, String>(domain.getProperties());
	}

	@SuppressWarnings("unchecked")
	public Dictionary getDictionary(String dict, String code, long domainId) {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			List<Dictionary> list = ctx.getEntityManager()
					.createQuery("from Dictionary d where d.dict = :dict and d.code = :code and d.domainId = :domainId")
					.setParameter("dict", dict).setParameter("code", code).setParameter("domainId", domainId)
					.getResultList();
			// When several rows share one dict, code and domain, the first row returned wins. The
			// query has no order, so which row that is can vary.
			return list.isEmpty() ? null : list.get(0);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
