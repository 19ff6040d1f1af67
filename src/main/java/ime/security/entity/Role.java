/*
 * A JPA entity for IME_Role. Each role belongs to one domain, fetched eagerly, and grants a set of
 * permission names.
 */
package ime.security.entity;

import ime.core.entity.Domain;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A role of a domain and the permissions it grants.
 */
@Entity
@Table(name="IME_Role")
public class Role {
	private long id;
	private String name;
	private Domain domain;
	private Set<String> permissions = new HashSet<String>();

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

	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="Domain_ID")
	public Domain getDomain() {
		return domain;
	}
	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	/**
	 * One row per permission in IME_RolePermission under Role_ID, and the Set keeps each name
	 * once. Service.checkPermission grants access only on an exact, case-sensitive contains match,
	 * so "msg.send" does not grant "MSG.SEND".
	 */
	@ElementCollection(fetch=FetchType.EAGER)
	@CollectionTable(name="IME_RolePermission", joinColumns=@JoinColumn(name="Role_ID"))
	@Column(name="permission")
	public Set<String> getPermissions() {
		return permissions;
	}
	public void setPermissions(Set<String> permissions) {
		this.permissions = permissions;
	}
}
