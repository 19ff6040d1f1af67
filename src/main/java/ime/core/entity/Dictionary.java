/*
 * A JPA entity for IME_Dictionary that uses property access, since @Id is on the getter.
 * Environment finds a row by dict, code and domainId together, and domainId is a plain number
 * rather than a relation to Domain.
 */
package ime.core.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The label of one code of a named dictionary, per domain.
 */
@Entity
@Table(name="IME_Dictionary")
public class Dictionary {
	private long id;
	private String dict;
	private String code;
	private String label;
	private long domainId;

	@Id
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public String getDict() {
		return dict;
	}
	public void setDict(String dict) {
		this.dict = dict;
	}

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	public long getDomainId() {
		return domainId;
	}
	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}
}
