/*
 * Receives events from the native core, each as one string.
 */
package app.evredex.mobilecore;

public interface EventListener {
	void onEvent(String event);
}
