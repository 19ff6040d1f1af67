/*
 * Authenticates chat logins against an external SOA HTTP service and then makes sure a matching
 * local account exists in the Openfire user store. authenticate splits the login into a name and a
 * server and posts an SSOService auth call, as a URL-encoded JSON form field, to the URL read in
 * the constructor. A login is accepted only on a 2xx response whose JSON has status OK and
 * returnValue true, and each failure path ends in UnauthorizedException. Only plain authentication
 * is offered: digest login, password retrieval and password change throw
 * UnsupportedOperationException.
 */
package ime.xmpp.openfire;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.jivesoftware.openfire.auth.AuthProvider;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.user.UserAlreadyExistsException;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Log;
import org.jivesoftware.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IMEAuthProvider implements AuthProvider {
	private String soaUrl;
	public static String OCS_DOMAIN = "ime_ocs";

	public IMEAuthProvider() {
		soaUrl = JiveGlobals.getXMLProperty("IMEServer.soa.url");
		Log.info("IMEServer SOA URL: " + soaUrl);
	}
	
	public boolean isPlainSupported() {
        return true;
    }

	
	@Override
	public boolean isDigestSupported() {
		return false;
	}

	@Override 
	public void authenticate(String username, String password) throws UnauthorizedException {
		if (username == null || password == null) {
			Log.info("null username");
			throw new UnauthorizedException();
		}
		// Trimming and lowercasing happen before splitting, so the name sent to the service and
		// the local account created at the end both use this normalized form.
		username = username.trim().toLowerCase();
		// Separate username and domain from the specified username.
		HttpURLConnection urlConn = null;
		try {
			String name = username;
			String server = "";
			// The login is split at '#' first, and only if that yields one part is it split at a
			// literal backslash followed by '40'. For example, 'alice#corp@host' gives name
			// 'alice' and server 'corp', while 'a#b#c' has three parts and is sent whole with an
			// empty server.
			String[] splitString = username.split("#");
			if (splitString.length == 1) {
				splitString = username.split("\\\\40");
			}
			if (splitString.length != 2) {
				server = "";
				name = username;
				// The bare login 'admin' is sent to the service as 'administrator'. Any other
				// login that does not split into two parts is sent unchanged.
				if(username.equals("admin")) {
					name = "administrator";
				} 
			} else {
				name = splitString[0];
				server = splitString[1];
				// Everything from '@' on is dropped from the server part, so a JID host suffix
				// does not reach the service.
				int idx = server.indexOf("@");
				if (idx != -1) {
					server = server.substring(0, idx);
				}
			}
			// POST the auth request to SOA
			StringBuffer paramJson = new StringBuffer();		
			// JSONObject.quote escapes each value, so quotes or backslashes in the name or
			// password stay inside their JSON string. The form field is URL-encoded, so "+", "&"
			// or "%" reach the service as they are.
			paramJson.append("{service:'SSOService',method:'auth',args:[").append(JSONObject.quote(name)).append(",")
				.append(JSONObject.quote(password)).append(",")
				.append(JSONObject.quote(server)).append("]}");
			// The service receives a single form field named req whose value is the JSON text.
			String paramData = "req=" + URLEncoder.encode(paramJson.toString(), "UTF-8");
			urlConn = (HttpURLConnection) new URL(soaUrl).openConnection();
			urlConn.setDoOutput(true);
	        urlConn.setRequestMethod("POST");
	        OutputStream os = urlConn.getOutputStream();
			os.write(paramData.getBytes());
			os.flush();
			os.close();
			if (urlConn instanceof HttpURLConnection) {
				int rc = urlConn.getResponseCode();
				// Any status outside 200 to 299 counts as a failed login.
				if ((rc < 200) || (rc > 299)) {
					Log.error("SOA URL Connection Error:" + rc);
			        throw new UnauthorizedException();
				}
			}
			Reader reader = new InputStreamReader(urlConn.getInputStream(), "UTF-8");
			
			StringBuffer data = new StringBuffer();
			
			char[] buff = new char[1024];
			int len;
			// The whole body is read in 1024-character chunks before it is parsed.
			while ((len = reader.read(buff, 0, buff.length)) != -1) {
				data.append(buff, 0, len);
			}
			reader.close();
			
			JSONObject map = new JSONObject(data.toString());
			// Two checks apply. status must be exactly 'OK', and returnValue must be true. A
			// missing key makes the JSONObject getter throw JSONException, which is also mapped to
			// UnauthorizedException.
			if (!"OK".equals(map.getString("status"))) {
				Log.info("SOA Return Error:" + data.toString());
				throw new UnauthorizedException();
			} else if (!map.getBoolean("returnValue")) {
				Log.info("SOA Name Or Password Error :" + username);
				throw new UnauthorizedException();
			} 
				
		} catch (MalformedURLException e) {
			Log.error("SOA URL " + soaUrl + " Error:" + e.getMessage());
			throw new UnauthorizedException();
		} catch (IOException e) {
			Log.error("SOA URL " + soaUrl + " Connection IOError:" + e.getMessage());
			throw new UnauthorizedException();
		} catch (JSONException e) {
			Log.error("SOA URL Connection Return Error:" + e.getMessage());
			throw new UnauthorizedException();
		} finally {
			// The connection is released on success and on every failure path.
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		
		// Make sure a local user account exists
		createUser(username);
	}

	@Override
	public void authenticate(String username, String password, String digest) throws UnauthorizedException {
		throw new UnsupportedOperationException("Digest authentication not supported");
	}

	@Override
	public String getPassword(String username) throws UserNotFoundException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setPassword(String username, String password) throws UserNotFoundException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean supportsPasswordRetrieval() {
		return false;
	}

	/**
	 * The local account is created only when the lookup reports UserNotFoundException. Its random
	 * 8-character password is never compared here, because this provider checks passwords against
	 * the service.
	 */
	private static void createUser(String username) {
		// Check if the user exists in the database and if not, automatically create them a user entity.
		UserManager userManager = UserManager.getInstance();
		try {
			userManager.getUser(username);
		} catch (UserNotFoundException e) {
			// User not found, so create an account for them. Assign a random password.
			try {
				Log.debug("Automatically creating new user account for " + username);
				UserManager.getUserProvider().createUser(username, StringUtils.randomString( 8 ), null, null);
			} catch (UserAlreadyExistsException alreadyDoneSinceLastCheck) {
				// The user was created since the check.
			}
		}
	}
}
