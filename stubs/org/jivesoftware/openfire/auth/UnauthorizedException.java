/*
 * Stand-in for the Openfire 3 server API that IMEAuthProvider and IMEUserProvider are written
 * against (Openfire 3 is not served). Only the members that the providers call are here.
 */
package org.jivesoftware.openfire.auth;

public class UnauthorizedException extends Exception {
	private static final long serialVersionUID = 1L;
}
