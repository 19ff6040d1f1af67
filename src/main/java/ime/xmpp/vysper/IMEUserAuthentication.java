/*
 * Checks XMPP logins against the platform's LoginSession. The user name must carry "$domain" and
 * may also carry a "#suffix" and an "@host". The password is either the real password or "token:"
 * followed by an online-session token. The password map is changed only by addUser and
 * changePassword; verify never reads it, and verifyAccountExists always answers true.
 */
package ime.xmpp.vysper;

import ime.security.LoginSession;
import ime.security.OnlineState;

import java.util.HashMap;
import java.util.Map;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;

/**
 * 描述：用户验证
 */
public class IMEUserAuthentication implements UserAuthorization, AccountManagement {

    /**
     * Filled by the second constructor and addUser and checked only by changePassword; credential
     * checks do not use it.
     */
    private final Map<Entity, String> userPasswordMap = new HashMap<Entity, String>();

    public IMEUserAuthentication() {
    }

    public IMEUserAuthentication(Map<Entity, String> userPasswordMap) {
        this.userPasswordMap.putAll(userPasswordMap);
    }

    /**
     * The bare JID is passed, and the Entity overload of verify then uses its full name.
     */
    public boolean verifyCredentials(Entity entity, String password, Object credentials) {
        return verify(entity.getBareJID(), password);
    }

    public boolean verifyCredentials(String username, String password, Object credentials) {
        return verify(username, password);
    }

    public void addUser(Entity entity, String password) throws AccountCreationException {
        userPasswordMap.put(entity, password);
    }

    public void changePassword(Entity entity, String password) throws AccountCreationException {
        if (!userPasswordMap.containsKey(entity))
            throw new AccountCreationException("could not change password for unknown user " + entity);
        userPasswordMap.put(entity, password);
    }

    /**
     * Reports every account as existing; the real check happens when credentials are verified.
     */
    public boolean verifyAccountExists(Entity entity) {
        return true;
    }

    /**
     * Example: "alice#web$sales@host" loses everything from the last "@", giving
     * "alice#web$sales". Splitting at "$" gives uname "alice#web" and domain "sales", and the "#"
     * split leaves "alice". A name without "$" fails, and the "#" part is cut only when exactly
     * one "#" is present.
     */
    private boolean verify(String username, String pass) {
        if (username.lastIndexOf("@") != -1) {
            username = username.substring(0, username.lastIndexOf("@"));
        }
        String[] usernames = username.split("\\$");
        if (usernames.length == 1)
            return false;
        String uname = usernames[0];
        String domain = usernames[1];
        String[] tmpString = uname.split("#");
        if (tmpString.length == 2) {
            uname = tmpString[0];
        }

        try {
            // A token login passes only if LoginSession shows "alice@sales" in a state other than
            // OFFLINE with the same token. A wrong token fails without a password check.
            if (pass != null && pass.startsWith("token:")) {
                String token = pass.substring(6); // length('token:')
                OnlineState os = LoginSession.getUserOnlineState(uname + "@" + domain);
                if (os != null && os.state != OnlineState.OFFLINE && token.equals(os.token))
                    return true;
                
                return false;
            }
            return LoginSession.auth(uname, pass, domain);
        } catch (Exception e) {
            // Any exception from LoginSession counts as failed credentials.
            return false;
        }
    }

    private boolean verify(Entity entity, String password) {
        return verify(entity.getFullQualifiedName(), password);
    }
}
