/*
 * Stores chat and notice messages for receivers who are not online as MSGMessage records, and
 * hands them back as message stanzas when the receiver logs in. For a message to an absent
 * receiver Vysper calls storeStanza. saveMsg then resolves sender and receiver through a principal
 * cache and reads the type attribute of the XML inside the body to choose the stored type, kind
 * and sending system. getStanzasFor turns a receiver's RECEIVING records back into stanzas and
 * marks them RECEIVED. A per-user flag in queryMap, reset by each "login" event, stops the same
 * login from reading the records twice.
 */
package ime.xmpp.vysper;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.event.IEventHandler;
import ime.core.services.DynamicEntityService;
import ime.security.LoginSession;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityTransaction;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.AbstractOfflineStorageProvider;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 离线信息仓库
 */
public class IMEOfflineStorageProvider extends AbstractOfflineStorageProvider implements IEventHandler {

    /**
     * Cache from bare JID string to Principal, filled by findPrincipal and used as the lock object
     * by storeStanza and getStanzasForBareJID; nothing here removes entries, so a principal looked
     * up once is kept for the provider's lifetime.
     */
    private Map<String, Principal> offlineStoragePrincipalMap = new HashMap<String, Principal>();
    private PrincipalService service = new PrincipalService();
    // also written by handleEvent, outside the lock of getStanzasForBareJID
    private Map<String, Boolean> queryMap = new ConcurrentHashMap<String, Boolean>();
    /**
     * 注册addEventListener
     */
    public IMEOfflineStorageProvider() {
        // Registering in the constructor sends every "login" event to handleEvent, which re-opens
        // the offline-message query for that user.
        EventManager.instance().addEventHandler("login", this);
    }

    /**
     * 消息未接收存入数据库
     *
     * @param stanza
     */
    @Override
    protected void storeStanza(Stanza stanza) {
        // Any failure in saveMsg is printed and swallowed, so a stanza whose body cannot be parsed
        // or saved is dropped without Vysper being told.
        try {
            // Sharing the lock with getStanzasForBareJID keeps a record from being stored between
            // that method's query and its RECEIVED update, where it would be marked delivered
            // without ever being sent.
            synchronized (offlineStoragePrincipalMap) {
                saveMsg(stanza, MessageState.RECEIVING);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 获取某个用户的离线消息
     *
     * @param key
     * @return
     */
    public Collection<Stanza> getStanzasForBareJID(String key) {
        synchronized (offlineStoragePrincipalMap) {
            try {
                // The key is a bare JID of the form loginId$domainName@xmppDomain, for example
                // "alice$sales@host", which getFullLoginId turns into the login id "alice@sales".
                Principal principal = findPrincipal(key);
                // The node part, for example "alice$sales", is built the same way handleEvent
                // builds it from the login principal, so both touch the same flag.
                String queryKey = principal.getLoginId() + "$" + principal.getDomainName();
                // True means this login has already collected its messages. An absent key, meaning
                // no login event was seen, counts as not collected.
                if (queryMap.containsKey(queryKey) && queryMap.get(queryKey))
                    return Collections.emptyList();

                Map<String, Object> queryConditions = new HashMap<String, Object>();
                // Neither value is a String, so queryMessage writes both without quotes.
                queryConditions.put("user_receiver_id", principal.getId());
                queryConditions.put("msg_status", MessageState.RECEIVING);
                List<Map<String, Object>> queryMessage = queryMessage(queryConditions);
                if (queryMessage.isEmpty())
                    return Collections.emptyList();

                List<Stanza> stanzas = new ArrayList<Stanza>();
                for (Map<String, Object> map : queryMessage) {
                    Principal sPrincipal = PrincipalService.getPrincipal((Long) map.get("user_sender_id"));
                    // Both JIDs are rebuilt in the loginId$domainName@xmppDomain form that
                    // findPrincipal and getFullLoginId take apart again.
                    Entity from = EntityImpl.parseUnchecked(sPrincipal.getLoginId() + "$" + sPrincipal.getDomainName() + "@" + VysperServer.instance().getXmppDomain());
                    Entity to = EntityImpl.parseUnchecked(principal.getLoginId() + "$" + principal.getDomainName() + "@" + VysperServer.instance().getXmppDomain());
                    // The body is the raw XML text that saveMsg stored, sent back unchanged.
                    StanzaBuilder builder = StanzaBuilder.createMessageStanza(from, to, null, getValue(map.get("msg_body")));
                    Stanza stanza = builder.build();
                    stanzas.add(stanza);
                }
                // A single update moves every still-RECEIVING record of this receiver to RECEIVED.
                // It runs only after all stanzas were built, and the records came back ordered by
                // id, so the stanzas keep the order in which they were stored.
                updateMessageState(principal.getId(), MessageState.RECEIVED);
                // set only once the messages are handed on, so a failed query is tried again
                queryMap.put(queryKey, true);
                return stanzas;
            } catch (Exception e) {
                // After a failure the flag stays unset and the records stay RECEIVING, so the next
                // call tries again.
                e.printStackTrace();
            }

            return Collections.emptyList();
        }
    }

    /**
     * The principal of a bare JID, looked up once and then kept.
     */
    private Principal findPrincipal(String key) {
        // On a miss the lookup uses the login id from getFullLoginId, and whatever the service
        // returns is stored under the key.
        if (offlineStoragePrincipalMap.containsKey(key))
            return offlineStoragePrincipalMap.get(key);
        Principal principal = service.getPrincipal(getFullLoginId(key));
        offlineStoragePrincipalMap.put(key, principal);
        return principal;
    }

    /**
     * Turns "alice$sales@host" into "alice@sales": it splits at "@", returns null when there is no
     * "@", and replaces "$" in the first part with "@".
     */
    private String getFullLoginId(String key) {
        String[] ids = key.split("@");
        if (ids.length == 1) return null;
        return ids[0].replace("$", "@");
    }

    /**
     * Gives the text form of any value and keeps null as null; the record stores ids, times and
     * constants this way.
     */
    public String getValue(Object value) {
        if (value == null) return null;
        return String.valueOf(value);
    }

    /**
     * Public because VysperServer.sendMessage also calls it, without the cache lock, with RECEIVED
     * for messages relayed to online users. Principals are resolved before the body check, so a
     * stanza without a body still fills the cache.
     */
    public void saveMsg(Stanza stanza, Long state) throws Exception {
        Principal receiver = findPrincipal(stanza.getTo().getBareJID().getFullQualifiedName());
        Principal sender = findPrincipal(stanza.getFrom().getBareJID().getFullQualifiedName());
        if (stanza.getSingleInnerElementsNamed("body") == null) return;
        String body = stanza.getSingleInnerElementsNamed("body").getInnerText().getText();
        // The body text must itself be well-formed XML. Text that is not XML makes parseBodyRoot
        // throw, and nothing is stored.
        Element root = parseBodyRoot(body);
        String type = root.attributeValue("type");
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("msg_body", body);
        record.put("user_sender_id", getValue(sender.getId()));
        record.put("user_sender_name", sender.getName());
        record.put("user_receiver_id", getValue(receiver.getId()));
        record.put("user_receiver_name", receiver.getName());
        // Sending time is stored as epoch milliseconds in text form.
        record.put("send_time", getValue(new Date().getTime()));
        record.put("msg_status", getValue(state));

        // Type mapping: Chat gives CHAT/POINT_POINT. NotifyMessage, MailDsBoxDeliver, any other
        // type and a missing type give NOTIFY/POINT_POINT. CalendarAlert gives NOTIFY/POINT_MORE.
        // The FCFATask types give WORKFLOW/POINT_MORE from the workflow system. TaskDeliver and
        // TaskAssigned return without storing anything.
        if ("Chat".equals(type)) {
            /*单对单消息(Chat)*/
            record.put("msg_type", getValue(MessageType.CHAT));
            record.put("msg_kind", getValue(MessageCategory.POINT_POINT));
            record.put("sys_sender", MessageSystem.MESSENGER);
        } else if ("NotifyMessage".equals(type)) {
            /*NotifyMessage*/
            record.put("msg_type", getValue(MessageType.NOTIFY));
            record.put("msg_kind", getValue(MessageCategory.POINT_POINT));
            record.put("sys_sender", MessageSystem.MESSENGER);
        } else if ("TaskDeliver".equals(type) || "TaskAssigned".equals(type)) {
            /*Task(*MBox)*/
            return;
        } else if ("FCFATaskAccepted".equals(type) || "FCFATaskAssigned".equals(type)) {
            /*－消息来自流程*/
            record.put("msg_type", getValue(MessageType.WORKFLOW));
            record.put("msg_kind", getValue(MessageCategory.POINT_MORE));
            record.put("sys_sender", MessageSystem.WORKFLOW);
        } else if ("CalendarAlert".equals(type)) {
            /*日历提醒*/
            record.put("msg_type", getValue(MessageType.NOTIFY));
            record.put("msg_kind", getValue(MessageCategory.POINT_MORE));
            record.put("sys_sender", MessageSystem.MESSENGER);
        } else if ("MailDsBoxDeliver".equals(type)) {
            /* 消息来自邮件服务 */
            record.put("msg_type", getValue(MessageType.NOTIFY));
            record.put("msg_kind", getValue(MessageCategory.POINT_POINT));
            record.put("sys_sender", MessageSystem.MESSENGER);
        } else {
            /*未知消息类型当作单对单 */
            record.put("msg_type", getValue(MessageType.NOTIFY));
            record.put("msg_kind", getValue(MessageCategory.POINT_POINT));
            record.put("sys_sender", MessageSystem.MESSENGER);
        }

        // The fallback session is set up before createEntity, so that call runs with login
        // information on this thread.
        if (!LoginSession.isLogined()) {/*当前操作的用户是虚拟登陆，需要加入用户登陆信息*/
            new LoginSession();
            LoginSession.backUse(null, 5L, 1L);
        }
        // The record keys are the MSGMessage properties that queryMessage and updateMessageState
        // filter on.
        DynamicEntityService.createEntity("MSGMessage", record, null);
    }

    /**
     * External general and parameter entities and external DTD loading are switched off, so
     * parsing a body never reads outside files or URLs.
     */
    private Element parseBodyRoot(String body) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader.read(new StringReader(body)).getRootElement();
    }

    /**
     * Builds HQL by pasting in each condition: String values go in single quotes and other values
     * go in as they are. The two conditions from getStanzasForBareJID give for example "from
     * MSGMessage where user_receiver_id=7 and msg_status=0  order by id", with the order of the
     * terms set by HashMap iteration. A null map gives no where clause.
     */
    private List<Map<String, Object>> queryMessage(Map<String, Object> conditions) throws Exception {
        SessionContext ctx = null;
        List<Map<String, Object>> items = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            Session session = ctx.getHibernateSession();
            StringBuffer buf = new StringBuffer();
            buf.append("from MSGMessage ");
            if (conditions != null) {
                buf.append("where ");
                Iterator<Map.Entry<String, Object>> ite = conditions.entrySet().iterator();
                // i counts the conditions already written, so "and " goes only before the second
                // and later ones.
                int i = 0;
                while (ite.hasNext()) {
                    Map.Entry<String, Object> entry = ite.next();
                    if (entry.getValue() instanceof String) {
                        if (i != 0) buf.append("and ");
                        buf.append(entry.getKey()).append("='").append(entry.getValue()).append("' ");
                    } else {
                        if (i != 0) buf.append("and ");
                        buf.append(entry.getKey()).append("=").append(entry.getValue()).append(" ");
                    }
                    i++;
                }
            }
            buf.append(" order by id");
            Query query = session.createQuery(buf.toString());
            items = query.list();
        } catch (Exception e) {
            // Rethrown to the caller; the finally block closes the session first.
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
        return items;
    }

    /**
     * 更改消息的状态
     *
     * @param user_receiver_id
     * @param msg_status
     * @throws Exception
     */
    private void updateMessageState(Long user_receiver_id, Long msg_status) throws Exception {
        // Without a receiver id there is nothing to update.
        if (user_receiver_id == null) return;

        SessionContext ctx = null;
        EntityTransaction tx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            Session session = ctx.getHibernateSession();
            tx = ctx.getEntityManager().getTransaction();
            // Begins and commits only when this call created the context; otherwise the statement
            // runs in the transaction of whoever created it.
            if (ctx.isCreater()) tx.begin();

            StringBuffer buf = new StringBuffer();
            // Only rows still RECEIVING for this receiver change, so rows with any other status
            // are left alone.
            buf.append("update MSGMessage set msg_status=:msg_status1 where msg_status=:msg_status and user_receiver_id=:user_receiver_id");
            Query query = session.createQuery(buf.toString());
            query.setParameter("msg_status1", msg_status);
            query.setParameter("msg_status", MessageState.RECEIVING);
            query.setParameter("user_receiver_id", user_receiver_id);
            query.executeUpdate();
            if (ctx.isCreater()) tx.commit();
        } catch (Exception e) {
            // Rolls back only a transaction this call began, and rethrows so getStanzasForBareJID
            // leaves the user's flag unset.
            if (ctx.isCreater()) tx.rollback();
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /*登录时更新queryMap*/
    public void handleEvent(Event event) throws Exception {
        // Each login sets the flag to false, so the next getStanzasFor after that login reads the
        // stored messages again.
        if ("login".equals(event.getType())) {
            Principal loginPrincipal = (Principal) event.getTarget();
            String queryKey = loginPrincipal.getLoginId() + "$" + loginPrincipal.getDomainName();
            queryMap.put(queryKey, false);
        }
    }

    /*
    * (non-Javadoc)
    * @see org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.OfflineStorageProvider#getStanzasFor(org.apache.vysper.xmpp.addressing.Entity)
    */
    public Collection<Stanza> getStanzasFor(Entity entity) {
        // Passes the entity's full qualified name as the key; getFullLoginId splits it at "@" and
        // findPrincipal caches by this exact string.
        return getStanzasForBareJID(entity.getFullQualifiedName());
    }

    /**
     * 消息状态
     */
    public static final class MessageState {
        /*消息状态：接收中*/
        public static final long RECEIVING = 0L;
        /*消息状态：已接收*/
        public static final long RECEIVED = 1L;
        /*消息状态:已删除*/
        public static final long DELETE = 2L;
    }

    /**
     * 消息类别
     */
    public static final class MessageCategory {
        /*单对单消息*/
        public static final long POINT_POINT = 1L;
        /*单对多消息*/
        public static final long POINT_MORE = 2L;
    }

    /**
     * 消息类型
     */
    public static final class MessageType {
        /*单对单消息(Chat)*/
        public static final long CHAT = 1L;
        /*系统通知信息*/
        public static final long NOTIFY = 2L;
        /*流程信息*/
        public static final long WORKFLOW = 3L;
    }

    /**
     * 消息系统
     */
    public static final class MessageSystem {
        /**
         * Stored as sys_sender: WORKFLOW for the FCFATask types, MESSENGER for every other type
         * that saveMsg stores.
         */
        public static final String WORKFLOW = "workflow";
        public static final String MESSENGER = "messenger";
    }
}
