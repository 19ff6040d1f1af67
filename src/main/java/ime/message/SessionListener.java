/*
 * Implements ISessionListener with no behaviour: both session callbacks do nothing.
 */
package ime.message;

import ime.server.ISessionListener;

import javax.servlet.http.HttpSession;

public class SessionListener implements ISessionListener {

	public void sessionCreated(HttpSession session) {
	}

	public void sessionDestroyed(HttpSession session) {
	}

}
