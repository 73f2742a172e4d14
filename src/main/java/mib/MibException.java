package mib;

/**
 * an SNMP message that can't be encoded or decoded
 */
public class MibException extends Exception {
	public MibException( String msg) {
		super(msg);
	}
}
