package rallezo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** builds BOOTP requests, hands them to the service on loopback and keeps its log */
class TestSupport {
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	static {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (log) {
					log.write(b);
				}
			}
		}, true));
	}

	static String log() {
		synchronized (log) {
			return log.toString();
		}
	}

	/** a request from mac, relayed by 127.0.0.1, with the magic cookie, the options given and the end option */
	static byte[] request(String mac, int... options) {
		byte[] b = new byte[300];
		b[0] = 1;
		b[1] = 1;
		b[2] = 6;
		b[24] = 127;
		b[27] = 1;
		for (int i = 0; i < 6; i++) b[28 + i] = (byte) Integer.parseInt(mac.substring(3 * i, 3 * i + 2), 16);
		byte[] head = { 0x63, (byte) 0x82, 0x53, 0x63 };
		System.arraycopy(head, 0, b, 236, 4);
		for (int i = 0; i < options.length; i++) b[240 + i] = (byte) options[i];
		b[240 + options.length] = (byte) 0xff;
		return b;
	}

	/** hands req to a worker as the host hands it a datagram; the reply, or null */
	static byte[] ask(rallezo_2 host, byte[] req) throws Exception {
		try (DatagramSocket client = loopbackSocket(0); DatagramSocket server = loopbackSocket(0)) {
			DatagramPacket p = new DatagramPacket(Arrays.copyOf(req, 1500), req.length, client.getLocalAddress(), client.getLocalPort());
			new BootpWorkerThread(host, server, p).run();
			return receive(client, 300);
		}
	}

	/** sends req to the running service on 127.0.0.1:67; the reply, or null */
	static byte[] send67(byte[] req) throws Exception {
		try (DatagramSocket client = loopbackSocket(0)) {
			client.send(new DatagramPacket(req, req.length, InetAddress.getByName("127.0.0.1"), 67));
			return receive(client, 2000);
		}
	}

	/** sends one HTTP request to 127.0.0.1:8080; the whole answer */
	static String http(String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 8080)) {
			s.getOutputStream().write(request.getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}

	/** a JVM with the tests' classpath, running main of the class given */
	static ProcessBuilder java(String... mainAndArgs) {
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"));
		pb.command().addAll(Arrays.asList(mainAndArgs));
		return pb.redirectErrorStream(true);
	}

	static DatagramSocket loopbackSocket(int port) throws Exception {
		return new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
	}

	static byte[] receive(DatagramSocket s, int ms) throws Exception {
		s.setSoTimeout(ms);
		DatagramPacket r = new DatagramPacket(new byte[1500], 1500);
		try {
			s.receive(r);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return Arrays.copyOf(r.getData(), r.getLength());
	}

	static String yiaddr(byte[] reply) {
		return BootpWorkerThread.dotted(Arrays.copyOfRange(reply, 16, 20));
	}

	/** the reply's options, by number */
	static Map<Integer, byte[]> options(byte[] reply) {
		Map<Integer, byte[]> m = new HashMap<Integer, byte[]>();
		for (int ix = 240; reply[ix] != (byte) 0xff; ix += 2 + reply[ix + 1]) {
			m.put((int) reply[ix], Arrays.copyOfRange(reply, ix + 2, ix + 2 + reply[ix + 1]));
		}
		return m;
	}

	/** a fresh working directory holding bootpdata.xml with these elements, made the service's own */
	static File workDir(String elements) throws Exception {
		File dir = Files.createTempDirectory("rallezo").toFile();
		writeBootpdata(dir, elements);
		System.setProperty("user.dir", dir.getPath());
		return dir;
	}

	static void writeBootpdata(File dir, String elements) throws Exception {
		Files.write(new File(dir, "bootpdata.xml").toPath(), ("<bootpdata>" + elements + "</bootpdata>").getBytes());
	}

	static String target(String ip, String mac, String more) {
		return "<target ip=\"" + ip + "\" netmask=\"255.255.255.0\" gateway=\"127.0.0.254\" mac=\"" + mac + "\" " + more + "/>";
	}

	/** starts the scanner of host in a thread of its own */
	static Thread scan(rallezo_2 host) {
		Thread t = new Thread(new InputScanner(host));
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void waitFor(String what, Callable<Boolean> cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	static void waitForLog(String line, long ms) throws Exception {
		waitFor(line, () -> log().contains(line), ms);
	}
}
