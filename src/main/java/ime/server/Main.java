/*
 * Runs the back end as one process. main starts everything, registers a shutdown hook that stops
 * it, then blocks on the embedded Tomcat server. start brings the pieces up in a fixed order, so a
 * failing step stops the later ones from starting; stop unloads the part, then stops Tomcat and
 * the broker.
 */
package ime.server;

import apf.util.EntityManagerUtil;

import flex.messaging.MessageBroker;
import flex.messaging.MessageDestination;
import flex.messaging.FlexSessionManager;
import flex.messaging.client.FlexClientManager;
import flex.messaging.config.ServerSettings;
import flex.messaging.security.LoginManager;
import flex.messaging.services.MessageService;
import flex.messaging.util.RedeployManager;

import ime.message.event.PartHandler;
import ime.xmpp.gateway.IMGateway;
import ime.xmpp.vysper.VysperServer;
import ime.xmpp.vysper.XmppWebSocketServlet;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;

/**
 * The back end's part of a start, and no more: opens the persistence unit, starts the BlazeDS
 * message broker with the ime-chat-message destination, loads the messaging part with the
 * properties of ime-message.properties (or the file given as the first argument) and serves
 * XmppWebSocketServlet at /xmpp-websocket on the HTTP port (system property http.port, 8080).
 * Stopping the process unloads the part.
 */
public class Main {
	private static Logger logger = Logger.getLogger(Main.class.getName());

	private PartHandler handler = new PartHandler();
	private Tomcat tomcat = new Tomcat();
	private MessageBroker broker;

	public static void main(String[] args) throws Exception {
		final Main main = new Main();
		main.start(readProperties(args.length > 0 ? args[0] : null));
		// The hook is added only after start returns, so a failing start exits with its exception
		// and never runs stop.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				main.stop();
			}
		});
		// Blocks the main thread until the server is told to stop, which keeps the process alive.
		main.tomcat.getServer().await();
	}

	public static Map<String, String> readProperties(String file) throws Exception {
		Properties props = new Properties();
		// A given file replaces the bundled resource outright; the two are never merged.
		InputStream in = file != null ? new java.io.FileInputStream(file) : Main.class.getResourceAsStream("/ime-message.properties");
		try {
			props.load(in);
		} finally {
			in.close();
		}
		Map<String, String> map = new HashMap<String, String>();
		// Only entries whose key and value are both strings are copied.
		for (String name : props.stringPropertyNames())
			map.put(name, props.getProperty(name));
		return map;
	}

	public void start(Map<String, String> props) throws Exception {
		EntityManagerUtil.getSessionFactory();
		logger.info("persistence unit opened");

		broker = new MessageBroker(false);
		broker.setLoginManager(new LoginManager());
		broker.setRedeployManager(new RedeployManager());
		broker.setFlexClientManager(new FlexClientManager(broker));
		broker.setFlexSessionManager(new FlexSessionManager(false, broker));
		// The endpoint id ime-amf is the channel that the destination joins below, and
		// actionscript is the adapter id registered on the service; these names must agree.
		broker.createEndpoint("ime-amf", "http://localhost/messagebroker/amf", "flex.messaging.endpoints.AMFEndpoint");
		MessageService service = (MessageService) broker.createService("message-service", MessageService.class.getName());
		service.registerAdapter("actionscript", "flex.messaging.services.messaging.adapters.ActionScriptAdapter");
		MessageDestination destination = (MessageDestination) service.createDestination("ime-chat-message");
		destination.createAdapter("actionscript");
		destination.addChannel("ime-amf");
		ServerSettings settings = new ServerSettings();
		// Allows subtopics on ime-chat-message, so clients can narrow their subscriptions within
		// it.
		settings.setAllowSubtopics(true);
		destination.setServerSettings(settings);
		broker.start();
		logger.info("message broker started with destination ime-chat-message");

		handler.handleLoad(props);
		logger.info("messaging part loaded with " + new java.util.TreeMap<String, String>(props));
		// Checked after the part has loaded; without an XMPP server no gateways are added, and
		// start goes on to HTTP.
		if (VysperServer.instance().getXMPPServer() != null) {
			VysperServer.instance().getXMPPServer().addModule(new IMGateway("msn"));
			VysperServer.instance().getXMPPServer().addModule(new IMGateway("qq"));
			logger.info("IM gateway stand-ins at msn. and qq." + VysperServer.instance().getXmppDomain());
		}

		// Falls back to 8080 when http.port is unset or not a number. The base dir is per port,
		// for example ime-tomcat-8080 under java.io.tmpdir, so instances on different ports keep
		// separate working dirs.
		int port = Integer.getInteger("http.port", 8080);
		tomcat.setPort(port);
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "ime-tomcat-" + port).getPath());
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "xmpp", new XmppWebSocketServlet());
		ctx.addServletMapping("/xmpp-websocket", "xmpp");
		tomcat.start();
		logger.info("XMPP over WebSocket at ws://localhost:" + port + "/xmpp-websocket");
	}

	public void stop() {
		handler.handleUnload();
		logger.info("messaging part unloaded");
		try {
			// A Tomcat failure is logged rather than thrown, so the broker is still stopped.
			tomcat.stop();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		broker.stop();
	}
}
