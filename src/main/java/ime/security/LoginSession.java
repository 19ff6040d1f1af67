package ime.security;

import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The back end's login of the current thread. A new LoginSession becomes the thread's login; auth
 * and backUse log it in. Online states and global settings are shared by all threads.
 */
public class LoginSession {
	private static ThreadLocal<LoginSession> current = new ThreadLocal<LoginSession>();
	private static Map<String, OnlineState> onlineStates = new ConcurrentHashMap<String, OnlineState>();
	private static Map<String, String> globalInfo = new ConcurrentHashMap<String, String>();

	private Long principalId;
	private Long domainId;
	private Map<String, Object> attributes = new HashMap<String, Object>();

	public LoginSession() {
		current.set(this);
	}

	private static LoginSession session() {
		LoginSession session = current.get();
		return session != null ? session : new LoginSession();
	}

	/**
	 * Checks the password of an active principal; on success the thread is logged in as it, its
	 * online state gets a new token and a "login" event is fired with the principal.
	 */
	public static boolean auth(String loginId, String password, String domainName) {
		Principal p = new PrincipalService().findPrincipal(loginId, domainName);
		if (p == null || p.getState() != 0 || password == null || !password.equals(p.getPassword()))
			return false;
		login(p);
		OnlineState os = new OnlineState();
		os.state = OnlineState.ONLINE;
		os.token = UUID.randomUUID().toString();
		onlineStates.put(p.getLoginId() + "@" + p.getDomainName(), os);
		EventManager.instance().fireEvent(new Event("login", p));
		return true;
	}

	/**
	 * Logs the thread in as the principal without a password, for the back end's own work. The
	 * first argument is not used.
	 */
	public static void backUse(Object source, Long principalId, Long domainId) {
		Principal p = PrincipalService.getPrincipal(principalId);
		if (p != null)
			login(p);
		session().domainId = domainId;
	}

	private static void login(Principal p) {
		LoginSession session = session();
		session.attributes.clear();
		session.principalId = p.getId();
		session.domainId = p.getDomain().getId();
		session.attributes.put("_Login_FullLoginID", p.getLoginId() + "@" + p.getDomainName());
	}

	public static boolean isLogined() {
		LoginSession session = current.get();
		return session != null && session.principalId != null;
	}

	public static Long currentPrincipalId() {
		LoginSession session = current.get();
		return session == null ? null : session.principalId;
	}

	public static Long currentDomainId() {
		LoginSession session = current.get();
		return session == null ? null : session.domainId;
	}

	public static Object getCurrentAttribute(String name) {
		LoginSession session = current.get();
		return session == null ? null : session.attributes.get(name);
	}

	public static OnlineState getUserOnlineState(String fullLoginId) {
		return onlineStates.get(fullLoginId);
	}

	public static void setGlobalInfo(String name, String value) {
		if (value == null)
			globalInfo.remove(name);
		else
			globalInfo.put(name, value);
	}
}
