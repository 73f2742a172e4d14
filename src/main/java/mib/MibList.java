package mib;

import java.util.Vector;

/**
 * a SEQUENCE or a PDU
 */
public class MibList extends MibItem {
	Vector<MibItem> value;

	public MibList( Vector<MibItem> value) {
		this.value = value;
	}

	public Vector<MibItem> getValue() {
		return value;
	}
}
