/*
 * Maps a message sent by a user as a JPA entity extending Message, with its columns read through
 * the annotated getters: the id comes from the named sequence generator, and the owner and the
 * receiving role are foreign keys to Principal and Role rows.
 */
package ime.message.entity;

import ime.security.entity.Principal;
import ime.security.entity.Role;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Persisted to MSG_USendMsg. With dynamicUpdate, Hibernate writes only the changed columns on
 * update. Ids come from SEQ_MSG_USENDMSG_ID. A message to a role names it in receiverRole.
 */
@Entity
@Table(name="MSG_USendMsg")
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@SequenceGenerator(name="id_sequence", sequenceName="SEQ_MSG_USENDMSG_ID")
public class UserSendedMessage extends Message {
	private long id;
	private Principal owner;
	private Role receiverRole;
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="id_sequence")
	public long getId() {
		return this.id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * The owner is fetched only when it is first read, and nullable=false means each saved message
	 * must have an owner set.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Owner_ID", referencedColumnName="id", nullable=false)
	public Principal getOwner() {
		return owner;
	}
	public void setOwner(Principal owner) {
		this.owner = owner;
	}

	/**
	 * The role is loaded together with the message, which is the ManyToOne default, and its column
	 * may be null when the message has no receiving role.
	 */
	@ManyToOne
	@JoinColumn(name="ReceiverRole_ID", referencedColumnName="id")
	public Role getReceiverRole() {
		return receiverRole;
	}
	public void setReceiverRole(Role receiverRole) {
		this.receiverRole = receiverRole;
	}
}
