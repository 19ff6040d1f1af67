package ime.core.dynamic;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The definition of an entity that the back end keeps as maps: its name and, in mapping order,
 * each property's type, label and dictionary.
 */
public class DynamicEntity {
	private String name;
	private Map<String, Property> propertyMap = new LinkedHashMap<String, Property>();
	private Map<String, String> dictionaries = new LinkedHashMap<String, String>();

	public static class Property {
		public boolean isBuildIn;
		public String type;
		public String label;
	}

	public DynamicEntity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, Property> getPropertyMap() {
		return propertyMap;
	}

	/**
	 * The dictionary that labels the property's codes, or null.
	 */
	public String getDictionary(String property) {
		return dictionaries.get(property);
	}

	void addProperty(String name, Property property, String dictionary) {
		propertyMap.put(name, property);
		if (dictionary != null)
			dictionaries.put(name, dictionary);
	}
}
