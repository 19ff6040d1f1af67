/*
 * A JPA entity for IME_Principal that uses property access. Domain, group and role are fetched
 * with the principal, so LoginSession.login can read the domain id after findPrincipal has closed
 * its session.
 */
package ime.security.entity;

import ime.core.entity.Domain;
import ime.core.entity.Group;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A user account of a domain. State 0 is active.
 */
@Entity
@Table(name="IME_Principal")
public class Principal {
	private long id;
	private String loginId;
	private String name;
	private String password;
	private String email;
	/**
	 * LoginSession.auth refuses any state other than 0.
	 */
	private int state;
	private Domain domain;
	private Group group;
	/**
	 * Null means no role, and Service.checkPermission then refuses every permission.
	 */
	private Role roles;

	@Id
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public String getLoginId() {
		return loginId;
	}
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}

	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="Domain_ID")
	public Domain getDomain() {
		return domain;
	}
	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="Group_ID")
	public Group getGroup() {
		return group;
	}
	public void setGroup(Group group) {
		this.group = group;
	}

	/**
	 * The principal's role. It is one role, kept under the name that the queries use (p.roles.id).
	 */
	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="Role_ID")
	public Role getRoles() {
		return roles;
	}
	public void setRoles(Role roles) {
		this.roles = roles;
	}

	@Transient
	public String getDomainName() {
		return domain == null ? null : domain.getName();
	}
}
