/*
 * Serves one accepted connection. It reads the request line, then header lines up to a blank line
 * or end of stream, noting Content-Length. A local stopService request ends the process. GET and
 * POST paths are matched against the server's registry of prefixes, and the matching callback's
 * handler supplies the header and body bytes. An unmatched GET is served from htdocs, or gets a
 * 404. Any other request is logged with control characters masked, and the socket is closed
 * without a reply.
 */
package server2;

import Util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ServerWorkerThread implements Runnable {
	server serv;

	BufferedOutputStream bos;
	BufferedReader br;
	/**
	 * Set while headers are read; stays 0 when none is sent, so readBody then returns an empty
	 * string.
	 */
	int contentLength = 0;
	boolean writeMasterDomFile = false;
	Socket s = null;
	Document localMasterDom = null;
	
	ServerWorkerThread( server serv, Socket s) {
		this.serv = serv;
		this.s = s;
	}
	/**
	 * Left-pads with zeros to width fw; a longer number is unchanged, e.g. (7, 2) gives "07" and
	 * (123, 2) gives "123".
	 */
	static String intWithLeadingZero( int n, int fw)
	{
		String s = Integer.toString(n);
		while ( s.length() < fw ) s = "0" + s;
		return s;
	}
	
	/**
	 * DAY_OF_WEEK runs 1 (Sunday) to 7, hence the -1, while MONTH is already zero-based; e.g. 0
	 * gives "Thu, 01 Jan 1970 00:00:00 GMT".
	 */
	static String httpDate( long tm) {
		String[] dayName = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
		String[] monName = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis( tm);
		String day = dayName[calendar.get(Calendar.DAY_OF_WEEK)-1];
		int dayn = calendar.get(Calendar.DAY_OF_MONTH);
		String mon = monName[calendar.get(Calendar.MONTH)];
		int year = calendar.get(Calendar.YEAR);
		int hr = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);

		String s = day + ", " + intWithLeadingZero( dayn, 2) + " " + mon + " " + intWithLeadingZero( year,4) + " " + 
			       intWithLeadingZero( hr,2) + ":" + intWithLeadingZero( min,2) + ":" + intWithLeadingZero( sec,2) + " GMT";
		return s;
	}
	/**
	 * The trailing blank line ends the header, so the len body bytes must follow directly.
	 */
	static String makeOKHdr( long tm, long len, String mimeType)
	{
		long now = System.currentTimeMillis();
		String header =
			"HTTP/1.0 200 OK\r\n" +
			"Date: " + httpDate( now) + "\r\n" +
			"Server: NetSage prop\r\n" +
			"Last-Modified: " + httpDate( tm) + "\r\n" +
			"Content-Length: " + len +"\r\n" +
			"Connection: close\r\n" +
			"Content-Type: " + mimeType + "\r\n\r\n";
		return header;
	}
	/**
	 * The short text body is part of this string and no Content-Length is sent, so the client
	 * reads until the socket closes.
	 */
	static String makeBadHdr()
	{
		long now = System.currentTimeMillis();
		String header =
			"HTTP/1.0 404 Not Found\r\n" +
			"Date: " + httpDate( now) + "\r\n" +
			"Server: NetSage prop\r\n" +
			"Connection: close\r\n" +
			"Content-Type: text/plain\r\n\r\n" +
			"404 File Not Found\r\n";
		return header;
	}
	static String getMimeType( String fileName)
	{
		String s = fileName.toLowerCase();
		if ( s.endsWith(".htm") || s.endsWith(".html")) return "text/html";
		if ( s.endsWith( ".pdf" )) return "application/pdf";
		return "text/plain";
	}
	
	/**
	 * simple little server dispatcher
	 */
	@Override
	public void run() {
		try {
			br = new BufferedReader(new InputStreamReader(s.getInputStream()));
			bos = new BufferedOutputStream(s.getOutputStream());
			
			String req = br.readLine();
			while ( true ) {
				String curHdrLine = br.readLine();

				// A blank line or end of stream ends the headers, leaving any body next on br.
				if ( curHdrLine == null || curHdrLine.length() == 0 ) {
					// only a client on this machine may stop the service
					if ( req.startsWith( "stopService" ) && s.getInetAddress().isLoopbackAddress()) {
						Log.log( "service closed by external command");
						System.exit(0);
					}
					if ( req.startsWith( "POST /")) {
						// Drops "POST /" and cuts at the next space, e.g. "POST /cfg/set HTTP/1.0"
						// leaves "cfg/set".
						req = req.substring(6);
						int sp = req.indexOf( ' ');
						if ( sp < 0 ) sp = req.length();
						req = req.substring(0,sp);
						
						boolean found = false;
						// Entries are tried in registration order and the first matching prefix
						// wins, so an earlier short prefix hides longer ones; an empty prefix
						// matches everything.
						for ( int i = 0; i < serv.registry.size(); i++ ) {
							Object[] item = serv.registry.elementAt(i);
							String prefix = (String) item[0];
							if ( req.startsWith(prefix)) {
								found = true;
								ServerCallback callback = (ServerCallback) item[1];
								// The body is read only after the header loop, using the last
								// Content-Length seen.
								String inData = readBody( contentLength);
								// The callback gets only the path after the prefix: with prefix
								// "cfg/", "cfg/set" becomes "set".
								ServerHttpHandler handler = callback.makePostHandler(req.substring(prefix.length()), inData);
								String hdr = handler.getResponseHeader();
								bos.write( hdr.getBytes());
								InputStream fis = handler.getInputStream();
								if ( fis != null ) {
									byte[] buf = new byte[1024];
									while (true) {
										int cnt = fis.read( buf);
										if ( cnt <= 0 ) break;
										bos.write( buf, 0, cnt);
									}
								}
								break;
							}
						}
						// An empty path resolves to the htdocs directory itself, which is not a
						// file, so the reply is a 404.
						if ( !found ) sendNormal( "");
						bos.flush();
						s.close();
						return;
					}
					if ( req.startsWith( "GET /")) {
						req = req.substring(5);
						int sp = req.indexOf( ' ');
						if ( sp < 0 ) sp = req.length();
						req = req.substring(0,sp);
						// "GET / HTTP/1.0" leaves an empty path, which maps to index.html.
						if ( req.length() == 0 ) req = "index.html";
						
						boolean found = false;
						for ( int i = 0; i < serv.registry.size(); i++ ) {
							
							Object[] item = serv.registry.elementAt( i);
							String prefix = (String) item[0];
							if ( req.startsWith( prefix )) {
								found = true;
								ServerCallback callback = (ServerCallback) item[1];
								ServerHttpHandler handler = callback.makeGetHandler(req.substring(prefix.length()));
								String hdr = handler.getResponseHeader();
								bos.write( hdr.getBytes());
								InputStream fis = handler.getInputStream();
								if ( fis != null ) {
									byte[] buf = new byte[1024];
									while (true) {
										int cnt = fis.read( buf);
										if ( cnt <= 0 ) break;
										bos.write( buf, 0, cnt);
									}
								}
								break;
							}
						}
						// Any query text stays part of the path and is looked up literally as a
						// file name.
						if ( !found ) sendNormal(req);
						
						bos.flush();
						s.close();
						return;
					}
					// Replaces every character outside 0x20-0x7e with '.' so the log entry stays
					// one printable line.
					char[] r = req.toCharArray();
					for ( int i = 0; i < r.length; i++ ) {
						if ( r[i] < 0x20 || r[i] > 0x7e ) r[i] = '.';
					}
					req = new String(r);
					Log.log( "bad http request: " + req );
					s.close();
					return;
				}
				// Lower-casing makes the name match case-insensitive; 16 is the length of
				// "content-length: ", so exactly one space must follow the colon.
				curHdrLine = curHdrLine.toLowerCase();
				if ( curHdrLine.startsWith( "content-length: " )) {
					contentLength = Integer.parseInt(curHdrLine.substring(16));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch ( Exception e) {
			// Other failures, such as a non-numeric Content-Length, are printed and the connection
			// is dropped without a reply.
			e.printStackTrace();
		}
		finally {
			try {
				// Reached on every exit; closing an already closed socket has no effect.
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * read up to len bytes of request body, as far as the client sends them
	 */
	private String readBody( int len ) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[1024];
		int left = len;
		while ( left > 0 ) {
			int cnt = br.read( buf, 0, Math.min( buf.length, left));
			if ( cnt <= 0 ) break;
			sb.append( buf, 0, cnt);
			// Progress is counted in default-charset bytes of everything read so far, so a
			// multibyte character uses more than one unit of len. E.g. with len 10, a first read
			// of 4 ASCII chars leaves 6. An early end of stream returns what arrived.
			left = len - sb.toString().getBytes().length;
		}
		return sb.toString();
	}

	/**
	 * not implemented - always returns null
	 */
	static String makeContent( String req ) {
		return null;
	}

	/**
	 * Copies each attribute by name and value; an attribute already on to with the same name is
	 * overwritten.
	 */
	static void copyAttributes( Element to, Element from ) {
		NamedNodeMap atts = from.getAttributes();
		int numAtts = atts.getLength();
		for ( int i = 0; i < numAtts; i++ ) {
			Attr att = (Attr) atts.item(i);
			String name = att.getName();
			String val = att.getValue();
			to.setAttribute( name, val);
		}
	}
	
	public static Document makeConfirmReply() {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
		} catch (ParserConfigurationException pe) {
			pe.printStackTrace();
		}
		Element errTag = doc.createElement("confirm");
		doc.appendChild( errTag );
		return doc;
	}
	
	/**
	 * Like makeConfirmReply, but the root is an error element with num="1".
	 */
	public static Document makeErrorReply() {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
		} catch (ParserConfigurationException pe) {
			pe.printStackTrace();
		}
		Element errTag = doc.createElement("error");
		errTag.setAttribute( "num", "1");
		doc.appendChild( errTag );
		return doc;
	}
	
	
	
	/**
	 * send normal file from htdocs
	 * 
	 * @param req
	 */
	void sendNormal( String req )
	{
		try {
			// htdocs ends with a separator (set by the server constructor), so the request path is
			// appended directly.
			File f = new File( serv.htdocs + req);
			long n = f.length();
			// only serve files that lie inside htdocs
			String root = new File( serv.htdocs).getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links, so "../x" falls outside root and
			// gets a 404. Requiring the separator after root also rejects root itself and sibling
			// directories whose names begin the same way.
			boolean isf = f.isFile() && f.getCanonicalPath().startsWith( root + File.separator);
			long tm = f.lastModified();
			String mimeType = getMimeType(req);
			String hdr = "";
			if ( isf ) {
				hdr = makeOKHdr( tm, n, mimeType);
			}
			else {
				hdr = makeBadHdr();
			}
			bos.write( hdr.getBytes());
			if ( isf) {
				try ( FileInputStream fis = new FileInputStream(f)) {
					byte[] buf = new byte[1024];
					while ( true ) {
						int cnt = fis.read( buf);
						if ( cnt <= 0 ) break;
						bos.write( buf, 0, cnt);
					}
				}
			}
		} catch (SocketException e) {
		} catch (IOException e) {
			// A SocketException, e.g. the client closing mid-transfer, is ignored above; other I/O
			// errors are printed.
			e.printStackTrace();
		}
	}

}
