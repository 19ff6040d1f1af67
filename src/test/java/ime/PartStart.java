package ime;

import ime.server.Main;

/**
 * Starts the back end's part once for all tests, as the README's start does.
 */
public class PartStart {
	private static Main main;

	public static synchronized void ensure() throws Exception {
		if (main == null) {
			main = new Main();
			main.start(Main.readProperties(null));
		}
	}
}
