/*
 * Persists a Message row owned by a Domain in table MSG_ESendMsg, adding an id drawn from sequence
 * SEQ_MSG_ESENDMSG_ID and a required, lazily loaded owner. The mapping annotations sit on the
 * getters, so property access applies, and Hibernate's dynamicUpdate setting makes updates write
 * only the columns that changed.
 */
package ime.message.entity;

import ime.core.entity.Domain;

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
@Table(name="MSG_ESendMsg")
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@SequenceGenerator(name="id_sequence", sequenceName="SEQ_MSG_ESENDMSG_ID")
public class DomainSendedMessage extends Message {
	private long id;
	private Domain owner;
	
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
	public Domain getOwner() {
		return owner;
	}
	public void setOwner(Domain owner) {
		this.owner = owner;
	}
}
