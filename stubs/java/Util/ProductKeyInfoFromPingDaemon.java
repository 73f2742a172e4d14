package Util;

/**
 * Stand-in for the network monitor's ping daemon, the licence server that would verify the
 * monitor's product key. That server is not here, so this stand-in always refuses: verifies is
 * never 1 and there is no product key.
 */
public class ProductKeyInfoFromPingDaemon {
	public int verifies = 0;
	public String productKey = "";
}
