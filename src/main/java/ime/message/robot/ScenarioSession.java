/*
 * Holds one operator's robot conversation: the current scenario, the participant map, free
 * attributes and the time of the last reply. getReply stamps lastActive before delegating to the
 * scenario, and isTimeout measures from that stamp, so a session that has not replied since
 * creation or reset never times out.
 */
package ime.message.robot;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScenarioSession {
	private static Logger logger = Logger.getLogger(ScenarioSession.class.getName());
	private AbstractScenario scenario;
	private Map<String, Object> participant;
	private Map<String, Object> attributes = new HashMap<String, Object>();
	private Calendar lastActive;
	
	public ScenarioSession(AbstractScenario sc) {
		scenario = sc;
	}
	
	public AbstractScenario getScenario() {
		return scenario;
	}
	
	public void setScenario(AbstractScenario scenario) {
		this.scenario = scenario;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
	
	public Object getAttribute(String name) {
		return attributes.get(name);
	}
	
	public boolean isTimeout(int timeout, Calendar now) {
		if(lastActive == null)
			return false;
		
		// With the engine's default of 300000 ms, a session last active 301 seconds ago has timed
		// out.
		if(now.getTimeInMillis() - lastActive.getTimeInMillis() > timeout) {
			logger.info("ScenarioSession timeout");
			return true;
		}
		
		return false;
	}
	
	/**
	 * The scenario is kept; RobotEngine.createSession sets a new one right after calling this.
	 */
	public void reset() {
		participant = null;
		lastActive = null;
		attributes.clear();
	}
	
	public void setParticipant(Map<String, Object> p) {
		participant = p;
	}
	
	public Map<String, Object> getParticipant() {
		return participant;
	}
	
	public String getReply(String message, RobotEngine.IMEntry entry) {
		lastActive = Calendar.getInstance();
		return scenario.getReply(this, message, entry);
	}
}
