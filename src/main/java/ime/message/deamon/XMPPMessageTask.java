/*
 * Runs one background thread that delivers queued user messages over XMPP through an XMPPRobot,
 * and answers the robot's callbacks for incoming chat. Other code fills four lock-free queues
 * through the add overloads. About every five minutes, or sooner after wakeup, run reconnects if
 * needed, opens a persistence context and drains sent messages into per-recipient received copies
 * before delivering those copies. Delivery tries the built-in IM account first, then the msn or qq
 * account from the user's record. Scenario messages are rendered by the RobotEngine loaded from
 * robot.xml in the constructor, and messages still undelivered stay queued, where getMessageList
 * can hand them to a polling client.
 */
package ime.message.deamon;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.message.entity.DomainReceivedMessage;
import ime.message.entity.DomainSendedMessage;
import ime.message.entity.Message;
import ime.message.entity.UserReceivedMessage;
import ime.message.entity.UserSendedMessage;
import ime.message.robot.AbstractScenario;
import ime.message.robot.MessageProvider;
import ime.message.robot.RobotEngine;
import ime.message.robot.RobotListener;
import ime.message.robot.ScenarioSession;
import ime.message.robot.XMPPRobot;
import ime.message.robot.XMPPRobot.IMType;
import ime.security.entity.Principal;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * 为所有客户端提供消息发送通知
 */
public class XMPPMessageTask extends Thread implements RobotListener,
        MessageProvider {

    /** org.apache.log4j.Logger */
    private static Logger logger = Logger.getLogger(XMPPMessageTask.class
            .getName());

    /** 用户信息中的msn字段 */
    public final static String MSN_FIELD = "msn";

    /** 用户信息中的qq字段 */
    public final static String QQ_FIELD = "qq";

    /** 是否已经被停止 */
    private boolean finish = false;

    /** 表名当前线程的状态 */
    private String info = "正在启动";

    // 表明当前线程是否正在休眠
    private boolean isSleeping = false;

    /** 应用域名 */
    private String appName;

    /** XMPP服务地址 */
    private String xmppServerAddress = "localhost";

    /** 服务器端口 */
    private int xmppServerPort = 5222;

    /** 消息中心用户名，用于登陆服务器 */
    private String messengerUser = "messenger";

    /** 消息中心的密码 */
    private String messengerPassword = "messenger";

    /** 微软、QQ消息是否整合 */
    private boolean isIntergrate = true;

    /** 任务静态实例 */
    private static XMPPMessageTask task = null;

    // 内部邮件消息
    private Queue<DomainReceivedMessage> recvEMessage;

    /**
     * Received copies waiting for delivery. They come from add and from the sendRoleMessage
     * fan-out, and are drained by processUserReceivedMessage and getMessageList. Like the other
     * queues it is a ConcurrentLinkedQueue, so other threads can offer to it while run polls it.
     */
    private Queue<UserReceivedMessage> recvUMessage;

    private Queue<DomainSendedMessage> sendEMessage;

    /**
     * Sent messages whose receiverRole is set are expanded into one received copy per principal
     * holding that role. Messages without a role are polled and dropped.
     */
    private Queue<UserSendedMessage> sendUMessage;

    // 消息存储规则
    private Map<String, Boolean> msgtypeSave = new HashMap<String, Boolean>();

    /**
     * The single connection shared by the run loop and the robot callbacks. The constructor
     * registers this task as both its listener and its message provider.
     */
    private XMPPRobot robot = new XMPPRobot();

    /**
     * Stays null when robot.xml cannot be read. Then connect skips gateway registration, and
     * messageReceived and userAvailable return null.
     */
    private RobotEngine robotEngine = null;

    /**
     * Parses message bodies. It is used only from the run thread, through
     * processUserReceivedMessage.
     */
    private SAXReader xreader = new SAXReader();

    /**
     * Private, so the only way in is instance(). Each robot.xml property overrides its default
     * only when present, except server.address, which is assigned as read. A missing address
     * therefore leaves null, and run stops at once.
     */
    private XMPPMessageTask() {
        recvEMessage = new ConcurrentLinkedQueue<DomainReceivedMessage>();
        recvUMessage = new ConcurrentLinkedQueue<UserReceivedMessage>();
        sendEMessage = new ConcurrentLinkedQueue<DomainSendedMessage>();
        sendUMessage = new ConcurrentLinkedQueue<UserSendedMessage>();

        // 消息正文不加载外部实体
        try {
            // With external general and parameter entities and external DTD loading off, a DOCTYPE
            // in a body cannot pull in other files or URLs while parsing. If the parser rejects a
            // feature, the error is logged and construction goes on.
            xreader.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            xreader.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            xreader.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
        }
        catch (Exception e) {
            logger.error(e);
        }

        try {
            // getResource returns a URL-encoded path, for example a space as %20, so it is decoded
            // before it is used as a file path. If robot.xml is not on the classpath, the
            // exception is caught below and the address keeps "localhost".
            String path = URLDecoder.decode(this.getClass().getResource(
                    "/robot.xml").getPath(), "UTF-8");
            robotEngine = new RobotEngine(path);

            this.xmppServerAddress = robotEngine.getProperty("server.address");
            String tmp = robotEngine.getProperty("server.port");
            if (tmp != null) {
                // A non-numeric port throws here, and the catch below skips every later setting,
                // including listener registration.
                this.xmppServerPort = Integer.valueOf(tmp);
            }

            tmp = robotEngine.getProperty("server.username");
            if (tmp != null) {
                this.messengerUser = tmp;
            }

            tmp = robotEngine.getProperty("server.password");
            if (tmp != null) {
                this.messengerPassword = tmp;
            }

            // Only the exact text "false" turns integration off. Any other value, "FALSE"
            // included, keeps it on.
            tmp = robotEngine.getProperty("server.intergrate");
            if (tmp != null && tmp.equals("false")) {
                this.isIntergrate = false;
            }
            else {
                this.isIntergrate = true;
            }

            tmp = robotEngine.getProperty("info.inviteMessage");
            if (tmp != null) {
                this.robot.setInviteMessage(tmp);
            }
            this.robot.addRobotListener(this);
            this.robot.setMessageProvider(this);
        }
        catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Returns the shared task, building it on the first call, which is when robot.xml is read.
     */
    public static XMPPMessageTask instance() {
        if (task == null) {
            task = new XMPPMessageTask();
        }
        return task;
    }

    /**
     * Only an explicit true counts. A type with no entry is treated as not saved.
     */
    public boolean isMessageSave(String msgType) {
        Boolean save = this.msgtypeSave.get(msgType);
        if (save == null || !save) {
            return false;
        }
        return true;
    }

    /**
     * Offering does not start processing. run picks the message up when it next wakes, and wakeup
     * makes that sooner.
     */
    public void add(DomainReceivedMessage msg) {
        this.recvEMessage.offer(msg);
    }

    public void add(DomainSendedMessage msg) {
        this.sendEMessage.offer(msg);
    }

    public void add(UserReceivedMessage msg) {
        this.recvUMessage.offer(msg);
    }

    public void add(UserSendedMessage msg) {
        this.sendUMessage.offer(msg);
    }

    @Override
    public void run() {
        try {
            // Ends the thread before any connection attempt and marks it finished, so isFinish
            // reports true.
            if (this.xmppServerAddress == null
                    || this.xmppServerAddress.length() == 0) {
                this.info = "已经停止";
                this.finish = true;
                logger.info("没有指定服务器地址");
                return;
            }

            /*
             * messengerUser为用户模式时将添加@domain
             */
            if (this.isIntergrate && this.messengerUser.indexOf("@") == -1) {
                // The domain name is appended to a bare user. For example, "messenger" with domain
                // name "corp" becomes "messenger@corp", which connect then sends as
                // "messenger#corp".
                this.appName = Environment.instance().getDomain(1L).getName();
                StringBuilder builder = new StringBuilder();
                builder.append(this.messengerUser).append("@")
                        .append(this.appName);
                this.messengerUser = builder.toString();
            }

            SessionContext com;
            EntityManager manager;
            EntityTransaction tx;

            // The result of the first attempt is ignored, because the loop checks isConnected and
            // retries.
            connect(this.xmppServerAddress, this.xmppServerPort,
                    this.messengerUser, this.messengerPassword);
            while (!this.finish) {
                try {
                    // After a failed reconnect it waits 60 s and retries, and continue skips queue
                    // work while offline.
                    if (!robot.isConnected()) {
                        logger.info("reconnecte robot");
                        if (!this.connect(this.xmppServerAddress,
                                this.xmppServerPort, this.messengerUser,
                                this.messengerPassword)) {
                            sleep(60000);
                            continue;
                        }
                    }

                    // A persistence context is opened only when at least one queue has work.
                    if (recvEMessage.size() > 0 || recvUMessage.size() > 0
                            || sendEMessage.size() > 0
                            || sendUMessage.size() > 0) {
                        com = null;
                        try {
                            com = EntityManagerUtil.currentContext();

                            manager = com.getEntityManager();
                            tx = manager.getTransaction();
                            try {
                                // Only the code that created the context begins and commits; a
                                // joined context leaves the transaction to its owner. Sent
                                // messages go first so their role fan-out copies are delivered by
                                // processUserReceivedMessage in the same pass.
                                if (com.isCreater()) {
                                    tx.begin();
                                }
                                processUserSendedMessage(manager);
                                processDomainReceivedMessage(manager);
                                processDomainSendedMessage(manager);
                                processUserReceivedMessage(manager);
                                if (com.isCreater()) {
                                    tx.commit();
                                }
                            }
                            catch (Exception e) {
                                // Rollback, then rethrow to the catch below, which logs. The
                                // process methods have already re-queued what they took off.
                                tx.rollback();
                                throw e;
                            }
                        }
                        catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                        finally {
                            EntityManagerUtil.closeSession(com);
                        }
                    }
                    // isSleeping is set just before the five-minute sleep (300000 ms), so wakeup
                    // interrupts only this wait and never queue processing or the 60 s reconnect
                    // wait.
                    this.robot.updatePresence(Presence.Type.available, "");
                    isSleeping = true;
                    sleep(300000);
                }
                catch (InterruptedException e) {
                    try {
                        // wakeup and stopTask both land here. stopTask has already set finish, so
                        // after the 1 s pause the loop condition ends the thread, while a plain
                        // wakeup starts a new cycle.
                        sleep(1000);
                    }
                    catch (Exception e2) {
                    }
                }
                catch (Exception e) {
                    // Any other error in a cycle is logged, and the loop waits 20 s before trying
                    // again.
                    logger.error(e.getMessage(), e);

                    try {
                        sleep(20000);
                    }
                    catch (Exception e2) {
                    }
                }
                finally {
                    // Cleared on every way out of a cycle, so a later wakeup cannot interrupt
                    // non-sleep work.
                    isSleeping = false;
                }
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            this.info = e.getMessage();
        }
        finally {
            // The connection is closed on every exit, normal or failed.
            if (this.robot.isConnected()) {
                this.robot.close();
            }
        }

        // Set after cleanup, so getInfo changes from the stopping text only once the robot is
        // closed.
        this.info = "已经停止";
        finish = true;
    }

    private boolean connect(String server, int port, String username,
            String password) throws Exception {
        try {
            // The login name swaps "@" for "#", for example "messenger@corp" becomes
            // "messenger#corp". After login, each gateway listed by the engine is registered.
            this.robot.connect(server, port, username.replace("@", "#"), password);
            if (this.robotEngine != null) {
                for (RobotEngine.IMEntry entry : this.robotEngine.getIMEntryList()) {
                    this.robot.setGatewayRegistration(entry.name,
                            entry.username, entry.password);
                }
            }
            return true;
        }
        catch (XMPPException e) {
            logger.error(e);
            // Only XMPPException yields false. Other exceptions propagate: from the first connect
            // they end the thread, and inside the loop they take the 20 s retry path.
            return false;
        }
    }

    public void wakeup() {
        // When the thread is not in its long sleep, the call does nothing and queued messages wait
        // for the next cycle.
        if (isSleeping) {
            this.interrupt();
        }
    }

    public boolean isFinish() {
        return finish;
    }

    public String getInfo() {
        return info;
    }

    public void stopTask() {
        // finish is set before the interrupt so the woken loop sees it and exits.
        finish = true;
        info = "正在停止";
        this.interrupt();
    }

    private void processDomainReceivedMessage(EntityManager em) {
    }

    private void processDomainSendedMessage(EntityManager em) {
    }

    private void processUserSendedMessage(EntityManager em) throws Exception {
        if (sendUMessage.size() == 0) {
            return;
        }

        UserSendedMessage message;
        while ((message = sendUMessage.poll()) != null) {
            // Messages without a receiver role are consumed here without further action.
            if (message.getReceiverRole() != null) {
                // A persisted sent message is reloaded before fan-out so the copies take the
                // stored body, title and role. It was queued from another context, so it is
                // read again in this one.
                if (message.getId() > 0) {
                    try {
                        message = em.find(UserSendedMessage.class, message.getId());
                    }
                    catch (Exception e) {
                        // kept for the next pass
                        sendUMessage.offer(message);
                        throw e;
                    }
                }
                // Fans the message out into recvUMessage, which processUserReceivedMessage drains
                // next in the same transaction.
                this.sendRoleMessage(em, message);
            }
        }
    }

    private void processUserReceivedMessage(EntityManager em) throws Exception {
        if (this.recvUMessage.size() == 0) {
            return;
        }

        UserReceivedMessage message = null;
        Map<String, Object> user;
        Map<String, Object> data = new HashMap<String, Object>();
        // Slot 0 holds the msn account and slot 1 the qq account. Both slots are reset for each
        // message, and the same two IMRegister objects are reused, with username overwritten.
        IMRegister[] registers = new IMRegister[2];
        IMRegister mRegister = new IMRegister();
        IMRegister qRegister = new IMRegister();

        mRegister.imtype = XMPPRobot.IMType.msn;
        qRegister.imtype = XMPPRobot.IMType.qq;
        boolean result;
        String msnAccount;
        String qqAccount;
        List<UserReceivedMessage> sendList = new ArrayList<UserReceivedMessage>();
        try {
            // A message is taken off the queue here. It comes back only through sendList when the
            // direct send fails or the pass fails before it is delivered.
            while ((message = this.recvUMessage.poll()) != null) {
                if (message.getOwner() == null) {
                    // 收件箱没有对应的用户,不发送
                    continue;
                }
                result = false;

                registers[0] = null;
                registers[1] = null;

                // No user record means no external accounts, so only the built-in IM address is
                // tried.
                user = findUser(message.getOwner().getId(), em);
                if (user != null) {
                    msnAccount = (String) user.get(MSN_FIELD);
                    qqAccount = (String) user.get(QQ_FIELD);
                    if (msnAccount != null && (msnAccount = msnAccount.trim()).length() > 0) {
                        mRegister.username = msnAccount;
                        registers[0] = mRegister;
                    }
                    if (qqAccount != null && (qqAccount = qqAccount.trim()).length() > 0) {
                        qRegister.username = qqAccount;
                        registers[1] = qRegister;
                    }
                }

                try {
                    // A body that is not XML throws, and the catch below sends it on to the direct
                    // send.
                    Document doc = this.xreader
                            .read(new StringReader(message.getBody()));

                    Element root = doc.getRootElement();
                    // A body rooted at message takes the scenario path. Every outcome of that path
                    // ends in continue, so such a message never reaches the direct send and is not
                    // added to sendList, even when nothing was sent.
                    if (doc.getRootElement().getName().equals("message")) {
                        String scenarioName = root.attributeValue("scenario");
                        String commandName = root.attributeValue("action");

                        AbstractScenario scenario = this.robotEngine
                                .getScenario(scenarioName);
                        if (scenario != null) {
                            // data is reused, so it is cleared for each message. Children are
                            // flattened by element name, and a later duplicate wins: <message
                            // scenario="s" action="a"><x>1</x><x>2</x></message> gives x=2. A
                            // title then overrides any child named head.
                            data.clear();
                            for (Element ele : root.elements()) {
                                data.put(ele.getName(), ele.getText());
                            }
                            if (message.getTitle() != null) {
                                data.put("head", message.getTitle());
                            }
                            Long id = message.getOwner().getId();
                            // One session per owner id is kept by the engine, created on the
                            // owner's first scenario message.
                            ScenarioSession session = this.robotEngine.getSession(id);
                            if (session == null) {
                                session = this.robotEngine.createSession(id, this
                                        .findUser(id, em), scenario);
                            }

                            String tmp;
                            // The scenario text is rendered separately for each IM type with that
                            // type's gateway entry. result is true once any send succeeds.
                            for (int i = 0; i < registers.length; i++) {
                                if (registers[i] != null) {
                                    tmp = scenario.enter(session, commandName, data,
                                            this.robotEngine.getIMEntry(registers[i].imtype
                                                    .name()));
                                    if (tmp != null
                                            && this.robot.sendMessage(
                                                    registers[i].username,
                                                    registers[i].imtype, tmp)) {
                                        result = true;
                                    }
                                }
                            }

                            if (result) {
                                delivered(em, message);
                            }
                        }
                        continue;
                    }
                }
                catch (Exception e) {
                    // If a send already succeeded before the error, the direct send is skipped so
                    // the user is not messaged twice.
                    if (result) {
                        continue;
                    }
                }

                // 不是场景消息时直接发送，失败的留待下次
                if (sendMessage(message, registers, false)) {
                    delivered(em, message);
                }
                else {
                    sendList.add(message);
                }
            }
        }
        catch (Exception e) {
            // The message in hand when the pass failed is kept for the next pass, unless it
            // was already delivered.
            if (message.getState() != 4) {
                sendList.add(message);
            }
            throw e;
        }
        finally {
            // Undelivered messages are re-queued only after the loop, also when the pass
            // fails. Offering them back inside the loop would let poll return them again and
            // never end.
            this.recvUMessage.addAll(sendList);
        }
    }

    /**
     * Marks the message with state 4, which the catch in processUserReceivedMessage checks. Only
     * persisted messages (id > 0) touch the database: saved types are merged, others are merged
     * first because remove needs a managed instance.
     */
    private void delivered(EntityManager em, UserReceivedMessage message) {
        message.setState(4);
        if (message.getId() > 0) {
            if (isMessageSave(message.getMessageType())) {
                em.merge(message);
            }
            else {
                em.remove(em.merge(message));
            }
        }
    }

    /**
     * Creates one queued copy per principal holding the role. The receiver is loginId@domain, for
     * example "u1" in domain "corp" gives "u1@corp". Copies get state 3 and are only queued, not
     * persisted. Errors are logged and swallowed, so the sent message, already polled, is not
     * retried.
     */
    private void sendRoleMessage(EntityManager em, UserSendedMessage send) {
        try {
            Query query = em
                    .createQuery("from Principal p where :roleId = p.roles.id");
            query.setParameter("roleId", send.getReceiverRole().getId());

            Domain domain = Environment.instance().getDomain(
                    send.getReceiverRole().getDomain().getId());
            UserReceivedMessage msg;
            StringBuilder builder = new StringBuilder();
            String addres = "@" + domain.getName();
            for (Principal p : (List<Principal>) query.getResultList()) {
                msg = new UserReceivedMessage();
                msg.setBody(send.getBody());
                msg.setMessageType(send.getMessageType());
                builder.setLength(0);
                builder.append(p.getLoginId()).append(addres);
                msg.setReceiver(builder.toString());
                msg.setSender(send.getSender());
                msg.setServerFrom(send.getServerFrom());
                msg.setState(3);
                msg.setTitle(send.getTitle());
                msg.setOwner(p);
                this.recvUMessage.offer(msg);
            }
            sendUMessage.remove(Long.valueOf(send.getId()));
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    protected boolean sendMessage(Message msg, IMRegister[] registers,
            boolean isToApplication) {
        try {
            // The receiver's "@" becomes "*" under the server's domain, so "u1@corp" with server
            // "localhost" is addressed as "u1*corp@localhost".
            String tmp = msg.getReceiver().replace("@", "*");
            StringBuilder builder = new StringBuilder();
            builder.append(tmp).append("@").append(this.xmppServerAddress);
            tmp = builder.toString();
            IMRegister register;
            // The built-in IM is tried only when that user is available. Then the registers are
            // tried in order, msn before qq, and the first success wins.
            if (this.robot.isUserAvailable(tmp, XMPPRobot.IMType.buildinIM)) {
                if (this.robot.sendMessage(tmp, XMPPRobot.IMType.buildinIM,
                        msg.getBody())) {
                    return true;
                }
            }

            for (int i = 0; i < registers.length; i++) {
                register = registers[i];
                if (register != null
                        && this.robot.sendMessage(register.username,
                                register.imtype, msg.getBody())) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            // Any error counts as not sent, so the caller keeps the message queued.
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized List<String> getMessageList(String user, IMType type) {
        // The robot calls this for a client asking for its messages. It finds the owner by IM
        // address, takes that owner's queued copies off the queue, and returns their bodies in
        // queue order, or null when there are none. synchronized orders these calls among
        // themselves, not against the run loop's polling, and delivered is not called for the
        // returned messages.
        SessionContext com = null;
        try {
            com = EntityManagerUtil.currentContext();
            Map<String, Object> users = this.findIMOwner(user, type, com
                    .getEntityManager());
            if (users == null) {
                return null;
            }
            // The owner is matched by the operator_id value of the found record.
            Long id = (Long) users.get("operator_id");
            if (id == null) {
                return null;
            }

            List<UserReceivedMessage> msgs = new ArrayList<UserReceivedMessage>();
            for (UserReceivedMessage msg : this.recvUMessage) {
                if (msg.getOwner() != null && msg.getOwner().getId() == id.longValue()) {
                    msgs.add(msg);
                }
            }

            if (msgs.size() == 0) {
                return null;
            }

            List<String> results = new ArrayList<String>();
            for (UserReceivedMessage msg : msgs) {
                this.recvUMessage.remove(msg);
                results.add(msg.getBody());
            }
            return results;
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        finally {
            EntityManagerUtil.closeSession(com);
        }
    }

    /**
     * Returns the first matching record, or null when none matches.
     */
    private Map<String, Object> findUser(long operatorId, EntityManager manager)
            throws Exception {
        Query query = manager
                .createQuery("from Employee e where e.operator_id = :principalId");
        query.setParameter("principalId", operatorId);
        List<Map<String, Object>> users = query.getResultList();
        if (users.size() == 0) {
            return null;
        }

        return users.get(0);
    }

    /**
     * 根据IM地址获取用户信息.
     * @param username IM地址
     * @param type IM类型
     * @param em 入口
     * @return 用户
     */
    private Map<String, Object> findIMOwner(String username, IMType type,
            EntityManager em) throws Exception {
        StringBuilder builder = new StringBuilder();
        // The column is chosen by IM type: an msn address gives "from Employee e where
        // e.msn=:username".
        builder.append("from Employee e where e.");
        if (type == IMType.msn) {
            builder.append(MSN_FIELD);
        }
        else if (type == IMType.qq) {
            builder.append(QQ_FIELD);
        }
        builder.append("=:username");
        Query query = em.createQuery(builder.toString());
        query.setParameter("username", username);

        List<Map<String, Object>> users = query.getResultList();
        if (users.size() == 0) {
            return null;
        }

        return users.get(0);
    }

    @Override
    public String messageReceived(String username, IMType type, String message) {
        // Robot callback for an incoming chat line. The sender is resolved by IM account, and the
        // trimmed text goes to the engine with that type's gateway entry. The engine's reply is
        // returned, or null for an unknown sender or an error.
        if (this.robotEngine == null || message == null) {
            return null;
        }

        SessionContext com = null;
        try {
            com = EntityManagerUtil.currentContext();
            Map<String, Object> user = findIMOwner(username, type, com
                    .getEntityManager());
            if (user == null) {
                return null;
            }

            return this.robotEngine.messageReceived(user, message.trim(),
                    this.robotEngine.getIMEntry(type.name()));
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        finally {
            // Each callback opens and closes its own persistence context, apart from the run
            // loop's.
            EntityManagerUtil.closeSession(com);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String userAvailable(String username, IMType type) {
        // Called when a contact comes online. It returns whatever the engine produces for that
        // user, or null when the engine or user is missing or the lookup fails.
        if (this.robotEngine == null) {
            return null;
        }

        SessionContext com = null;
        try {
            com = EntityManagerUtil.currentContext();
            Map<String, Object> user = findIMOwner(username, type, com
                    .getEntityManager());
            if (user == null) {
                return null;
            }

            return this.robotEngine.userAvailable(user, this.robotEngine
                    .getIMEntry(type.name()));
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        finally {
            EntityManagerUtil.closeSession(com);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean userSubscribe(String username, IMType type) {
        // Every subscription request is accepted, whoever sends it.
        return true;
    }

    /**
     * {@linkplain ime.message.robot.XMPPRobot}
     * @return 机器人实例
     */
    public XMPPRobot getXMPPRobot() {
        return this.robot;
    }

    /**
     * Pairs an external account name with its IM type for one send attempt in sendMessage or the
     * scenario path.
     */
    private class IMRegister {

        public String username;

        public IMType imtype;

        public IMRegister() {
        }
    }
}
