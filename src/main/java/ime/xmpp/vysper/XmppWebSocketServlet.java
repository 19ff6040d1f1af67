/*
 * Tomcat WebSocket servlet that accepts XMPP connections and wraps each one in a Vysper
 * TomcatXmppWebSocket bound to the running server's runtime context. The context is looked up
 * lazily from the VysperServer singleton, at init and again per connection, and cached in a field
 * shared by all later connections.
 */
package ime.xmpp.vysper;

import ime.security.LoginSession;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.websocket.StreamInbound;
import org.apache.catalina.websocket.WebSocketServlet;
import org.apache.vysper.xmpp.extension.websockets.TomcatXmppWebSocket;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;

public class XmppWebSocketServlet extends WebSocketServlet {
	private static final long serialVersionUID = 197413099255392884L;

	private static final String SUB_PROTOCOL = "xmpp";

	private ServerRuntimeContext serverRuntimeContext;

	// POST requests are handled like the GET upgrade handshake
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		super.doGet(request, response);
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	public void init() throws ServletException {
		super.init();
		
		if (serverRuntimeContext == null &&
				VysperServer.instance().getXMPPServer() != null) {
			serverRuntimeContext = VysperServer.instance().getXMPPServer()
					.getServerRuntimeContext();
		}
		
		// Set whether or not the runtime context was found above.
		LoginSession.setGlobalInfo("service.xmpp.websocket", "true");
	}

	@Override
	protected String selectSubProtocol(List<String> protocols) {
		// Always answers "xmpp", ignoring which subprotocols the client offered.
		return SUB_PROTOCOL;
	}

	@Override
	protected StreamInbound createWebSocketInbound(String subProtocol,
			HttpServletRequest request) {
		
		// Repeats the init lookup because init can run before the XMPP server exists; once cached,
		// later connections skip it.
		if (serverRuntimeContext == null &&
				VysperServer.instance().getXMPPServer() != null) {
			serverRuntimeContext = VysperServer.instance().getXMPPServer()
					.getServerRuntimeContext();
		}
		
		return new TomcatXmppWebSocket(serverRuntimeContext);
	}

}
