package IvUtil;

/**
 * an IPv4 address, ordered by its numeric value
 */
public class Ip implements Comparable<Ip> {
	long value;

	Ip( long value) {
		this.value = value;
	}

	/**
	 * @return the address, or null unless s is a dotted IPv4 address
	 */
	public static Ip createIp( String s) {
		if ( s == null || !s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
		long v = 0;
		for ( String part : s.split("\\.")) {
			int n = Integer.parseInt(part);
			if ( n > 255 ) return null;
			v = (v << 8) | n;
		}
		return new Ip(v);
	}

	@Override
	public int compareTo( Ip o) {
		return Long.compare( value, o.value);
	}
}
