package ime.core.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hands each fired event to the handlers registered for its type, in registration order. A failing
 * handler is logged and does not stop the others.
 */
public class EventManager {
	private static Logger logger = Logger.getLogger(EventManager.class.getName());
	private static EventManager manager = new EventManager();
	private Map<String, List<IEventHandler>> handlers = new HashMap<String, List<IEventHandler>>();

	public static EventManager instance() {
		return manager;
	}

	public synchronized void addEventHandler(String type, IEventHandler handler) {
		List<IEventHandler> list = handlers.get(type);
		if (list == null) {
			list = new ArrayList<IEventHandler>();
			handlers.put(type, list);
		}
		list.add(handler);
	}

	public void fireEvent(Event event) {
		List<IEventHandler> list;
		synchronized (this) {
			list = handlers.get(event.getType());
			if (list == null)
				return;
			list = new ArrayList<IEventHandler>(list);
		}
		for (IEventHandler handler : list) {
			try {
				handler.handleEvent(event);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
