/*
 * Background thread serving a policy XML file over a raw socket. run loads /crossdomain.xml into
 * the static policyXml, then accepts connections on a non-blocking server channel. It hands each
 * connection to a ServiceThread on a two-thread pool, and ServiceThread reads policyXml to answer.
 * stopTask ends the loop, and cleanup closes the channel, selector and pool. info holds a status
 * text that moves through starting, started, stopping and stopped values.
 */
package ime.message.deamon;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class FlashPolicyServer extends Thread {
	private static Logger logger = Logger.getLogger(FlashPolicyServer.class.getName()); 
	
	private static final int PORT = 843;
	private static final int THREAD_POOL_SIZE = 2;

	private ExecutorService pool = null;
	private ServerSocketChannel serverSocketChannel = null;
	Selector selector = null;
	
	private boolean finish = false;
	
	private static FlashPolicyServer server = null;
	
	private String info = "正在启动";
	
	/**
	 * Filled by run before the port is bound, so ServiceThread never sees it unset for an accepted
	 * connection.
	 */
	public static byte[] policyXml;
	
	public static FlashPolicyServer instance() {
		if (server == null)
			server = new FlashPolicyServer();
		return server;
	}

	@Override
	public void run() {
		pool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		try {
			// Decoding turns escapes such as %20 in the resource URL back into a real file system
			// path. A missing resource fails here, and the outer catch ends the thread.
			String path = URLDecoder.decode(this.getClass().getResource("/crossdomain.xml").getPath(), "UTF-8");
			FileInputStream is = new FileInputStream(path);
			StringBuffer buff = new StringBuffer();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf, 0, buf.length)) != -1) {
				buff.append(new String(buf, 0, len));
			}
			is.close();
			// Converted with the platform default charset, both here and in new String above.
			policyXml = buff.toString().getBytes();

			serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.configureBlocking(false);
			serverSocketChannel.socket().bind(new InetSocketAddress(PORT));

			selector = Selector.open();
			serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
			info = "已经启动";
			// An exception inside one round is logged and the loop keeps running, so one bad
			// connection does not stop the server.
			while (!finish) {
				try {
					selector.select();
					Set<SelectionKey> keys = selector.selectedKeys();
					Iterator<SelectionKey> it = keys.iterator();

					while (it.hasNext()) {
						SelectionKey key = it.next();
						// The selector never clears its selected set, so a key left in it would be
						// handled again on the next round.
						it.remove();
						if (key.isAcceptable()) {
							SocketChannel channel = serverSocketChannel.accept();
							// Accepting stays on this thread and only the request handling moves
							// to the pool, so at most two requests are served at once.
							pool.execute(new ServiceThread(channel));
						}
					}
				} catch (Exception e) {
					if (e instanceof InterruptedException) {
						break;
					}
						
					logger.error(e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			cleanup();
		}
		info = "已经停止";
		finish = true;
	}
	
	public boolean isFinish() {
		return finish;
	}
	
	/**
	 * Setting finish first means the loop exits once select returns. Interrupting a thread blocked
	 * in select wakes the selector. Errors are swallowed, for example if the channel is not yet
	 * open.
	 */
	public void stopTask() {
		try {
			finish = true;
			info = "正在停止";
			serverSocketChannel.close();
			this.interrupt();
		} catch (Exception e) {
			
		}
	}
	
	private void cleanup() {
		try {
			if (null != serverSocketChannel)
				serverSocketChannel.close();
			if (null != selector)
				selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Interrupts any ServiceThread still running and drops queued connections.
		pool.shutdownNow();
	}
	
	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
