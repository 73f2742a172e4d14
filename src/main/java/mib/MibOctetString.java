package mib;

/**
 * the content bytes of a primitive item: OCTET STRING, NULL, IpAddress and the like
 */
public class MibOctetString extends MibItem {
	byte[] value;

	public MibOctetString( byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}
}
