/*
 * Runs the scanner against a scan server that comes up late on a free port and serves
 * bootplist.xml, then checks the log and the targets written to bootpdata.xml.
 */
package rallezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rallezo.TestSupport.log;
import static rallezo.TestSupport.scan;
import static rallezo.TestSupport.target;
import static rallezo.TestSupport.waitFor;
import static rallezo.TestSupport.waitForLog;
import static rallezo.TestSupport.workDir;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import server2.server;

/** targets imported from the scan server stand-in's bootplist.xml */
public class BootplistTest {
	static int count(String s, String part) {
		// The -1 limit keeps trailing empty pieces, so the piece count minus one is the number of
		// matches; part is a regex, so its dots match any character.
		return s.split(part, -1).length - 1;
	}

	@Test
	public void importsTheScanServersTargets() throws Exception {
		int port;
		// Binding port 0 yields a free port, which is closed again so that nothing answers there
		// until the server launch below.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String url = "127.0.0.1:" + port;
		File dir = workDir(target("127.0.0.20", "00:11:22:33:44:55", "switch=\"127.0.0.2\" port=\"3\" community=\"public\"")
				+ "<iprange ip_from=\"127.0.0.10\" ip_to=\"127.0.0.99\" use_netmask=\"255.0.0.0\" use_gateway=\"127.0.0.1\"/><scan-url url=\"" + url + "\"/>");
		new File(dir, "htdocs").mkdir();
		Files.copy(Paths.get(System.getProperty("basedir", ""), "stubs/scan/bootplist.xml"), new File(dir, "htdocs/bootplist.xml").toPath());
		rallezo_2 host = new rallezo_2();
		host.nodeCountLimit = 3;
		scan(host);
		waitForLog("Intravue server not responding at " + url, 2000);
		new server(port).launch();
		waitForLog("new entry reported by Intravue ip = 127.0.0.23 but deferred due to exceeding license limit", 20000);
		// Over the whole run each of the two state messages must appear exactly once.
		assertEquals(1, count(log(), "Intravue server not responding"));
		assertEquals(1, count(log(), "Intravue server responding OK at " + url));
		assertTrue(log().contains("altered device position reported by Intravue ip = 127.0.0.20 = 127.0.0.1:5"));
		File file = new File(dir, "bootpdata.xml");
		waitFor("the new targets", () -> new String(Files.readAllBytes(file.toPath())).contains("127.0.1.22"), 4000);
		String xml = new String(Files.readAllBytes(file.toPath()));
		assertTrue(xml.contains("community=\"public\" gateway=\"127.0.0.1\" ip=\"127.0.0.21\" mac=\"00:11:22:33:44:aa\" netmask=\"255.0.0.0\" port=\"0\" switch=\"0.0.0.0\""));
		assertTrue(xml.contains("community=\"private\" gateway=\"0.0.0.0\" ip=\"127.0.1.22\" mac=\"00:00:00:00:00:00\" netmask=\"255.255.255.0\" port=\"7\" switch=\"127.0.0.1\""));
		assertTrue(xml.contains("ip=\"127.0.0.20\" mac=\"00:11:22:33:44:55\" netmask=\"255.255.255.0\" port=\"5\" switch=\"127.0.0.1\""));
		assertEquals(0, count(xml, "127.0.0.30"));
	}
}
