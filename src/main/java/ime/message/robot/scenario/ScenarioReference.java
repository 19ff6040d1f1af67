/*
 * Delegates to another scenario fixed at construction: getReply passes the same session, message
 * and entry through and returns whatever that scenario replies.
 */
package ime.message.robot.scenario;

import ime.message.robot.AbstractScenario;
import ime.message.robot.RobotEngine;
import ime.message.robot.ScenarioSession;

public class ScenarioReference extends AbstractScenario {
	private AbstractScenario ref;
	
	public ScenarioReference(AbstractScenario scenario) {
		this.ref = scenario;
	}

	@Override
	public String getReply(ScenarioSession session, String msg, RobotEngine.IMEntry entry) {
		return this.ref.getReply(session, msg, entry);
	}
}
