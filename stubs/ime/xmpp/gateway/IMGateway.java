/*
 * Stand-in for an MSN or QQ IM gateway (a transport to an outside IM network, which cannot be had):
 * a component of the part's Vysper server at <name>.<xmpp domain>. It is among the server's
 * service discovery items, names jabber:iq:register in its info, takes registrations, answers
 * subscriptions to its contacts, sends their presence to subscribers and carries chat between its
 * contacts and the registered users. Contacts are JIDs of the gateway, their account's "@"
 * escaped as "\40" (alice\40msn.example@msn.xmpp-host.example, 10003@qq.xmpp-host.example).
 * A run or test drives the contacts: online, offline, say, received.
 */
package ime.xmpp.gateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.addressing.EntityUtils;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultDiscoAwareModule;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ComponentInfoRequestListener;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Feature;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Identity;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoElement;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Item;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ItemRequestListener;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoRequest;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.components.Component;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.MessageStanza;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanza;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

public class IMGateway extends DefaultDiscoAwareModule implements Component, ComponentInfoRequestListener, ItemRequestListener, StanzaProcessor {
	private static Map<String, IMGateway> gateways = new HashMap<String, IMGateway>();

	private String name;
	private Entity domain;
	private ServerRuntimeContext context;
	private Set<Entity> registered = new LinkedHashSet<Entity>();
	private Map<String, Set<Entity>> subscribers = new HashMap<String, Set<Entity>>();
	private Set<String> online = new HashSet<String>();
	private Map<String, List<String>> received = new HashMap<String, List<String>>();

	public IMGateway(String name) {
		this.name = name;
		gateways.put(name, this);
	}

	/**
	 * The gateway added under this name (msn, qq), or null.
	 */
	public static IMGateway get(String name) {
		return gateways.get(name);
	}

	@Override
	public void initialize(ServerRuntimeContext serverRuntimeContext) {
		super.initialize(serverRuntimeContext);
		context = serverRuntimeContext;
		domain = EntityUtils.createComponentDomain(name, serverRuntimeContext);
	}

	@Override
	public String getName() {
		return name + " gateway";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public String getSubdomain() {
		return name;
	}

	@Override
	public StanzaProcessor getStanzaProcessor() {
		return this;
	}

	@Override
	protected void addItemRequestListeners(List<ItemRequestListener> itemRequestListeners) {
		itemRequestListeners.add(this);
	}

	@Override
	protected void addComponentInfoRequestListeners(List<ComponentInfoRequestListener> componentInfoRequestListeners) {
		componentInfoRequestListeners.add(this);
	}

	public List<InfoElement> getComponentInfosFor(InfoRequest request) {
		if (!domain.getDomain().equals(request.getTo().getDomain()) || request.getTo().isNodeSet())
			return null;
		List<InfoElement> infos = new ArrayList<InfoElement>();
		infos.add(new Identity("gateway", name, name + " gateway"));
		infos.add(new Feature(NamespaceURIs.XEP0030_SERVICE_DISCOVERY_INFO));
		infos.add(new Feature(NamespaceURIs.JABBER_IQ_REGISTER));
		return infos;
	}

	public List<Item> getItemsFor(InfoRequest request) {
		if (!context.getServerEnitity().equals(request.getTo()))
			return null;
		List<Item> items = new ArrayList<Item>();
		items.add(new Item(domain, name + " gateway"));
		return items;
	}

	/**
	 * The JID of a contact's account on this gateway.
	 */
	public String jid(String account) {
		return account.replace("@", "\\40") + "@" + domain.getDomain();
	}

	/**
	 * Users registered with the gateway (bare JIDs).
	 */
	public synchronized Set<Entity> getRegistered() {
		return new HashSet<Entity>(registered);
	}

	public synchronized boolean isSubscribed(String account) {
		return subscribers.containsKey(account) && !subscribers.get(account).isEmpty();
	}

	/**
	 * Brings the contact online: its subscribers get its available presence.
	 */
	public void online(String account) {
		List<Entity> to;
		synchronized (this) {
			online.add(account);
			to = subscribersOf(account);
		}
		for (Entity e : to)
			presence(account, e, null);
	}

	public void offline(String account) {
		List<Entity> to;
		synchronized (this) {
			online.remove(account);
			to = subscribersOf(account);
		}
		for (Entity e : to)
			presence(account, e, PresenceStanzaType.UNAVAILABLE);
	}

	/**
	 * The contact says a text to the users registered with the gateway.
	 */
	public void say(String account, String text) {
		for (Entity e : getRegistered())
			relay(e, StanzaBuilder.createMessageStanza(contact(account), e, MessageStanzaType.CHAT, null, text).build());
	}

	/**
	 * The chat texts the contact has received so far.
	 */
	public synchronized List<String> received(String account) {
		List<String> list = received.get(account);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	public void processStanza(ServerRuntimeContext serverRuntimeContext, SessionContext sessionContext, Stanza stanza, SessionStateHolder sessionStateHolder) {
		try {
			if (IQStanza.isOfType(stanza))
				iq(new IQStanza(stanza));
			else if (PresenceStanza.isOfType(stanza))
				presence(new PresenceStanza(stanza));
			else if (MessageStanza.isOfType(stanza))
				message(new MessageStanza(stanza));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processTLSEstablished(SessionContext sessionContext, SessionStateHolder sessionStateHolder) {
	}

	private void iq(IQStanza iq) throws Exception {
		IQStanzaType type = iq.getIQType();
		XMLElement query = iq.getFirstInnerElement();
		if (type == IQStanzaType.RESULT || type == IQStanzaType.ERROR || query == null)
			return;
		StanzaBuilder reply = StanzaBuilder.createIQStanza(iq.getTo(), iq.getFrom(), IQStanzaType.RESULT, iq.getID());
		String ns = query.getNamespaceURI();
		if (NamespaceURIs.JABBER_IQ_REGISTER.equals(ns) && type == IQStanzaType.GET) {
			reply.startInnerElement("query", ns).startInnerElement("username").endInnerElement()
				.startInnerElement("password").endInnerElement().endInnerElement();
		}
		else if (NamespaceURIs.JABBER_IQ_REGISTER.equals(ns) && type == IQStanzaType.SET) {
			synchronized (this) {
				// This stub records only the sender's bare JID and reads no username or password
				// from the form. A jabber:iq:register gateway uses the submitted credentials to
				// sign the user in to the outside network. Here any set without a remove element
				// registers.
				if (query.getInnerElementsNamed("remove").isEmpty())
					registered.add(iq.getFrom().getBareJID());
				else
					registered.remove(iq.getFrom().getBareJID());
			}
		}
		else {
			reply = StanzaBuilder.createIQStanza(iq.getTo(), iq.getFrom(), IQStanzaType.ERROR, iq.getID())
				.startInnerElement("error").addAttribute("type", "cancel")
				.startInnerElement("feature-not-implemented", NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_STANZAS).endInnerElement()
				.endInnerElement();
		}
		relay(iq.getFrom(), reply.build());
	}

	private void presence(PresenceStanza p) {
		Entity to = p.getTo();
		if (!to.isNodeSet())
			return;
		String account = to.getNode().replace("\\40", "@");
		Entity from = p.getFrom().getBareJID();
		PresenceStanzaType type = p.getPresenceType();
		boolean on;
		synchronized (this) {
			if (type == PresenceStanzaType.SUBSCRIBE) {
				if (!subscribers.containsKey(account))
					subscribers.put(account, new LinkedHashSet<Entity>());
				subscribers.get(account).add(from);
			}
			else if (type == PresenceStanzaType.UNSUBSCRIBE && subscribers.containsKey(account))
				subscribers.get(account).remove(from);
			on = online.contains(account);
		}
		if (type == PresenceStanzaType.SUBSCRIBE) {
			presence(account, from, PresenceStanzaType.SUBSCRIBED);
			if (on)
				presence(account, from, null);
		}
		else if (type == PresenceStanzaType.UNSUBSCRIBE)
			presence(account, from, PresenceStanzaType.UNSUBSCRIBED);
		else if (type == PresenceStanzaType.PROBE)
			presence(account, from, on ? null : PresenceStanzaType.UNAVAILABLE);
	}

	/**
	 * This stub only stores chat sent to a contact for received() and passes it nowhere else,
	 * whereas a gateway forwards it to the contact on the outside network. Messages without a
	 * body, or addressed to the bare gateway domain, are dropped.
	 */
	private void message(MessageStanza m) throws Exception {
		String body = m.getBody(null);
		if (!m.getTo().isNodeSet() || body == null)
			return;
		String account = m.getTo().getNode().replace("\\40", "@");
		synchronized (this) {
			if (!received.containsKey(account))
				received.put(account, new ArrayList<String>());
			received.get(account).add(body);
		}
	}

	private List<Entity> subscribersOf(String account) {
		Set<Entity> set = subscribers.get(account);
		return set == null ? new ArrayList<Entity>() : new ArrayList<Entity>(set);
	}

	private Entity contact(String account) {
		return EntityImpl.parseUnchecked(jid(account));
	}

	private void presence(String account, Entity to, PresenceStanzaType type) {
		relay(to, StanzaBuilder.createPresenceStanza(contact(account), to, null, type, null, null).build());
	}

	private void relay(Entity to, Stanza stanza) {
		try {
			context.getStanzaRelay().relay(to, stanza, new IgnoreFailureStrategy());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
