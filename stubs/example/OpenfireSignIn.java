/*
 * Example: the Openfire server's part of a login, and no more. It creates the auth provider named
 * in the settings (stubs/openfire.xml, read by JiveGlobals) by class name, as Openfire does, and
 * signs in the user given on the command line; the providers read IMEServer.soa.url themselves and
 * UserManager creates the user provider of provider.user.className.
 */
package example;

import org.jivesoftware.openfire.auth.AuthProvider;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;

public class OpenfireSignIn {
	public static void main(String[] args) throws Exception {
		AuthProvider auth = (AuthProvider) Class.forName(JiveGlobals.getXMLProperty("provider.auth.className"))
				.getDeclaredConstructor().newInstance();
		try {
			auth.authenticate(args[0], args[1]);
			System.out.println("signed in: " + args[0] + ", local account "
					+ UserManager.getInstance().getUser(args[0].trim().toLowerCase()).getUsername());
		} catch (UnauthorizedException e) {
			System.out.println("refused: " + args[0]);
		}
	}
}
