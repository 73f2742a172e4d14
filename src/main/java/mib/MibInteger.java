package mib;

/**
 * an INTEGER, Counter32, Gauge32 or TimeTicks
 */
public class MibInteger extends MibItem {
	long value;

	public MibInteger( long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
