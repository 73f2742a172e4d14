/*
 * A command-line tool that sends a DHCP discover-style request from UDP port 68 to port 67. It
 * goes to each IPv4 broadcast address on the host's interfaces, or to one given address. Only when
 * no specific client MAC is given does it wait two seconds and then drain the queued replies. Each
 * distinct sender is printed once with its boot file name text, followed by a count.
 */
package weldevel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * simple utility to send ProbeRequest to all DHCP servers found on any active subnet,
 * or to one specific DHCP server specified by IP address.
 * 
 * IP address and client MAC address may be specified in command line parameters.
 */
public class weldevel_2 {
	
	String ip;
	String mac;
	/**
	 * True only for the all-zero MAC; any other MAC sends probes without reading replies.
	 */
	boolean expectResponse;
	
	/**
	 * 
	 * @param ip IP address or "0.0.0.0" for all broadcast
	 * @param mac client MAC to look for - use "000000000000" for no specific MAC
	 */
	public weldevel_2(String ip, String mac) {
		super();
		this.ip = ip;
		this.mac = mac;
		expectResponse = mac.equals("000000000000");
	}
	void run()
	{
		String more = "";
		if ( !expectResponse ) more = " using mac=" + mac;
		System.out.println( "weldevel V1.4 8/31/14" );
		List<InetAddress> bcastList = null;
		if ( ip.equals("0.0.0.0") ) bcastList = findAllBroadcastAddr();
		else {
			bcastList = new ArrayList<InetAddress>();
			try {
				bcastList.add( InetAddress.getByName(ip));
			} catch (UnknownHostException e) {
				try {
					bcastList.add( InetAddress.getByName("255.255.255.255"));
				} catch (UnknownHostException e1) {
				}
			}
		}
		int total = 0;
		try {
			InetSocketAddress local = new InetSocketAddress( 68);
			DatagramSocket ds = new DatagramSocket(local);
			for ( InetAddress dest : bcastList ) {
				System.out.println( "sending probe to ip=" + dest.getHostAddress() + more );
				InetSocketAddress adrs = new InetSocketAddress( dest, 67);
				byte[] buf = new byte[1000];
				int len = buildReq( buf, mac);
				
				DatagramPacket p = new DatagramPacket( buf, len, adrs);
				// Required before sending to a broadcast address.
				ds.setBroadcast(true);
				ds.send(p);
			}
			
			// With a specific MAC it returns here, reading no replies and printing no total.
			if ( !expectResponse ) return;
			
			// Replies queue in the socket buffer during the sleep; the 1 ms timeout then ends the
			// loop at the first moment none is waiting.
			Thread.sleep(2000);
			
			ds.setSoTimeout(1);
			try {
				Set<String> ipTxtSeen = new HashSet<String>();
				while (true) {
					byte[] buf = new byte[1000];
					DatagramPacket rp = new DatagramPacket( buf, 1000);
					ds.receive(rp);
					String ipTxt = rp.getAddress().getHostAddress();
					if ( ipTxtSeen.contains(ipTxt)) continue;
					ipTxtSeen.add(ipTxt);
					String respData = " : ";
					// Bytes 108-235 are the BOOTP boot file name field, shown up to the first zero
					// byte.
					for ( int ix = 108; ix < 236; ix++ ) {
						if ( buf[ix] == 0 ) break;
						char c = (char) buf[ix];
						respData += c;
					}
					System.out.println( "response from server at " + ipTxt + respData );
					total++;
				}
			}
			catch ( SocketTimeoutException e) {
				ds.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println( "total autoip servers found = " + total );
		
	}
	/**
	 * Fills the zeroed buffer with op 1 (request), hardware type 1, address length 6 and the
	 * client MAC at offset 28. From offset 236 come the DHCP magic cookie and options: 53 (message
	 * type, 1 = discover), 55 (requesting 1 and 3), and 255 (end). The length 300 includes the
	 * zero padding.
	 */
	static int buildReq( byte[] buf, String mac) {
		buf[0] = 1;
		buf[1] = 1;
		buf[2] = 6;
		
		try {
			for ( int i = 0; i < 6; i++ ) {
				buf[ 28+i] = (byte) Integer.parseInt( mac.substring( i*2, (i*2)+2), 16);
			}
		} catch (Exception e) {
			// A MAC that is too short or not hex becomes ff:ff:ff:ff:ff:ff.
			for ( int i = 0; i < 6; i++ ) {
				buf[ 28+i] = (byte) 0xff;
			}
		}
		
		int ix = 236;
		buf[ix++] = 99;
		buf[ix++] = (byte) 130;
		buf[ix++] = 83;
		buf[ix++] = 99;
		buf[ix++] = 53;
		buf[ix++] = 1;
		buf[ix++] = 1;
		buf[ix++] = 55;
		buf[ix++] = 2;
		buf[ix++] = 1;
		buf[ix++] = 3;
		buf[ix++] = (byte) 0xff;
		return 300;
	}		

	/**
	 * getBroadcast returns null where there is no broadcast address, as for IPv6, and instanceof
	 * rejects null. The set merges addresses shared by interfaces.
	 */
	static List<InetAddress> findAllBroadcastAddr()
	{
		Set<InetAddress> allAddr = new HashSet<InetAddress>();
		try {
			Enumeration<NetworkInterface> enumIf = NetworkInterface.getNetworkInterfaces();
			while ( enumIf.hasMoreElements()) {
				NetworkInterface netIf = enumIf.nextElement();
				for ( InterfaceAddress ifAddr : netIf.getInterfaceAddresses() ){
					InetAddress addr = ifAddr.getBroadcast();
					if ( addr instanceof Inet4Address ) allAddr.add( addr);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<InetAddress>( allAddr);
	}
	
	/**
	 * main routine - p1 is IP address of single DHCP server to query,
	 *  or "0.0.0.0" for all on subnet
	 * @param args
	 */
	public static void main(String[] args) {
		if ( args.length == 1 && args[0].startsWith("/") ) {
			System.out.println( "usage: weldevel [ip [mac]]");
			System.exit(1);
		}
		// Set before any socket exists so the JVM uses IPv4 sockets, which broadcast needs.
		System.setProperty("java.net.preferIPv4Stack", "true"); 
		String ip = "0.0.0.0";
		
		String mac = "000000000000";
		if ( args.length > 0 ) ip = args[0];
		if ( args.length > 1 ) mac = args[1];
		
		new weldevel_2( ip, mac).run();
	}

}
