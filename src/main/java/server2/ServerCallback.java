/*
 * Builds a handler for each GET or POST whose path matches a registered prefix.
 */
package server2;

public interface ServerCallback {
	ServerHttpHandler makeGetHandler( String path);
	ServerHttpHandler makePostHandler( String path, String content);
}
