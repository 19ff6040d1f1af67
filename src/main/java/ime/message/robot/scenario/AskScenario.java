/*
 * Walks a session through a tree of Ask nodes kept in the session's "ask" attribute. enterAsk sets
 * the starting node. getReply then repeats the current node's reply, moves down to a matching
 * child, or switches the session to another scenario and returns that scenario's reply to an empty
 * message.
 */
package ime.message.robot.scenario;

import ime.message.robot.AbstractScenario;
import ime.message.robot.Ask;
import ime.message.robot.RobotEngine;
import ime.message.robot.ScenarioSession;

public class AskScenario extends AbstractScenario {
	
	public void enterAsk(ScenarioSession session, Ask ask) {
		session.setAttribute("ask", ask);
	}

	@Override
	public String getReply(ScenarioSession session, String msg, RobotEngine.IMEntry entry) {
		Ask ask = (Ask)session.getAttribute("ask");
		
		if (ask == null) {
			return null;
		}
		
		//msg为空时只输出当前Ask的reply，而不作进一步的处理。
		if (msg.length() == 0) {
			return ask.reply;
		}
		
		//如果在当前的Ask中找到下一级匹配子Ask，设置当前Ask为该子Ask，并返回子Ask的回答。
		Ask subAsk = ask.matchSubAsk(msg);
		if (subAsk != null) {
			session.setAttribute("ask", subAsk);
			return subAsk.reply;
		}
		
		//看是否为本ask指定略过当前场景，进入新场景。
		AbstractScenario scenario = ask.matchScenario(msg);
		if (scenario != null) {
			session.setScenario(scenario);
			
			//以空消息取得新场景的回复。
			return session.getReply("", entry);
		}
		
		return null;
	}
}
