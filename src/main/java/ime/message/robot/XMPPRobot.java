/*
 * XMPP robot built on Smack that logs into a server, registers with the server's msn and qq
 * transport gateways, and exchanges chat messages with contacts reached through those gateways.
 * setGatewayRegistration fills gatewayJidMap, and that map is what getJid, the presence handlers
 * and the message listener use to turn a contact JID into a user name and IMType. Incoming chat
 * bodies go to every RobotListener, and each non-null reply is sent back. When a contact comes
 * online, queued texts from the MessageProvider and the listeners' userAvailable replies are
 * pushed to that contact. connect must run before setGatewayRegistration, updatePresence and the
 * roster-based sendMessage, because those use conn without a null check.
 */
package ime.message.robot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class XMPPRobot {
	private Logger logger = Logger.getLogger(XMPPRobot.class);
	
	// 初始化之后 INIT_TIME 毫秒内不发消息
	private int INIT_TIME = 300000;
	
	// 由gateway jid到IMGateway的HashMap
	private Map<String, IMGateway> gatewayJidMap = new HashMap<String, IMGateway>();
	// 由gateway名字到IMGateway的HashMap
	private Map<String, IMGateway> gatewayMap = new HashMap<String, IMGateway>();
	
	// 由相应网关上线时间, 确保此网关初始化时不会立刻触发发消息事件
	private Map<String, Calendar> gatewayTime = new HashMap<String, Calendar>();
	
	private MessageProvider messageProvider = null;
	private XMPPConnection conn = null;
	// written by Smack's listener thread and read by the sending thread
	private Map<String, Chat> chatMap = new ConcurrentHashMap<String, Chat>();
	private List<RobotListener> robotListeners = new ArrayList<RobotListener>();
	
	private RobotMessageListener robotMessageListener = new RobotMessageListener();
	
	/**
	 * Set right after login and compared against INIT_TIME in presenceChanged.
	 */
	private Calendar lastConnectedTime;
	
	private String inviteMessage;
	
	public enum IMType {
		msn, qq, buildinIM
	}
	
	/**
	 * Only the msn and qq gateways exist, so a registration for any other name succeeds on the
	 * server but is never recorded in gatewayJidMap.
	 */
	public XMPPRobot() {
		IMGateway gateway = new IMGateway();
		gateway.type = IMType.msn;
		gatewayMap.put("msn", gateway);
		gateway = new IMGateway();
		gateway.type = IMType.qq;
		gatewayMap.put("qq", gateway);
	}
	
	public void setInviteMessage(String inviteMessage) {
		this.inviteMessage = inviteMessage;
	}
	
	/**
	 * The gateway JID is the gateway name plus "." plus the service name. The method checks that
	 * the gateway is listed and supports jabber:iq:register, registers, records it, then sends it
	 * available presence. Any failed check or error reply only logs and returns.
	 */
	public void setGatewayRegistration(String gateway, String username, String password) throws XMPPException {
		logger.info("starting for gateway " + gateway);
		ServiceDiscoveryManager dm = new ServiceDiscoveryManager(conn);
		String serviceName = conn.getServiceName();
		String gatewayJid = gateway + "." + serviceName;
		
		logger.info("discovering items on " + serviceName);
		boolean bVerify = false;
		DiscoverItems items =
				dm.discoverItems(serviceName);
		Iterator<DiscoverItems.Item> it =
				items.getItems();
		while(it.hasNext()) {
			DiscoverItems.Item item = it.next();
			// Any discovered item whose JID starts with the gateway name counts as a match.
			if (item.getEntityID().startsWith(gateway))
				bVerify = true;
		}
		if (!bVerify) {
			logger.warn("gateway not supported: " + gateway);
			return;
		}
		
		logger.info("verifying register capable");
		DiscoverInfo info =
				dm.discoverInfo(gatewayJid);
		if (!info.containsFeature("jabber:iq:register")) {
			logger.warn("register not supported: " + gateway);
			return;
		}
		
		logger.info("register");
		
		Registration reg = new Registration();
		reg.setType(IQ.Type.SET);
        reg.setTo(gatewayJid);
		reg.setFrom(conn.getUser());
		// Adds an empty x element in the jabber:iq:register namespace next to the username and
		// password fields.
		reg.addExtension(
				new PacketExtension() {
					
					@Override
					public String getNamespace() {
						return "jabber:iq:register";
					}
					
					@Override
					public String getElementName() {
						return "x";
					}
					
					@Override
					public String toXML() {
						StringBuilder buf = new StringBuilder();
						buf.append("<").append(getElementName()).append(" xmlns=\"")
							.append(getNamespace()).append("\"/>");
						return buf.toString();
					}
				});
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("username", username);
		attributes.put("password", password);
		reg.setAttributes(attributes);
		
		logger.info("create packetCollector and send message");
		// The collector is created before sendPacket, so a fast reply carrying this packet ID is
		// not missed.
		PacketCollector collector =
					conn.createPacketCollector(
							new PacketIDFilter(reg.getPacketID()));
		conn.sendPacket(reg);
		
		logger.info("message sent; waiting");
		// Waits up to 10000 ms and gets null on timeout. The collector is cancelled either way so
		// it stops buffering packets.
		IQ iq = (IQ)collector.nextResult(10000);
		collector.cancel();
		
		if (iq == null) {
			logger.warn("no response from server for register: " + gateway);
			return;
		}
		
		if (iq.getType() == IQ.Type.ERROR) {
			logger.error("error registering with gateway: " + gateway
							+ " error=" + iq.getError().toXML());
			return;
		}
		
		// The gateway is recorded only after a non-error reply. Without this entry, getJid,
		// subscriptions and messages from this gateway are all ignored.
		IMGateway imGateway = gatewayMap.get(gateway);
		if (imGateway != null) {
			imGateway.username = username;
			imGateway.password = password;
			gatewayJidMap.put(gatewayJid, imGateway);
		}
		
		logger.info("sending presence to gateway");
		Presence p = new Presence(Presence.Type.available);
		p.setTo(gatewayJid);
		p.setFrom(conn.getUser());
		conn.sendPacket(p);
	}
	
	/**
	 * Sends the presence only to the registered gateways, not to individual contacts.
	 */
	public void updatePresence(Presence.Type type, String status) {
		Iterator<Entry<String, IMGateway>> it =
				gatewayJidMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, IMGateway> item = it.next();
			
			Presence p = new Presence(type);
			p.setTo(item.getKey());
			p.setFrom(conn.getUser());
			p.setStatus(status);
			conn.sendPacket(p);
		}
	}
	
	/**
	 * The '@' in a legacy account is escaped as \40 and the first registered gateway of that type
	 * is appended. For example, "a@b" with type msn and gateway JID G becomes "a\40b@G". When
	 * several gateways share a type, HashMap iteration order decides which one is used.
	 */
	public String getJid(String userName, IMType type) {
		if (type == IMType.buildinIM) {
			return userName;
		}
		
		userName = userName.replace("@", "\\40");
		Iterator<Entry<String, IMGateway>> it =
				gatewayJidMap.entrySet().iterator();
		String gatewayJid = null;
		while (it.hasNext()) {
			Entry<String, IMGateway> item = it.next();
			if (item.getValue().type == type) {
				gatewayJid = item.getKey();
				break;
			}
		}
		// no registered gateway for this type: return the escaped name alone
		if (gatewayJid == null)
			return userName;
		return userName + "@" + gatewayJid;
	}

	/**
	 * Any earlier connection is dropped first.
	 */
	public void connect(String host, int port, String user, String pass) throws Exception {
		if (conn != null)
			conn.disconnect();
		// chats of the old connection cannot send any more
		chatMap.clear();
		logger.info("robot connect to " + host + ":" + port + " with user " + user);
		
		conn = new XMPPConnection(new ConnectionConfiguration(host, port));
		conn.connect();
		conn.login(user, pass);
		lastConnectedTime = Calendar.getInstance();
		// Manual mode leaves subscribe requests to PresencePacketListener, which asks the
		// RobotListeners whether to accept them.
		conn.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        
		PacketTypeFilter filter = new PacketTypeFilter(Presence.class);
		conn.addPacketListener(new PresencePacketListener(), filter);
		conn.getRoster().addRosterListener(new RobotRosterListener());
		conn.getChatManager().addChatListener(new ChatManagerListener() {
			
			@Override
			public void chatCreated(Chat chat, boolean createdLocally) {
				// Keeps at most one chat per participant: the older chat loses the robot listener
				// so a message is not handled twice. Locally created chats already got the
				// listener from createChat, so it is added here only for chats the other side
				// opened.
				try {
					String participant = chat.getParticipant();
					if (chatMap.containsKey(participant)) {
						chatMap.get(participant).removeMessageListener(robotMessageListener);
						chatMap.remove(participant);
					}
					if (!createdLocally)
						chat.addMessageListener(robotMessageListener);
					chatMap.put(participant, chat);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void close() {
		if (conn != null)
			conn.disconnect();
	}
	
	public boolean isConnected() {
		if (conn == null)
			return false;
		return conn.isConnected();
	}
	
	public void addRobotListener(RobotListener robotListener) {
		robotListeners.add(robotListener);
	}
	
	public void setMessageProvider(MessageProvider messageProvider) {
		this.messageProvider = messageProvider;
	}
	
	/**
	 * Each text is sent separately; a failed send is logged and the rest still go out. Nothing is
	 * sent when no MessageProvider is set.
	 */
	private void sendMessageList(Chat chat, String userName, IMType type,
								List<String> messageList) {
		if (messageProvider == null)
			return;
		
		userName = userName.replace("\\40", "@");
		
		if (messageList == null)
			return;
		for (String msg: messageList) {
			try {
				chat.sendMessage(msg);
			}
			catch (XMPPException e) {
				logger.warn("message send failed: " + e.getMessage()
						+ " to:" + chat.getParticipant()
						+ " content:" + msg);
			}
		}
	}
	
	/**
	 * Reads the roster's cached presence, so the answer is only as fresh as the last presence the
	 * server delivered.
	 */
	public boolean isUserAvailable(String userName, IMType type) {
		if (!isConnected())
			return false;
		String from = getJid(userName, type);
		Presence p = conn.getRoster().getPresence(from);
		if (p == null)
			return false;
		if (p.getType() == Presence.Type.available)
			return true;
		return false;
	}
	
	/**
	 * Returns true only when the contact is in the roster, shows available presence, and the send
	 * does not throw.
	 */
	public boolean sendMessage(String userName, IMType type, String msg) {
		String from = getJid(userName, type);
		Presence p = conn.getRoster().getPresence(from);
		// A user not yet in the roster gets a roster entry and a subscribe request, and the message is
		// dropped. The caller gets false and must send again after the user subscribes and comes
		// online.
		if (conn.getRoster().getEntry(from) == null) {
			try {
				conn.getRoster().createEntry(from, userName, null);
				Presence subscribe = new Presence(Presence.Type.subscribe);
				subscribe.setTo(from);
				conn.sendPacket(subscribe);
			} catch (Exception e) {
				logger.info(e);
			}
			return false;
		}
		if (p.getType() != Presence.Type.available)
			return false;
		
		// A missing chat is created with the robot listener, and the chat listener then stores it
		// in chatMap for later calls.
		Chat c = chatMap.get(from);
		if (c == null) {
			c = conn.getChatManager().createChat(from, robotMessageListener);
		}
		try {
			c.sendMessage(msg);
			return true;
		}
		catch (XMPPException e) {
			return false;
		}
	}
	
	public String getServerName() {
		if (conn == null)
			return "";
		return conn.getServiceName();
	}
	
	/**
	 * Sends one raw chat packet with caller-chosen addresses. It needs an authenticated connection
	 * but no roster entry or presence.
	 */
	public boolean sendMessage(String to, String from, String subject, String body) {
		if (conn == null)
			return false;
		if (!conn.isAuthenticated())
			return false;
		Message msg = new Message(to, Message.Type.chat);
		msg.setFrom(from);
		msg.setSubject(subject);
		msg.setBody(body);
		conn.sendPacket(msg);
		return true;
	}
	
	/**
	 * Holds a gateway's IM type and, after registration, the account credentials used for it.
	 */
	private class IMGateway {
		public IMType type;
		public String username;
		public String password;
	}
	
	private class PresencePacketListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) {
			Presence presence = (Presence)packet;
			String from = presence.getFrom();
			// The sender is split at its first '@'. Requests from JIDs without '@' or from
			// unregistered gateways get no answer. The user name is passed to the listeners still
			// escaped.
			if (presence.getType() == Presence.Type.subscribe) {
				logger.info("subscribe from " + from);
				int i = from.indexOf("@");
				if (i == -1)
					return;
				String userName = from.substring(0, i);
				String gatewayJid = from.substring(i+1);
				IMGateway gateway = gatewayJidMap.get(gatewayJid);
				if (gateway == null)
					return;
				boolean bAccepted = false;
				// Every listener is asked, even after one accepts. A single true is enough to
				// accept.
				for (Iterator<RobotListener> it = robotListeners.iterator(); it.hasNext();) {
					RobotListener robotListener = it.next();
					if (robotListener.userSubscribe(userName, gateway.type) == true)
						bAccepted = true;
				}
				
				if (bAccepted == true) {
					Presence presence2 = new Presence(Presence.Type.subscribed);
					presence2.setTo(presence.getFrom());
					conn.sendPacket(presence2);
					
					try {
						conn.getRoster().createEntry(presence.getFrom(), userName, null);
					}
					catch(XMPPException e) {
						logger.error(e);
					}
				} else {
					Presence presence2 = new Presence(Presence.Type.unsubscribed);
					presence2.setTo(presence.getFrom());
					conn.sendPacket(presence2);
				}
			}
			else if (presence.getType() == Presence.Type.subscribed) {
				logger.info("subscribed from " + presence.getFrom());
				
				Chat c = conn.getChatManager().createChat(presence.getFrom(), robotMessageListener);
				try {
					c.sendMessage(inviteMessage);
				}
				catch(XMPPException e) {
					logger.error(e);
				}	
			}
		}
		
	}
	
	private class RobotMessageListener implements MessageListener {

		@Override
		public void processMessage(Chat chat, Message message) {
			logger.info(message.toXML());
			if (message.getType() == Message.Type.chat) {
				if (message.getBody() != null) {
					String participant = chat.getParticipant();
					int i = participant.indexOf("@");
					if (i == -1)
						return;
					String gatewayJid = participant.substring(i+1);
					IMGateway gateway = gatewayJidMap.get(gatewayJid);
					if (gateway != null) {
						String userName = participant.substring(0, i).replace("\\40", "@");
						for (Iterator<RobotListener> it = robotListeners.iterator(); it.hasNext();) {
							RobotListener robotListener = it.next();
							String response =
								robotListener.messageReceived(userName, gateway.type, message.getBody());
							if (response != null)
								try {
									chat.sendMessage(response);
								} catch (XMPPException e) {
									e.printStackTrace();
								}
						}
					}
				}
			}
		}
	}

	/**
	 * Only presence changes are acted on; roster entry changes are ignored.
	 */
	private class RobotRosterListener implements RosterListener {

		@Override
		public void entriesAdded(Collection<String> addresses) {
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
		}

		@Override
		public void presenceChanged(Presence presence) {
			logger.info(presence.getFrom() + presence.getType());
			if (presence.getType() == Presence.Type.available) {
				String from = presence.getFrom();
				
				// A gateway's own presence only stamps its online time.
				if (gatewayJidMap.containsKey(from)) {
					gatewayTime.put(from, Calendar.getInstance());
					return;
				}
				
				// 初始化后短时间内不发送消息
				if (lastConnectedTime != null && Calendar.getInstance().getTimeInMillis() - lastConnectedTime.getTimeInMillis() < INIT_TIME)
					return;
				
				int i = from.indexOf("@");
				if (i == -1)
					return;
				String userName = from.substring(0, i).replace("\\40", "@");
				String gatewayJid = from.substring(i+1);
				
				// Skips contacts whose gateway came online less than INIT_TIME ago. For example, a
				// contact appearing 180 s after its gateway gives 180000 < 300000 and is ignored,
				// while one appearing after 400 s is handled.
				Calendar lastActiveTime = gatewayTime.get(gatewayJid);
				if (lastActiveTime != null && Calendar.getInstance().getTimeInMillis() - lastActiveTime.getTimeInMillis() < INIT_TIME)
					return;
				
				IMGateway gateway = gatewayJidMap.get(gatewayJid);
				if (gateway != null) {
					// The chat is resolved lazily and shared by the queued messages and the
					// listener replies: first from chatMap, otherwise newly created. No chat is
					// opened when there is nothing to send and no provider is set.
					Chat chat = null; 
					
					if (messageProvider != null) {
						List<String> messageList = messageProvider.getMessageList(userName, gateway.type);
						
						if (chat == null)
							chat = chatMap.get(from);
						if (chat == null)
							chat = conn.getChatManager().createChat(from, robotMessageListener);
						if (messageList != null && messageList.size() > 0)
							sendMessageList(chat, userName, gateway.type, messageList);
					}
					
					for (Iterator<RobotListener> it = robotListeners.iterator(); it.hasNext();) {
						RobotListener robotListener = it.next();
						String response =
							robotListener.userAvailable(userName, gateway.type);
						if (response != null && response.length() > 0) {
							if (chat == null)
								chat = chatMap.get(from);
							if (chat == null)
								chat = conn.getChatManager().createChat(from, robotMessageListener);
							try {
								chat.sendMessage(response);
							} catch (XMPPException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
}
