package ime.server;

import javax.servlet.http.HttpSession;

/**
 * Told by the back end when an HTTP session starts and ends.
 */
public interface ISessionListener {
	void sessionCreated(HttpSession session);

	void sessionDestroyed(HttpSession session);
}
