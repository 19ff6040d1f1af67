/*
 * Turns a workflow action link into readable lines of an entity's fields. getWorkEntity parses
 * entityUID and entityId from the link's first {...} block, finds the dynamic entity definition,
 * loads the record by id and tags it with "$type$". getEntityText uses that tag to find the
 * definition again and renders one " label : value" line per shown property. Dictionary codes are
 * resolved through getDictionaryLabel. Parse and lookup failures are logged and return null.
 */
package ime.message.robot.scenario;

import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.dynamic.DynamicEntity;
import ime.core.dynamic.EntityManager;
import ime.core.entity.Dictionary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Util {
	private static Logger logger = Logger.getLogger("Messenger");
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	//从alink中取得实体对象数据
	public static Map<String, Object> getWorkEntity(SessionContext ctx, String alink) {
		int start = alink.indexOf("{");
		if (start == -1) {
			logger.info("alink 格式错误. alink : " + alink);
			return null;
		}
		
		String str = alink.substring(start + 1);
		int end = str.indexOf("}");
		if (end == -1) {
			logger.info("alink 格式错误. alink : " + alink);
			return null;
		}
		
		str = str.substring(0, end);
		
		Map<String, String> map = new HashMap<String, String>();
		String[] pairs = str.split(",");
		for (int i = 0 ; i < pairs.length ; i++) {
			// Each comma-separated piece must split into exactly two parts on ":"; pieces with no
			// colon or with extra colons are ignored.
			String[] kv = pairs[i].split(":");
			if (kv.length == 2)
				map.put(kv[0].trim(), kv[1].trim());
		}
		
		String entityUID = map.get("entityUID");
		if (entityUID == null) {
			logger.info("找不到entityUID. alink : " + alink);
			return null;
		}
		// The value is expected in quotes; the first and last characters are cut, so 'Order'
		// becomes Order, and a value shorter than two characters makes substring throw.
		entityUID = entityUID.substring(1, entityUID.length() - 1);// 去掉引号
		
		String entityId = map.get("entityId");
		if (entityId == null) {
			logger.info("找不到entityId. alink : " + alink);
			return null;
		}
		
		long id;
		try {
			id = Long.parseLong(entityId);
		} catch (NumberFormatException e) {
			logger.info("entityId 格式错误. alink : " + alink);
			return null;
		}
		
		DynamicEntity entity = EntityManager.instance().getEntity(entityUID);
		if (entity == null) {
			logger.info("找不到实体定义. entityUID : " + entityUID);
			return null;
		}
		
		StringBuilder querySql = new StringBuilder();
		// The entity name goes into the HQL text, while the id is bound as a parameter.
		querySql.append("from ").append(entity.getName()).append(" where id = :entityId");
		logger.info("getWorkEntity: " + querySql.toString() + ", entityId : " + id);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> objs = ctx.getHibernateSession().createQuery(querySql.toString()).setParameter("entityId", id).list();
		// Only the first row is used; "$type$" is filled in so getEntityText can find the
		// definition.
		if (objs.size() > 0) {
			Map<String, Object> record = objs.get(0);
			if (record.get("$type$") == null) {
				record.put("$type$", entity.getName());
			}
			return record;
		}
		
		logger.info("找不到实体对象. entity : " + entity.getName() + ", entityId : " + entityId);
		return null;
	}
	
	public static List<String> getEntityText(Map<String, Object> entityInstance) {
		// Expects a record tagged with "$type$" as getWorkEntity produces; untagged records or
		// unknown types give null.
		String typeName = (String)entityInstance.get("$type$");
		if (typeName == null) {
			return null;
		}
		
		DynamicEntity entity = EntityManager.instance().getEntity(typeName);
		if (entity == null) {
			return null;
		}
		
		List<String> entityText = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		
		//每个属性，输出：属性Label：值
		DynamicEntity.Property prop;
		Iterator<Map.Entry<String, DynamicEntity.Property>> it = entity.getPropertyMap().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DynamicEntity.Property> e = it.next();
			String key = e.getKey();
			prop = e.getValue();
			// Built-in properties are skipped unless they are typed string or timestamp.
			if (prop.isBuildIn == true && !prop.type.equals("string") && !prop.type.equals("timestamp")) {
				continue;
			}
			
			// A relation shows its label and a principal its name, not the raw value.
			Object obj = entityInstance.get(key);
			if (prop.type.equals("relation")) {
				obj = entityInstance.get(key + "_label");
			} else if (prop.type.equals("principal")) {
				obj = entityInstance.get(key + "_name");
			} else if (prop.type.equals("image") || prop.type.equals("attachments")) {
				continue;
			}
			
			// Properties with no value, or relations and principals with no label or name, produce
			// no line.
			if (obj == null) {
				continue;
			}
			
			sb.setLength(0);
			sb.append(" ").append(prop.label).append(" : ");
			
			String dict = entity.getDictionary(key);
			if (dict != null) {
				sb.append(getDictionaryLabel(dict, obj, entityInstance));
			}
			else {
				if (obj instanceof Date) {
					// SimpleDateFormat is not thread-safe, and the formatter is shared.
					synchronized (dateFormatter) {
						sb.append(dateFormatter.format((Date)obj));
					}
				}
				else {
					sb.append(obj.toString());
				}
			}
			
			entityText.add(sb.toString());
		}
		return entityText;
	}
	
	private static String getDictionaryLabel(String dict, Object code, Map<String, Object> instance) {
		// After its first six characters a "!rela:" dictionary names a field and an optional
		// format. With "!rela:kind:type_?" and kind 3, the dictionary looked up is type_3. Without
		// a format the field value is the name itself, and a missing field value returns the raw
		// code.
		if (dict.indexOf("!rela:") != -1) {
			String format = null;
			
			String rela = dict.substring(6);
			int pos = rela.indexOf(":");
			if (pos != -1) {
				format = rela.substring(pos + 1);
				rela = rela.substring(0, pos);
			}
			else {
				format = "?";
			}
			Object value = instance.get(rela);
			if (value == null) {
				return code.toString();
			}
			
			dict = format.replaceAll("\\?", value.toString());
		}
		
		try {
			// A missing domainId fails the unboxing; that and any lookup error are swallowed, so
			// the raw code is shown instead.
			long domainId = (Long)instance.get("domainId");
			Dictionary dictionary = Environment.instance().getDictionary(dict, code.toString(), domainId);
			if (dictionary != null) {
				return dictionary.getLabel();
			}
		} catch (Exception e) {
		}
		return code.toString();
	}
}
