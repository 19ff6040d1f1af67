package ime.message.robot;

import java.util.Map;

/**
 * A conversation the robot can lead. Subclasses need a public no-arg constructor, since
 * RobotEngine creates them by class name.
 */
public abstract class AbstractScenario {
	private Ask match = new Ask();

	/**
	 * The words that start the scenario, separated by "|"; null for none.
	 */
	public void setPattern(String pattern) {
		match.pattern = pattern == null ? null : pattern.split("\\|");
	}

	/**
	 * Matched as Ask.isMatch: exact and case-sensitive against any alternative; without a pattern
	 * nothing matches.
	 */
	public boolean isMatch(String w) {
		return match.isMatch(w);
	}

	public abstract String getReply(ScenarioSession session, String msg, RobotEngine.IMEntry entry);

	/**
	 * Runs an action of the scenario for a scenario message; no reply unless a subclass has one.
	 */
	public String enter(ScenarioSession session, String msg, Map<String, Object> params, RobotEngine.IMEntry entry) {
		return null;
	}
}
