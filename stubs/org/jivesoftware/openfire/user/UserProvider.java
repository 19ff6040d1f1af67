/*
 * Stand-in for the Openfire 3 server API that IMEAuthProvider and IMEUserProvider are written
 * against (Openfire 3 is not served). Only the members that the providers call are here.
 */
package org.jivesoftware.openfire.user;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

public interface UserProvider {
	User loadUser(String username) throws UserNotFoundException;

	User createUser(String username, String password, String name, String email) throws UserAlreadyExistsException;

	void deleteUser(String username);

	int getUserCount();

	Collection<User> getUsers();

	Collection<String> getUsernames();

	Collection<User> getUsers(int startIndex, int numResults);

	void setName(String username, String name) throws UserNotFoundException;

	void setEmail(String username, String email) throws UserNotFoundException;

	void setCreationDate(String username, Date creationDate) throws UserNotFoundException;

	void setModificationDate(String username, Date modificationDate) throws UserNotFoundException;

	Set<String> getSearchFields() throws UnsupportedOperationException;

	Collection<User> findUsers(Set<String> fields, String query) throws UnsupportedOperationException;

	Collection<User> findUsers(Set<String> fields, String query, int startIndex, int numResults) throws UnsupportedOperationException;

	boolean isReadOnly();

	boolean isEmailRequired();

	boolean isNameRequired();
}
