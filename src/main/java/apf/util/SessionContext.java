package apf.util;

import javax.persistence.EntityManager;

import org.hibernate.Session;

/**
 * The entity manager of the current thread. Only the context that opened it is its creater;
 * nested calls on the same thread get a context that shares it.
 */
public class SessionContext {
	private Session session;
	private boolean creater;

	SessionContext(Session session, boolean creater) {
		this.session = session;
		this.creater = creater;
	}

	public EntityManager getEntityManager() {
		return session;
	}

	public Session getHibernateSession() {
		return session;
	}

	public boolean isCreater() {
		return creater;
	}
}
