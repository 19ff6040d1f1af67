/*
 * Lets a chat user page through their pending work items and open one item's field values. Pending
 * items are work items in state 4 assigned to the participant's operator_id, and detail pages are
 * limited by the entry's maximum length. Each reply stores a list of numbered Actions in the
 * session, and the user's next message is matched against their keys to choose the next view. The
 * list caches the total count and the detail view caches its rendered lines, so later pages skip
 * those lookups. enter opens either view directly from params.
 */
package ime.message.robot.scenario;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.message.robot.AbstractScenario;
import ime.message.robot.RobotEngine;
import ime.message.robot.ScenarioSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class TaskScenario extends AbstractScenario {
	private static Logger logger = Logger.getLogger(TaskScenario.class.getName());

	private final int LIST_TASK = 0;
	private final int TASK_DETAIL = 1;
	
	/**
	 * Session attribute names; ACTION_LIST holds the numbered choices offered by the last reply.
	 */
	private final String ACTION_LIST = "actionList";
	private final String TASK_LIST_SIZE  = "taskListSize";
	private final String ACTION_ID = "actionId";
	private final String ENTITY_TEXT = "entityText";
	
	/**
	 * Rows per task-list page; the "more" entry takes the next number, so a full page offers keys
	 * 1 to 9.
	 */
	private final int maxTaskNum = 8;
	
	/**
	 * One numbered choice from the last reply; startNo is the list offset for LIST_TASK or the
	 * first detail line for TASK_DETAIL.
	 */
	private class Action {
		public String key;       //用户输入的序号
		public int action;       //动作ID：LIST_TASK, TASK_DETAIL
		public int startNo;      //返回结果数截断点；对于按步骤取得的值
		public long workItemId;     //WorkItem工单ID，数植；对于TASK_DETAIL，工作项ID
		public String taskAction;//Action，对于TASK_DETAIL，alink
	}
	
	@Override
	public String getReply(ScenarioSession session, String msg, RobotEngine.IMEntry entry) {
		
		// An empty message, or one isMatch accepts, always restarts the task list from its first
		// row.
		if (msg.length() == 0 || isMatch(msg)) {
			return enterListTaskAction(session, 0, maxTaskNum);
		}
		
		// Any other message must exactly equal a key offered by the last reply, otherwise there is
		// no reply.
		Action action = findAction(session, msg);
		if (action == null) {
			return null;
		}
		
		switch (action.action) {
		case LIST_TASK:
			return enterListTaskAction(session, action.startNo, maxTaskNum);
		case TASK_DETAIL:
			return enterTaskDetailAction(session, action.workItemId, action.taskAction, action.startNo, entry.maxlen);
		}
		return null;
	}
	
	private Action findAction(ScenarioSession session, String msg) {
		@SuppressWarnings("unchecked")
		List<Action> actionList = (List<Action>)session.getAttribute(ACTION_LIST);
		if (actionList == null) {
			return null;
		}
		
		Iterator<Action> it = actionList.iterator();
		while (it.hasNext()) {
			Action action = it.next();
			if (msg.equals(action.key)) {
				return action;
			}
		}
		return null;
	}
	
	@Override
	public String enter(ScenarioSession session, String msg, Map<String, Object> params, RobotEngine.IMEntry entry) {
		if (msg.equals("list")) {
			Integer startPos = (Integer)params.get("startNo");
			if (startPos != null) {
				return enterListTaskAction(session, startPos, maxTaskNum);
			}
			else {
				return enterListTaskAction(session, 0, maxTaskNum);
			}
		}
		
		// Needs a numeric String "workItemId" and a "taskAction" link; a non-numeric id throws
		// from Long.valueOf, outside any catch here. The optional "head" is put in front of the
		// reply.
		if (msg.equals("taskDetail")) {
			String workItemIdStr = (String)params.get("workItemId");
			String taskAction    = (String)params.get("taskAction");
			String actionDesc    = (String)params.get("head");
			if (workItemIdStr != null && taskAction != null) {
				long workItemId = Long.valueOf(workItemIdStr);
				String reply = enterTaskDetailAction(session, workItemId, taskAction, 0, entry.maxlen);
				if (reply == null)
					return null;
				if (actionDesc != null) {
					return actionDesc + reply;
				}
				return reply;
			}
		}
		
		return null;
	}
	
	// 待处理任务列表格式：
	//
	// 您有NN项工作任务需要处理:
	//  1 名称 流程名称
	//  ......
	//  N 更多...
	// >>[输入序号获取详情]
	private String enterListTaskAction(ScenarioSession session, int startPos, int pageSize) {
		// Without a participant or its operator_id there is no reply and no session state is
		// touched.
		Map<String, Object> participant = session.getParticipant();
		if (participant == null) {
			return null;
		}
		Long operatorId = (Long)participant.get("operator_id");
		if (operatorId == null) {
			return null;
		}
		
		session.setAttribute(ACTION_ID, LIST_TASK);
		
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			StringBuilder sb = new StringBuilder();
			Query qry;
			
			long taskListSize = 0;
			Long taskListSizeObj = (Long)session.getAttribute(TASK_LIST_SIZE);
			// The count query runs on the first page or when no count is cached; later pages reuse
			// the cached size and omit the header line.
			if (startPos == 0 || taskListSizeObj == null) {
				qry = em.createQuery("select count(*) from WorkItem w " + "where w.worker.id = :workerId and w.state = 4");
				qry.setParameter("workerId", operatorId);
				taskListSize = (Long) qry.getSingleResult();
				session.setAttribute(TASK_LIST_SIZE, taskListSize);
				
				if (taskListSize == 0) {
					return "当前没有您的工作任务。";
				}
				
				sb.append("您有").append(taskListSize).append("项工作任务需要处理:\n");

			} else {
				taskListSize = taskListSizeObj;
			}
			
			qry = em.createQuery("select w.id, w.name, w.processName, w.action from WorkItem w " + "where w.worker.id = :workerId and w.state = 4");
			qry.setParameter("workerId", operatorId);
			qry.setFirstResult(startPos);
			qry.setMaxResults(pageSize);

			List<?> objs = qry.getResultList();
			// An empty page, such as an offset past the end, gives no reply and leaves the
			// previous choices in place.
			if (objs.size() == 0) {
				return null;
			}

			@SuppressWarnings("unchecked")
			List<Action> actionList = (List<Action>)session.getAttribute(ACTION_LIST);
			if (actionList == null) {
				actionList = new ArrayList<Action>();
				session.setAttribute(ACTION_LIST, actionList);
			}
			// Keys restart at 1 on every page, so the old choices must go before the new ones are
			// added.
			actionList.clear();
			
			Iterator<?> it = objs.iterator();
			int i = 1;
			while (it.hasNext()) {
				Object record[] = (Object[])it.next();
				
				sb.append(" ").append(i).append(" ").append(record[1]).append(" ").append(record[2]).append("\n");
				
				Action action = new Action();
				action.action = TASK_DETAIL;
				action.key = Integer.valueOf(i).toString();
				action.workItemId = ((Long)record[0]).longValue();
				action.taskAction = (String)record[3];
				action.startNo = 0;
					
				actionList.add(action);
				i++;
			}
			
			// With 20 tasks and page size 8: offset 0 lists keys 1-8 plus "9 more" with startNo 8,
			// and offset 8 does the same with startNo 16. Offset 16 lists 4 tasks, and since 24 is
			// not below 20 it adds no more entry.
			if (startPos + pageSize < taskListSize) {
				sb.append(" ").append(i).append(" ").append("更多...\n");
				
				Action action = new Action();
				action.action = LIST_TASK;
				action.key = Integer.valueOf(i).toString();
				action.startNo = startPos + pageSize;
				
				actionList.add(action);
			}
			
			sb.append(">>[输入序号获取详情]");
			
			return sb.toString();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	
	// 任务详细信息格式：
	// 
	// 详细内容:
	//  属性 : 值
	//  ......
	// >>[1 更多..., 其他返回上一级]
	private String enterTaskDetailAction(ScenarioSession session, long workItemId, String taskAction, int startPos, int maxLen) {
		session.setAttribute(ACTION_ID, TASK_DETAIL);
		
		@SuppressWarnings("unchecked")
		List<Action> actionList = (List<Action>)session.getAttribute(ACTION_LIST);
		if (actionList == null) {
			actionList = new ArrayList<Action>();
			session.setAttribute(ACTION_LIST, actionList);
		}
		// Clearing here means that after a detail page only key "1" (more) can match; any other
		// input finds no Action and getReply returns null.
		actionList.clear();
		
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			
			@SuppressWarnings("unchecked")
			List<String> entityText = startPos > 0 ? (List<String>)session.getAttribute(ENTITY_TEXT) : null;
			if (entityText == null) {
				Map<String, Object> work = Util.getWorkEntity(ctx, taskAction);
				if (work == null) {
					return "没有找到任务对象。";
				}
				
				entityText = Util.getEntityText(work);
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("详细内容:\n");
			
			boolean isTruncated = false;
			int len = 0;
			int i;
			for (i = startPos; i < entityText.size(); i++) {
				String text = entityText.get(i);
				
				// Each line costs its length plus one for the newline. With maxLen 20 and
				// 8-character lines the sums are 9 and 18, and the third line reaches 27. So two
				// lines show, i marks the next page's start, and the lines are cached for that
				// page.
				len += (text.length() + 1);
				// A page shows at least one line, so a line longer than maxLen gets a page of its
				// own and paging still moves on.
				if (len > maxLen && i > startPos) {
					isTruncated = true;
					break;
				}
				
				sb.append(text).append("\n");
			}
			
			if (isTruncated == true) {
				session.setAttribute(ENTITY_TEXT, entityText);
				
				Action action = new Action();
				action.action = TASK_DETAIL;
				action.key = "1";
				action.workItemId = workItemId;
				action.taskAction = taskAction;
				action.startNo = i;
				
				actionList.add(action);
				
				sb.append(">>[1 更多..., 其他返回上一级]");
			}
			
			return sb.toString();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
