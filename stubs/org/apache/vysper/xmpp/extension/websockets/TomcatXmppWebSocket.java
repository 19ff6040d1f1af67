/*
 * Replacement for a Vysper class that no release holds: an XMPP session over a Tomcat 7 WebSocket.
 * It hands the XMPP work to the served WebSocketBackedSessionContext, which speaks Jetty's
 * WebSocket interface, and carries its frames over Tomcat's.
 */
package org.apache.vysper.xmpp.extension.websockets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.websocket.MessageInbound;
import org.apache.catalina.websocket.WsOutbound;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.eclipse.jetty.websocket.WebSocket;

public class TomcatXmppWebSocket extends MessageInbound {
	private final WebSocketBackedSessionContext context;

	public TomcatXmppWebSocket(ServerRuntimeContext serverRuntimeContext) {
		context = new WebSocketBackedSessionContext(serverRuntimeContext);
	}

	@Override
	protected void onOpen(final WsOutbound outbound) {
		context.onConnect(new WebSocket.Outbound() {
			private boolean open = true;

			public void sendMessage(String data) throws IOException {
				outbound.writeTextMessage(CharBuffer.wrap(data));
			}

			public void sendMessage(byte frame, String data) throws IOException {
				sendMessage(data);
			}

			public void sendMessage(byte frame, byte[] data, int offset, int length) throws IOException {
				outbound.writeBinaryMessage(ByteBuffer.wrap(data, offset, length));
			}

			// This stub ignores more and opcode and sends each fragment as a whole binary message,
			// whereas Jetty's Outbound treats a fragment with more set as part of a longer
			// message.
			public void sendFragment(boolean more, byte opcode, byte[] data, int offset, int length) throws IOException {
				sendMessage(opcode, data, offset, length);
			}

			public void disconnect() {
				open = false;
				try {
					outbound.close(1000, null);
				} catch (IOException e) {
					// already closed
				}
			}

			public boolean isOpen() {
				return open;
			}
		});
	}

	@Override
	protected void onClose(int status) {
		context.onDisconnect();
	}

	@Override
	protected void onTextMessage(CharBuffer message) throws IOException {
		context.onMessage((byte) 0, message.toString());
	}

	@Override
	protected void onBinaryMessage(ByteBuffer message) throws IOException {
		context.onMessage((byte) 0, StandardCharsets.UTF_8.decode(message).toString());
	}
}
