/*
 * Runs the scanner on a fresh host in each test and checks three things: the database follows
 * bootpdata.xml, posted updates are written even when no file exists, and a default scan URL takes
 * its port from the ini file.
 */
package rallezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rallezo.TestSupport.scan;
import static rallezo.TestSupport.target;
import static rallezo.TestSupport.waitFor;
import static rallezo.TestSupport.waitForLog;
import static rallezo.TestSupport.workDir;
import static rallezo.TestSupport.writeBootpdata;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class InputScannerTest {
	rallezo_2 host = new rallezo_2();
	Thread scanner;

	@After
	public void stop() {
		// Interrupts the scanner thread started by scan so that it does not run on after the test.
		scanner.interrupt();
	}

	@Test
	public void databaseFollowsTheFile() throws Exception {
		File dir = workDir(target("127.0.0.9", "00:11:22:33:44:55", "auto=\"0\" dns=\"\"") + target("127.0.0.8", "00:11:22:33:44:66", "switch=\"127.0.0.1\" port=\"5\""));
		scanner = scan(host);
		waitFor("the file's entries", () -> host.database.size() == 2, 2000);
		// The database order is not fixed, so the entry is picked by its address.
		Target auto = host.database.get(host.database.get(0).ip.equals("127.0.0.8") ? 0 : 1);
		// The entry given a switch and a port is the one expected to be auto, with port 5.
		assertTrue(auto.auto);
		assertEquals(5, auto.switchPort);
		Thread.sleep(1000);
		writeBootpdata(dir, target("127.0.0.10", "00:11:22:33:44:77", "auto=\"0\""));
		waitFor("the changed file", () -> host.database.size() == 1 && host.database.get(0).ip.equals("127.0.0.10"), 4000);
		// An unterminated root makes the file unparsable, and the next valid file written after it
		// must still be loaded.
		Files.write(new File(dir, "bootpdata.xml").toPath(), "<bootpdata>".getBytes());
		Thread.sleep(3500);
		writeBootpdata(dir, target("127.0.0.11", "00:11:22:33:44:77", "auto=\"0\""));
		waitFor("the file mended after a broken one", () -> host.database.size() == 1 && host.database.get(0).ip.equals("127.0.0.11"), 4000);
	}

	@Test
	public void appliesAnUpdateWithNoBootpdataFile() throws Exception {
		File dir = workDir("");
		new File(dir, "bootpdata.xml").delete();
		host.nodeCountLimit = 1;
		scanner = scan(host);
		// The update goes straight to the callback with no web server running, so the scanner has
		// to create the file from the queued update.
		host.new BootpdataCallback().makePostHandler("/bootpdata", "<update type=\"add\" ip=\"127.0.0.9\" switchPort=\"0.0.0.0:0\" mac=\"00:11:22:33:44:55\" auto=\"0\"/>");
		File file = new File(dir, "bootpdata.xml");
		waitFor("the update", () -> file.exists() && new String(Files.readAllBytes(file.toPath())).contains("127.0.0.9"), 4000);
		waitFor("the entry", () -> host.database.size() == 1, 4000);
		assertTrue(host.database.get(0).mac.equals("00:11:22:33:44:55"));
		// This add has no switchPort and must still be applied, changing the MAC of 127.0.0.9.
		host.new BootpdataCallback().makePostHandler("/bootpdata", "<update type=\"add\" ip=\"127.0.0.9\" mac=\"00:11:22:33:44:66\" auto=\"0\"/>");
		waitFor("the change with no switch port", () -> new String(Files.readAllBytes(file.toPath())).contains("00:11:22:33:44:66"), 4000);
	}

	@Test
	public void defaultScanUrlTakesThePortOfTheIniFile() throws Exception {
		File dir = workDir("<scan-url url=\"default\"/>");
		Files.write(new File(dir, "intravue.ini").toPath(), "[server]\nport = 8123\n".getBytes());
		// windir points the scanner at the ini file in the test directory, and the default scan
		// URL must use that file's port 8123.
		System.setProperty("windir", dir.getPath());
		host.nodeCountLimit = 1;
		scanner = scan(host);
		waitForLog("Intravue server not responding at 127.0.0.1:8123", 4000);
		System.clearProperty("windir");
	}
}
