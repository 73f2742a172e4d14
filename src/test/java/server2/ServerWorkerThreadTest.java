package server2;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/** the dispatcher, handed a connection from another host without any traffic */
public class ServerWorkerThreadTest {
	@Test
	public void stopServiceFromAnotherHostIsRefused() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final InetAddress otherHost = InetAddress.getByAddress(new byte[] { (byte) 192, 0, 2, 1 });
		Socket s = new Socket() {
			public InetAddress getInetAddress() {
				return otherHost;
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream("stopService\r\n\r\n".getBytes());
			}

			public OutputStream getOutputStream() {
				return out;
			}
		};
		new ServerWorkerThread(new server(), s).run(); // without the refusal, this JVM exits here
		assertTrue(s.isClosed());
	}
}
