/*
 * Serves a single BOOTP/DHCP request on its own thread: it checks the request, limits repeats per
 * MAC, picks a target entry and sends a reply built in place over the request's own buffer. A
 * target comes from an all-zero-MAC probe, from a MAC match in the host's shared database, or from
 * SNMP queries to every switch named by auto entries, asking which port now carries the MAC. The
 * SNMP replies come in on a private socket, are queued by a helper thread and drained once after a
 * fixed wait. The host's database and recentMacs are shared with other threads and are locked
 * around each use here.
 */
package rallezo;

import Util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import mib.MibException;
import mib.MibInteger;
import mib.MibItem;
import mib.MibList;
import mib.MibOID;
import mib.MibPkt;

import scanner.MAC;

/** Handles a particular incoming request */

class BootpWorkerThread implements Runnable {
    /**
     * Socket the request came in on; every reply is sent out through it.
     */
    DatagramSocket bSocket;
    /**
     * The received request. run pads its buffer, reads it, overwrites it with the reply and sends
     * it back, so its data array is both input and output.
     */
    DatagramPacket pkt;
    /**
     * Private SNMP socket, created at the start of run. The UDPDaemon and both sendSNMP methods
     * need it to exist first, and closing it in run's finally block ends the daemon.
     */
    DatagramSocket cs= null;
    /**
     * Queue of SNMP replies, filled by UDPDaemon and emptied by processFifo. The list is
     * synchronized per call, but processFifo also locks it so its isEmpty check and remove happen
     * as one step.
     */
    final List<DatagramPacket> inputFifo = Collections.synchronizedList(new LinkedList<DatagramPacket>());
    rallezo_2 host;
    
	/**
	 * Loops until cs is closed. receive then throws a SocketException, which is caught without a
	 * trace because it is the normal way this thread ends.
	 */
	class UDPDaemon implements Runnable { // read SNMP replies
		public void run() {
			try {
				while (true) {
					// A new buffer for each datagram is required because the packet is queued
					// rather than read at once, so reusing one array would overwrite replies not
					// yet decoded.
					byte []buf = new byte[1500] ;
					int len = 1500 ;
					DatagramPacket p = new DatagramPacket(buf,len) ;
					cs.receive(p);
					inputFifo.add(p);
				}
			} catch (SocketException e) {
			} catch (Exception e) {
				e.printStackTrace() ;
			}
		}
	}

    BootpWorkerThread(rallezo_2 h, DatagramSocket s, DatagramPacket p) {
    	host = h ;
        bSocket = s;
        pkt = p;
    }
    
    static String findLocalHostAddress() throws SocketException {
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        while(e.hasMoreElements()) {
            NetworkInterface ni = e.nextElement();
            Enumeration<InetAddress> e2 = ni.getInetAddresses();
            while(e2.hasMoreElements()){
                InetAddress ia = e2.nextElement();
                String ip = ia.getHostAddress();
                // the reply carries it as four bytes, so only an IPv4 address will do
                if (ia instanceof Inet4Address && !ip.equals("127.0.0.1")) {
                	return ip ;
                }
            }
         }
        return null ;
    }
    
    /**
     * Sends an already encoded SNMP message to UDP port 161 of the target through cs. A send
     * failure is printed and dropped, so the caller just gets no reply.
     */
    void sendSNMP(InetAddress target, byte []b) {
    	try {
			int port = 161 ;
			DatagramPacket dp = new DatagramPacket(b,b.length,target,port) ;
			cs.send(dp);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
    }
    
    void sendSNMP(String targetComm, String oid) {
    	String[] tc = targetComm.split(":", 2);
    	if (tc.length != 2) {
    		Log.log("warning - no community given for switch " + targetComm);
    		return ; // no community!
    	}
    	String target = tc[0] ;
    	String community = tc[1] ;
    	InetAddress tip= null ;
		try {
			tip = InetAddress.getByName(target);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			return ;
		} 
		
		// Builds a request carrying the single OID with no value, then encodes it to BER bytes for
		// the datagram.
		MibPkt req = new MibPkt(0xa0,0,community) ;
		req.addOID(new MibOID(oid)) ;
		byte []b = null ;
		try {
			b = req.toBER();
		} catch (MibException e1) {
			e1.printStackTrace() ;
		}
		sendSNMP(tip, b);
    }
    
    /**
     * Gives the four address bytes of findLocalHostAddress, which serve as the server address in
     * replies. Any exception prints a trace and yields null.
     */
    static byte []getMyIP() {
    	try {
			InetAddress adrs = InetAddress.getByName(findLocalHostAddress());
	    	return adrs.getAddress() ;

		} catch (Exception e) {
			e.printStackTrace();
			return null ;
		}
    }

	/**
	 * Two lowercase hex digits for the low byte of i. The masks make negative Java bytes work, so
	 * (byte)0xAB, i.e. -85, gives "ab".
	 */
	static String h2(int i) {
		return Integer.toHexString((i>>4) & 0xf) + Integer.toHexString(i & 0xf) ;
	}
	
    /**
     * Formats the six bytes starting at i as colon-separated hex. run calls it with offset 28, the
     * client hardware address field of a BOOTP packet.
     */
    static String macToString(byte []b, int i) {
    	return 
    		h2(b[i])+":"+h2(b[i+1])+":"+h2(b[i+2])+":"+h2(b[i+3])+":"+h2(b[i+4])+":"+h2(b[i+5]) ;
    }
    
    static String dotted(byte []b) {
    	String s = "" ;
    	for (int i=0 ; i<b.length ; i++) {
    		s += Integer.toString(b[i] & 0xff) ;
    		if (i+1 != b.length) {
    			s += "." ;
    		}
    	}
    	return s ;
    }
    
    /** Process the response to the SNMP queries */
    
    Vector<Vector<Object>> processFifo(String macAsOID) {
    	// Drains every SNMP reply queued so far and returns one [switch address, port] record per
    	// answer for this MAC. Port 0 marks a switch that returned an error. Positive ports are
    	// logged before the zero and none ones.
    	Vector<Vector<Object>> res = new Vector<Vector<Object>>() ;
		String allPos = "" ;
		String allPosNone = "" ;
    	while (true) {
    		DatagramPacket inPkt = null ;
    		// Only the dequeue is locked. Decoding happens outside the lock so UDPDaemon can keep
    		// adding while replies are processed.
    		synchronized (inputFifo) {
    			if (!inputFifo.isEmpty()) {
    				inPkt = inputFifo.remove(0) ;
    			}
    		}
    		if (inPkt == null) {
    			break ;
    		}
			byte []buf = inPkt.getData() ;
			String fa = inPkt.getAddress().getHostAddress() ;
			int fp = inPkt.getPort();
			// Only datagrams coming from port 161 are treated as agent replies. Anything else that
			// reached cs is skipped.
			if (fp != 161) {
				continue ; // ignore requests
			}
			try {
				MibList rsp = (MibList)MibItem.decode(buf, 0) ;
				MibList body = (MibList)rsp.getValue().elementAt(2) ;
				// Inside the PDU, element 1 is read as the error status and element 3 as the
				// variable bindings. Only a zero status is trusted to carry a port value.
				long error = ((MibInteger)body.getValue().elementAt(1)).getValue() ;
				if (error == 0) {
					MibList bindings = (MibList)body.getValue().elementAt(3) ;
					for (int i=0 ; i<bindings.getValue().size() ; i++) {
						Vector<MibItem> bind = ((MibList)bindings.getValue().elementAt(i)).getValue() ;
						MibOID oid = (MibOID)bind.elementAt(0) ;
						MibItem val = bind.elementAt(1) ;
						String oidString = oid.toString() ;
						// The OID ends with the MAC in dotted-decimal form. Rebuilding a MAC from
						// it and comparing it with macAsOID throws away answers that belong to
						// some other query.
						if (oidString.startsWith("1.3.6.1.2.1.17.4.3.1.2.")) {
							MAC mac = new MAC(oid);
							if (!mac.asOID().equals(macAsOID)) {
								Log.log("warning - SNMP response for wrong MAC") ;
							} else {
								int port = (int)((MibInteger)val).getValue() ;
		
		                        // A port of 0 or less is still recorded, but it is listed among
		                        // the no-position entries and later skipped by run, which only
		                        // uses ports above 0.
		                        if (port > 0) {
		                            allPos = allPos + fa + ":" + port + " " ;
		                        } else {
		                            allPosNone = allPosNone + fa + ":" + port + " ";
		                        }
		                        
								Vector<Object> rec = new Vector<Object>() ;
								rec.add(fa) ;
								rec.add(new Integer(port));
								res.add(rec) ;
							}
						}
					}
				} else {
					// On an error status only the first binding's OID is examined. A matching
					// prefix still produces a record with port 0, so the switch shows up in the
					// log as "(none)".
					MibList bindings = (MibList)body.getValue().elementAt(3) ;
					Vector<MibItem> bind = ((MibList)bindings.getValue().elementAt(0)).getValue() ;
					MibOID oid = (MibOID)bind.elementAt(0) ;
					String oidString = oid.toString() ;
					if (oidString.startsWith("1.3.6.1.2.1.17.4.3.1.2.")) {
						int port = 0;
						allPosNone = allPosNone + fa + ":(none) ";
						Vector<Object> rec = new Vector<Object>() ;
						rec.add(fa) ;
						rec.add(new Integer(port));
						res.add(rec) ;
					}
				}
			} catch (MibException e) {
				e.printStackTrace();
			}
    	}
    	// Positive positions come first in the single log line, followed by the empty ones.
    	allPos = allPos + allPosNone ;
    	if (allPos.length() > 0) {
   			String mac = scanner.MAC.fromOID(macAsOID).toString() ;
   			Log.log(" " + mac + " found at " + allPos) ;	    		
    	}
    	return res ;
    }
    
    /**
     * Parses exactly four dot-separated fields into bytes, and values over 255 wrap through the
     * byte cast. Any parse error gives 0.0.0.0. For example, "10.1" fails on its third field,
     * because substring(5,4) throws, and so logs and returns four zeros.
     */
    static byte []ipBytes(String ip) {
    	byte []b = new byte[4] ;
    	try {
    		int ix = 0 ;
	    	for (int i=0 ; i<4 ; i++) {
	    		int ix2 = ip.indexOf('.',ix) ;
	    		if (ix2 < 0) {
	    			ix2 = ip.length() ;
	    		}
	    		String fld = ip.substring(ix,ix2) ;
	    		int num = Integer.parseInt(fld) ;
	    		b[i] = (byte)num ;
	    		ix = ix2+1 ;
	    	}
    	} catch (Exception e) {
    		Log.log("invalid IP encountered:"+ip) ;
    		b = new byte[4] ;
    	}
    	return b ;
    }

    /**
     * Counts requests per MAC in host.recentMacs. It returns false and adds one to the count while
     * the stored count is below 10. Once the count reaches 10 it returns true and leaves the map
     * unchanged.
     */
    boolean shouldDiscard(String mac) {
    	int count = 0 ;
    	boolean discard = true ;
		synchronized (host.recentMacs) {
			Integer useCount = host.recentMacs.get(mac) ;
			if (useCount != null) {
				count = useCount ;
			}
			if (count < 10) {
				discard = false ;
				host.recentMacs.put(mac , new Integer(count+1)) ;
			}
		}
		return discard ;
    }
    
    /**
     * Order matters: the SNMP socket and its reader come first, then the request is checked,
     * throttled, matched (probe, database, SNMP), checked against the licence limit and finally
     * answered. Every early return still passes through the finally block that closes cs.
     */
    public void run() {
        try {
        	cs = new DatagramSocket();
        	UDPDaemon udpd = new UDPDaemon() ;
        	(new Thread(udpd)).start() ;
            // Pads the request with zeros up to 300 bytes, the BOOTP minimum, so fixed offsets up
            // to 299 read as zero on short packets. This assumes the packet's array holds at least
            // 300 bytes.
            byte []buf = pkt.getData();
            int inlen = pkt.getLength() ;
            while (inlen < 300) {
            	buf[inlen++] = 0 ;
            }
            InetAddress srcIP = pkt.getAddress() ;
			String macToCheck = macToString(buf,28) ;
			// Byte 0 must be 1, a BOOTREQUEST, and byte 2 must be 6, the Ethernet hardware address
			// length, or the request is dropped.
			if ((buf[0] != 1) || (buf[2] != 6)) {
			    Log.log("received non-bootp request") ;
			    return ;
			}
			if (shouldDiscard(macToCheck)) {
				return ;
			}
			Log.log("received bootp/dhcp request for mac "+macToCheck+" from IP "+srcIP.getHostAddress()) ;
        	Target target = null ;
        	boolean goodProbe = false ;
        	boolean badProbe = false ;
            // An all-zero MAC is accepted only when the options area matches this exact byte
            // sequence. Any other all-zero-MAC request sets badProbe, which skips both lookups and
            // ends in the "no database entry" log.
            if (macToCheck.equals("00:00:00:00:00:00")) { // suspect autoip detection probe
        		// does it look like a dhcp probe?
        		if ((buf[236] == 0x63) && (buf[237] == (byte)0x82) && (buf[238] == 0x53) && (buf[239] == 0x63) &&
        			(buf[240] == 0x35) && (buf[241] == 1) && (buf[242] == 1) && (buf[243] == 55) && (buf[244] == 2) && (buf[245] == 1) && (buf[246] == 3) && (buf[247] == (byte)0xff)) {
        			goodProbe = true ;
        			String dummyBootfile = "V1.3.53 10/6/16 " + host.nodeCountLimit + " " + host.database.size() ;
        			target = new Target("0.0.0.0","0.0.0.0","0.0.0.0","0.0.0.0",0,"00:00:00:00:00:00","",false,"",dummyBootfile,false) ;
        			Log.log("responding to autoip detection probe") ;
        		} else {
        			badProbe = true ;
        		}
            }
            
            if (!badProbe && target == null) {
	            // try to find an entry by MAC
	            synchronized(host.database) {
		            // The first entry whose mac equals the request's is used, whether it is auto
		            // or static. The two branches differ only in what they log.
		            for (int i=0 ; i<host.database.size() ; i++) {
		            	Target t = host.database.elementAt(i) ;
		            	if (t.auto && t.mac.equals(macToCheck)) {
			                Log.log("found mac match for "+macToCheck+" as "+t.ip) ;
		            		target = t ;
		            		break ;
		            	}
		            	if (!t.auto && t.mac.equals(macToCheck)) {
			                Log.log("found static entry for "+macToCheck+" as "+t.ip) ;
		            		target = t ;
		            		break ;
		            	}
		            }
		            // An entry that answered a ping within the last 9000 ms, while the request
		            // comes from a different source address, is treated as in use and the request
		            // is dropped.
		            if ((target != null) && ((target.lastPing >= System.currentTimeMillis()-9000L))) {
		            	if (!srcIP.getHostAddress().equals(target.ip)) { // entry's IP still answering pings but request comes from elsewhere
		            		// Setting both times to now-8500 keeps the entry counted as alive for
		            		// only 500 ms more. After that the ping check sees it as stale.
		            		target.lastPingTry = System.currentTimeMillis()-9000L+500L ; // force a re-ping of the device
		            		target.lastPing = System.currentTimeMillis()-9000L+500L ; // force a re-ping of the device
		            		Log.log("rejecting "+target.ip+" because IP apparently in use") ;
		            		target = null ;
		            		return ;
		            	}
		            }
	        	}
            }
            
            // Reached only when no entry has this MAC and the request was not a bad probe. Its
            // switch and port must then decide the entry.
            if (!badProbe && target == null) {
	            // none found statically, ie need to find it dynamically by SNMP queries
		        
		        String macAsOID = (new MAC(macToCheck)).asOID() ;
		        
		        HashSet<String> switchList = new HashSet<String>();
		        synchronized(host.database) {
			        Enumeration<Target> en = host.database.elements() ;
			        while (en.hasMoreElements()) {
			        	Target t = en.nextElement() ;
			        	if (t.auto && !t.switchIp.equals("0.0.0.0")) {
			        		switchList.add(t.switchIp+":"+t.community) ;
			        	}
			        }
		        }
		        
		        // delay the query to allow the link to come up at the switch
		        String preDelayTxt = System.getProperty("autoip.pre.snmp.delay", "250");
		        String postDelayTxt = System.getProperty("autoip.post.snmp.delay", "250");
		        // A property that is not all digits falls back to 250 ms, which avoids a
		        // NumberFormatException. For example, "-5" or "1s" both give 250.
		        int preDelay = preDelayTxt.matches("\\d+") ? Integer.parseInt(preDelayTxt) : 250;
		        int postDelay = postDelayTxt.matches("\\d+") ? Integer.parseInt(postDelayTxt) : 250;
		        
		        // The replies are not waited for one by one. After sending there is a single fixed
		        // sleep, and processFifo then reads whatever has arrived, so a slower switch
		        // counts as no answer.
		        Thread.sleep(preDelay);
		        Iterator<String> it = switchList.iterator() ;
		        String allTargets = "" ;
		        while (it.hasNext()) {
		        	String tgt = it.next() ;
		            sendSNMP(tgt,"1.3.6.1.2.1.17.4.3.1.2."+macAsOID);
			        allTargets = allTargets + tgt + " " ;
		        }
		        if (allTargets.length() > 0) {
		        	Log.log("sending position query to switch " + allTargets);
		        }
		        Thread.sleep(postDelay) ;
		        
		        Vector<Vector<Object>> responses = processFifo(macAsOID) ;
		        
		        synchronized(host.database) {		        
			        // find the switch position with the matching dynamically assigned range with no current IP
			        boolean found = false ;
			        // Records are tried in order. The first record with a positive port that
			        // yields any candidate sets found, which stops the search, even if that
			        // candidate later turns out ambiguous.
			        for (int i=0 ; i<responses.size() ; i++) {
			        	Vector<Object> rec = responses.elementAt(i) ; // get the switch IP and port
			        	String switchIP = (String)rec.elementAt(0) ;
			        	int port = (Integer)rec.elementAt(1);
		
			        	if (port > 0) {
					        Iterator<Target> it2 = host.database.iterator() ;
					        while (it2.hasNext()) {
					        	Target t = it2.next() ;
					        	// Only auto entries for the same switch address and port count.
					        	// Static entries are never given out through SNMP position.
					        	if (t.switchIp.equals(switchIP) && (t.switchPort==port) && t.auto) { // we found an auto assign range
					        		// If the request comes from the address this entry already
					        		// holds, it is accepted at once, whatever its ping state or
					        		// vendor tag.
					        		if (srcIP.getHostAddress().equals(t.ip)) { // aha requesting IP same as in-use one
					        			Log.log("warning - found dynamic request matching requestor IP - treat as OK") ;
					        			found = true ;
					        			target = t ;
					        			break ;
					        		}
		                            boolean vendorMacOK = true ;
					        		if (t.vendMac) { // examine MAC tag
					        			if (!t.mac.startsWith("00:00:00:00:00:00")) { // current MAC not unset
					        				// Comparing the first 8 characters compares the first
					        				// three octets, for example "00:1a:2b". This applies
					        				// only when vendMac is set and the entry already has a
					        				// non-zero MAC.
					        				if (!t.mac.substring(0,8).equals(macToCheck.substring(0,8))) { // vendor does not match
					        					vendorMacOK = false ;
					        				}
					        			}
					        		}
					        		// A candidate is usable only if its last ping is more than
					        		// 9000 ms old. Recently answering entries are skipped without
					        		// a log.
					        		if (t.lastPing < System.currentTimeMillis()-9000L) { // target not responding to ping, so ok to use because timed out ARP
			                            if (!vendorMacOK) {
			                                Log.log("ignoring failed device " + t.ip + " because vendor MAC does not match") ;
			                                continue;
			                            }
					        			found = true ;
					        			// A second usable entry on the same switch port makes the
					        			// choice ambiguous. The target is cleared and no reply is
					        			// sent.
					        			if (target != null) {
					        				Log.log("ambiguous dynamic entries for "+switchIP+":"+port) ;
					        				target = null ;
					        				break ;
					        			}
						                Log.log("found dynamic entry for "+switchIP+":"+port) ;
					        			target = t ;
					        			// The loop continues instead of breaking so that any
					        			// duplicate entry for this port is still found and
					        			// reported as ambiguous.
					        			continue ; // so we can find the other duplicates
					        		}
					        	}
					        }
					        if (found) {
					        	break ;
					        }
			        	}
			        }
		        }
            }
            
			// This check runs for every path, including static and probe matches. It compares the
			// whole database size with the limit, not the number of entries in use.
			if (host.database.size() > host.nodeCountLimit) {
	            Log.log("autoip service refused for MAC "+macToCheck+" because license count exceeded") ;
	            return ;							
			}
						
            if (target != null) {
            	// A stored MAC of all ff bytes keeps the entry from taking on the new MAC.
            	// Otherwise the entry's mac is overwritten, and later requests from this MAC then
            	// match it directly in the MAC lookup.
            	if (target.mac.equalsIgnoreCase("ff:ff:ff:ff:ff:ff")) { // sort of MAC equivalent of DHCP decline
		            Log.log("suppressed recording of MAC for ip="+target.ip+" because target.mac="+target.mac) ;
            	} else if (!target.mac.equals(macToCheck)) {
		            Log.log("recording new MAC for ip="+target.ip+" was "+target.mac+" now "+macToCheck) ;
		            target.mac = macToCheck ;
            	}

            	byte []targetIP = ipBytes(target.ip) ;
            	byte []targetNetmask = ipBytes(target.netmask) ;
            	byte []targetGateway = ipBytes(target.gateway) ;
            	byte []myIP = getMyIP() ;
            	byte []targetDns = null ;
            	// A DNS option is sent only when the entry has a non-empty dns string.
            	if (target.dns.length() > 0) {
            		targetDns = ipBytes(target.dns) ;
            	}
	            
                // discover offer request ack decline
                int reqType = 0 ;
                byte []reqIp = new byte[4] ;
                boolean []optRequested = new boolean[256] ;
                // Options are parsed only after the magic cookie at 236..239. Without it, reqType
                // stays 0 and the request is answered as plain BOOTP.
                if ((buf[236] == 0x63) && (buf[237] == (byte)0x82) && (buf[238] == 0x53) && (buf[239] == 0x63)) {
                    for (int ix=240 ; (ix<inlen) ; ) {
                    	if (buf[ix] == (byte)0xff) {
                    		break ;
                    	}
                    	// Each option needs a length byte, and its full value must lie within
                    	// inlen. A truncated option stops parsing, and whatever was read before it
                    	// is kept.
                    	if (ix+1 >= inlen) {
                    		break ;
                    	}
                    	int optLen = (buf[ix+1]&0xff) ;
                    	if (ix+2+optLen > inlen) {
                    		break ;
                    	}
                    	switch (buf[ix]) {
                    	case 50:
                    		if (optLen >= 4) {
                    			for (int i=0 ; i<4 ; i++) {
                    				reqIp[i] = buf[ix+2+i] ;
                    			}
                    		}
                    		break ;
                    	case 53:
                    		if (optLen >= 1) {
                    			reqType = buf[ix+2] ;
                    		}
                    		break ;
                    	case 55:
                    		// The parameter request list marks each listed option number. Only 28,
                    		// 58 and 59 are looked up later, to decide on optional fields.
                    		for (int i=0 ; i<optLen ; i++) {
                    			int optNo = (buf[ix+i+2]&0xff) ;
                    			optRequested[optNo] = true ;
                    		}

                    		break ;
                    	}
                    	ix = ix+2+optLen ;							
                    }
                }

    			boolean sendReply = false ;
    			
    			// put DHCP/BOOTP response into buffer

 	            buf[236] = (byte)0x63 ; // magic cookie
	            buf[237] = (byte)0x82 ;
	            buf[238] = (byte)0x53 ;
	            buf[239] = (byte)0x63 ;
				
				String fullBootfile = target.bootfile ;
		        String bootServer = "" ; // by default, send a null server
                int colonPos = fullBootfile.indexOf(":") ;
                if (colonPos >= 0) {
                	bootServer = fullBootfile.substring(0,colonPos);
                	fullBootfile = fullBootfile.substring(colonPos+1) ;
                }
                byte []tftpb = bootServer.getBytes() ;
                for (int i=0 ; i<tftpb.length ; i++) {
                	buf[44+i] = tftpb[i] ;
                }
                buf[44+tftpb.length] = 0 ;
                byte []cb = fullBootfile.getBytes();
                for (int i=0 ; i<cb.length ; i++) {
                	buf[108+i] = cb[i] ;
                }
                buf[108+cb.length] = 0 ;
                
                String responseType= "bootp" ;
	            int ix = 240 ;

				// Byte 0 becomes 2, a BOOTREPLY. The offered address goes to offset 16 and this
				// server's address to 20, and options are rewritten from 240. Like the DHCP
				// branches, this one ends with 0xff and zero padding up to byte 300.
				if (reqType == 0) { // straight BOOTP
        			sendReply = true ;
                    buf[0] = 2 ;
                    for (int i=0 ; i<4 ; i++) {
                    	buf[16+i] = targetIP[i] ;
                    }
                    for (int i=0 ; i<4 ; i++) {
                    	buf[20+i] = myIP[i] ;
                    }
                    buf[ix++] = 1 ; // netmask
                    buf[ix++] = 4 ;
                    for (int i=0 ; i<4 ; i++) {
                    	buf[ix++] = targetNetmask[i] ;
                    }
                    buf[ix++] = 3 ; // gateway
                    buf[ix++] = 4 ;
                    for (int i=0 ; i<4 ; i++) {
                    	buf[ix++] = targetGateway[i] ;
                    }
                    if (targetDns != null) {
    	                buf[ix++] = 6 ; // dns
    	                buf[ix++] = 4 ;
    	                for (int i=0 ; i<4 ; i++) {
    	                	buf[ix++] = targetDns[i] ;
    	                }	                	
                    }
                    if (tftpb.length > 0) {
    	                buf[ix++] = 66 ; // tftp server name (as plain text)
    	                buf[ix++] = (byte)tftpb.length ;
    	                for (int i=0 ; i<tftpb.length ; i++) {
    	                	buf[ix++] = tftpb[i] ;
    	                }
                    }
                    if (cb.length > 0) {
    	                buf[ix++] = 67 ; // boot file name (as plain text)
    	                buf[ix++] = (byte)cb.length ;
    	                for (int i=0 ; i<cb.length ; i++) {
    	                	buf[ix++] = cb[i] ;
    	                }
                    }
                    buf[ix++] = -1 ;
                    while (ix < 300) {
                    	buf[ix++] = 0 ;
                    }
				} else if (reqType == 1) { // DHCP discover
					responseType= "dhcp offer" ;
        			sendReply = true ;
                    buf[0] = 2 ;
                    for (int i=0 ; i<4 ; i++) {
                    	buf[16+i] = targetIP[i] ;
                    }
                    for (int i=0 ; i<4 ; i++) {
                    	buf[20+i] = myIP[i] ;
                    }
                    buf[ix++] = 53 ; // dhcp offer
                    buf[ix++] = 1 ;
                    buf[ix++] = 2 ;
                    
                    buf[ix++] = 54 ; // server identifier
                    buf[ix++] = 4 ;
                    for (int i=0 ; i<4 ; i++) {
                    	buf[ix++] = myIP[i] ;
                    }
                    buf[ix++] = 51 ; // lease 
                    buf[ix++] = 4 ;
                    // The lease value is 0x09ffffff. T1 (0x05ffffff) and T2 (0x06ffffff) below are
                    // smaller, so renewal times come before lease expiry as DHCP expects.
                    buf[ix++] = (byte)0x09 ;
                    buf[ix++] = (byte)0xff ;
                    buf[ix++] = (byte)0xff ;
                    buf[ix++] = (byte)0xff ;
                    
                    // T1 and T2 are added only if the client listed them in option 55.
                    if (optRequested[58]) {
    	                buf[ix++] = 58 ; // t1
    	                buf[ix++] = 4 ;
    	                buf[ix++] = 5 ;
    	                buf[ix++] = (byte)0xff ;
    	                buf[ix++] = (byte)0xff ;
    	                buf[ix++] = (byte)0xff ;
                    }
                    if (optRequested[59]) {
    	                buf[ix++] = 59 ; // t2
    	                buf[ix++] = 4 ;
    	                buf[ix++] = 6 ;
    	                buf[ix++] = (byte)0xff ;
    	                buf[ix++] = (byte)0xff ;
    	                buf[ix++] = (byte)0xff ;
                    }
                    
                    buf[ix++] = 1 ; // netmask
                    buf[ix++] = 4 ;
                    for (int i=0 ; i<4 ; i++) {
                    	buf[ix++] = targetNetmask[i] ;
                    }
                    buf[ix++] = 3 ; // gateway
                    buf[ix++] = 4 ;
                    for (int i=0 ; i<4 ; i++) {
                    	buf[ix++] = targetGateway[i] ;
                    }
                    if (targetDns != null) {
    	                buf[ix++] = 6 ; // dns
    	                buf[ix++] = 4 ;
    	                for (int i=0 ; i<4 ; i++) {
    	                	buf[ix++] = targetDns[i] ;
    	                }	                	
                    }
                    if (cb.length > 0) {
                        buf[ix++] = 67 ; // boot file name
                        buf[ix++] = (byte)cb.length ;
                        for (int i=0 ; i<cb.length ; i++) {
                        	buf[ix++] = cb[i] ;
                        }
                    }
                    if (optRequested[28]) {
    	                buf[ix++] = 28 ; // bcast addr
    	                buf[ix++] = 4 ;
    	                for (int i=0 ; i<4 ; i++) {
    	                	buf[ix++] = (byte)(0xff) ;
    	                }
                    }
                    buf[ix++] = -1 ;
                    while (ix < 300) {
                    	buf[ix++] = 0 ;
                    }
                } else if (reqType == 3) { // DHCP request
                
        			sendReply = true ;
                    buf[0] = 2 ;
                    for (int i=0 ; i<4 ; i++) {
                    	buf[16+i] = targetIP[i] ;
                    }
                    for (int i=0 ; i<4 ; i++) {
                    	buf[20+i] = myIP[i] ;
                    }
                    // Ack only when option 50 asked for exactly the target address. A REQUEST
                    // without option 50 keeps reqIp at zeros, so it gets an ack only if the target
                    // IP is 0.0.0.0.
                    if ((reqIp[0] == targetIP[0]) && (reqIp[1] == targetIP[1]) && (reqIp[2] == targetIP[2]) && (reqIp[3] == targetIP[3])) {
						responseType= "dhcp ack" ;
	                    // ack
	                    
	                    buf[ix++] = 53 ; // dhcp ack
	                    buf[ix++] = 1 ;
	                    buf[ix++] = 5 ;
	                    
	                    buf[ix++] = 54 ; // server identifier
	                    buf[ix++] = 4 ;
	                    for (int i=0 ; i<4 ; i++) {
	                    	buf[ix++] = myIP[i] ;
	                    }
	                    buf[ix++] = 51 ; // lease 
	                    buf[ix++] = 4 ;
	                    buf[ix++] = 0x09 ;
	                    buf[ix++] = (byte)0xff ;
	                    buf[ix++] = (byte)0xff ;
	                    buf[ix++] = (byte)0xff ;
	                    
	                    if (optRequested[58]) {
	    	                buf[ix++] = 58 ; // t1
	    	                buf[ix++] = 4 ;
	    	                buf[ix++] = 5 ;
	    	                buf[ix++] = (byte)0xff ;
	    	                buf[ix++] = (byte)0xff ;
	    	                buf[ix++] = (byte)0xff ;
	                    }
	                    if (optRequested[59]) {
	    	                buf[ix++] = 59 ; // t2
	    	                buf[ix++] = 4 ;
	    	                buf[ix++] = 6 ;
	    	                buf[ix++] = (byte)0xff ;
	    	                buf[ix++] = (byte)0xff ;
	    	                buf[ix++] = (byte)0xff ;
	                    }
	                    
	                    buf[ix++] = 1 ; // netmask
	                    buf[ix++] = 4 ;
	                    for (int i=0 ; i<4 ; i++) {
	                    	buf[ix++] = targetNetmask[i] ;
	                    }
	                    buf[ix++] = 3 ; // gateway
	                    buf[ix++] = 4 ;
	                    for (int i=0 ; i<4 ; i++) {
	                    	buf[ix++] = targetGateway[i] ;
	                    }
	                    if (targetDns != null) {
	    	                buf[ix++] = 6 ; // dns
	    	                buf[ix++] = 4 ;
	    	                for (int i=0 ; i<4 ; i++) {
	    	                	buf[ix++] = targetDns[i] ;
	    	                }	                	
	                    }
	                    if (cb.length > 0) {
	                        buf[ix++] = 67 ; // boot file name
	                        buf[ix++] = (byte)cb.length ;
	                        for (int i=0 ; i<cb.length ; i++) {
	                        	buf[ix++] = cb[i] ;
	                        }
	                    }
	                    if (optRequested[28]) {
	    	                buf[ix++] = 28 ; // bcast addr
	    	                buf[ix++] = 4 ;
	    	                for (int i=0 ; i<4 ; i++) {
	    	                	buf[ix++] = (byte)(0xff) ;
	    	                }
	                    }
	                    buf[ix++] = -1 ;
	                    while (ix < 300) {
	                    	buf[ix++] = 0 ;
	                    }
                    } else {
						// Any other requested address gets a NAK carrying only the message type
						// and an 8-byte text, with no lease or address options.
						responseType= "dhcp nak" ;
                    	// NAK
	                    buf[ix++] = 53 ; // DHCP message type (6=NAK)
	                    buf[ix++] = 1 ;
	                    buf[ix++] = 6 ;
	                    buf[ix++] = 56 ; // message text
	                    buf[ix++] = 8 ;
	                    buf[ix++] = 'W' ;
	                    buf[ix++] = 'r' ;
	                    buf[ix++] = 'o' ;
	                    buf[ix++] = 'n' ;
	                    buf[ix++] = 'g' ;
	                    buf[ix++] = ' ' ;
	                    buf[ix++] = 'I' ;
	                    buf[ix++] = 'P' ;
	                    buf[ix++] = -1 ;
	                    while (ix < 300) {
	                    	buf[ix++] = 0 ;
	                    }
                    }
				}

				// Only BOOTP, DISCOVER and REQUEST set sendReply. Every other type is logged by
				// name further down and gets no reply.
				if (sendReply) {
					List<InetAddress> allDest = new ArrayList<InetAddress>();
                    byte[] toAdrs = new byte[4] ;
                    // A non-zero relay address at offset 24 means the request came through a
                    // relay, so the reply goes only there. Otherwise it is broadcast once on each
                    // IPv4 broadcast address of this host.
                    if (0 != (buf[24] | buf[25] | buf[26] | buf[27])) { // pre-existing relay address?
                        for (int i = 0; i < 4; i++) {
                            toAdrs[i] = buf[24 + i];
                        }
						allDest.add(InetAddress.getByAddress(toAdrs));
					} else {
                        for (int i = 0; i < 4; i++) {
                        	toAdrs[i] = (byte) -1; // broadcast
                        }
                        allDest = findAllBroadcastAddr();
					}
					for (InetAddress thisDest: allDest) {
						pkt.setAddress(thisDest);
						// ix is the end of the written options, which is at least 300 after
						// padding. The destination port stays the source port of the request,
						// since only the address is changed.
						pkt.setLength(ix);
						bSocket.send(pkt);
					}

					Log.log("sent " + responseType + " response - targetIP = " + dotted(targetIP));
				} else {
					String reqTypeStr = "(unknown)" ;
					if (reqType == 1) {
						reqTypeStr = "DHCPDISCOVER" ;
					} else if (reqType == 2) {	
						reqTypeStr = "DHCPOFFER" ;
					} else if (reqType == 3) {	
						reqTypeStr = "DHCPREQUEST" ;
					} else if (reqType == 4) {	
						reqTypeStr = "DHCPDECLINE" ;
					} else if (reqType == 5) {	
						reqTypeStr = "DHCPACK" ;
					} else if (reqType == 6) {	
						reqTypeStr = "DHCPNAK" ;
					} else if (reqType == 7) {	
						reqTypeStr = "DHCPRELEASE" ;
					} else if (reqType == 8) {	
						reqTypeStr = "DHCPINFORM" ;
					}
					Log.log("ignoring DHCP request type "+reqTypeStr) ;
				}
            } else {
				Log.log("no database entry found which matched BOOTP request") ;
			}
        } catch (Exception e) {
        	e.printStackTrace() ;
        } finally {
        	// Closing cs makes the blocked receive in UDPDaemon throw, which ends that thread as
        	// well.
        	cs.close();
        }
    }

	/**
	 * The set removes duplicate broadcast addresses shared by several interfaces, and only IPv4
	 * ones are kept. An error while listing returns whatever was collected so far, which may be an
	 * empty list.
	 */
	static List<InetAddress> findAllBroadcastAddr() {
		Set<InetAddress> allAddr = new HashSet<InetAddress>();
		try {
			Enumeration<NetworkInterface> enumIf = NetworkInterface.getNetworkInterfaces();
			while (enumIf.hasMoreElements()) {
				for (InterfaceAddress ifAddr : enumIf.nextElement().getInterfaceAddresses()) {
					InetAddress addr = ifAddr.getBroadcast();
					if(addr instanceof Inet4Address){
						allAddr.add(addr);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<InetAddress>(allAddr);
	}
}
