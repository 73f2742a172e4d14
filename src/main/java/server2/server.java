/*
 * Runs a small HTTP/1.0 server. execute binds the listening socket and hands each accepted
 * connection to a new daemon ServerWorkerThread, which reads this object's registry and htdocs
 * path. Callers construct it, register prefixes, then call execute or launch. shutdown closes the
 * socket, which makes the blocked accept throw and ends the loop.
 */
package server2;

import Util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * little HTTP server that dispatches requests to registered callbacks
 * or serves files from htdocs
 */
public class server {
	/**
	 * Each entry is {String prefix, ServerCallback callback}; workers cast in that order and
	 * search in insertion order. Vector methods are synchronized.
	 */
	Vector<Object[]> registry = new Vector<Object[]>();
	ServerSocket ss;
	
	
	String htdocs;
	int serverPortNumber;

	/**
	 * Public copy of the 404 header that ServerWorkerThread also builds.
	 */
	static public String makeBadHdr()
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
	
	static public String makeOKHdr( long tm, long len, String mimeType)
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
	
	static String intWithLeadingZero( int n, int fw)
	{
		String s = Integer.toString(n);
		while ( s.length() < fw ) s = "0" + s;
		return s;
	}
	
	static String httpDate( long tm){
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
	
	public server() {
		this(8080);
	}
	
	public server( int serverPortNumber ) {
		this.serverPortNumber = serverPortNumber;
		String docDir = "";

		// Avoids a doubled separator: "/srv/app" and "/srv/app/" both give "/srv/app/htdocs/".
		String cwd = System.getProperty("user.dir");
		if ( cwd.endsWith("/") || cwd.endsWith("\\") ) {
			docDir = cwd + "htdocs/";
		}
		else {
			docDir = cwd + "/htdocs/";
		}
		Log.log( "server: using htdocs = " + docDir + " port = " + serverPortNumber );
		this.htdocs = docDir;
	}

	public void register( String prefix, ServerCallback callback) {
		Object[] item = new Object[2];
		item[0] = prefix;
		item[1] = callback;
		registry.add( item );
	}
	
	/**
	 * Blocks, accepting connections; daemon workers never keep the JVM alive.
	 */
	public void execute() {
		try {
			ss = new ServerSocket( serverPortNumber);
			while ( true ) {
				Socket s = ss.accept();
				Thread t = new Thread( new ServerWorkerThread( this, s));
				t.setDaemon( true );
				t.start();
			}
		} catch (SocketException e1) {
			// Closing ss in shutdown makes accept throw SocketException, the normal way out of the
			// loop.
			Log.log( "server closing down");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void launch() {
		Thread listener = new Thread() {
			@Override
			public void run() {
				server.this.execute();
			}
		};
		// As a daemon, the listener will not keep the JVM running by itself.
		listener.setDaemon( true );
		listener.start();
	}
	
	public void shutdown() {
		try {
			// Requires execute to have already created ss.
			ss.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
}
