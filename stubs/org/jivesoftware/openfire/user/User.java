/*
 * Stand-in for the Openfire 3 server API that IMEAuthProvider and IMEUserProvider are written
 * against (Openfire 3 is not served). Only the members that the providers call are here.
 */
package org.jivesoftware.openfire.user;

import java.util.Date;

public class User {
	private String username;
	private String name;
	private String email;
	private Date creationDate;
	private Date modificationDate;

	public User(String username, String name, String email, Date creationDate, Date modificationDate) {
		this.username = username;
		this.name = name;
		this.email = email;
		this.creationDate = creationDate;
		this.modificationDate = modificationDate;
	}

	public String getUsername() {
		return username;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Date getModificationDate() {
		return modificationDate;
	}
}
