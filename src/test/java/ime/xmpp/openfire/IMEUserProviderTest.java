/*
 * Tests IMEUserProvider. Loading and creating a user must return a User with the given fields, and
 * every listing, search and update call must throw UnsupportedOperationException.
 */
package ime.xmpp.openfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.openfire.user.User;
import org.junit.Test;

public class IMEUserProviderTest {
	@Test
	public void loadAndCreateReturnTheUser() throws Exception {
		IMEUserProvider p = new IMEUserProvider();
		assertEquals("carol#ime.example", p.loadUser("carol#ime.example").getUsername());
		User u = p.createUser("dave#chat.example", "x", "Dave", "dave@chat.example");
		assertEquals(Arrays.asList("dave#chat.example", "Dave", "dave@chat.example"),
				Arrays.asList(u.getUsername(), u.getName(), u.getEmail()));
	}

	@Test
	public void listingAndUpdatesAreUnsupported() throws Exception {
		IMEUserProvider p = new IMEUserProvider();
		// Methods with no return value are wrapped in lambdas that return null, so every call fits
		// one Callable list.
		List<Callable<?>> calls = Arrays.asList(p::getUserCount, p::getUsers, p::getUsernames, () -> p.getUsers(0, 9),
				p::getSearchFields, () -> p.findUsers(null, "a"), () -> p.findUsers(null, "a", 0, 9), () -> {
					p.deleteUser("a");
					return null;
				}, () -> {
					p.setName("a", "b");
					return null;
				}, () -> {
					p.setEmail("a", "b");
					return null;
				}, () -> {
					p.setCreationDate("a", null);
					return null;
				}, () -> {
					p.setModificationDate("a", null);
					return null;
				});
		for (Callable<?> c : calls)
			try {
				c.call();
				// Reached only if the call returned normally. Any exception other than
				// UnsupportedOperationException is not caught, so it ends the test as an error.
				fail();
			} catch (UnsupportedOperationException expected) {
			}
	}
}
