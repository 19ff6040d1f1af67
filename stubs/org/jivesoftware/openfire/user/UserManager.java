/*
 * Stand-in for the Openfire 3 server API that IMEAuthProvider and IMEUserProvider are written
 * against (Openfire 3 is not served). Only the members that the providers call are here.
 */
package org.jivesoftware.openfire.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.util.JiveGlobals;

/**
 * The server's accounts: a user once loaded from the provider of the setting
 * provider.user.className is kept here.
 */
public class UserManager {
	private static UserManager manager = new UserManager();
	private static UserProvider provider;
	private Map<String, User> users = new ConcurrentHashMap<String, User>();

	public static UserManager getInstance() {
		return manager;
	}

	public static synchronized UserProvider getUserProvider() {
		if (provider == null) {
			try {
				provider = (UserProvider) Class.forName(JiveGlobals.getXMLProperty("provider.user.className"))
						.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("no user provider: " + e, e);
			}
		}
		return provider;
	}

	public User getUser(String username) throws UserNotFoundException {
		User user = users.get(username);
		if (user == null) {
			user = getUserProvider().loadUser(username);
			users.put(username, user);
		}
		return user;
	}
}
