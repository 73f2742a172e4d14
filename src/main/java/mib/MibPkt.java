/*
 * Collects OIDs and encodes them, with the community and request id, as one SNMP v1 message.
 * Encoding builds from the innermost item outward, because each tlv call needs its content's
 * length before it can write the header.
 */
package mib;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * an SNMP v1 request, asking for the value of each OID added
 */
public class MibPkt {
	int pduType;
	int requestId;
	String community;
	Vector<MibOID> oids = new Vector<MibOID>();

	/**
	 * @param pduType the PDU tag, such as 0xa0 for GetRequest
	 */
	public MibPkt( int pduType, int requestId, String community) {
		this.pduType = pduType;
		this.requestId = requestId;
		this.community = community;
	}

	public void addOID( MibOID oid) {
		oids.add(oid);
	}

	/**
	 * @return SEQUENCE { version 0, community, PDU { request id, 0, 0, SEQUENCE of { OID, NULL } } }
	 */
	public byte[] toBER() throws MibException {
		ByteArrayOutputStream binds = new ByteArrayOutputStream();
		for ( MibOID oid : oids ) {
			// Each binding pairs the OID with an empty NULL, the value that a request leaves for
			// the agent to fill.
			binds.writeBytes( tlv( 0x30, cat( tlv( 0x06, oid.encode()), tlv( 0x05, new byte[0]))));
		}
		byte[] pdu = tlv( pduType, cat( integer(requestId), integer(0), integer(0), tlv( 0x30, binds.toByteArray())));
		return tlv( 0x30, cat( integer(0), tlv( 0x04, community.getBytes()), pdu));
	}

	static byte[] integer( long v) {
		// Grows n until the top bit of n bytes is a pure sign extension: 0 gives 00, 255 gives 00
		// ff, and -2 gives fe.
		int n = 1;
		while ( n < 8 && (v >> (8*n - 1)) != 0 && (v >> (8*n - 1)) != -1 ) n++;
		byte[] b = new byte[n];
		for ( int i = 0; i < n; i++ ) b[i] = (byte) (v >> (8 * (n - 1 - i)));
		return tlv( 0x02, b);
	}

	static byte[] tlv( int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = content.length;
		// Lengths up to 127 take one byte, 128 to 255 take 0x81 and that byte, and larger ones
		// take 0x82 and two bytes, so 335 gives 0x82 0x01 0x4f.
		if ( len > 0xff ) {
			out.write(0x82);
			out.write(len >> 8);
		} else if ( len > 0x7f ) {
			out.write(0x81);
		}
		out.write(len & 0xff);
		out.writeBytes(content);
		return out.toByteArray();
	}

	static byte[] cat( byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for ( byte[] part : parts ) out.writeBytes(part);
		return out.toByteArray();
	}
}
