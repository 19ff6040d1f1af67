/*
 * Finds a domain by exact name in the caller's entity manager, which stays the caller's to close;
 * returns the first match or null.
 */
package ime.core.services;

import ime.core.entity.Domain;

import java.util.List;

import javax.persistence.EntityManager;

public class DomainService {
	@SuppressWarnings("unchecked")
	public Domain findDomainFromName(EntityManager em, String name) {
		List<Domain> list = em.createQuery("from Domain d where d.name = :name").setParameter("name", name).getResultList();
		return list.isEmpty() ? null : list.get(0);
	}
}
