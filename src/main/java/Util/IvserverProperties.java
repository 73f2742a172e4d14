/*
 * Loads ivserver.properties from the working directory into a new Properties object on each call.
 */
package Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * the settings in ivserver.properties in the working directory
 */
public class IvserverProperties {
	public static Properties asProperties() throws IOException {
		Properties props = new Properties();
		// A missing file throws here, before the try, so there is nothing to close.
		FileInputStream in = new FileInputStream( System.getProperty("user.dir") + "/ivserver.properties");
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}
}
