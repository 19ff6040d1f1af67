package apf.event;

import java.util.Map;

/**
 * Called by the back end when it loads and unloads a part, with the part's properties.
 */
public interface IPartHandler {
	void handleLoad(Map<String, String> props);

	void handleUnload();
}
