/*
 * Starts the whole service once for the class in a daemon thread, then drives it with HTTP
 * requests and BOOTP datagrams and checks the replies and the files written to the working
 * directory. All tests share one host and one directory, so database and file state carries over
 * from one test to the next.
 */
package rallezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rallezo.TestSupport.http;
import static rallezo.TestSupport.log;
import static rallezo.TestSupport.request;
import static rallezo.TestSupport.send67;
import static rallezo.TestSupport.waitFor;
import static rallezo.TestSupport.waitForLog;
import static rallezo.TestSupport.workDir;
import static rallezo.TestSupport.yiaddr;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** the running service, updated over HTTP on 127.0.0.1:8080 */
public class HttpUpdateTest {
	static final String MAC = "00:11:22:33:44:55";
	static rallezo_2 host = new rallezo_2();
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// Deleting bootpdata.xml makes the database start empty.
		dir = workDir("");
		new File(dir, "bootpdata.xml").delete();
		new File(dir, "htdocs").mkdir();
		Files.write(new File(dir, "htdocs/index.html").toPath(), "<p>hi</p>".getBytes());
		// secret.txt lies outside htdocs, so the traversal request below must not reach it.
		Files.write(new File(dir, "secret.txt").toPath(), "secret".getBytes());
		host.nodeCountLimit = 1;
		Thread t = new Thread(host::start);
		t.setDaemon(true);
		t.start();
		// This log line shows the web server is up; the pause after it gives start time to open
		// UDP port 67, which it does only after launching the web server.
		waitForLog("server: using htdocs", 5000);
		Thread.sleep(500);
	}

	static String post(String body) throws Exception {
		// Content-Length counts characters, which equals the byte count only for ASCII bodies like
		// these.
		return http("POST /bootpdata HTTP/1.0\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
	}

	static String add(String ip, String more) throws Exception {
		return post("<update type=\"add\" ip=\"" + ip + "\" netmask=\"255.255.255.0\" gateway=\"127.0.0.254\" switchPort=\"0.0.0.0:0\" snmp=\"public\" mac=\"" + MAC
				+ "\" auto=\"0\" dns=\"\" vendMac=\"0\" " + more + "/>");
	}

	static String file() throws Exception {
		return new String(Files.readAllBytes(new File(dir, "bootpdata.xml").toPath()));
	}

	@Test
	public void addChangeAndDeleteTargets() throws Exception {
		// The confirm reply means only that the update was parsed and queued, not that it was
		// applied, so the checks below wait for the file.
		assertTrue(add("127.0.0.1", "bootfile=\"\"").endsWith("<confirm/>"));
		add("127.0.0.2", "bootfile=\"\"");
		assertTrue(post("not xml").endsWith("<error num=\"1\"/>"));
		waitFor("the target in the file", () -> new File(dir, "bootpdata.xml").exists() && file().contains("127.0.0.1"), 4000);
		// With a limit of one node, the second add is dropped.
		waitForLog("number of database nodes exceeds license limit - discarded", 1000);
		assertFalse(file().contains("\"127.0.0.2\""));
		waitFor("the database", () -> host.database.size() == 1, 4000);
		assertEquals("127.0.0.1", yiaddr(send67(request(MAC))));

		// Adding an address that is already present changes that entry, here its bootfile.
		add("127.0.0.1", "bootfile=\"srv:boot.bin\"");
		waitFor("the changed target", () -> file().contains("srv:boot.bin"), 4000);
		post("<update type=\"delete\" ip=\"127.0.0.1\"/>");
		waitFor("the deleted target", () -> !file().contains("127.0.0.1"), 4000);
		waitFor("the database", () -> host.database.isEmpty(), 4000);
		assertNull(send67(request(MAC)));
	}

	@Test
	public void passwordAndRegistrationChanges() throws Exception {
		post("<update type=\"passwdChg\" newpass=\"pw1\"/>");
		post("<update type=\"regnChg\" registration=\"KEY1\"/>");
		// installCheck writes this line and accepts no key, so softwareRegistered stays false.
		waitForLog("stored registration key not accepted", 4000);
		assertTrue(new String(Files.readAllBytes(new File(dir, "password.xml").toPath())).contains("pass=\"pw1\""));
		assertTrue(new String(Files.readAllBytes(new File(dir, "regn.xml").toPath())).contains("regnKey=\"KEY1\""));
		assertFalse(host.softwareRegistered);
	}

	@Test
	public void getsTheDatabaseAndFiles() throws Exception {
		String db = http("GET /bootpdata.xml HTTP/1.0\r\n\r\n");
		assertTrue(db.contains("Content-Type: text/xml") && db.contains("<bootpdata"));
		String page = http("GET /index.html HTTP/1.0\r\n\r\n");
		assertTrue(page.contains("Content-Type: text/html") && page.endsWith("<p>hi</p>"));
		assertTrue(http("GET /missing.html HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404"));
		// A path that climbs out of htdocs gets 404, just like a missing file.
		assertTrue(http("GET /../secret.txt HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404"));
		// Counts this process's open descriptors on Linux; thirty requests must leave fewer than
		// 15 more open, so each served file has to be closed.
		int files = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 30; i++) http("GET /index.html HTTP/1.0\r\n\r\n");
		assertTrue("each served file is closed", new File("/proc/self/fd").list().length < files + 15);
	}
}
