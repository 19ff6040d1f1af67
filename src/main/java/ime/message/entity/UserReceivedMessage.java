/*
 * Persists a Message row owned by a Principal in table MSG_UMsg, adding an id drawn from sequence
 * SEQ_MSG_UMSG_ID and a required, lazily loaded owner. The mapping annotations sit on the getters,
 * so property access applies, and Hibernate's dynamicUpdate setting makes updates write only the
 * columns that changed.
 */
package ime.message.entity;

import ime.security.entity.Principal;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name="MSG_UMsg")
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@SequenceGenerator(name="id_sequence", sequenceName="SEQ_MSG_UMSG_ID")
public class UserReceivedMessage extends Message {
	private long id;
	private Principal owner;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="id_sequence")
	public long getId() {
		return this.id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Owner_ID is declared not null, so setOwner must be called before the entity is persisted.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Owner_ID", referencedColumnName="id", nullable=false)
	public Principal getOwner() {
		return owner;
	}
	public void setOwner(Principal owner) {
		this.owner = owner;		
	}
	
}
