/*
 * Stores, counts, lists and routes messages between users, roles and domains, and keeps the chat
 * history that the embedded XMPP server writes. The send methods work out the sender from the
 * login session. They build a sent record and, when the receiver can be found, a received copy.
 * Both are persisted under the caller's transaction rules, and the result is handed to the
 * XMPPMessageTask queue, which is then woken. The count and list methods read those records back
 * by owner and state. storageMessage, setMessageState and the two queryMessage methods work
 * instead on the MSGMessage records tied to the Vysper offline storage provider. Each public
 * method opens the current SessionContext and closes it in its finally block, so nothing holds a
 * session between calls.
 */
package ime.message.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import flex.messaging.MessageBroker;
import flex.messaging.messages.AsyncMessage;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.services.DomainService;
import ime.message.MessageFilter;
import ime.message.deamon.XMPPMessageTask;
import ime.message.entity.DomainReceivedMessage;
import ime.message.entity.DomainSendedMessage;
import ime.message.entity.Message;
import ime.message.entity.UserReceivedMessage;
import ime.message.entity.UserSendedMessage;
import ime.message.event.PartHandler;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.entity.Principal;
import ime.security.entity.Role;
import ime.security.services.PrincipalService;
import ime.xmpp.vysper.IMEOfflineStorageProvider;
import ime.xmpp.vysper.VysperServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.OfflineStorageProvider;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.hibernate.Session;

public class MessageService {
    /**
     * Key of a login-session attribute. When it holds a sender name, the send methods use it as
     * the sender identity and skip their permission check; otherwise the logged-in user or domain
     * is the sender.
     */
    public final static String CURRENT_SENDER = "_current_sender_";
    
    /**
     * Values of the msgType argument in the count and list methods. The send methods also write
     * MSG_SENDFAILED, whose value is 1, into a sent record's state.
     */
    private final static int MSG_RECEIVED = 0;
    private final static int MSG_SENDFAILED = 1;
    private static Logger logger = Logger.getLogger(MessageService.class.getName());
    
    /**
     * Shared lookup used by queryMessage and queryMessageCount to turn user names into principals;
     * the send methods create their own local instance instead.
     */
    private PrincipalService service = new PrincipalService();

    public MessageService() {
    }

    /**
     * 获取当前用户未读或发送失败的消息数目
     * @param msgType 0表示收到的未读消息，1表示发送失败的消息
     * @return
     * @throws Exception
     */
    public long getUserMessageCount(int msgType) throws Exception {
        SessionContext context = null;
        try {
            // The context is opened first so the finally block can close it on every path,
            // including the early return of 0.
            context = EntityManagerUtil.currentContext();
            EntityManager em = context.getEntityManager();
            Query q;
            // msgType 0 counts received messages in state 3 and msgType 1 counts sent messages in
            // state 2, both owned by the current principal; any other value returns 0 without
            // touching the database.
            if (msgType==MSG_RECEIVED){
               q = em.createQuery("select count(*) from UserReceivedMessage m where m.state = :state and m.owner.id = :ownerId");
               q.setParameter("ownerId", LoginSession.currentPrincipalId());
               q.setParameter("state", 3);
            } else if(msgType==MSG_SENDFAILED){
               q = em.createQuery("select count(*) from UserSendedMessage m where m.state = :state and m.owner.id = :ownerId"); 
               q.setParameter("ownerId", LoginSession.currentPrincipalId());
               q.setParameter("state", 2); 
            } else  {
                return 0;
            }                        
            // The count query yields a Long, so the cast unboxes straight into the long return
            // value.
            return (Long)q.getSingleResult();
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(context);
        }
    }
    
    /**
     * 获取当前用户的消息列表
     * @param msgType 0表示收到的未读消息，1表示发送失败的消息
     * @param firstResult
     * @param maxResults
     * @return
     * @throws Exception
     */
    public List<UserReceivedMessage> getUserMessages(int msgType,int firstResult, int maxResults) throws Exception {
        SessionContext context = null;
        try {
            context = EntityManagerUtil.currentContext();
            EntityManager em = context.getEntityManager();            
            Query q ;
            // Uses the same state and owner selection as getUserMessageCount, so a page drawn here
            // agrees with that count. For msgType 1 the rows are UserSendedMessage entities,
            // carried in the same raw list.
            if (msgType==MSG_RECEIVED){
              q = em.createQuery("from UserReceivedMessage m where m.state = :state and m.owner.id = :ownerId");
              q.setParameter("ownerId", LoginSession.currentPrincipalId());
              q.setParameter("state", 3);
            } else if(msgType==MSG_SENDFAILED){
              q = em.createQuery("from UserSendedMessage m where m.state = :state and m.owner.id = :ownerId");  
              q.setParameter("ownerId", LoginSession.currentPrincipalId());
              q.setParameter("state", 2);
            } else {
              return new ArrayList();
            }
            // firstResult is a zero-based offset. For example, firstResult 20 with maxResults 10
            // returns the 21st to 30th matching rows.
            q.setFirstResult(firstResult);
            q.setMaxResults(maxResults);
            return q.getResultList();
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(context);
        }
    }

    /**
     * 获取贵方未读或发送失败的消息数目
     * @param msgType 0表示收到的未读消息，1表示发送失败的消息
     * @return
     * @throws Exception
     */
    public long getDomainMessageCount(int msgType) throws Exception {
        SessionContext context = null;
        try {
            context = EntityManagerUtil.currentContext();
            EntityManager em = context.getEntityManager();
            // The permission check runs before the domain is read, so a caller without
            // EnterpriseMessage.read gets no domain data at all.
            Service.checkPermission(context, "EnterpriseMessage.read", false);
            // The owning domain comes only from the login session; a null id means no enterprise
            // is logged in and the method throws instead of counting.
            Long domainId = LoginSession.currentDomainId();
            if(domainId == null)
                throw new BusinessException("Enterprise.NoEnterprise", "无法获取当前登入的企业信息。");
            Query q;
            // Same state mapping as the user variant (received 3, sent 2), but filtered by the
            // domain id rather than the principal id.
            if (msgType==MSG_RECEIVED){
               q = em.createQuery("select count(*) from DomainReceivedMessage m where m.state = :state and m.owner.id = :ownerId");
               q.setParameter("ownerId", domainId);
               q.setParameter("state", 3);
            } else if(msgType==MSG_SENDFAILED){                
               q = em.createQuery("select count(*) from DomainSendedMessage m where m.state = :state and m.owner.id = :ownerId");     
               q.setParameter("ownerId", domainId);
               q.setParameter("state", 2);
            }  else {
                return 0;
            }                                        
            return (Long)q.getSingleResult();
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(context);
        }        
    }    
    
    /**
     * 获取贵方消息
     * @param msgType 0表示收到的未读消息，1表示发送失败的消息
     * @param firstResult
     * @param maxResults
     * @return
     * @throws Exception
     */
    public List<DomainReceivedMessage> getDomainMessage(int msgType,int firstResult, int maxResults) throws Exception {
        SessionContext context = null;
        try {
            context = EntityManagerUtil.currentContext();
            EntityManager em = context.getEntityManager();
            // Same permission and domain checks as getDomainMessageCount, run in the same order
            // before any query is built.
            Service.checkPermission(context, "EnterpriseMessage.read", false);
            
            Long domainId = LoginSession.currentDomainId();
            if(domainId == null)
                throw new BusinessException("Enterprise.NoEnterprise", "无法获取当前登入的企业信息。");
            Query q;
            
            if (msgType==MSG_RECEIVED){
                q = em.createQuery("from DomainReceivedMessage m where m.state = :state and m.owner.id = :ownerId");
                q.setParameter("ownerId", domainId);
                q.setParameter("state", 3);
            } else if (msgType == MSG_SENDFAILED){ 
                q = em.createQuery("from DomainSendedMessage m where m.state = :state and m.owner.id = :ownerId");
                q.setParameter("ownerId", domainId);
                q.setParameter("state", 2);                
            } else {
                return new ArrayList();
            }
            // Paging works as in getUserMessages; an unknown msgType has already returned an empty
            // list before this point.
            q.setFirstResult(firstResult);
            q.setMaxResults(maxResults);
            return q.getResultList();
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(context);
        }
    }

    /**
     * 发送消息给用户
     * @param message
     * @param receiver
     * @param save
     * @throws Exception
     */
    public void sendToUser(Message message, String receiver, boolean save) throws Exception{
        SessionContext context = null;
        try {
            context = EntityManagerUtil.currentContext();
            
            EntityManager em = context.getEntityManager();
            PrincipalService service = new PrincipalService();
            Principal senderPrincipal;
            // Sender resolution: with no CURRENT_SENDER attribute, UserMessage.send is checked and
            // the full login id becomes the sender. With the attribute set, that string is parsed
            // as name@domain.
            String sender = (String)LoginSession.getCurrentAttribute(CURRENT_SENDER);
            if(sender == null || sender.length() == 0) { 
                Service.checkPermission(context, "UserMessage.send");
                sender = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
                if(sender == null || sender.length() == 0)
                    throw new BusinessException("User.NoUser", "无法获取当前登入的用户信息。");
                // getReference gives a lazy reference to the current principal. It is only needed
                // as the owner of the sent record, so the row is not loaded here.
                senderPrincipal = em.getReference(Principal.class, LoginSession.currentPrincipalId());
            } else {
                // The sender string must split on "@" into exactly two parts. For example, "a@b"
                // leads to findPrincipal("a", "b"), while "a" or "a@b@c" throws
                // Message.NoSendUser.
                String[] x = sender.split("@");
                if(x.length != 2)
                    throw new BusinessException("Message.NoSendUser", "无法确定消息的发送者。");
                senderPrincipal = service.findPrincipal(x[0], x[1]);                
            }
            // The live push happens before the robot check and before anything is saved, so the
            // receiver is notified even when the method later returns early or fails.
            sendMessage(receiver, message.getBody());
            // Unless the service.robot property is exactly the string "true", the method stops
            // here: nothing is persisted and nothing is queued for XMPP delivery.
            if(!"true".equals(PartHandler.getProperties().get("service.robot"))) return;        
            // A message without a serverFrom takes the name of the domain with id 1 from the
            // Environment.
            if(message.getServerFrom() == null) 
                message.setServerFrom(Environment.instance().getDomain(1L).getName());
            message.setSender(sender);
            message.setReceiver(receiver);            
            UserSendedMessage sendMsg = new UserSendedMessage();
            // beanCopy fills the new entity from the message's fields; the sent record then gets
            // the sender as owner and starts in state 0.
            EntityManagerUtil.beanCopy(message, sendMsg);
            sendMsg.setOwner(senderPrincipal);
            sendMsg.setState(0);
            UserReceivedMessage receivedMsg = null;
            // The receiver must also be name@domain. Because the push above has already run, a
            // malformed receiver throws only after it was notified.
            String[] x = receiver.split("@");
            if(x.length != 2)
                throw new BusinessException("Message.ErrReceiveUser", "消息接收帐户错误。");

            // The variable is reused to hold the receiving principal. sendMsg already holds the
            // sender as its owner, so this does not change the sent record.
            senderPrincipal = service.findPrincipal(x[0], x[1]);
            // When the receiver exists, a received copy in state 3 (the unread state the list
            // methods query) is built and the sent record's state goes from 0 to 1. When the
            // receiver is unknown, only the sent record exists and it stays at 0.
            if(senderPrincipal != null) {                
                receivedMsg = new UserReceivedMessage();              
                EntityManagerUtil.beanCopy(message, receivedMsg);
                receivedMsg.setOwner(senderPrincipal);
                receivedMsg.setState(3);
                sendMsg.setState(MSG_SENDFAILED);
            }
            // With save false nothing is persisted, but the queue and filter steps below still run
            // with the unsaved entities.
            if(save) {//时刻注意事务的处理                
                EntityTransaction transaction = em.getTransaction();
                try {
                    // Only the code that created the context begins, commits or rolls back. When
                    // this runs inside an enclosing context, that caller owns the transaction and
                    // decides the final outcome.
                    if(context.isCreater())
                        transaction.begin();
                    em.persist(sendMsg);
                    if(receivedMsg != null)                
                        em.persist(receivedMsg);                    
                    if(context.isCreater())
                        transaction.commit();
                } catch(Exception ex) {                    
                    // On failure a context creator rolls back before rethrowing. A nested caller's
                    // transaction is left to the enclosing code.
                    if(context.isCreater()) transaction.rollback();
                    throw ex;
                }            
            }
            // When there is a received copy, the filter is told about it and the copy is queued.
            // Otherwise the sent record is queued. wakeup follows the add so the task sees the new
            // item.
            if(receivedMsg != null) {
                MessageFilter.instance().onMessageReceived(receivedMsg, receiver);
                XMPPMessageTask.instance().add(receivedMsg);
            } else {
                XMPPMessageTask.instance().add(sendMsg);
            }
            XMPPMessageTask.instance().wakeup();
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(context);
        }
    }
    
    /**
     * Sends one message addressed to a role rather than to a user. Only a sent record is built,
     * with the role name as receiver and the role attached, and it is always persisted before
     * being queued. Unlike sendToUser, there is no live push and no received copy.
     */
    public void sendToRole(String msgType, String title, String body, long recvRoleId, List<Long> sender) throws Exception {
        SessionContext context = null;
        try {
            context = EntityManagerUtil.currentContext();
            
            EntityManager em = context.getEntityManager();
            PrincipalService service = new PrincipalService();
            Principal senderPrincipal;
            String sendName = (String)LoginSession.getCurrentAttribute(CURRENT_SENDER);
            // Same sender resolution as sendToUser: a permission check plus the login id, or a
            // CURRENT_SENDER value that must split into exactly two parts on "@".
            if(sendName == null || sendName.length() == 0) {  
                Service.checkPermission(context, "UserMessage.send");
                sendName = (String)LoginSession.getCurrentAttribute("_Login_FullLoginID");
                if(sendName == null || sendName.length() == 0)
                    throw new BusinessException("User.NoUser", "无法获取当前登入的用户信息。");
                senderPrincipal = em.getReference(Principal.class, LoginSession.currentPrincipalId());                
            } else {
                String[] x = sendName.split("@");
                if(x.length != 2)
                    throw new BusinessException("Message.NoSendUser", "无法确定消息的发送者。");               
                senderPrincipal = service.findPrincipal(x[0], x[1]);
            }
            UserSendedMessage sendMsg = new UserSendedMessage();   
            sendMsg.setServerFrom(Environment.instance().getDomain(1L).getName());
            sendMsg.setSender(sendName);            
            // Reading the role name forces the lazy reference to load. An unknown recvRoleId
            // therefore fails here, before anything is persisted.
            Role role = em.getReference(Role.class, recvRoleId);
            sendMsg.setReceiver(role.getName());
            sendMsg.setMessageType(msgType);
            sendMsg.setTitle(title);            
            sendMsg.setBody(body);
            sendMsg.setReceiverRole(role);
            sendMsg.setOwner(senderPrincipal);
            sendMsg.setState(0);
            //时刻注意事务的处理
            EntityTransaction transaction = em.getTransaction();
            try {
                // Same rule as the other send methods: only the context creator controls the
                // transaction.
                if(context.isCreater())
                    transaction.begin();
                em.persist(sendMsg);
                if(context.isCreater())
                    transaction.commit();
            } catch(Exception ex) {
                if(context.isCreater()) transaction.rollback(); 
                throw ex;
            }
            // The record is queued only after the persist step has completed without an exception.
            XMPPMessageTask.instance().add(sendMsg);
            XMPPMessageTask.instance().wakeup();
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(context);
        }
    }

    /**
     * 发送消息给企业
     * @param message
     * @param receiver
     * @throws Exception 
     */
    public void sendToDomain(Message message, String receiver) throws Exception {
        SessionContext context = null;
        try {
            context = EntityManagerUtil.currentContext();
            
            EntityManager em = context.getEntityManager();
            DomainService service = new DomainService();
            Domain senderDomain;
            String sender = (String)LoginSession.getCurrentAttribute(CURRENT_SENDER);
            // With no CURRENT_SENDER, EnterpriseMessage.send is checked and the session's domain
            // is the sender, its name becoming the sender string. With the attribute set, the
            // string is looked up as a domain name as it stands, without splitting.
            if(sender == null || sender.length() == 0) {            
                Service.checkPermission(context, "EnterpriseMessage.send");
                Long curDomain = LoginSession.currentDomainId();
                if(curDomain == null)
                    throw new BusinessException("Enterprise.NoEnterprise", "无法获取当前登入的企业信息。");                 
                senderDomain  = em.getReference(Domain.class, curDomain);                
                sender = senderDomain.getName();
            } else {                
                senderDomain = service.findDomainFromName(em, sender);
            }
            if(message.getServerFrom() == null) 
                message.setServerFrom(Environment.instance().getDomain(1L).getName());
            message.setSender(sender);
            DomainSendedMessage sendMsg = new DomainSendedMessage();
            EntityManagerUtil.beanCopy(message, sendMsg);
            sendMsg.setOwner(senderDomain);
            sendMsg.setState(0);
            Domain recvDomain = null;
            DomainReceivedMessage recvMsg = null;
            // Receiver parsing: with exactly one "@", the part after it names the domain. Any
            // other split uses the first part, so "x@y" looks up "y", "y" looks up "y", and
            // "a@b@c" looks up "a".
            String[] x = receiver.split("@");
            if(x.length == 2)
                recvDomain = service.findDomainFromName(em, x[1]);
            else 
                recvDomain = service.findDomainFromName(em, x[0]);
            // A known receiving domain gets a received copy in state 3 and moves the sent record
            // from state 0 to 1. An unknown domain leaves only the sent record at 0.
            if(recvDomain != null) {
                recvMsg = new DomainReceivedMessage();
                EntityManagerUtil.beanCopy(message, recvMsg);
                recvMsg.setOwner(recvDomain);
                recvMsg.setState(3);
                sendMsg.setState(MSG_SENDFAILED);                
            }
            //时刻注意事务的处理
            EntityTransaction transaction = em.getTransaction();
            // Unlike sendToUser, there is no save flag here: the records are always persisted,
            // under the creator-only transaction rule.
            try {
                if(context.isCreater())
                    transaction.begin();
                em.persist(sendMsg);
                if(recvMsg != null)                
                    em.persist(recvMsg);
                if(context.isCreater())
                    transaction.commit();
            } catch(Exception ex) {
                if(context.isCreater()) transaction.rollback();
                throw ex;
            }      
            // Queueing follows the same pattern as sendToUser: the filter is notified and the
            // received copy queued when there is one, otherwise the sent record is queued, then
            // the task is woken.
            if(recvMsg != null) {
                MessageFilter.instance().onMessageReceived(recvMsg, receiver);
                XMPPMessageTask.instance().add(recvMsg);
            } else {
                XMPPMessageTask.instance().add(sendMsg);
            }
            XMPPMessageTask.instance().wakeup();
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(context);
        }
    }
    
    /**
     * 删除用户消息
     * @param msgId
     * @throws Exception
     */
    public void removeUserMessage(long msgId) throws Exception {
        SessionContext context = null;
        try {
            context = EntityManagerUtil.currentContext();
            EntityManager em = context.getEntityManager();
            UserReceivedMessage message = em.getReference(UserReceivedMessage.class, msgId);
            if(message == null) return;
            // The owner must be the current principal. A mismatch throws before any transaction
            // starts, so nothing is removed.
            if(message.getOwner().getId() != LoginSession.currentPrincipalId().longValue())
                throw new BusinessException("Message.NoPermission", "不能删除不属于您的消息。");            
            //时刻注意事务的处理
            EntityTransaction transaction = em.getTransaction();
            try {
                if(context.isCreater())
                    transaction.begin();
                // The removal takes effect at commit, which only a context creator performs here;
                // a nested caller's outer transaction decides.
                em.remove(message);
                if(context.isCreater())
                    transaction.commit();
            } catch(Exception ex) {
                if(context.isCreater()) 
                    transaction.rollback(); 
                throw ex;
            }
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(context);
        }
    }
    
    /**
     * 删除企业消息
     * @param msgId
     * @throws Exception 
     */
    public void removeDomainMessage(long msgId) throws Exception {
        SessionContext context = null;
        try {
            context = EntityManagerUtil.currentContext();
            EntityManager em = context.getEntityManager();
            DomainReceivedMessage message = em.getReference(DomainReceivedMessage.class, msgId);
            if(message == null) return;
            // The domain check comes after the message lookup, and then the owner is compared with
            // the session's domain id before any delete.
            Long lastDomain = LoginSession.currentDomainId();
            if(lastDomain == null)
                throw new BusinessException("Enterprise.NoEnterprise", "无法获取当前登入的企业信息。");                    
            if(message.getOwner().getId() != lastDomain.longValue())
                throw new BusinessException("Message.NoPermission", "不能删除不属于贵方的消息。");            
            //时刻注意事务的处理
            EntityTransaction transaction = em.getTransaction();
            try {
                if(context.isCreater())
                    transaction.begin();
                em.remove(message);
                if(context.isCreater())
                    transaction.commit();
            } catch(Exception ex) {
                if(context.isCreater()) 
                    transaction.rollback(); 
                throw ex;
            }            
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(context);
        }
    }
    
    /**
     * 置用户消息为已处理
     * @param msgId
     * @throws Exception 
     */
    public void doneUserMessage(long msgId) throws Exception {
        SessionContext context = null;
        try {
            context = EntityManagerUtil.currentContext();
            EntityManager em = context.getEntityManager();
            UserReceivedMessage message = em.getReference(UserReceivedMessage.class, msgId);
            if(message == null) return;
            // Same ownership rule as removeUserMessage, applied before the state is changed.
            if(message.getOwner().getId() != LoginSession.currentPrincipalId().longValue())
                throw new BusinessException("Message.NoPermission", "不能处理不属于您的消息。");
            // State 4 marks the message as processed. It is set on the managed entity before the
            // transaction, so it only survives if the message is merged rather than removed below.
            message.setState(4);
            //时刻注意事务的处理
            EntityTransaction transaction = em.getTransaction();
            try {
                if(context.isCreater())
                    transaction.begin();

                // The message type decides what happens: types the XMPP task says to keep are
                // merged with state 4, and all other types are deleted outright.
                if(XMPPMessageTask.instance().isMessageSave(message.getMessageType())) {
                    em.merge(message); 
                } else  {
                    em.remove(message);
                }
                if(context.isCreater())
                    transaction.commit();
            } catch(Exception ex) {
                if(context.isCreater()) transaction.rollback(); 
                throw ex;
            }
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(context);
        }
    }
    
    /**
     * 置企业消息为已处理
     * @param msgId
     * @throws Exception 
     */
    public void doneDomainMessage(long msgId) throws Exception {
        SessionContext context = null;
        try {
            context = EntityManagerUtil.currentContext();
            EntityManager em = context.getEntityManager();
            DomainReceivedMessage message = em.getReference(DomainReceivedMessage.class, msgId);
            if(message == null) return;
            Long lastDomain = LoginSession.currentDomainId();
            if(lastDomain == null)
                throw new BusinessException("Enterprise.NoEnterprise", "无法获取当前登入的企业信息。");                    
            if(message.getOwner().getId() != lastDomain.longValue())
                throw new BusinessException("Message.NoPermission", "不能处理不属于贵方的消息。");
            // Unlike the user variant, a domain message is always kept and merged with state 4,
            // whatever its message type.
            message.setState(4);
            //时刻注意事务的处理
            EntityTransaction transaction = em.getTransaction();
            try {
                if(context.isCreater())
                    transaction.begin();
                em.merge(message); //保存已读状态信息
                if(context.isCreater())
                    transaction.commit();
            } catch(Exception ex) {
                if(context.isCreater()) 
                    transaction.rollback(); 
                throw ex;
            }
        } catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(context);
        }
    }
    
    /**
     * Pushes a text to one receiver right away on up to two channels. It goes through the embedded
     * Vysper server when the service.xmpp.vysper property is the string "true", and always through
     * the message broker. topic is the receiver name used in both. Nothing is stored.
     */
    public static void sendMessage(String topic, String text) {
    	// A missing property skips the Vysper step; only the string "true" enables it.
    	if(PartHandler.getProperties().get("service.xmpp.vysper")!=null){
     	      if( PartHandler.getProperties().get("service.xmpp.vysper").equals("true")){
        VysperServer.instance().sendMessage("messenger@ime.example", topic, text);
      }
   }
    	// Each push is a new AsyncMessage with a random UUID id and the current time as timestamp.
    	AsyncMessage asyncMessage = new AsyncMessage();       
		asyncMessage.setClientId("NotifyService");       
		asyncMessage.setTimestamp(new Date().getTime());       
		asyncMessage.setMessageId(UUID.randomUUID().toString());       
		asyncMessage.setDestination("ime-chat-message");
		// Only subscribers to subtopic "chat." plus the receiver get it. For example, topic "x@y"
		// routes to subtopic "chat.x@y".
		asyncMessage.setHeader("DSSubtopic", "chat."+topic); //设置接收目标的子主题（chat.<用户名>）        
		asyncMessage.setBody(text);       
		asyncMessage.setHeader("sender", "NotifyService"); //发送者是NotifyService，而不是当前的前台用户        
		MessageBroker.getMessageBroker(null).routeMessageToService(asyncMessage, null); 
    }
    
    /**
     * 对消息内容进行存储
     * @param params
     * @throws Exception 
     */
	public void storageMessage(Map<String, Object> params) throws Exception {

        // params must contain from, to and messageBody. A missing key fails on toString. The bare
        // names from and to become full JIDs by appending "@" and the server's XMPP domain.
        String from = params.get("from").toString();
        String fromJid = from + "@" + VysperServer.instance().getXmppDomain();
        String to = params.get("to").toString();
        String toJid = to + "@" + VysperServer.instance().getXmppDomain();
        EntityImpl fromEntity = EntityImpl.parseUnchecked(fromJid);
        EntityImpl toEntity = EntityImpl.parseUnchecked(toJid);
        
        XMPPServer xmppServer = VysperServer.instance().getXMPPServer();
        // The cast needs the server's offline storage provider to be an IMEOfflineStorageProvider;
        // any other provider class throws ClassCastException here.
        IMEOfflineStorageProvider  offlineStorageProvider = (IMEOfflineStorageProvider)xmppServer.getServerRuntimeContext().getStorageProvider(OfflineStorageProvider.class);
        Stanza message = StanzaBuilder.createMessageStanza(fromEntity, toEntity, MessageStanzaType.CHAT,null,params.get("messageBody").toString())
                .build();
       // The chat stanza is saved as RECEIVED only when the recipient has at least one session in
       // the resource registry. With no session, nothing is stored by this method.
       if(!xmppServer.getServerRuntimeContext().getResourceRegistry().getSessions(toEntity).isEmpty()){
    	   offlineStorageProvider.saveMsg(message,IMEOfflineStorageProvider.MessageState.RECEIVED);
       }
    }
    
    /**
     * 以HQL方式修改状态仍为0的消息的状态
     * @param id 消息ID
     * @param msg_status_new 新状态
     * @throws Exception 
     */
    public void setMessageState(Long id,Long msg_status_new)throws Exception{
    	// A null id returns at once, without opening a context or a transaction.
    	if(id==null){
    		return;
    	}
    	SessionContext context = null;
    	EntityTransaction transaction=null;
    	try{
    		context = EntityManagerUtil.currentContext();
    		Session session=context.getHibernateSession();
    		transaction = context.getEntityManager().getTransaction();
    		if(context.isCreater()){
    			transaction.begin();
    		}
    		// Bulk HQL update on MSGMessage that changes only rows still in the RECEIVING state. A
    		// row whose status has already moved on is left as it is, so calling this twice does
    		// nothing the second time.
    		StringBuffer hql = new StringBuffer();
    		hql.append("update ").append("MSGMessage").append(" set msg_status=:msg_status1");
    		hql.append(" where msg_status=:msg_status and id=:id");
    		org.hibernate.Query query=session.createQuery(hql.toString());
    		query.setParameter("msg_status1", msg_status_new);
    		query.setParameter("msg_status", IMEOfflineStorageProvider.MessageState.RECEIVING);
    		query.setParameter("id", id);
    		// executeUpdate writes straight to the database and does not refresh MSGMessage
    		// entities already loaded in this session.
    		query.executeUpdate();
    		if(context.isCreater()){
    			transaction.commit();
    		}
    	}catch(Exception e){
    		// Rollback is again left to the context creator; the exception is rethrown without
    		// being logged here.
    		if(context.isCreater()){
    			transaction.rollback();
    		}
    		throw e;
    	}finally{
    		EntityManagerUtil.closeSession(context);
    	}
    }
    
    /**
     * 用于条件查询满足的聊天记录【根据发送人查询】
     * @param username  用户名
     * @param toUsername 对方
     * @param params 查询条件
     * @param startNumber
     * @param pageSize
     */
    public List<Map<String,Object>> queryMessage(String username,String toUsername,Map<String, Object> params,int startNumber,int pageSize) throws Exception{
    	List<Map<String,Object>> listMap=new ArrayList<>();
    	Principal principal=null;
    	// Both names are resolved to principals first. If either cannot be resolved, an empty list
    	// is returned without opening a context.
    	if(null!=username||"".equals(username)){
    	     principal=service.getPrincipal(username);
    	}
    	Principal principal_to=null;
    	if(null!=toUsername||"".equals(toUsername)){
    		principal_to=service.getPrincipal(toUsername);
    	}
    	if(null==principal||null==principal_to){
    		return listMap;
    	}
    	SessionContext context = null;
    	try {
    		context = EntityManagerUtil.currentContext();
    		Session session=context.getHibernateSession();
    		StringBuffer hql=new StringBuffer();
    		// The two or-groups match chat rows in either direction between the two principals,
    		// limited to the chat type and the system sender "messenger".
    		hql.append("from MSGMessage where msg_type=:msg_type and (user_receiver_id=:user_receiver_id or user_receiver_id=:user_receiver_id1)")
    		   .append(" and (user_sender_id=:user_sender_id or user_sender_id=:user_sender_id1) and sys_sender=:sys_sender");
    		boolean hasContent=false;
    		if(null!=params){
    			// Date bounds are written into the query text as quoted literals in this format,
    			// while content is bound as a parameter.
    			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			if(params.containsKey("beginTime")){
    				Date earliestTime=getDate(params.get("beginTime").toString());
    				Calendar calendar=Calendar.getInstance();
    				calendar.setTime(earliestTime);
    				// beginTime is widened to the start of its day, so a begin of 14:30:00 becomes
    				// 00:00:00 on the same day. endTime is widened to 23:59:59 of its own day.
    				calendar.set(Calendar.HOUR_OF_DAY, 0);
    				calendar.set(Calendar.MINUTE, 0);
    				calendar.set(Calendar.SECOND, 0);
    				calendar.set(Calendar.MILLISECOND, 0);
    				hql.append(" and send_time>=").append("'").append(sdf.format(calendar.getTime())).append("'");
    			}
    			if(params.containsKey("endTime")){
    				Date latestTime=getDate(params.get("endTime").toString());
    				Calendar calendar=Calendar.getInstance();
    				calendar.setTime(latestTime);
    				calendar.set(Calendar.HOUR_OF_DAY, 23);
    				calendar.set(Calendar.MINUTE, 59);
    				calendar.set(Calendar.SECOND, 59);
    				calendar.set(Calendar.MILLISECOND, 0);
    				hql.append(" and send_time<=").append("'").append(sdf.format(calendar.getTime())).append("'");
    			}
    			if(params.containsKey("content")){
    				// The search text is wrapped in % on both sides when bound, so "abc" matches
    				// any body containing abc.
    				hql.append(" and msg_body like :content");
    				hasContent=true;
    			}
    		}
    		// Newest messages come first, so startNumber 0 returns the most recent page.
    		hql.append(" order by send_time desc");
			org.hibernate.Query query=session.createQuery(hql.toString());
			query.setFirstResult(startNumber);
			// A pageSize of 0 or less sets no limit and returns every row from startNumber onward.
			if(pageSize>0){
				query.setMaxResults(pageSize);
			}
			query.setParameter("msg_type", IMEOfflineStorageProvider.MessageType.CHAT);
			query.setParameter("user_sender_id",principal.getId());
			query.setParameter("user_receiver_id", principal_to.getId());
			query.setParameter("user_sender_id1",principal_to.getId());
			query.setParameter("user_receiver_id1",principal.getId());
			query.setParameter("sys_sender", "messenger");
			if(hasContent){
				query.setParameter("content", "%"+params.get("content")+"%");
			}
			listMap.addAll(query.list());
    	} catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}finally{
    		EntityManagerUtil.closeSession(context);
    	}
    	return listMap;
    }
    
    /**
     * 查询满足条件的总数
     * @param username  用户名
     * @param toUsername 对方
     * @param params 查询条件
     * @return
     * @throws Exception
     */
    public long queryMessageCount(String username,String toUsername,Map<String, Object> params) throws Exception{
    	// Uses the same principal checks and filters as queryMessage, but without ordering or
    	// paging, so the count matches the total that queryMessage pages through.
    	Principal principal=null;
    	if(null!=username||"".equals(username)){
    	     principal=service.getPrincipal(username);
    	}
    	Principal principal_to=null;
    	if(null!=toUsername||"".equals(toUsername)){
    		principal_to=service.getPrincipal(toUsername);
    	}
    	if(null==principal||null==principal_to){
    		return 0L;
    	}
    	SessionContext context = null;
    	try{
    		context = EntityManagerUtil.currentContext();
    		Session session=context.getHibernateSession();
    		StringBuffer hql=new StringBuffer();
    		hql.append("select count(id) from MSGMessage where msg_type=:msg_type and (user_receiver_id=:user_receiver_id or user_receiver_id=:user_receiver_id1)")
    		   .append(" and (user_sender_id=:user_sender_id or user_sender_id=:user_sender_id1) and sys_sender=:sys_sender");
    		boolean hasContent=false;
    		if(null!=params){
    			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			if(params.containsKey("beginTime")){
    				Date earliestTime=getDate(params.get("beginTime").toString());
    				Calendar calendar=Calendar.getInstance();
    				calendar.setTime(earliestTime);
    				calendar.set(Calendar.HOUR_OF_DAY, 0);
    				calendar.set(Calendar.MINUTE, 0);
    				calendar.set(Calendar.SECOND, 0);
    				calendar.set(Calendar.MILLISECOND, 0);
    				hql.append(" and send_time>=").append("'").append(sdf.format(calendar.getTime())).append("'");
    			}
    			if(params.containsKey("endTime")){
    				Date latestTime=getDate(params.get("endTime").toString());
    				Calendar calendar=Calendar.getInstance();
    				calendar.setTime(latestTime);
    				calendar.set(Calendar.HOUR_OF_DAY, 23);
    				calendar.set(Calendar.MINUTE, 59);
    				calendar.set(Calendar.SECOND, 59);
    				calendar.set(Calendar.MILLISECOND, 0);
    				hql.append(" and send_time<=").append("'").append(sdf.format(calendar.getTime())).append("'");
    			}
    			if(params.containsKey("content")){
    				hql.append(" and msg_body like :content");
    				hasContent=true;
    			}
    		}
			org.hibernate.Query query=session.createQuery(hql.toString());
			query.setParameter("msg_type", IMEOfflineStorageProvider.MessageType.CHAT);
			query.setParameter("user_sender_id",principal.getId());
			query.setParameter("user_receiver_id", principal_to.getId());
			query.setParameter("user_sender_id1",principal_to.getId());
			query.setParameter("user_receiver_id1",principal.getId());
			query.setParameter("sys_sender", "messenger");
			if(hasContent){
				query.setParameter("content", "%"+params.get("content")+"%");
			}
			// count(id) yields a Long; the zero-principal case has already returned 0L.
			return (Long)query.uniqueResult();
    	}catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}finally{
    		EntityManagerUtil.closeSession(context);
    	}
    }
    
    /**
     * 字符串转为日期对象，支持yyyy-MM-dd HH:mm:ss和yyyy/MM/dd HH:mm:ss
     * @param date
     * @return
     * @throws Exception
     */
    private Date getDate(String date) throws Exception{
    	// The dash pattern is tried first and the slash pattern only after it fails. If both fail,
    	// the second ParseException reaches the caller.
    	try {
    		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		return sdf.parse(date);
		} catch (Exception e) {
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    		return sdf.parse(date);
		}
    }
}
