/*
 * A mapped superclass: its properties become columns of each entity subclass's own table, read
 * through the getters, and it has no table or id of its own.
 */
package ime.message.entity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * The fields that every stored message has. State 3 is unread, 4 done, 0 sent, 1 delivered to a
 * receiver and 2 failed.
 */
@MappedSuperclass
public class Message {
	private String messageType;
	private String title;
	private String body;
	private String sender;
	private String receiver;
	private String serverFrom;
	private int state;

	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Gives the body column a length of 4000 when Hibernate generates the schema; the other
	 * strings keep the JPA default of 255.
	 */
	@Column(length=4000)
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}

	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getServerFrom() {
		return serverFrom;
	}
	public void setServerFrom(String serverFrom) {
		this.serverFrom = serverFrom;
	}

	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
}
