/*
 * Checks the policy listener on port 843 that PartStart.ensure() starts: a NUL-terminated
 * "<policy-file-request/>" gets the crossdomain.xml resource byte for byte, and any other request
 * gets an empty reply.
 */
package ime.message.deamon;

import static org.junit.Assert.assertEquals;

import ime.PartStart;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class FlashPolicyServerTest {
	private static String ask(String request) throws Exception {
		// Retries a refused connection up to 51 times, 100 ms apart (about five seconds), while
		// the listener may still be starting. transferTo reads until the server closes the socket,
		// so the reply is complete.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("localhost", 843)) {
				s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
				s.getOutputStream().flush();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream in = s.getInputStream();
				in.transferTo(out);
				return out.toString(StandardCharsets.UTF_8);
			} catch (java.net.ConnectException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void answersPolicyRequestsOnly() throws Exception {
		PartStart.ensure();
		String policy = new String(Files.readAllBytes(Paths.get(getClass().getResource("/crossdomain.xml").toURI())), StandardCharsets.UTF_8);
		assertEquals(policy, ask("<policy-file-request/>\0"));
		assertEquals("", ask("GET / HTTP/1.0\r\n\r\n"));
	}
}
