/*
 * Holds an object identifier as its arcs, built from dotted text or from BER content, and turns
 * them back into dotted text or BER content; MibItem.decode calls decodeArcs, and MibPkt.toBER
 * calls encode.
 */
package mib;

import java.io.ByteArrayOutputStream;

/**
 * an OBJECT IDENTIFIER
 */
public class MibOID extends MibItem {
	long[] value;

	MibOID( long[] value) {
		this.value = value;
	}

	/**
	 * @param dotted such as "1.3.6.1.2.1.1.1.0", with or without a leading dot
	 */
	public MibOID( String dotted) {
		// Stripping one leading dot makes ".1.3.6" and "1.3.6" give the same arcs; toString never
		// writes the dot back, and a part that is not a number throws NumberFormatException.
		String[] parts = dotted.replaceFirst( "^\\.", "").split( "\\.");
		value = new long[parts.length];
		for ( int i = 0; i < parts.length; i++ ) value[i] = Long.parseLong( parts[i]);
	}

	public long[] getValue() {
		return value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < value.length; i++ ) {
			if ( i > 0 ) sb.append('.');
			sb.append( value[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the content bytes of the BER encoding
	 */
	byte[] encode() throws MibException {
		// The first two arcs share one subidentifier, X*40+Y, so X may be at most 2, and Y at most
		// 39 unless X is 2.
		if ( value.length < 2 || value[0] > 2 || (value[0] < 2 && value[1] > 39) ) throw new MibException( "bad OID " + this);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for ( int i = 1; i < value.length; i++ ) {
			long arc = i == 1 ? value[0] * 40 + value[1] : value[i];
			int shift = 0;
			while ( (arc >> (shift + 7)) != 0 ) shift += 7;
			// Writes base 128, most significant group first, with the high bit set on all but the
			// last byte: 200000 gives 0x8c 0x9a 0x40.
			for ( ; shift > 0; shift -= 7 ) out.write( (int) ((arc >> shift) & 0x7f) | 0x80);
			out.write( (int) (arc & 0x7f));
		}
		return out.toByteArray();
	}

	static long[] decodeArcs( byte[] buf, int pos, int len) throws MibException {
		if ( len < 1 || (buf[pos+len-1] & 0x80) != 0 ) throw new MibException( "bad OID encoding");
		long[] arcs = new long[len+1];
		int n = 0;
		long arc = 0;
		for ( int i = pos; i < pos + len; i++ ) {
			arc = (arc << 7) | (buf[i] & 0x7f);
			if ( (buf[i] & 0x80) != 0 ) continue;
			if ( n == 0 ) {
				// Only the first subidentifier splits into two arcs, and a value of 80 or more
				// always belongs to arc 2: 43 gives 1.3 and 100 gives 2.20.
				arcs[n++] = Math.min( arc / 40, 2);
				arcs[n++] = arc - arcs[0] * 40;
			} else {
				arcs[n++] = arc;
			}
			arc = 0;
		}
		long[] r = new long[n];
		System.arraycopy( arcs, 0, r, 0, n);
		return r;
	}
}
