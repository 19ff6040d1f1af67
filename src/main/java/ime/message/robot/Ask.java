/*
 * A node of the robot's question tree, built by RobotEngine.loadAsk from XML. pattern lists the
 * words that select the node, and the two match methods return the first child ask or scenario
 * whose pattern accepts the message.
 */
package ime.message.robot;

import java.util.ArrayList;
import java.util.List;

public class Ask {
	public String[] pattern;
	public String reply;
	public List<Ask> subAsks;
	public List<AbstractScenario> scenarios;
	
	public Ask() {
		super();
		subAsks = new ArrayList<Ask>();
		scenarios = new ArrayList<AbstractScenario>();
	}
	
	/**
	 * Matching is exact and case sensitive against each entry, and a node with no pattern never
	 * matches.
	 */
	public boolean isMatch(String w) {
		if(pattern == null)
			return false;

		for(int i = 0; i < pattern.length; i++)
			if(pattern[i].equals(w))
				return true;

		return false;
	}
	
	public Ask matchSubAsk(String w) {
		if(subAsks == null)
			return null;
		
		for(Ask ask : subAsks)
			if(ask.isMatch(w))
				return ask;
		
		return null;
	}
	
	public AbstractScenario matchScenario(String w) {
		if(scenarios == null)
			return null;
		
		for(AbstractScenario scenario : scenarios)
			if(scenario.isMatch(w))
				return scenario;
		
		return null;
	}
}
