/*
 * Supplies user records to Openfire as a read-only store, for logins that IMEAuthProvider checks.
 * loadUserRemote is set to false and this class never changes it, so loadUser builds a User in
 * memory whose name equals the username. The remote branch instead posts an SSOService findUser
 * call to the configured SOA URL and takes the display name from the reply. createUser only builds
 * a User object and stores nothing. The listing, search, delete and update methods throw
 * UnsupportedOperationException.
 */
package ime.xmpp.openfire;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserAlreadyExistsException;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.openfire.user.UserProvider;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Log;
import org.json.JSONObject;

public class IMEUserProvider implements UserProvider {
	private String soaUrl;
	/**
	 * Selects between local and remote loading. Nothing in this class assigns it after
	 * initialization.
	 */
	private boolean loadUserRemote = false;

	public IMEUserProvider() {
		soaUrl = JiveGlobals.getXMLProperty("IMEServer.soa.url");
	}


	@Override
	public User loadUser(String userName) throws UserNotFoundException {
		if (!loadUserRemote) {
			// Email is null and both dates are the current time, so each load yields a fresh
			// record.
			return new User(userName, userName, null, new Date(), new Date());
		}
		HttpURLConnection urlConn = null;
		try {
			// Separate username and domain from the specified username.
			String name = null;
			String server = null;
			// Login parsing follows IMEAuthProvider.authenticate: split at '#', or else at a
			// literal backslash followed by '40', then cut the server at '@'. Unlike there, a
			// login that neither splits into two parts nor equals 'admin' is rejected.
			String[] splitString = userName.split("#");
			if (splitString.length == 1) {
				splitString = userName.split("\\\\40");
			}
			if (splitString.length == 2) {
				name = splitString[0];
				server = splitString[1];
				int idx = server.indexOf("@");
				if (idx != -1) {
					server = server.substring(0, idx);
				}
			} else if (userName.equals("admin")) {
				name = "administrator";
				server = "";
			} else {
				// This UnauthorizedException is caught below and reported as
				// UserNotFoundException, the only checked exception loadUser declares.
				throw new UnauthorizedException();
			}
			StringBuffer buff = new StringBuffer();

			buff.append("{service:'SSOService',method:'findUser',args:[")
					.append(JSONObject.quote(name)).append(",").append(JSONObject.quote(server)).append("]}");
			urlConn = (HttpURLConnection) new URL(soaUrl).openConnection();
			urlConn.setDoOutput(true);
			urlConn.setRequestMethod("POST");
			OutputStream os = urlConn.getOutputStream();
			os.write(("req=" + URLEncoder.encode(buff.toString(), "UTF-8")).getBytes());
			os.flush();
			os.close();
			if (urlConn instanceof HttpURLConnection) {
				int rc = urlConn.getResponseCode();
				if ((rc < 200) || (rc > 299)) {
					Log.error("SOA URL Connection Error:" + rc);
					throw new UnauthorizedException();
				}
			}
			Reader reader = new InputStreamReader(urlConn.getInputStream(), "UTF-8");

			// The request buffer is cleared and reused to collect the response body.
			buff.setLength(0);
			char[] buffer = new char[1024];
			int len;
			while ((len = reader.read(buffer, 0, buffer.length)) != -1) {
				buff.append(buffer, 0, len);
			}
			reader.close();
			JSONObject map = new JSONObject(buff.toString());
			// A status other than 'OK' means the lookup failed. On success, returnValue must be an
			// object with a name field. That field becomes the display name, while the requested
			// userName stays the key.
			if (!"OK".equals(map.getString("status"))) {
				Log.info("SOA Return Error:" + buff.toString());
				throw new UserNotFoundException();
			} else {
				JSONObject user = map.getJSONObject("returnValue");
				if (user == null) {
					Log.info("SOA Return NULL:" + buff.toString());
					throw new UserNotFoundException();
				}
				return new User(userName, user.getString("name"), null,
						new Date(), new Date());
			}
		} catch (Exception e) {
			// Every failure, including HTTP errors, malformed JSON and missing fields, is logged
			// and rethrown as UserNotFoundException wrapping the cause.
			Log.error("SOA URL " + soaUrl + " Error:" + e.getMessage());
			throw new UserNotFoundException(e);
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
	}

	@Override
	public User createUser(String username, String password, String name,
			String email) throws UserAlreadyExistsException {
		// The password is ignored and nothing is persisted. IMEAuthProvider.createUser passes null
		// for name and email, so users created that way get neither.
		Date now = new Date();
		return new User(username, name, email, now, now);

	}

	@Override
	public void deleteUser(String username) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getUserCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<User> getUsers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getUsernames() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<User> getUsers(int startIndex, int numResults) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setName(String username, String name) throws UserNotFoundException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEmail(String username, String email) throws UserNotFoundException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCreationDate(String username, Date creationDate) throws UserNotFoundException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setModificationDate(String username, Date modificationDate) throws UserNotFoundException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<String> getSearchFields() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<User> findUsers(Set<String> fields, String query) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<User> findUsers(Set<String> fields, String query, int startIndex, int numResults) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isReadOnly() {
		// Reports the store as read-only, matching deleteUser and the setters, which all throw.
		return true;
	}

	@Override
	public boolean isEmailRequired() {
		return false;
	}

	@Override
	public boolean isNameRequired() {
		return false;
	}
}
