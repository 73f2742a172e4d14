/*
 * A response: the header text is written first, then the optional body stream.
 */
package server2;

import java.io.InputStream;

public interface ServerHttpHandler {
	String getResponseHeader();
	InputStream getInputStream();
}
