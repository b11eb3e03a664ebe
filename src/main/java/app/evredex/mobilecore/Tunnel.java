/*
 * Tunnel given to a Client: start takes a config string and may throw.
 */
package app.evredex.mobilecore;

public interface Tunnel {
	void start(String config) throws Exception;

	void stop();
}
