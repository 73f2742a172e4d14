package rallezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rallezo.TestSupport.java;
import static rallezo.TestSupport.log;
import static rallezo.TestSupport.loopbackSocket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

import org.junit.Test;

import weldevel.weldevel_2;

/** the probe tool against a service that answers on 127.0.0.1:67 */
public class ProbeToolTest {
	@Test
	public void findsTheServiceAndSendsAProbeForAMac() throws Exception {
		rallezo_2 host = new rallezo_2();
		host.nodeCountLimit = 7;
		try (DatagramSocket service = loopbackSocket(67)) {
			Thread answer = new Thread(() -> {
				try {
					DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
					service.receive(p);
					p.getData()[24] = 127; // relayed by 127.0.0.1, so that the reply is not broadcast
					p.getData()[27] = 1;
					new BootpWorkerThread(host, service, p).run();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			answer.start();
			weldevel_2.main(new String[] { "127.0.0.1" });
			assertTrue(log().contains("response from server at 127.0.0.1 : V1.3.53 10/6/16 7 0"));
			assertTrue(log().contains("total autoip servers found = 1"));

			long start = System.currentTimeMillis();
			weldevel_2.main(new String[] { "127.0.0.1", "001122334455" });
			assertTrue("waits for no answer", System.currentTimeMillis() - start < 1500);
			DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
			service.receive(p);
			assertArrayEquals(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55 }, Arrays.copyOfRange(p.getData(), 28, 34));
		}
	}

	@Test
	public void printsTheUsage() throws Exception {
		Process p = java("weldevel.weldevel_2", "/?").start();
		assertEquals("usage: weldevel [ip [mac]]", new String(p.getInputStream().readAllBytes()).trim());
		assertEquals(1, p.waitFor());
	}
}
