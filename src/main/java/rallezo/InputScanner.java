/*
 * Runs a background loop that keeps a bootpdata XML document, the host's shared in-memory target
 * list and the files on disk in step. Each pass, three seconds apart, re-checks registration,
 * re-reads bootpdata.xml when its modification time changes, applies queued add, delete, password
 * and registration requests from the web server, and on every fifth pass merges targets reported
 * by each scan-url server's bootplist.xml. The ipToNode map and ipRangeList are rebuilt from the
 * document on each read, and later steps consult them; the host's database is touched only under
 * its own lock. Writing the document resets the recorded timestamp, so the next pass re-reads the
 * file and rebuilds the database from it.
 */
package rallezo;

import IvUtil.Ip;

import Util.IvserverProperties;
import Util.Log;
import Util.ProductKeyInfoFromPingDaemon;
import Util.XmlUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Its own fields are read and written by run and the methods it calls; the host's database and
 * recentMacs are shared and are locked before use.
 */
public class InputScanner implements Runnable {
	/**
	 * Supplies the shared document, update queue, database, node limit and registration flags that
	 * this scanner reads and updates.
	 */
	rallezo_2 host;
	/**
	 * Maps each target's ip attribute to its element in host.bootpdataDoc and is replaced
	 * wholesale on each file read, so for a duplicate ip only the last element seen is kept; its
	 * size is what the node limit is checked against.
	 */
	Hashtable<String,Element> ipToNode = new Hashtable<String,Element>();
	/**
	 * One iprange rule from the document; from and to are inclusive bounds used by findRuleForIp,
	 * and netmask and gateway are the defaults given to new targets in that span.
	 */
	class IpRange {
		String from, to, netmask, gateway;
		public IpRange (String from, String to, String netmask, String gateway) {
			this.from = from;
			this.to = to;
			this.netmask = netmask;
			this.gateway = gateway;
		}
		public String toString() {
			return from + ":" + to + ":" + netmask + ":" + gateway;
		}
	}
	/**
	 * Rules in document order, cleared and refilled on each file read; the first match wins.
	 */
	List<IpRange> ipRangeList = new ArrayList<IpRange>();
	// true once the license limit warning has been logged, i.e. no more nodes may be added
	boolean licenseLimitLogged = false;
	public InputScanner (rallezo_2 host) {
		this.host = host;
	}
	/**
	 * Used when bootpdata.xml's timestamp changes; the result replaces host.bootpdataDoc outright.
	 */
	static Document readLocalXml(String filename) {
		return XmlUtil.fileToDom(new File(filename));
	}
	/**
	 * Gives an empty document whose only element is the bootpdata root, so getDocumentElement
	 * calls in run have something to work on before any file is read.
	 */
	static Document makeDefaultBootpdataDoc() {
		Document newDoc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			newDoc = db.newDocument();
		}
		catch (ParserConfigurationException pe) {
			pe.printStackTrace();
		}
		Element tle = newDoc.createElement("bootpdata");
		newDoc.appendChild(tle);
		return newDoc;
	}
	/**
	 * Lowercases the text and overwrites the characters at indexes 2, 5, 8, 11 and 14 with colons,
	 * so 00-1A-2B-3C-4D-5E becomes 00:1a:2b:3c:4d:5e; characters at other positions are kept as
	 * given, and text shorter than 15 characters throws on the array write and yields null.
	 */
	static String reformatMac (String mac) {
		char [] c = mac.toLowerCase().toCharArray();
		try {
			c[14] = ':';
			c[11] = ':';
			c[8]  = ':';
			c[5]  = ':';
			c[2]  = ':';
			return new String(c);
		}
		catch (Exception e) {
			return null;
		}
	}
	/**
	 * Returns the text of the single descendant named tag: an empty string when there is none or
	 * it has no text child, and the marker (multiple) with a logged warning when there is more
	 * than one; getElementsByTagName searches all descendants, not only direct children.
	 */
	static String getNamedChildContent (Element el, String tag) {
		NodeList nl = el.getElementsByTagName(tag);
		if(nl.getLength() < 1)
			return "";
		if(nl.getLength() != 1) {
			Log.log("warning - incorrect bootplist.xml structure");
			return "(multiple)";
		}
		String r = "";
		try {
			r = nl.item(0).getFirstChild().getNodeValue();
		}
		catch (Exception e) {
			r = "";
		}
		return r;
	}
	/**
	 * Overwrites password.xml in the working directory with a passwd element whose pass attribute
	 * holds the given value; write errors are printed and otherwise ignored.
	 */
	static void writePasswordFile (String password) {
		// generate a blank xml document
		Document newDoc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			newDoc = db.newDocument();
		}
		catch (ParserConfigurationException pe) {
			pe.printStackTrace();
		}
		Element tle = newDoc.createElement("passwd");
		tle.setAttribute ("pass", password);
		newDoc.appendChild (tle);
		String userDir = System.getProperty("user.dir");
		try {
			BufferedWriter bw = new BufferedWriter (new FileWriter(userDir+"/password.xml"));
			bw.write(XmlUtil.domToString(newDoc));
			bw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same shape as writePasswordFile, writing a registration element with a regnKey attribute to
	 * regn.xml.
	 */
	static void writeRegnFile (String serial) {
		// generate a blank xml document
		Document newDoc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			newDoc = db.newDocument();
		}
		catch (ParserConfigurationException pe) {
			pe.printStackTrace();
		}
		Element tle = newDoc.createElement("registration");
		tle.setAttribute ("regnKey", serial);
		newDoc.appendChild (tle);
		String userDir = System.getProperty("user.dir");
		try {
			BufferedWriter bw = new BufferedWriter (new FileWriter(userDir+"/regn.xml"));
			bw.write(XmlUtil.domToString(newDoc));
			bw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Time of the last registration check; 0 lets the first call to verifyRegistration run at
	 * once.
	 */
	long lastRegCheckTime = 0;
	/**
	 * Caps registration attempts at four in verifyRegistration.
	 */
	int regCheckCount = 0;
	/**
	 * Port of the local Intravue server, used to expand a scan-url of default; replaced by
	 * intravueProductKeyCheck from intravue.ini.
	 */
	String intravuePort = "80";
	/**
	 * Modification time of bootpdata.xml as last read. A missing file reports 0, which matches the
	 * initial value, so nothing is read and the default document is used.
	 */
	long recordedFileTimestamp = 0;
	/**
	 * The outer catch is reached essentially only through Thread.sleep, for example on
	 * interruption, since errors inside a pass are caught there; the loop then ends.
	 */
	public void run() {
		String prevBootpdataText = "";
		// Servers currently known not to answer, so the down and back-up messages are logged once
		// per change rather than on every fifth pass.
		HashSet<String> masterDown = new HashSet<String>();
		try {
			// Pass counter driving the every-fifth and every-tenth schedules; with the 3 second
			// sleep these come round roughly every 15 and 30 seconds.
			int schedulingScans = 0;
			while (true) {
				try { // a failed scan is logged, and the next one runs as usual
				if (schedulingScans % 10 == 0) {
					// forget recently seen MACs every tenth scan
					synchronized (host.recentMacs) {
						host.recentMacs.clear();
					}
				}
				// Runs before the file is read, so a node limit raised by it applies to this pass.
				verifyRegistration ();
				String userDir = System.getProperty ("user.dir");
				File bootpdataFile = new File(userDir+"/bootpdata.xml");
				long currentFileTimestamp = bootpdataFile.lastModified();
				boolean mustReadFile = false;
				boolean needsWrite = false;
				if(currentFileTimestamp != recordedFileTimestamp) {
					Log.log("(re-)reading bootpdata.xml file");
					recordedFileTimestamp = currentFileTimestamp;
					mustReadFile=true;
				}
				if (host.bootpdataDoc == null) {
					host.bootpdataDoc = makeDefaultBootpdataDoc();
				}
				// Re-reading replaces the whole document; edits from earlier passes are already on
				// disk because each pass writes before looping back.
				if(mustReadFile) {
					host.bootpdataDoc = readLocalXml(userDir+"/bootpdata.xml");
					// Sorting before indexing means ipToNode below holds the re-created, sorted
					// elements; indexing first would hold elements that sortAutoipDoc has removed.
					sortAutoipDoc (host.bootpdataDoc);
					String newBootpdataText = XmlUtil.domToString(host.bootpdataDoc);
					if(!newBootpdataText.equals(prevBootpdataText)) {
						prevBootpdataText = newBootpdataText;
					}
					ipToNode = new Hashtable <String,Element> ();
					Element top = host.bootpdataDoc.getDocumentElement();
					NodeList targets = top.getElementsByTagName("target");
					for (int i=0; i<targets.getLength(); i++) {
						Element target = (Element)targets.item(i);
						String ip = target.getAttribute("ip");
						ipToNode.put(ip, target);
					}
					ipRangeList.clear();
					NodeList ranges = top.getElementsByTagName("iprange");
					for (int i=0; i<ranges.getLength(); i++) {
						Element range = (Element)ranges.item(i);
						String from = range.getAttribute("ip_from");
						String to   = range.getAttribute("ip_to");
						String netmask   = range.getAttribute("use_netmask");
						String gateway   = range.getAttribute("use_gateway");
						ipRangeList.add(new IpRange(from,to,netmask,gateway));
					}
				}
				// Drains every queued request in order before the remote merge, so a web-server
				// edit is applied before bootplist data in the same pass; each request is one
				// document whose root type attribute selects the action.
				while (!host.updateQueue.isEmpty()) {
					Document doc = host.updateQueue.remove(0);
					Element root = doc.getDocumentElement();
					if (root.getAttribute("type").equals("add")) {
						String thisIp = root.getAttribute("ip");
						Log.log("HMI add request for IP=" + thisIp);
						// in this case, thisIp == targetIp:
						if (ipToNode.containsKey(thisIp)) {
							Element target = ipToNode.get(thisIp);
							String thisNetmask = root.getAttribute("netmask");
							String thisGateway = root.getAttribute("gateway");
							String thisSwitchPort = root.getAttribute("switchPort");
							String thisCommunity = root.getAttribute("snmp");
							String thisMac = root.getAttribute("mac");
							String thisAuto = root.getAttribute("auto");
							String thisDns = root.getAttribute("dns");
							String thisBootfile = root.getAttribute("bootfile");
							String thisVendMac = root.getAttribute("vendMac");
							// now some post-processing:
							int ix = thisSwitchPort.indexOf(':');
							String thisSwitch = ix < 0 ? thisSwitchPort : thisSwitchPort.substring(0,ix);
							String thisPort = ix < 0 ? "" : thisSwitchPort.substring(ix+1);
							String targetNetmask = target.getAttribute("netmask");
							String targetGateway = target.getAttribute("gateway");
							String targetSwitch = target.getAttribute("switch");
							String targetPort = target.getAttribute("port");
							String targetCommunity = target.getAttribute("community");
							String targetMac = target.getAttribute("mac");
							String targetDns = target.getAttribute("dns");
							String targetBootfile = target.getAttribute("bootfile");
							String targetVendMac = target.getAttribute("vendMac");
							// update in-memory database
							synchronized (host.database) {
								for (int i=0; i<host.database.size(); i++) {
									Target t = host.database.elementAt(i);
									if(t.ip.equals(thisIp) && !t.mac.equals(thisMac)) {
										t.mac = thisMac;
									}
								}
							}
							String targetAuto = target.getAttribute("auto");
							// now make the necessary changes (if any)
							if(!thisNetmask.equals(targetNetmask)){
								target.setAttribute("netmask", thisNetmask);
								needsWrite = true;
							}
							if(!thisGateway.equals(targetGateway)){
								target.setAttribute("gateway", thisGateway);
								needsWrite = true;
							}
							if(!thisSwitch.equals(targetSwitch)){
								target.setAttribute("switch", thisSwitch);
								needsWrite = true;
							}
							if(!thisPort.equals(targetPort)){
								target.setAttribute("port", thisPort);
								needsWrite = true;
							}
							if(!thisCommunity.equals(targetCommunity)){
								target.setAttribute("community", thisCommunity);
								needsWrite = true;
							}
							if(!thisMac.equals(targetMac)){
								target.setAttribute("mac", thisMac);
								needsWrite = true;
							}
							if(!thisAuto.equals(targetAuto)) {
								target.setAttribute("auto", thisAuto);
								needsWrite = true;
							}
							if(!thisDns.equals(targetDns)) {
								target.setAttribute("dns", thisDns);
								needsWrite = true;
							}
							if(!thisBootfile.equals(targetBootfile)) {
								target.setAttribute("bootfile", thisBootfile);
								needsWrite = true;
							}
							if(!thisVendMac.equals(targetVendMac)) {
								target.setAttribute("vendMac", thisVendMac);
								needsWrite = true;
							}
						}
						// unknown address - add a new target if the license allows it
						else if (ipToNode.size() < host.nodeCountLimit) {
							Element target = host.bootpdataDoc.createElement("target");
							String thisNetmask = root.getAttribute("netmask");
							String thisGateway = root.getAttribute("gateway");
							String thisSwitchPort = root.getAttribute("switchPort");
							String thisCommunity = root.getAttribute("snmp");
							String thisMac = root.getAttribute("mac");
							String thisAuto = root.getAttribute("auto");
							String thisDns = root.getAttribute("dns");
							String thisBootfile = root.getAttribute("bootfile");
							String thisVendMac = root.getAttribute("vendMac");
							// now some post-processing:
							int ix = thisSwitchPort.indexOf(':');
							String thisSwitch = ix < 0 ? thisSwitchPort : thisSwitchPort.substring(0,ix);
							String thisPort = ix < 0 ? "" : thisSwitchPort.substring(ix+1);
							// now install changes:
							target.setAttribute("ip", thisIp);
							target.setAttribute("netmask", thisNetmask);
							target.setAttribute("gateway", thisGateway);
							target.setAttribute("switch", thisSwitch);
							target.setAttribute("port", thisPort);
							target.setAttribute("community", thisCommunity);
							target.setAttribute("mac", thisMac);
							target.setAttribute("auto", thisAuto);
							target.setAttribute("dns", thisDns);
							target.setAttribute("bootfile", thisBootfile);
							target.setAttribute("vendMac", thisVendMac);
							Element top = host.bootpdataDoc.getDocumentElement();
							top.appendChild(target);
							// Registering the new element in ipToNode keeps later steps of this
							// pass, and the limit check, aware of it before the file is re-read.
							ipToNode.put(thisIp, target);
							needsWrite = true;
						}
						else
							Log.log("number of database nodes exceeds license limit - discarded");
					}
					// The web server may have deleted this ip address.  If so, then
					// we have to reflect this in the in-memory database:
					if (root.getAttribute("type").equals("delete")) {
						String thisIp = root.getAttribute("ip");
						Log.log("HMI delete request for IP=" + thisIp);
						// in this case, thisIp == targetIp:
						if (ipToNode.containsKey(thisIp)) {
							Element target = ipToNode.get(thisIp);
							// now install changes:
							Element top = host.bootpdataDoc.getDocumentElement();
							// Only the document and ipToNode change here; the matching database
							// entry is dropped later this pass by the sweep that removes targets
							// no longer in ipToNode.
							top.removeChild(target);
							ipToNode.remove(thisIp);
							needsWrite = true;
						}
					}
					// The web server wants to change the password
					if (root.getAttribute("type").equals("passwdChg")) {
						Log.log("HMI password change request");
						String newPass = root.getAttribute("newpass");
						// An empty newpass leaves both the stored hash and the file unchanged.
						if (!newPass.equals("")) {
							// rewrite the password file:
							host.passwdHash = newPass;
							writePasswordFile (newPass);
						}
						else {
							Log.log("debug - no password!");
						}
					}
					// The web server wants to update the registration code
					if (root.getAttribute("type").equals("regnChg")) {
						Log.log("Software license update request");
						String serial = root.getAttribute("registration");
						// An empty registration leaves both the stored hash and regn.xml
						// unchanged.
						if (!serial.equals("")) {
							// rewrite the registration file:
							host.regnHash = serial;
							writeRegnFile (serial);
						}
						else {
							Log.log("debug - no regn code!");
						}
						// Runs whether or not a code was supplied.
						host.installCheck();
					}
				}
				// Each scan-url element names a server address; default becomes the loopback
				// address with the local Intravue port.
				Element top = host.bootpdataDoc.getDocumentElement();
				NodeList scanUrls = top.getElementsByTagName("scan-url");
				int numUrls = scanUrls.getLength();
				String [] masterIp = new String[numUrls];
				for (int i=0; i<numUrls; i++) {
					Element urlNode = (Element)scanUrls.item(i);
					masterIp[i] = urlNode.getAttribute("url");
					if (masterIp[i].equals("default")) {
						masterIp[i] = "127.0.0.1:"+String.valueOf(intravuePort).trim();
					}
				}
				// The warning flag clears as soon as the count drops under the limit, so reaching
				// the limit again logs again; while the flag is set, the remote merge below is
				// skipped entirely.
				if(ipToNode.size() < host.nodeCountLimit)
					licenseLimitLogged = false;
				else if(licenseLimitLogged == false) {
					Log.log("warning - node license limit reached");
					licenseLimitLogged = true;
				}
				// every fifth scan, pick up device positions and new entries from the Intravue servers
				for (int hostIx=0; hostIx<masterIp.length && 0==schedulingScans%5 && licenseLimitLogged==false; hostIx++) {
					// A null result means the fetch or parse failed; the server is then marked
					// down and skipped for this pass.
					Document bootplistDoc = XmlUtil.readRemoteXml("http://"+masterIp[hostIx]+"/bootplist.xml");
					if (bootplistDoc == null) {
						if (!masterDown.contains(masterIp[hostIx])) {
							Log.log("Intravue server not responding at "+masterIp[hostIx]);
							masterDown.add(masterIp[hostIx]);
						}
						continue;
					}
					else {
						if(masterDown.contains(masterIp[hostIx])) {
							Log.log("Intravue server responding OK at "+masterIp[hostIx]);
							masterDown.remove(masterIp[hostIx]);
						}
					}
					// if we got this far, then we must have a legitimate bootplist
					// to read.  So read the nodes out of it, and make sure we know
					// about stuff that is not in the database.
					Element bootplistTop = bootplistDoc.getDocumentElement();
					NodeList bootpTargets = bootplistTop.getElementsByTagName("bootp-target");
					for (int i=0; i<bootpTargets.getLength(); i++) {
						Element bootpTarget = (Element)bootpTargets.item(i);
						String thisIp = getNamedChildContent(bootpTarget,"ip");
						if(thisIp.indexOf('-') >= 0)
							continue; // can't handle ranges here
						// For a known IP only switch and port are taken from the server; the other
						// attributes in the document stay as they are.
						if(ipToNode.containsKey(thisIp)) {
							Element target = ipToNode.get(thisIp);
							String thisSwitch = getNamedChildContent(bootpTarget,"switch");
							String thisPort = getNamedChildContent(bootpTarget,"port");
							String targetSwitch = target.getAttribute("switch");
							String targetPort = target.getAttribute("port");
							boolean thisOneNeedsWrite = false;
							if(!thisSwitch.equals(targetSwitch)) {
								target.setAttribute("switch", thisSwitch);
								thisOneNeedsWrite = true;
							}
							if(!thisPort.equals(targetPort)) {
								target.setAttribute("port", thisPort);
								thisOneNeedsWrite = true;
							}
							if(thisOneNeedsWrite) {
								needsWrite = true;
								Log.log("altered device position reported by Intravue ip = "+thisIp+" = "+thisSwitch+":"+thisPort);
							}
						} else if(ipToNode.size() < host.nodeCountLimit) {
							Element target = host.bootpdataDoc.createElement("target");
							String thisMac = getNamedChildContent(bootpTarget,"mac").trim().toLowerCase();
							String thisNetmask = calcDefaultNetmask(thisIp);
							String thisGateway = calcDefaultGateway(thisIp);
							String thisSwitch = getNamedChildContent(bootpTarget,"switch");
							String thisPort = getNamedChildContent(bootpTarget,"port");
							String thisCommunity = getNamedChildContent(bootpTarget,"community");
							if(thisMac.equals("")) thisMac = "00:00:00:00:00:00";
							if(thisNetmask.equals("")) thisNetmask = "0.0.0.0";
							if(thisGateway.equals("")) thisGateway = "0.0.0.0";
							if(thisSwitch.equals("")) thisSwitch = "0.0.0.0";
							if(thisPort.equals("")) thisPort = "0";
							if(thisCommunity.equals("")) thisCommunity = "public";
							// now install changes:
							target.setAttribute("ip", thisIp);
							target.setAttribute("mac", thisMac);
							target.setAttribute("netmask", thisNetmask);
							target.setAttribute("gateway", thisGateway);
							target.setAttribute("switch", thisSwitch);
							target.setAttribute("port", thisPort);
							target.setAttribute("community", thisCommunity);
							top.appendChild(target);
							ipToNode.put(thisIp, target);
							needsWrite = true;
							Log.log("new entry reported by Intravue ip = "+thisIp);
						}
						else
							Log.log("new entry reported by Intravue ip = "+thisIp+" but deferred due to exceeding license limit");
					}
				}
				// make sure all known MAC addresses have been inserted into the
				// xml document:
				synchronized (host.database) {
					for (int i=0; i<host.database.size(); i++) {
						Target t = host.database.elementAt(i);
						// The in-memory MAC replaces the document's unless it is (unknown) or all
						// zeros, so a placeholder held in memory does not overwrite the document.
						if(ipToNode.containsKey(t.ip)) {
							Element tNode = ipToNode.get(t.ip);
							String tMac = tNode.getAttribute("mac");
							if(!tMac.equals(t.mac)
								&&	   !t.mac.equals("(unknown)")
								&& !t.mac.equals("00:00:00:00:00:00"))
							{
								tNode.setAttribute("mac", t.mac);
								needsWrite = true;
							}
						}
						// a known entry in the database is no longer in
						// the master list, so we should get rid of it.
						else {
							// Decrementing i after the removal keeps the element that shifted into
							// slot i from being skipped.
							host.database.remove(i);
							i--;
						}
					}
				}
				// Resetting the recorded timestamp forces the next pass to re-read this file,
				// which is how document edits reach the in-memory database.
				if (needsWrite) {
					BufferedWriter bw = new BufferedWriter (new FileWriter(bootpdataFile));
					bw.write(XmlUtil.domToString(host.bootpdataDoc));
					bw.close();
					recordedFileTimestamp = 0;
				}
				// The database is rebuilt only on passes that read the file, with one Target per
				// ipToNode entry, including any added during this pass.
				if(mustReadFile) {
					// rebuild the in-memory database from the file contents
					Set<String> ipsToAdd = new HashSet<String>(ipToNode.keySet());
					Vector<Target> newDatabase = new Vector<Target>();
					for (String ip : ipsToAdd) {
						Element tNode = ipToNode.get(ip);
						String netmask = tNode.getAttribute("netmask");
						String gateway = tNode.getAttribute("gateway");
						String switchIp = tNode.getAttribute("switch");
						String portStr = tNode.getAttribute("port");
						String community = tNode.getAttribute("community");
						String mac = tNode.getAttribute("mac");
						// A missing auto or vendMac attribute counts as true; only the exact value
						// 0 gives false.
						boolean auto = !tNode.getAttribute("auto").equals("0");
						String dns = tNode.getAttribute("dns");
						String bootfile = tNode.getAttribute("bootfile");
						boolean vendMac = !tNode.getAttribute("vendMac").equals("0");
						// A port that is empty or not a number becomes -1, e.g. the empty port a
						// target gets when switchPort had no colon.
						int port = -1;
						try {
							port = Integer.parseInt(portStr);
						}
						catch (NumberFormatException ne) {
							port = -1;
						}
						Target t = new Target(ip, netmask, gateway, switchIp, port, mac, community, auto, dns, bootfile, vendMac);
						// pretend the last ping happened 7 seconds ago
						t.lastPing = System.currentTimeMillis() - 9000 + 2000;
						newDatabase.add(t);
					}
					// can't allow the target object to change while I'm pondering it ...
					synchronized (host.database) {
						// carry the ping state of existing targets over to the new entries
						HashMap<String, Target> ip2Target = new HashMap<String, Target>();
						for (Target t : host.database) {
							ip2Target.put(t.ip, t);
						}
						for (Target newTarget : newDatabase) {
							Target oldTarget = ip2Target.get(newTarget.ip);
							if (oldTarget != null) {
								newTarget.lastPing = oldTarget.lastPing;
								newTarget.lastPingTry = oldTarget.lastPingTry;
								newTarget.pingTryCount = oldTarget.pingTryCount;
								newTarget.reportedUp = oldTarget.reportedUp;
							}
						}
						// Clearing and refilling under the lock means code that also locks the
						// database sees either the old list or the new one, not a partial list.
						host.database.clear();
						host.database.addAll(newDatabase);
					}
				}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				Thread.sleep(3000);
				schedulingScans ++;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	String calcDefaultNetmask(String thisIp) {
		IpRange range = findRuleForIp(thisIp);
		if(range != null)
			return range.netmask;
		return "255.255.255.0";
	}
	String calcDefaultGateway(String thisIp) {
		IpRange range = findRuleForIp(thisIp);
		if(range != null)
			return range.gateway;
		return "0.0.0.0";
	}
	IpRange findRuleForIp (String ipTxt) {
		Ip ip = Ip.createIp(ipTxt);
		for (IpRange range : ipRangeList) {
			Ip fromIp = Ip.createIp(range.from);
			Ip toIp = Ip.createIp(range.to);
			if(ip.compareTo(fromIp) >= 0 && ip.compareTo(toIp) <= 0)
				return range;
		}
		return null;
	}
	/**
	 * Returns the text after port = in the first such line inside a [server] section of
	 * intravue.ini, matched case-insensitively because each line is lowercased; the result may
	 * carry leading spaces, which callers trim. Returns 80 when there is no such line and null
	 * when the file cannot be read.
	 */
	static String findIntravuePort (String windir) {
		String filename = windir+"/intravue.ini";
		boolean serverSection = false;
		try {
			BufferedReader r = new BufferedReader(new FileReader(filename));
			while (true) {
				String s = r.readLine();
				if(s == null)
					break;
				// it's going to be a line of the form "KK =" or "[word]"
				s = s.trim().toLowerCase();
				Pattern p1 = Pattern.compile("\\[(.*)\\]");
				Pattern p2 = Pattern.compile("port\\s*=(.*)");
				Matcher m = p1.matcher(s);
				if(m.matches()) {
					String sn = m.group(1);
					// Any section header resets the flag, so port lines in other sections are
					// ignored.
					serverSection = sn.equals("server");
				}
				if(serverSection) {
					m = p2.matcher(s);
					if(m.matches()) {
						String port = m.group(1);
						return port;
					}
				}
			}
		}
		catch (IOException e) {
			return null;
		}
		return "80";
	}
	/**
	 * Asks the local Intravue server for license.xml and systemconfig.xml; if the product key's
	 * sixth character is A and the summary starts with Valid, the node limit becomes a quarter of
	 * the server's node limit and the software counts as registered. A missing document or element
	 * ends the check with nothing changed besides intravuePort.
	 */
	void intravueProductKeyCheck() {
		String windir = System.getProperty("windir", null);
		String ipString = "127.0.0.1";
		if(windir == null) {
			Log.log("warning: windows directory not known - cannot confirm intravue product key");
			return;
		}
		intravuePort = findIntravuePort(windir);
		if(intravuePort == null) {
			Log.log("warning: cannot read intravue.ini file - cannot confirm intravue product key");
			return;
		}
		String licenseUrl = "http://"+ipString+":"+intravuePort.trim()+"/license.xml";
		String systemconfigUrl = "http://"+ipString+":"+intravuePort.trim()+"/systemconfig.xml";
		Document licenseDoc = XmlUtil.readRemoteXml(licenseUrl);
		Document systemconfigDoc = XmlUtil.readRemoteXml(systemconfigUrl);
		if(licenseDoc == null) {
			return;
		}
		if(systemconfigDoc == null) {
			return;
		}
		try {
			Element top = licenseDoc.getDocumentElement();
			NodeList targets = top.getElementsByTagName("productkey");
			String prodKey = targets.item(0).getFirstChild().getNodeValue();
			targets = top.getElementsByTagName("summary");
			String summaryText = targets.item(0).getFirstChild().getNodeValue();
			top = systemconfigDoc.getDocumentElement();
			targets = top.getElementsByTagName("nodes");
			Element nodeElement = (Element)targets.item(0);
			String nodeCountText = nodeElement.getAttribute("limit");
			int nodeCount = Integer.parseInt(nodeCountText);
			if(prodKey.charAt(5) == 'A' && summaryText.startsWith("Valid")) {
				host.nodeCountLimit = nodeCount / 4;					
				// The license level is log base 2 of the limit, rounded to two places: a server
				// limit of 256 gives 64 nodes and level 6.0.
				double licenseLevel = Math.round(100*Math.log(host.nodeCountLimit)/Math.log(2))/100.0;
				Log.log("IntraVUE registation OK - IntraVUE licensed for "+nodeCount+", autoIP license level = "+licenseLevel);
				host.softwareRegistered = true;
			}
		}
		catch (Exception e) {
			Log.log("warning: intravue license data incorrect format");
			return;
		}
	}
	// re-check the registration at most every 30 seconds, up to four times, until registered
	void verifyRegistration () {
		long now = System.currentTimeMillis();
		// The lastRegCheckTime > now test catches a clock set backwards, which would otherwise
		// hold off checks until the clock caught up.
		if((lastRegCheckTime > now || lastRegCheckTime < now-30000)
			&& host.softwareRegistered==false
			&& regCheckCount < 4)
		{
			regCheckCount++;
			lastRegCheckTime = now;
			// Both key checks run each time; each can set softwareRegistered, and the later one
			// can change a nodeCountLimit set by the earlier one.
			host.recordMAC();
			checkAuthenticatedProductKey ();
			intravueProductKeyCheck ();
			host.installCheck();
		}
	}
	/**
	 * A verified key's fourth character picks an Intravue node count and its sixth picks the
	 * autoIP limit: A keeps the larger of the current limit and a quarter of that count, e.g. S
	 * gives max(limit, 64/4 = 16), while D to K set fixed limits. Unlisted characters leave the
	 * limit and the registration flag untouched.
	 */
	void checkAuthenticatedProductKey () {
		getSiteLicenseProperties ();
		ProductKeyInfoFromPingDaemon productKeyInfoFromPingDaemon = new ProductKeyInfoFromPingDaemon ();
		Log.log ("intravue product key v="+productKeyInfoFromPingDaemon.verifies);
		if (productKeyInfoFromPingDaemon.verifies == 1) {
			int intravueNodeLimit = 0;
			char countCode = productKeyInfoFromPingDaemon.productKey.charAt(3);
			switch (countCode) {
				case 'R':intravueNodeLimit = 32; break;
				case 'X':intravueNodeLimit = 16; break;
				case 'S':intravueNodeLimit = 64; break;
				case 'V':intravueNodeLimit = 128; break;
				case 'Z':intravueNodeLimit = 256; break;
				case 'Q':intravueNodeLimit = 512; break;
				case 'U':intravueNodeLimit = 1024; break;
				case 'T':intravueNodeLimit = 2048; break;
			}
			char autoIpLicenseChar = productKeyInfoFromPingDaemon.productKey.charAt(5);
			switch (autoIpLicenseChar) {
				case 'A':
					host.softwareRegistered = true;
					host.nodeCountLimit = Math.max(host.nodeCountLimit, intravueNodeLimit/4);
					break;
				case 'D':host.softwareRegistered = true; host.nodeCountLimit = 16; break;
				case 'E':host.softwareRegistered = true; host.nodeCountLimit = 32; break;
				case 'F':host.softwareRegistered = true; host.nodeCountLimit = 64; break;
				case 'G':host.softwareRegistered = true; host.nodeCountLimit = 128; break;
				case 'H':host.softwareRegistered = true; host.nodeCountLimit = 256; break;
				case 'I':host.softwareRegistered = true; host.nodeCountLimit = 512; break;
				case 'J':host.softwareRegistered = true;host.nodeCountLimit = 1024; break;
				case 'K':host.softwareRegistered = true; host.nodeCountLimit = 2048; break;
			}
		}
	}
	/**
	 * Copies every entry of the ivserver properties into the JVM system properties, overwriting
	 * same-named ones; a failure to load is logged and the defaults remain.
	 */
	void getSiteLicenseProperties() {
		try {
			Properties props = IvserverProperties.asProperties();
			Iterator keyIt=props.keySet().iterator();
			while(keyIt.hasNext()){
				String key = (String)keyIt.next();
				System.setProperty(key,props.getProperty(key));
			}
		}
		catch (Exception e) {
			Log.log("warning - no ivserver.properties file found - using defaults");
		}
	}

	/**
	 * Rebuilds the target elements in ascending IP order, each with its attributes in name order.
	 * Elements are first copied out of the live NodeList, since removing them while indexing it
	 * would shift later items. Targets for which Ip.createIp gives null are logged and dropped,
	 * and when two share an IP only the later one's attributes survive.
	 */
	void sortAutoipDoc(Document doc) {
		try {
			Map<Ip, Map<String, String>> ip2atts = new TreeMap<Ip, Map<String, String>>();
			NodeList nl = doc.getElementsByTagName("target");
			int len = nl.getLength();
			List<Element> els = new ArrayList<Element>();
			for (int ix=0; ix<len; ix++) {
				Element el = (Element)nl.item(ix);
				els.add(el);
			}
			for (Element el : els) {
				Map<String, String> attMap = new TreeMap<String, String>();
				NamedNodeMap attList = el.getAttributes();
				int numAtts = attList.getLength();
				for (int attIx=0; attIx<numAtts; attIx++) {
					Node att = attList.item(attIx);
					attMap.put(att.getNodeName(), att.getNodeValue());
				}
				Ip ip = Ip.createIp(attMap.get("ip"));
				if(ip == null) {
					Log.log("error - invalid/missing ip attribute in target node "+attMap);
				}
				else ip2atts.put(ip, attMap);
			}
			for (Element el : els) {
				// Removal expects each target to be a direct child of the root; a nested one makes
				// removeChild throw, and the catch prints the error with the document left
				// part-way through.
				doc.getDocumentElement().removeChild(el);
			}
			for (Map.Entry<Ip, Map<String, String>> entry : ip2atts.entrySet()) {
				Map<String,String> atts = entry.getValue();
				Element el = doc.createElement("target");
				for (Map.Entry<String,String> att : atts.entrySet()) {
					el.setAttribute(att.getKey(), att.getValue());
				}
				doc.getDocumentElement().appendChild(el);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
