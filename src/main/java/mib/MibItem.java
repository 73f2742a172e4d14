package mib;

import java.util.Arrays;
import java.util.Vector;

/**
 * one BER item of an SNMP v1 message
 */
public abstract class MibItem {
	/** offset just past this item in the buffer it was decoded from */
	int end;

	/**
	 * decodes the one item at offset; whatever follows it in buf is left alone
	 */
	public static MibItem decode( byte[] buf, int offset) throws MibException {
		return decode( buf, offset, buf.length);
	}

	/**
	 * decodes the item at offset, which must end by limit
	 */
	static MibItem decode( byte[] buf, int offset, int limit) throws MibException {
		if ( offset + 2 > limit ) throw new MibException( "item runs past the buffer");
		int tag = buf[offset] & 0xff;
		int pos = offset + 2;
		int len = buf[offset+1] & 0xff;
		if ( len > 0x7f ) {
			int n = len & 0x7f;
			if ( n == 0 || n > 3 || pos + n > limit ) throw new MibException( "bad length");
			len = 0;
			for ( int i = 0; i < n; i++ ) len = (len << 8) | (buf[pos++] & 0xff);
		}
		int end = pos + len;
		if ( end > limit ) throw new MibException( "length runs past the buffer");
		MibItem item;
		if ( tag == 0x30 || (tag >= 0xa0 && tag <= 0xa4)) {
			Vector<MibItem> v = new Vector<MibItem>();
			while ( pos < end ) {
				MibItem m = decode( buf, pos, end);
				v.add(m);
				pos = m.end;
			}
			item = new MibList(v);
		} else if ( tag == 0x02 || (tag >= 0x41 && tag <= 0x43)) { // INTEGER, Counter32, Gauge32, TimeTicks
			if ( len < 1 || len > 8 ) throw new MibException( "bad integer length " + len);
			long v = tag == 0x02 ? buf[pos] : buf[pos] & 0xff;
			for ( int i = 1; i < len; i++ ) v = (v << 8) | (buf[pos+i] & 0xff);
			item = new MibInteger(v);
		} else if ( tag == 0x06 ) {
			item = new MibOID( MibOID.decodeArcs( buf, pos, len));
		} else if ( (tag & 0x20) == 0 ) {
			item = new MibOctetString( Arrays.copyOfRange( buf, pos, end));
		} else {
			throw new MibException( "unknown constructed tag " + tag);
		}
		item.end = end;
		return item;
	}
}
