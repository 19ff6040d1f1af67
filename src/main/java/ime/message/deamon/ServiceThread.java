/*
 * Answers one accepted connection with the policy file. It waits on a private selector until the
 * channel is readable, then reads once into a 4 KB buffer. It writes FlashPolicyServer.policyXml
 * only if the data begins with "<policy-file-request/>". On every return or error the finally
 * block closes the channel and selector, so each connection serves at most one reply.
 */
package ime.message.deamon;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

class ServiceThread implements Runnable, Serializable {
	private static Logger logger = Logger.getLogger(ServiceThread.class.getName()); 
	
	private static final long serialVersionUID = 0l;
	private SocketChannel channel = null;

	ServiceThread(SocketChannel channel) {
		this.channel = channel;
	}

	public void run() {
		Selector selector = null;
		
		try {
			selector = Selector.open();
			channel.configureBlocking(false);

			channel.register(selector, SelectionKey.OP_READ);

			// At most 4096 bytes are read, and only this single read is checked against the
			// request prefix.
			ByteBuffer buffer = ByteBuffer.allocate(1024 * 4);
			
			while (true) {
				selector.select();
				Set<SelectionKey> keys = selector.selectedKeys();
				Iterator<SelectionKey> it = keys.iterator();
				
				while (it.hasNext()) {
					SelectionKey key = it.next();
					it.remove();
					if (key.isReadable()) {
						buffer.clear();
						int len = channel.read(buffer);
						// The client closed the connection without a request.
						if (len < 0)
							return;
						String request = new String(buffer.array(), 0, len);
						// Any other data closes the connection without a reply.
						if (!request.startsWith("<policy-file-request/>"))
							return;
						channel.write(ByteBuffer.wrap(FlashPolicyServer.policyXml));
						return;
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				channel.close();
				if (selector != null)
					selector.close();
			} catch (Exception e) {
				
			}
		}
	}
}
