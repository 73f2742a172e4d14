package rallezo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rallezo.TestSupport.http;
import static rallezo.TestSupport.java;
import static rallezo.TestSupport.request;
import static rallezo.TestSupport.send67;
import static rallezo.TestSupport.target;
import static rallezo.TestSupport.waitFor;
import static rallezo.TestSupport.writeBootpdata;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** the service as main starts it, in a process of its own */
public class MainTest {
	File out;
	Process service;

	@After
	public void stop() {
		service.destroyForcibly();
	}

	String output() throws Exception {
		return new String(Files.readAllBytes(out.toPath()));
	}

	void start() throws Exception {
		File dir = Files.createTempDirectory("rallezo").toFile();
		out = new File(dir, "out.txt");
		writeBootpdata(dir, target("127.0.0.1", "00:11:22:33:44:55", "auto=\"0\""));
		service = java("rallezo.rallezo_2").directory(dir).redirectOutput(out).start();
		waitFor("the database", () -> output().contains("(re-)reading bootpdata.xml"), 10000);
	}

	@Test
	public void unlicensedServiceRefusesEveryRequestAndStopsOnCommand() throws Exception {
		start();
		Thread.sleep(500);
		assertNull(send67(request("00:11:22:33:44:55")));
		assertNull(send67(request("00:00:00:00:00:00", 53, 1, 1, 55, 2, 1, 3)));
		waitFor("the licence line", () -> output().contains("autoip service refused for MAC 00:00:00:00:00:00 because license count exceeded"), 2000);
		waitFor("the licence line", () -> output().contains("autoip service refused for MAC 00:11:22:33:44:55 because license count exceeded"), 2000);
		http("stopService\r\n\r\n");
		assertTrue(service.waitFor(5, TimeUnit.SECONDS));
	}
}
