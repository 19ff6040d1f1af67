/*
 * Scenario that yields no reply: getReply returns null whatever the session, input or entry.
 */
package ime.message.robot.scenario;

import ime.message.robot.AbstractScenario;
import ime.message.robot.RobotEngine;
import ime.message.robot.ScenarioSession;

public class TodayListScenario extends AbstractScenario {

	
	@Override
	public String getReply(ScenarioSession session, String input,
			RobotEngine.IMEntry entry) {
		return null;
	}

}
