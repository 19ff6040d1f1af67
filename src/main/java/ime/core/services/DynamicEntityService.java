package ime.core.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Transaction;
import org.hibernate.metadata.ClassMetadata;

/**
 * Saves records of the entities that the mapping holds as maps.
 */
public class DynamicEntityService {
	/**
	 * Converts each value of the record to its property's type, then saves it; the generated id is
	 * put back in the record. The third argument is not used.
	 */
	public static Object createEntity(String entityName, Map<String, Object> record, Object options) throws Exception {
		SessionContext ctx = null;
		Transaction tx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			ClassMetadata meta = EntityManagerUtil.getSessionFactory().getClassMetadata(entityName);
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("$type$", entityName);
			for (String name : meta.getPropertyNames())
				if (record.containsKey(name))
					row.put(name, convert(record.get(name), meta.getPropertyType(name).getReturnedClass()));
			if (ctx.isCreater())
				tx = ctx.getHibernateSession().beginTransaction();
			Object id = ctx.getHibernateSession().save(entityName, row);
			if (tx != null)
				tx.commit();
			record.put(meta.getIdentifierPropertyName(), id);
			return id;
		} catch (Exception e) {
			if (tx != null)
				tx.rollback();
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	private static Object convert(Object value, Class<?> type) {
		if (value == null || type.isInstance(value))
			return value;
		String s = value.toString();
		if (type == Long.class)
			return Long.valueOf(s);
		if (type == Integer.class)
			return Integer.valueOf(s);
		if (java.util.Date.class.isAssignableFrom(type))
			return new Timestamp(Long.parseLong(s));
		return s;
	}
}
