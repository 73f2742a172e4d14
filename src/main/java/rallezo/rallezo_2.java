package rallezo;

import Util.Log;
import Util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import server2.ServerCallback;
import server2.ServerHttpHandler;
import server2.ServerWorkerThread;
import server2.server;

/**
 * the BOOTP/DHCP service: answers each request on UDP port 67 from the database in bootpdata.xml
 */
public class rallezo_2 {
	Vector<Target> database = new Vector<Target>();
	/** how often each MAC was answered since the scanner last cleared it */
	Hashtable<String,Integer> recentMacs = new Hashtable<String,Integer>();
	/** update documents for the scanner to apply */
	List<Document> updateQueue = Collections.synchronizedList(new ArrayList<Document>());
	Document bootpdataDoc;
	int nodeCountLimit = 0;
	boolean softwareRegistered = false;
	String passwdHash = "";
	String regnHash = "";

	/**
	 * Checks the registration key in regnHash. The key scheme is not in these files, so this is a
	 * licence stand-in that accepts no key: it never registers the software nor raises the limit.
	 */
	void installCheck() {
		Log.log("software registered = " + softwareRegistered + ", node count limit = " + nodeCountLimit);
		if (regnHash.length() > 0) {
			Log.log("stored registration key not accepted");
		}
	}

	/** logs the hardware address of this machine's first non-loopback interface */
	void recordMAC() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] hw = ni.getHardwareAddress();
				if (!ni.isLoopback() && hw != null && hw.length >= 6) {
					Log.log("hardware address " + BootpWorkerThread.macToString(hw, 0));
					return;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/** reads the attribute att of the root of a file in the working directory, or "" */
	static String readSetting(String file, String att) {
		Document doc = XmlUtil.fileToDom(new File(System.getProperty("user.dir"), file));
		return doc == null ? "" : doc.getDocumentElement().getAttribute(att);
	}

	/** replies with one XML document */
	static class XmlHandler implements ServerHttpHandler {
		byte[] body;

		XmlHandler(Document doc) {
			body = XmlUtil.domToString(doc).getBytes();
		}

		public String getResponseHeader() {
			return server.makeOKHdr(System.currentTimeMillis(), body.length, "text/xml");
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(body);
		}
	}

	/** under "bootpdata": GET gives the database, POST queues an update document for the scanner */
	class BootpdataCallback implements ServerCallback {
		public ServerHttpHandler makeGetHandler(String path) {
			return new XmlHandler(bootpdataDoc);
		}

		public ServerHttpHandler makePostHandler(String path, String content) {
			try {
				updateQueue.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(content))));
			} catch (Exception e) {
				return new XmlHandler(ServerWorkerThread.makeErrorReply());
			}
			return new XmlHandler(ServerWorkerThread.makeConfirmReply());
		}
	}

	/** pings each target whose last try is a few seconds old, so that lastPing shows who answers */
	class Pinger implements Runnable {
		public void run() {
			try {
				while (true) {
					long now = System.currentTimeMillis();
					synchronized (database) {
						for (Target t : database) {
							if (t.lastPingTry < now - 3000L) {
								t.lastPingTry = now;
								ping(t);
							}
						}
					}
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
			}
		}

		/** pings t in a thread of its own, setting lastPing when it answers */
		void ping(final Target t) {
			Thread ping = new Thread() {
				public void run() {
					try {
						if (InetAddress.getByName(t.ip).isReachable(1000)) {
							t.lastPing = System.currentTimeMillis();
						}
					} catch (IOException e) {
					}
				}
			};
			ping.setDaemon(true);
			ping.start();
		}
	}

	/** starts the scanner, the pinger and the web server, then answers each datagram on UDP port 67 in a thread of its own */
	void start() {
		passwdHash = readSetting("password.xml", "pass");
		regnHash = readSetting("regn.xml", "regnKey");
		new Thread(new InputScanner(this)).start();
		new Thread(new Pinger()).start();
		server web = new server();
		web.register("bootpdata", new BootpdataCallback());
		web.launch();
		try {
			DatagramSocket s = new DatagramSocket(67);
			while (true) {
				// the worker reuses the packet for its reply, so each datagram gets a fresh buffer
				DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
				s.receive(p);
				new Thread(new BootpWorkerThread(this, s, p)).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		new rallezo_2().start();
	}
}
