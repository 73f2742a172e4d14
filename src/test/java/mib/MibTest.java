/*
 * Checks MibPkt encoding against fixed byte strings, and MibItem decoding of replies, long-form
 * lengths, signed and unsigned integers and malformed input.
 */
package mib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class MibTest {
	static final String OID = "1.3.6.1.2.1.17.4.3.1.2.0.17.34.51.68.85";

	static byte[] hex(String s) {
		// With an even number of digits, the leading 1 keeps leading zero nibbles that BigInteger
		// would drop and becomes exactly one 0x01 byte to cut off.
		byte[] b = new BigInteger("1" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	static Vector<MibItem> pdu(byte[] msg) throws MibException {
		// Pads the message to a 1500-byte buffer, as a received datagram would be, then takes the
		// message's third item, the PDU, and returns that PDU's items.
		return ((MibList) ((MibList) MibItem.decode(Arrays.copyOf(msg, 1500), 0)).getValue().get(2)).getValue();
	}

	@Test
	public void encodesAGetRequest() throws MibException {
		MibPkt req = new MibPkt(0xa0, 0, "public");
		req.addOID(new MibOID("." + OID));
		assertArrayEquals(hex("302e02010004067075626c6963a0210201000201000201003016301406102b0601020111040301020011223344550500"), req.toBER());
	}

	@Test
	public void decodesTheSwitchReplies() throws MibException {
		// as snmpd answered a get of dot1dTpFdbPort for a MAC it knows, and for one it does not
		Vector<MibItem> found = pdu(hex("302f02010004067075626c6963a2220201000201000201003017301506102b060102011104030102001122334455020105"));
		// The PDU's second item is the error status: 0 here, and 2 for the unknown MAC below.
		assertEquals(0, ((MibInteger) found.get(1)).getValue());
		Vector<MibItem> bind = ((MibList) ((MibList) found.get(3)).getValue().get(0)).getValue();
		assertEquals(OID, bind.get(0).toString());
		assertEquals(5, ((MibInteger) bind.get(1)).getValue());
		Vector<MibItem> missing = pdu(hex("302e02010004067075626c6963a2210201000201020201013016301406102b0601020111040301020011223344560500"));
		assertEquals(2, ((MibInteger) missing.get(1)).getValue());
	}

	@Test
	public void longLengthsAndValues() throws MibException {
		char[] c = new char[300];
		Arrays.fill(c, 'c');
		MibPkt req = new MibPkt(0xa1, -2, new String(c));
		req.addOID(new MibOID("1.3.6.1.4.1.200000.1"));
		byte[] ber = req.toBER();
		// 335 content bytes need the two-byte long form: 0x82, then 1 and 0x4f.
		assertArrayEquals(new byte[] { 0x30, (byte) 0x82, 1, 0x4f }, Arrays.copyOf(ber, 4));
		MibList msg = (MibList) MibItem.decode(ber, 0);
		assertArrayEquals(new String(c).getBytes(), ((MibOctetString) msg.getValue().get(1)).getValue());
		Vector<MibItem> pdu = ((MibList) msg.getValue().get(2)).getValue();
		// A request id of -2 goes out as the single byte fe and comes back negative, because tag
		// 0x02 reads its first byte as signed.
		assertEquals(-2, ((MibInteger) pdu.get(0)).getValue());
		assertEquals("1.3.6.1.4.1.200000.1", ((MibList) ((MibList) pdu.get(3)).getValue().get(0)).getValue().get(0).toString());
		// Other integer tags read the first byte as unsigned, so four bytes that would be -2 under
		// tag 0x02 give 4294967294 here.
		assertEquals(0xfffffffeL, ((MibInteger) MibItem.decode(hex("4104fffffffe"), 0)).getValue()); // Counter32
	}

	@Test
	public void malformedRepliesThrow() {
		String[] bad = { "302f020100", // length past the buffer
				"3003060181", // OID ending inside a sub-identifier
				"3084000000000000", // four length octets
				"3002020100", // item runs past its SEQUENCE
				"3003020000" }; // empty INTEGER
		for (String s : bad) {
			// Only a MibException counts as a pass; any other exception, such as an index past the
			// array, fails the test.
			try {
				MibItem.decode(hex(s), 0);
				fail(s);
			} catch (MibException e) {
			}
		}
	}
}
