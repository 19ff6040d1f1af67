/*
 * Stand-in for the Openfire 3 server API that IMEAuthProvider and IMEUserProvider are written
 * against (Openfire 3 is not served). Only the members that the providers call are here.
 */
package org.jivesoftware.openfire.auth;

import org.jivesoftware.openfire.user.UserNotFoundException;

public interface AuthProvider {
	boolean isPlainSupported();

	boolean isDigestSupported();

	void authenticate(String username, String password) throws UnauthorizedException;

	void authenticate(String username, String token, String digest) throws UnauthorizedException;

	String getPassword(String username) throws UserNotFoundException, UnsupportedOperationException;

	void setPassword(String username, String password) throws UserNotFoundException, UnsupportedOperationException;

	boolean supportsPasswordRetrieval();
}
