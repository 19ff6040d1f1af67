/*
 * A JPA entity for IME_Domain that uses property access. Its main group and its settings are
 * fetched eagerly, so both stay readable after the session closes.
 */
package ime.core.entity;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

/**
 * An enterprise with its main group and its settings (name -> value).
 */
@Entity
@Table(name="IME_Domain")
public class Domain {
	private long id;
	private String name;
	private Group mainGroup;
	private Map<String, String> properties = new HashMap<String, String>();

	@Id
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Fetched together with the domain; null when MainGroup_ID is empty.
	 */
	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="MainGroup_ID")
	public Group getMainGroup() {
		return mainGroup;
	}
	public void setMainGroup(Group mainGroup) {
		this.mainGroup = mainGroup;
	}

	/**
	 * Each setting is a row of IME_DomainProperty keyed by Domain_ID and name, with the value in
	 * prop_value, so a name holds one value per domain.
	 */
	@ElementCollection(fetch=FetchType.EAGER)
	@CollectionTable(name="IME_DomainProperty", joinColumns=@JoinColumn(name="Domain_ID"))
	@MapKeyColumn(name="name")
	@Column(name="prop_value")
	public Map<String, String> getProperties() {
		return properties;
	}
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
