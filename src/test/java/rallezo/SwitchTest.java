package rallezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rallezo.TestSupport.ask;
import static rallezo.TestSupport.log;
import static rallezo.TestSupport.request;
import static rallezo.TestSupport.scan;
import static rallezo.TestSupport.target;
import static rallezo.TestSupport.waitFor;
import static rallezo.TestSupport.workDir;
import static rallezo.TestSupport.yiaddr;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** auto entries given out by the port that the switch stand-in on 127.0.0.1:161 reports */
public class SwitchTest {
	static final String MAC = "00:11:22:33:44:55"; // on port 5 in stubs/switch/fdb.txt
	static Process snmpd;
	rallezo_2 host = new rallezo_2();

	@BeforeClass
	public static void startSwitch() throws Exception {
		File out = File.createTempFile("snmpd", ".txt");
		snmpd = new ProcessBuilder("snmpd", "-f", "-Lo", "-C", "-c", "stubs/switch/snmpd.conf").redirectErrorStream(true).redirectOutput(out).start();
		waitFor("snmpd", () -> new String(Files.readAllBytes(out.toPath())).contains("NET-SNMP version"), 10000);
	}

	@AfterClass
	public static void stopSwitch() {
		snmpd.destroy();
	}

	Target auto(String ip, int port) {
		Target t = new Target(ip, "255.255.255.0", "0.0.0.0", "127.0.0.1", port, "00:00:00:00:00:00", "public", true, "", "", false);
		host.database.add(t);
		return t;
	}

	@Test
	public void givesTheFreeAutoEntryOnThePort() throws Exception {
		host.nodeCountLimit = 5;
		String more = "auto=\"1\" switch=\"127.0.0.1\" community=\"public\" ";
		File dir = workDir(target("127.0.0.20", "00:00:00:00:00:00", more + "port=\"5\"") + target("127.0.0.21", "00:00:00:00:00:00", more + "port=\"7\""));
		Thread scanner = scan(host);
		waitFor("the database", () -> host.database.size() == 2, 3000);
		for (Target t : host.database) t.lastPing = 0;
		assertEquals("127.0.0.20", yiaddr(ask(host, request(MAC))));
		assertTrue(log().contains(MAC + " found at 127.0.0.1:5"));
		File file = new File(dir, "bootpdata.xml");
		waitFor("the MAC in the file", () -> new String(Files.readAllBytes(file.toPath())).contains("mac=\"" + MAC + "\""), 4000);
		scanner.interrupt();
	}

	@Test
	public void ambiguousForeignAndUnknown() throws Exception {
		host.nodeCountLimit = 5;
		auto("127.0.0.20", 5);
		Target foreign = auto("127.0.0.21", 5);
		assertNull(ask(host, request(MAC)));
		assertTrue(log().contains("ambiguous dynamic entries for 127.0.0.1:5"));
		foreign.vendMac = true;
		foreign.mac = "02:00:00:00:00:09";
		assertEquals("127.0.0.20", yiaddr(ask(host, request(MAC))));
		assertTrue(log().contains("ignoring failed device 127.0.0.21 because vendor MAC does not match"));
		assertNull("a MAC that the switch does not know", ask(host, request("00:11:22:33:44:99")));
	}

	@Test
	public void staticEntryThatAnswersPingsIsRefused() throws Exception {
		host.nodeCountLimit = 5;
		Target t = new Target("127.0.0.9", "255.255.255.0", "0.0.0.0", "0.0.0.0", 0, MAC, "public", false, "", "", false);
		host.database.add(t);
		Thread pinger = new Thread(host.new Pinger());
		pinger.start();
		waitFor("a ping reply", () -> t.lastPing > System.currentTimeMillis() - 2000, 3000);
		pinger.interrupt();
		Thread.sleep(1000);
		assertNull(ask(host, request(MAC)));
		assertTrue(log().contains("rejecting 127.0.0.9 because IP apparently in use"));
		Thread.sleep(600); // the refusal leaves the entry to count as silent for 9 s half a second on
		assertEquals("127.0.0.9", yiaddr(ask(host, request(MAC))));
	}
}
