package Util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * writes one line to standard output, with date and time
 */
public class Log {
	public static void log( String s) {
		System.out.println( new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + s);
	}
}
