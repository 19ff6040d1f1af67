package ime.core.dynamic;

import apf.util.EntityManagerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.mapping.MetaAttribute;
import org.hibernate.mapping.PersistentClass;

/**
 * The entity definitions, read from the mapping's map entities: the meta attribute "uid" names an
 * entity beside its entity name; each property's "label", "dictionary" and "buildIn" describe it.
 */
public class EntityManager {
	private static EntityManager manager = null;
	private Map<String, DynamicEntity> entities = new HashMap<String, DynamicEntity>();

	public static synchronized EntityManager instance() {
		if (manager == null)
			manager = new EntityManager();
		return manager;
	}

	private EntityManager() {
		for (PersistentClass pc : EntityManagerUtil.getMetadata().getEntityBindings()) {
			if (pc.getClassName() != null)
				continue;
			DynamicEntity entity = new DynamicEntity(pc.getEntityName());
			add(entity, pc.getIdentifierProperty(), true);
			for (Iterator<?> it = pc.getPropertyIterator(); it.hasNext();)
				add(entity, (org.hibernate.mapping.Property) it.next(), false);
			entities.put(entity.getName(), entity);
			String uid = meta(pc.getMetaAttribute("uid"));
			if (uid != null)
				entities.put(uid, entity);
		}
	}

	private static void add(DynamicEntity entity, org.hibernate.mapping.Property p, boolean buildIn) {
		DynamicEntity.Property property = new DynamicEntity.Property();
		property.type = p.getType().getName();
		property.label = meta(p.getMetaAttribute("label"));
		if (property.label == null)
			property.label = p.getName();
		property.isBuildIn = buildIn || "true".equals(meta(p.getMetaAttribute("buildIn")));
		entity.addProperty(p.getName(), property, meta(p.getMetaAttribute("dictionary")));
	}

	private static String meta(MetaAttribute attribute) {
		return attribute == null ? null : attribute.getValue();
	}

	/**
	 * By entity name or uid; null when neither is known.
	 */
	public DynamicEntity getEntity(String name) {
		return entities.get(name);
	}
}
