/*
 * Builds the Hibernate session factory once, on first use, and lends each thread one session.
 * currentContext reuses the thread's open session or opens a new one. Only the context that opened
 * the session may close it, so each caller pairs currentContext with closeSession in a finally
 * block, and nested calls share one session.
 */
package apf.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;

/**
 * Opens the persistence unit of hibernate.cfg.xml and hands each thread one session at a time.
 */
public class EntityManagerUtil {
	private static Metadata metadata;
	private static SessionFactory factory;
	private static ThreadLocal<Session> current = new ThreadLocal<Session>();

	/**
	 * Synchronized so that first callers racing here build only one factory. The metadata is
	 * filled in here as well, and getMetadata relies on that.
	 */
	public static synchronized SessionFactory getSessionFactory() {
		if (factory == null) {
			metadata = new MetadataSources(new StandardServiceRegistryBuilder().configure().build()).buildMetadata();
			factory = metadata.buildSessionFactory();
		}
		return factory;
	}

	public static Metadata getMetadata() {
		getSessionFactory();
		return metadata;
	}

	public static SessionContext currentContext() {
		Session session = current.get();
		if (session != null && session.isOpen())
			return new SessionContext(session, false);
		session = getSessionFactory().openSession();
		current.set(session);
		return new SessionContext(session, true);
	}

	/**
	 * A null context (when currentContext itself failed) or a borrowed one is left alone, so the
	 * outermost caller's session stays open.
	 */
	public static void closeSession(SessionContext ctx) {
		if (ctx == null || !ctx.isCreater())
			return;
		current.remove();
		ctx.getHibernateSession().close();
	}

	/**
	 * Copies each property that is readable on from and writable on to, when the names match and
	 * the target type accepts the source type. For example, a Long source id is not copied into a
	 * primitive long target, because long.class is not assignable from Long.class.
	 */
	public static void beanCopy(Object from, Object to) throws Exception {
		Map<String, PropertyDescriptor> source = new HashMap<String, PropertyDescriptor>();
		for (PropertyDescriptor pd : Introspector.getBeanInfo(from.getClass()).getPropertyDescriptors())
			if (pd.getReadMethod() != null)
				source.put(pd.getName(), pd);
		for (PropertyDescriptor pd : Introspector.getBeanInfo(to.getClass()).getPropertyDescriptors()) {
			PropertyDescriptor read = source.get(pd.getName());
			if (read != null && pd.getWriteMethod() != null
					&& pd.getPropertyType().isAssignableFrom(read.getPropertyType()))
				pd.getWriteMethod().invoke(to, read.getReadMethod().invoke(from));
		}
	}
}
