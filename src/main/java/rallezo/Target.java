package rallezo;

/**
 * one entry of the database in bootpdata.xml
 */
class Target {
	String ip, netmask, gateway, switchIp;
	int switchPort;
	String mac, community;
	boolean auto;
	String dns, bootfile;
	boolean vendMac;
	/** when the target last answered a ping, and when it was last pinged */
	long lastPing, lastPingTry;
	int pingTryCount;
	boolean reportedUp;

	Target(String ip, String netmask, String gateway, String switchIp, int switchPort, String mac, String community,
			boolean auto, String dns, String bootfile, boolean vendMac) {
		this.ip = ip;
		this.netmask = netmask;
		this.gateway = gateway;
		this.switchIp = switchIp;
		this.switchPort = switchPort;
		this.mac = mac;
		this.community = community;
		this.auto = auto;
		this.dns = dns;
		this.bootfile = bootfile;
		this.vendMac = vendMac;
	}
}
