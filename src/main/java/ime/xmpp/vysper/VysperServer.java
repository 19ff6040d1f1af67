/*
 * Sets up and runs the embedded Vysper XMPP server and gives the rest of the application helpers
 * around it. start registers this package's authentication, roster and offline-storage providers,
 * adds endpoints and TLS settings from PartHandler properties, starts the server and then adds
 * publish-subscribe. Other code reaches the object through instance(). The helpers map platform
 * ids "user@domain" to JIDs "user$domain@xmppDomain", and they need start to have run, since they
 * read the server field. onlineTime is filled by IMERosterManager and read by getUserOnlineTime.
 */
package ime.xmpp.vysper;

import ime.message.event.PartHandler;

import java.io.FileInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.extension.websockets.WebSocketEndpoint;
import org.apache.vysper.xmpp.modules.extension.xep0060_pubsub.PublishSubscribeModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.OfflineStorageProvider;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.MessageStanza;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

/**
 * 描述： Vysper服务器实现
 * VysperServer.java
 */
public class VysperServer {

    private static Logger logger = Logger.getLogger(VysperServer.class);
    private String xmppDomain;
    private XMPPServer server;

    /**
     * Only instance() assigns this field, creating the object on first use with the default
     * domain; objects made with the public constructor are not returned by instance().
     */
    private static VysperServer vserver = null;
    // written on session threads, read by callers of getUserOnlineTime
    private Map<String, Date> onlineTime = new ConcurrentHashMap<String, Date>();

    public static VysperServer instance() {
        if (vserver == null)
            vserver = new VysperServer();
        return vserver;
    }

    protected VysperServer() {
        this.xmppDomain = "xmpp-host.example";
    }

    public VysperServer(String domain) {
        this.xmppDomain = domain;
    }

    public XMPPServer getXMPPServer() {
        return server;
    }

    /**
     * Each endpoint is added only when its port property is non-empty. A bad value is logged and
     * only that endpoint is skipped, and the WebSocket path defaults to "/xmpp".
     */
    private void addEndpoint(XMPPServer xmppServer, Map<String, String> map) {
        String v = map.get("service.xmpp.vysper_port");
        if (v != null && !"".equals(v)) {
            try {
                int port = Integer.valueOf(v);
                TCPEndpoint c2s = new TCPEndpoint();
                c2s.setPort(port);
                xmppServer.addEndpoint(c2s);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        // 增加webSocket服务
        String wsPortStr = map.get("service.xmpp.websocket.port");
        if (wsPortStr != null && !"".equals(wsPortStr)) {
            try {
                int wsPort = Integer.valueOf(wsPortStr);
                String wsPath = map.get("service.xmpp.websocket.path");
                if (wsPath == null || wsPath.length() == 0)
                    wsPath = "/xmpp";
                WebSocketEndpoint wsEndpoint = new WebSocketEndpoint();
                wsEndpoint.setContextPath(wsPath);
                wsEndpoint.setPort(wsPort);
                xmppServer.addEndpoint(wsEndpoint);
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /*Vysper 启动方法*/
    public void start() {

        // Providers are registered before the server is created and handed over before start;
        // creating IMEOfflineStorageProvider also subscribes it to login events.
        OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
        registry.add(new IMEUserAuthentication());
        registry.add(new IMERosterManager());
        registry.add(new IMEOfflineStorageProvider());

        // The server keeps the domain in force at this point; a later setXmppDomain changes only
        // the JIDs these helpers build.
        server = new XMPPServer(xmppDomain);

        try {
            Map<String, String> map = PartHandler.getProperties();
            addEndpoint(server, map);

            server.setStorageProviderRegistry(registry);
            // the server's own certificate and its password come from the settings; without a
            // certificate file the bundled test certificate is served
            String cert = map.get("service.xmpp.vysper.certificate");
            server.setTLSCertificateInfo(cert == null || cert.length() == 0 ? VysperServer.class.getResourceAsStream("bogus_mina_tls.cert")
                    : new FileInputStream(cert), map.get("service.xmpp.vysper.certificate_password"));
            // Publish-subscribe is added only after the server has started.
            server.start();
            PublishSubscribeModule pubSubModule = new PublishSubscribeModule();
            server.addModule(pubSubModule);
        } catch (Exception ex) {
            // On failure the error is printed and the server field may still hold a server that
            // never started.
            ex.printStackTrace();
        }
    }

    public void addUserOnlineTime(String sessionId, Date loginTime) {
        // the first time given for a session is its login time; later roster requests keep it
        onlineTime.putIfAbsent(sessionId, loginTime);
    }

    /*当前用户是否在线*/
    public boolean isUserOnline(String userid) {
        if (userid == null)
            return false;
        // "alice@sales" becomes the JID "alice$sales@" followed by xmppDomain.
        String jid = userid.replace("@", "$");
        Entity entity = EntityImpl.parseUnchecked(jid + "@" + xmppDomain);
        if (server.getServerRuntimeContext().getResourceRegistry().getSessions(entity).isEmpty())
            return false;
        return true;
    }

    /*获取当前用户的在线时长*/
    public long getUserOnlineTime(String userid) {
        if (userid == null)
            return 0L;
        String jid = userid.replace("@", "$");
        Entity entity = EntityImpl.parseUnchecked(jid + "@" + xmppDomain);
        List<SessionContext> list = server.getServerRuntimeContext().getResourceRegistry().getSessions(entity);
        if (list.isEmpty())
            return 0L;

        // Only the first session counts. The result is the milliseconds since its recorded login,
        // or 0 when the user is offline or no time was recorded.
        SessionContext c = list.get(0);
        if (c != null) {
            String sessionId = c.getSessionId();
            if (onlineTime.containsKey(sessionId)) {
                Date loginTime = onlineTime.get(sessionId);
                return new Date().getTime() - loginTime.getTime();
            }
        }

        return 0L;
    }

    /**
     * 向Vysper发送消息
     */
    public void sendMessage(String from, String to, String msg) {
        try {
            // Both ids must split into exactly two parts at "@". A "主域" domain part is replaced
            // with the default host before "@" becomes "$", so "bob@sales" gives "bob$sales@"
            // followed by xmppDomain.
            String[] fArr = from.split("@");
            if (fArr.length != 2)
                return;
            if ("".equals(fArr[1]) || "主域".equals(fArr[1]))
                from = fArr[0] + "@" + "xmpp-host.example";

            String f = from.replace("@", "$") + "@" + xmppDomain;

            String[] toArr = to.split("@");
            if (toArr.length != 2)
                return;
            if ("".equals(toArr[1]) || "主域".equals(toArr[1]))
                to = toArr[0] + "@" + "xmpp-host.example";

            String t = to.replace("@", "$") + "@" + xmppDomain;

            Entity entityFrom = EntityImpl.parseUnchecked(f);
            Entity entityTo = EntityImpl.parseUnchecked(t);

            // The cast relies on start having registered IMEOfflineStorageProvider as the offline
            // storage provider.
            IMEOfflineStorageProvider provider = (IMEOfflineStorageProvider) server.getServerRuntimeContext().getStorageProvider(OfflineStorageProvider.class);

            // 接收方不在线时离线存储，在线时转发并记录为已接收
            Stanza stanza = StanzaBuilder.createMessageStanza(entityFrom, entityTo, MessageStanzaType.CHAT, null, msg).build();
            MessageStanza messageStanza = new MessageStanza(stanza);
            if (server.getServerRuntimeContext().getResourceRegistry().getSessions(entityTo).isEmpty()) {
                provider.receive(messageStanza);
            } else {
                // IgnoreFailureStrategy drops delivery failures silently, and the record below is
                // saved as RECEIVED either way.
                server.getServerRuntimeContext().getStanzaRelay().relay(entityTo, stanza, new IgnoreFailureStrategy());
                provider.saveMsg(stanza, IMEOfflineStorageProvider.MessageState.RECEIVED);
            }
        } catch (Exception ex) {
            // Any failure, including a failed save, is printed and the caller is not told.
            ex.printStackTrace();
        }
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public void setXmppDomain(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    /**
     * 停止Vysper
     */
    public void stop() {
        // Before start the server is null, so stop does nothing.
        if (server != null)
            server.stop();
    }
}
