package scanner;

import Util.Log;

import mib.MibOID;
import mib.MibOctetString;

/**
 * simple class to hold a MAC address
 */
public class MAC {
	byte[] val = new byte[6];
	MAC() {}
	public MAC( MibOctetString m) {
		val = m.getValue();
	}
	
	/**
	 * construct from AtNetAddr OID
	 * @param m
	 */
	public MAC( MibOID m) {
		long[] ar = m.getValue();
		if ( ar.length < 17) Log.log( "error - short oid");
		for ( int i = 0; i < 6; i++ ) val[i] = (byte) ar[11+i]; 
	}
	
	/**
	 * construct from string in the form 00:11:22:33:44:5d
	 * 
	 * @param s
	 */
	public MAC( String s) {
		for ( int i = 0; i < 6; i++ ) {
			String s1 = s.substring( i*3, (i*3)+2);
			val[i] = (byte) Integer.parseInt(s1,16);
		}
	}
	
	/**
	 * trivial decode from OID array element
	 * @return corresponding MAC, or null for syntax error
	 */
	public static MAC fromOID( String s)
	{
		try {
			String[] sar = s.split( "\\.");
			MAC m = new MAC();
			int n = sar.length;
			if ( n >= 6 ) {
				for ( int i = 0; i < 6; i++ ) m.val[i] = (byte) Integer.parseInt( sar[i+n-6]);
			}
			return m;
		} catch (NumberFormatException ne) {
			return null;
		}
	}

	static String h2( byte b )
	{
		return Integer.toHexString( 0xf & (b >> 4)) + Integer.toHexString(0xf & b);
	}
	@Override
	public String toString(){
		String s = "";
		s += h2( val[0]);
		for ( int i = 1; i < 6; i++ ) {
			s += ":" + h2( val[i]);
		}
		
		return s;
	}
	public String asOID() {
		String s = Integer.toString( 0xff & val[0]);
		for ( int i = 1; i < 6; i++ ) {
			s += "." + Integer.toString( 0xff & val[i]);
		}
		return s;
	}
}
