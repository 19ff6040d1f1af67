package ime.message.robot;

import java.util.Map;

/**
 * A conversation the robot can lead. Subclasses need a public no-arg constructor, since
 * RobotEngine creates them by class name.
 */
public abstract class AbstractScenario {
	private String[] pattern;

	/**
	 * The words that start the scenario, separated by "|"; null for none.
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern == null ? null : pattern.split("\\|");
	}

	/**
	 * An exact, case-sensitive match against any alternative, as Ask.isMatch. Without a pattern
	 * nothing matches.
	 */
	public boolean isMatch(String w) {
		if (pattern == null)
			return false;
		for (int i = 0; i < pattern.length; i++)
			if (pattern[i].equals(w))
				return true;
		return false;
	}

	public abstract String getReply(ScenarioSession session, String msg, RobotEngine.IMEntry entry);

	/**
	 * Runs an action of the scenario for a scenario message; no reply unless a subclass has one.
	 */
	public String enter(ScenarioSession session, String msg, Map<String, Object> params, RobotEngine.IMEntry entry) {
		return null;
	}
}
