/*
 * Sends BOOTP and DHCP requests for one database entry through ask and checks the reply fields,
 * the options, the refusals and the log lines; each test starts from a fresh host that holds this
 * entry under a limit of five nodes.
 */
package rallezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rallezo.TestSupport.ask;
import static rallezo.TestSupport.log;
import static rallezo.TestSupport.options;
import static rallezo.TestSupport.request;
import static rallezo.TestSupport.yiaddr;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class BootpWorkerThreadTest {
	static final String MAC = "00:11:22:33:44:55";
	rallezo_2 host = new rallezo_2();

	@Before
	public void database() {
		host.nodeCountLimit = 5;
		// The bootfile "tftp1:boot.bin" is split at the colon into a server name and a file, as
		// the first test checks.
		host.database.add(new Target("127.0.0.7", "255.255.0.0", "127.0.0.254", "0.0.0.0", 0, MAC, "public", false, "127.0.0.53", "tftp1:boot.bin", false));
	}

	/**
	 * Reads a NUL-terminated string, so the field must hold a zero byte before the array ends.
	 */
	static String text(byte[] reply, int offset) {
		int end = offset;
		while (reply[end] != 0) end++;
		return new String(reply, offset, end - offset);
	}

	@Test
	public void bootpReplyCarriesTheEntry() throws Exception {
		// 236 bytes is exactly the fixed BOOTP header, so the request has no magic cookie or
		// options, yet the reply still carries them.
		byte[] reply = ask(host, Arrays.copyOf(request(MAC), 236)); // no options at all
		assertEquals(2, reply[0]);
		assertEquals("127.0.0.7", yiaddr(reply));
		Map<Integer, byte[]> opt = options(reply);
		assertArrayEquals(new byte[] { -1, -1, 0, 0 }, opt.get(1));
		assertArrayEquals(new byte[] { 127, 0, 0, (byte) 254 }, opt.get(3));
		assertArrayEquals(new byte[] { 127, 0, 0, 53 }, opt.get(6));
		assertEquals("tftp1", new String(opt.get(66)));
		assertEquals("boot.bin", new String(opt.get(67)));
		assertEquals("tftp1", text(reply, 44));
		assertEquals("boot.bin", text(reply, 108));
	}

	@Test
	public void dhcpOfferAckAndNak() throws Exception {
		// Option 53 value 1 asks as DHCPDISCOVER and gets 2, DHCPOFFER; options 58, 59 and 28 come
		// back only when option 55 lists them.
		Map<Integer, byte[]> plain = options(ask(host, request(MAC, 53, 1, 1)));
		assertArrayEquals(new byte[] { 2 }, plain.get(53));
		assertFalse(plain.containsKey(58) || plain.containsKey(59) || plain.containsKey(28));
		assertNotNull("the server identifier is an IPv4 address of this host", NetworkInterface.getByInetAddress(InetAddress.getByAddress(plain.get(54))));
		Map<Integer, byte[]> asked = options(ask(host, request(MAC, 53, 1, 1, 55, 3, 58, 59, 28)));
		assertTrue(asked.containsKey(58) && asked.containsKey(59));
		assertArrayEquals(new byte[] { -1, -1, -1, -1 }, asked.get(28));
		// A DHCPREQUEST (3) whose option 50 names the entry's own address gets ACK (5); one naming
		// .8 gets NAK (6).
		byte[] ack = ask(host, request(MAC, 53, 1, 3, 50, 4, 127, 0, 0, 7));
		assertArrayEquals(new byte[] { 5 }, options(ack).get(53));
		assertEquals("127.0.0.7", yiaddr(ack));
		assertArrayEquals(new byte[] { 6 }, options(ask(host, request(MAC, 53, 1, 3, 50, 4, 127, 0, 0, 8))).get(53));
		assertTrue(log().contains("sent dhcp nak response"));
	}

	@Test
	public void detectionProbeReportsLimitAndEntries() throws Exception {
		// A zero MAC that asks for options 1 and 3 is answered as a probe, and the file field ends
		// with the limit 5 and the single entry.
		byte[] reply = ask(host, request("00:00:00:00:00:00", 53, 1, 1, 55, 2, 1, 3));
		assertEquals("V1.3.53 10/6/16 5 1", text(reply, 108));
		assertEquals("0.0.0.0", yiaddr(reply));
		assertNull("another zero-MAC request is no probe", ask(host, request("00:00:00:00:00:00", 53, 1, 1)));
	}

	@Test
	public void requestsThatGetNoReply() throws Exception {
		byte[] reply = request(MAC);
		// Op 2 marks a reply, so the server answers nothing.
		reply[0] = 2;
		assertNull(ask(host, reply));
		assertTrue(log().contains("received non-bootp request"));
		assertNull(ask(host, request("00:11:22:33:44:99")));
		assertTrue(log().contains("no database entry found which matched BOOTP request"));
		assertNull(ask(host, request(MAC, 53, 1, 4)));
		assertTrue(log().contains("ignoring DHCP request type DHCPDECLINE"));
		// Together with the counted requests above, these nine use up the per-MAC allowance, so
		// the next request is refused.
		for (int i = 0; i < 9; i++) ask(host, request(MAC));
		assertNull("the 11th request from one MAC", ask(host, request(MAC)));
		// Clearing recentMacs lifts the per-MAC cap, so the refusal below can come only from the
		// limit of zero nodes.
		host.recentMacs.clear();
		host.nodeCountLimit = 0;
		assertNull(ask(host, request(MAC)));
		assertTrue(log().contains("autoip service refused for MAC " + MAC + " because license count exceeded"));
	}
}
