/*
 * Reads the robot's XML configuration once, in the constructor, and turns incoming messages and
 * presence events into replies. initialize collects server and info properties, IM accounts, named
 * scenario instances and the ask tree under /robot/session; any exception there is only logged,
 * and whatever was loaded before it is kept. messageReceived lets a live session answer first,
 * then tries the root's sub-asks, its scenarios, the default ask and finally the root reply.
 * Sessions are kept per operator id in sessionMap, and in sessionQueue in the order createSession
 * last offered them.
 */
package ime.message.robot;

import ime.message.robot.scenario.AskScenario;
import ime.message.robot.scenario.ScenarioReference;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RobotEngine {
	private static Logger logger = Logger.getLogger(RobotEngine.class.getName());
	private String configFile;
	private Map<String, String> properties = new HashMap<String, String>();
	/**
	 * Keyed by each im_entry's name attribute, so a later entry with the same name replaces an
	 * earlier one.
	 */
	private Map<String, IMEntry> imEntries = new HashMap<String, IMEntry>();	
	private Ask rootAsk = null;
	private AbstractScenario initScenario = null;
	private AskScenario askScenario = new AskScenario();
	/**
	 * loadAsk sets this before visiting an element's children, so the last default="true" element
	 * in document order wins.
	 */
	private Ask defaultAsk = null;
	/**
	 * Milliseconds, five minutes unless the session element's timeout attribute, given in seconds,
	 * replaces it.
	 */
	private int sessionTimeout = 5 * 60 * 1000;
	private Map<Long, ScenarioSession> sessionMap = new HashMap<Long, ScenarioSession>();
	//the queue entries are sorted by update time
	private Queue<ScenarioSession> sessionQueue = new LinkedList<ScenarioSession>();
	/**
	 * Time of the last counted userAvailable call per operator, used to start the init scenario at
	 * most once per calendar day.
	 */
	private Map<Long, Calendar> lastAvailable = new HashMap<Long, Calendar>();
	/**
	 * Scenario instances by name attribute; stays null if initialize fails before this point,
	 * which getScenario checks.
	 */
	private Map<String, AbstractScenario> scenarios;

	public class IMEntry {
		public String name;
		public String username;
		public String password;
		/**
		 * Stays 0 when the im_entry has no maxlen element.
		 */
		public int maxlen;
	}
	
	public RobotEngine(String file) {
		configFile = file;
		initialize();
	}
	
	@SuppressWarnings("unchecked")
	private void initialize() {
		try {
			Document doc = new SAXReader().read(configFile);
			StringBuilder sb = new StringBuilder();
			Element e = (Element)doc.selectSingleNode("/robot/server");
			
			if(e != null) {
				for(Element se : e.elements()) {
					// The builder is reused, so it is cleared first; a child such as <host>
					// becomes property "server.host".
					sb.setLength(0);
					sb.append("server.").append(se.getName());
					properties.put(sb.toString(), se.getText());
				}
			}
			
			e = (Element)doc.selectSingleNode("/robot/info");
			
			if(e != null) {
				for(Element se : e.elements()) {
					sb.setLength(0);
					sb.append("info.").append(se.getName());
					properties.put(sb.toString(), se.getText());
				}
			}

			List<Element> elements = (List<Element>)(List)doc.selectNodes("/robot/im_entry");
			IMEntry entry;
			String temp;
			
			for(Element em : elements) {
				entry = new IMEntry();
				entry.name = em.attributeValue("name");
				entry.username = em.elementText("username");
				entry.password = em.elementText("password");
				temp = em.elementText("maxlen");
				
				// A non-numeric maxlen throws here and the outer catch ends the rest of loading.
				if(temp != null)
					entry.maxlen = Integer.valueOf(temp);

				imEntries.put(entry.name, entry);
			}

			scenarios = new HashMap<String, AbstractScenario>();
			// descendant::scenario reaches scenario elements at any depth, including those inside
			// ask elements, so each one with a class is instantiated once here.
			elements = (List<Element>)(List)doc.selectNodes("/robot/session/descendant::scenario");
			String clsName;
			AbstractScenario scenario;
			
			for(Element em : elements) {
				clsName = em.attributeValue("class");
				
				// Elements without a class only name or reference instances created here, and
				// loadAsk resolves them later.
				if(clsName == null || clsName.length() == 0)
					continue;
				
				try {
					// Needs a public no-argument constructor; instantiation or cast failures go to
					// the outer catch and stop loading.
					scenario = (AbstractScenario)Class.forName(clsName).newInstance();
				}
				catch(ClassNotFoundException ex) {
					logger.warn("Scenario class not found:" + clsName);
					continue;
				}

				if(scenario == null) {
					logger.warn("Scenario class load error:" + clsName);
					continue;
				}
				
				scenario.setPattern(em.attributeValue("pattern"));
				scenarios.put(em.attributeValue("name"), scenario);
			}
			
			e = (Element)doc.selectSingleNode("/robot/session");
			
			if(e != null){
				// Must run after the scenario map is filled, because loadAsk looks scenarios up by
				// name.
				rootAsk = loadAsk(e, scenarios);
				temp = e.attributeValue("initScenario");
				// A missing attribute leaves initScenario null, and userAvailable then starts
				// nothing.
				initScenario = scenarios.get(temp);
				
				temp = e.attributeValue("timeout");
				
				// For example timeout="120" gives 120000 ms.
				if(temp != null && temp.length() > 0)
					sessionTimeout = Integer.valueOf(temp).intValue() * 1000;
			}
		}
		catch(Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * Builds an Ask recursively from direct ask children and attaches the direct scenario
	 * children, found in the given map.
	 */
	@SuppressWarnings("unchecked")
	private Ask loadAsk(Element ele, Map<String, AbstractScenario> scenarios) {
		Ask ask = new Ask();
		Element ae;
		String temp = ele.attributeValue("pattern");
		
		// "hi|hello" becomes ["hi", "hello"].
		if(temp != null)
			ask.pattern = temp.split("\\|");

		ask.reply = ele.elementText("reply");
		
		if("true".equals(ele.attributeValue("default")))
			defaultAsk = ask;

		for(Object o : ele.selectNodes("ask")) {
			ae = (Element)o;
			Ask subAsk = loadAsk(ae, scenarios);
			
			if(subAsk != null)
				ask.subAsks.add(subAsk);
		}
		
		AbstractScenario sc;

		for(Object o : ele.selectNodes("scenario")) {
			ae = (Element)o;
			temp = ae.attributeValue("reference");
			
			// A reference wraps the shared instance in a ScenarioReference with its own pattern,
			// leaving the shared instance's pattern as it was.
			if(temp != null && temp.length() > 0) {
				sc = scenarios.get(temp);
				
				if(sc == null) {
					logger.warn("找不到场景:" + temp);
					continue;
				}
				
				sc = new ScenarioReference(sc);
				sc.setPattern(ae.attributeValue("pattern"));
				ask.scenarios.add(sc);
			}
			else {
				// Without a reference the shared instance itself is added and its pattern
				// overwritten, so every place using that name sees the last pattern set.
				sc = scenarios.get(ae.attributeValue("name"));
				
				if(sc != null) {
					sc.setPattern(ae.attributeValue("pattern"));
					ask.scenarios.add(sc);
				}
			}
		}
		
		return ask;
	}

	public AbstractScenario getScenario(String name) {
		if(scenarios != null)
			return scenarios.get(name);
		
		return null;
	}
	
	public Collection<IMEntry> getIMEntryList() {
		return imEntries.values();
	}
	
	public IMEntry getIMEntry(String name) {
		return imEntries.get(name);
	}
	
	public String getProperty(String name) {
		return properties.get(name);
	}
	
	/**
	 * Returns null when the participant has no operator_id or no ask tree was loaded.
	 */
	public String messageReceived(Map<String, Object> participant, String message, IMEntry entry) {
		Long opId = (Long)participant.get("operator_id");
		
		if(opId == null)
			return null;

		ScenarioSession session;
		String reply = null;
		Ask ask;

		//session out of timeout, new sesiion created
		session = getSession(opId);
		
		// A null reply from a live session falls through to matching the message against the root.
		if(session != null && session.isTimeout(sessionTimeout, Calendar.getInstance()) == false) {
			reply = session.getReply(message, entry);
			
			if(reply != null)
				return reply;
		}
			
		if(rootAsk != null) {
			ask = rootAsk.matchSubAsk(message);

			if(ask != null) {
				// createSession reuses and resets any existing session for this operator, so its
				// attributes are cleared.
				session = createSession(opId, participant, askScenario);
				
				if(session != null) {
					askScenario.enterAsk(session, ask);
					reply = session.getReply("", entry);
				}

				if(reply != null)
					return reply;
			}
			
			AbstractScenario s = rootAsk.matchScenario(message);
			
			if(s != null) {
				session = createSession(opId, participant, s);
				
				if(session != null)
					reply = session.getReply("", entry);
				
				if(reply != null)
					return reply;
			}
			
			if(defaultAsk != null) {
				session = createSession(opId, participant, askScenario);
				
				if(session != null) {
					askScenario.enterAsk(session, defaultAsk);
					reply = session.getReply("", entry);
				}

				if(reply != null)
					return reply;
			}
			
			// Last resort; it is null when the session element has no reply.
			return rootAsk.reply;
		}

		return null;
	}
	
	/**
	 * Never returns a reply. A live session suppresses the init scenario; an expired one does not.
	 * The day stamp is updated on every call, even when nothing starts.
	 */
	public String userAvailable(Map<String, Object> participant, IMEntry entry) {
		Long opId = (Long)participant.get("operator_id");
		
		if(opId == null)
			return null;

		ScenarioSession session = getSession(opId);
		
		if(session != null && session.isTimeout(sessionTimeout, Calendar.getInstance()) == false)
			return null;
			
		if(initScenario != null) {
			Calendar cal = Calendar.getInstance();			
			Calendar last = lastAvailable.get(opId);
			
			// start the init scenario once per calendar day
			if(last == null || last.get(Calendar.YEAR) < cal.get(Calendar.YEAR)
					|| (last.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
						&& last.get(Calendar.DAY_OF_YEAR) < cal.get(Calendar.DAY_OF_YEAR))) {
				session = createSession(opId, participant, initScenario);
				
				if(session != null)
					session.getReply("", entry);
			}
			
			lastAvailable.put(opId, cal);
		}
		
		return null;
	}
	
	/**
	 * An existing session is reset, taken out of the queue and re-added at its tail. Before a new
	 * one is made, expired sessions are dropped from the head only; with a queue of A expired, B
	 * live, C expired, only A goes.
	 */
	public synchronized ScenarioSession createSession(Long opId, Map<String, Object> participant, AbstractScenario scenario) {
		ScenarioSession session = sessionMap.get(opId);

		if(session != null) {
			session.reset();
			sessionQueue.remove(session);
			session.setScenario(scenario);
		}
		else {
			ScenarioSession ss = sessionQueue.peek();
			Calendar now = Calendar.getInstance();
			
			while(ss != null && ss.isTimeout(sessionTimeout, now)) {
				sessionQueue.poll();
				ss = sessionQueue.peek();
			}

			session = new ScenarioSession(scenario);
			sessionMap.put(opId, session);
		}

		session.setParticipant(participant);
		sessionQueue.offer(session);
		
		return session;
	}
	
	public ScenarioSession getSession(Long opId) {
		return sessionMap.get(opId);
	}
}
