package ime.security;

/**
 * A user's login state: the token of the last login, and the state (2: logged out).
 */
public class OnlineState {
	public static final int ONLINE = 0;
	public static final int OFFLINE = 2;

	public int state;
	public String token;
}
